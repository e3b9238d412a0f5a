package com.ixrinor.pro.fragments;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.ixrinor.pro.R;

/**
 * Loadeable fragment has 3 states: content, empty message and progress, and an action when retry is clicked.
 */
public abstract class LoadeableFragment extends Fragment {

    protected TextView mEmptyTextView;
    protected View mContent;
    protected View mProgressBar;

    /**
     * Should be called to initialize all the views to show content or loading or empty message.
     * @param contentView Root view from which all views may be found by ID.
     */
    protected void initLoad(View contentView) {
        // The layout must contain all three ids. A missing one leaves its field null, and every
        // show method then throws.
        mEmptyTextView = (TextView) contentView.findViewById(R.id.screen_emptytext);
        mContent = contentView.findViewById(R.id.screen_content);
        mProgressBar =  contentView.findViewById(R.id.screen_progressbar);
    }

    /**
     * Each show method sets all three views, so exactly one is visible whatever the previous
     * state.
     */
    protected void showContent() {
        mProgressBar.setVisibility(View.GONE);
        mEmptyTextView.setVisibility(View.GONE);
        mContent.setVisibility(View.VISIBLE);
    }

    protected void showProgress() {
        mProgressBar.setVisibility(View.VISIBLE);
        mEmptyTextView.setVisibility(View.GONE);
        mContent.setVisibility(View.GONE);
    }

    protected void showEmptyMessage() {
        mProgressBar.setVisibility(View.GONE);
        mEmptyTextView.setVisibility(View.VISIBLE);
        mContent.setVisibility(View.GONE);
    }

    protected abstract void onRetry();
}

package com.ixrinor.pro.fragments.asyncloader;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

/**
 * A progress dialog that runs an {@link AbstractTaskLoader} and hands its result to an
 * {@link ITaskLoaderListener}. The listener is set again after the activity is recreated.
 */
public class TaskProgressDialogFragment extends DialogFragment
        implements LoaderManager.LoaderCallbacks<Object> {

    private static final int TASK_LOADER_ID = 0;

    private AbstractTaskLoader mTask;
    private String mMessage;
    private ITaskLoaderListener mListener;

    public void setTaskLoaderListener(ITaskLoaderListener listener) {
        mListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(mMessage);
        dialog.setIndeterminate(true);
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getLoaderManager().initLoader(TASK_LOADER_ID, mTask != null ? mTask.getArguments() : null, this);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (mTask != null) {
            mTask.cancelLoad();
        }
        if (mListener != null) {
            mListener.onCancelLoad();
        }
    }

    @Override
    public void onDestroyView() {
        // keeps the retained dialog from being dismissed on rotation
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        return mTask;
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {
        if (mListener != null) {
            mListener.onLoadFinished(data);
        }
        dismissAllowingStateLoss();
    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {
    }

    public static class Builder {

        private final FragmentActivity mActivity;
        private final String mTag;
        private final TaskProgressDialogFragment mFragment = new TaskProgressDialogFragment();

        public Builder(FragmentActivity activity, AbstractTaskLoader task, String message, String tag) {
            mActivity = activity;
            mTag = tag;
            mFragment.mTask = task;
            mFragment.mMessage = message;
        }

        public Builder setCancelable(boolean cancelable) {
            mFragment.setCancelable(cancelable);
            return this;
        }

        public Builder setTaskLoaderListener(ITaskLoaderListener listener) {
            mFragment.mListener = listener;
            return this;
        }

        public void show() {
            mFragment.show(mActivity.getSupportFragmentManager(), mTag);
        }
    }
}

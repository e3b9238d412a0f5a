/*
 * Fragment base that calls one optional listener after each onResume, so the favorites dialog can
 * update its buttons whenever a screen becomes active.
 */
package com.ixrinor.pro.fragments.dialogs.favorites;

import android.support.v4.app.Fragment;

public class ResumeNotifierFragment extends Fragment{

    private FavoritesDialog.IResumeListener mIResumeListener;

    public void setOnResumedListener(FavoritesDialog.IResumeListener resumeListener) {
        mIResumeListener = resumeListener;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mIResumeListener != null)
            mIResumeListener.onResumed();
    }
}

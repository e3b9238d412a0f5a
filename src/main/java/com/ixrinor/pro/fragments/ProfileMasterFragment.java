/*
 * Base class for the steps of the profile setup master. Subclasses report state changes through an
 * optional StepListener and do their save in apply().
 */
package com.ixrinor.pro.fragments;

import android.app.ProgressDialog;
import android.support.v4.app.Fragment;

import com.ixrinor.pro.R;

public abstract class ProfileMasterFragment extends Fragment {

    protected ProfileSetupMaster mMaster;
    private StepListener mListener;

    /**
     * Forwards to the listener when one is set and does nothing otherwise. The same holds for
     * agreed(boolean).
     */
    protected void somethingSetted(boolean setted) {
        if (mListener != null) {
            mListener.somethingSetted(setted);
        }
    }

    protected void agreed(boolean agreed) {
        if (mListener != null) {
            mListener.agreed(agreed);
        }
    }

    public void setListener(StepListener listener) {
        mListener = listener;
    }

    /**
     * A spinner that cannot be cancelled, for example by touching outside it, shown while a step's
     * save request runs.
     */
    protected ProgressDialog getProgressDialog() {
        ProgressDialog progress = new ProgressDialog(getActivity());
        progress.setCancelable(false);
        progress.setInverseBackgroundForced(false);
        progress.setCanceledOnTouchOutside(false);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setMessage(getString(R.string.saving));
        return progress;
    }

    public abstract boolean somethingSetted();

    public abstract boolean agreed();

    public abstract void apply();

    public interface StepListener {
        void somethingSetted(boolean setted);

        void agreed(boolean agreed);
    }
}

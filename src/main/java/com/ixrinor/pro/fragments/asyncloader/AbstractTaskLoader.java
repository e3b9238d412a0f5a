package com.ixrinor.pro.fragments.asyncloader;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;

/**
 * A background task that {@link TaskProgressDialogFragment} runs while it shows its progress.
 */
public abstract class AbstractTaskLoader extends AsyncTaskLoader<Object> {

    private Object mResult;

    protected AbstractTaskLoader(Context context) {
        super(context);
    }

    public abstract Bundle getArguments();

    public abstract void setArguments(Bundle args);

    @Override
    protected void onStartLoading() {
        if (mResult != null) {
            deliverResult(mResult);
        } else {
            forceLoad();
        }
    }

    @Override
    public void deliverResult(Object data) {
        mResult = data;
        super.deliverResult(data);
    }
}

package com.ixrinor.pro.fragments.asyncloader;

/**
 * Receives the result of a task run by {@link TaskProgressDialogFragment}.
 */
public interface ITaskLoaderListener {

    void onLoadFinished(Object data);

    void onCancelLoad();
}

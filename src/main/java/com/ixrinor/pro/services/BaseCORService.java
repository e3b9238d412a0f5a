/*
 * Makes a service run its onUncaughtException hook when the thread that created it dies from an
 * uncaught exception. onCreate installs a handler on that thread and remembers the one it
 * replaces, and onDestroy puts the old one back.
 */
package com.ixrinor.pro.services;

import android.app.Service;

public abstract class BaseCORService extends Service {

    private class UnexpectedTerminationHelper {

        private Thread.UncaughtExceptionHandler mOldUncaughtExceptionHandler = null;

        /**
         * Runs the subclass hook first, then passes the same thread and exception on to the
         * replaced handler.
         */
        private Thread.UncaughtExceptionHandler mUncaughtExceptionHandler = (t, e) -> {
            onUncaughtException();
            if(mOldUncaughtExceptionHandler != null) {
                mOldUncaughtExceptionHandler.uncaughtException(t, e);
            }
        };

        void init() {
            mThread = Thread.currentThread();
            mOldUncaughtExceptionHandler = mThread.getUncaughtExceptionHandler();
            mThread.setUncaughtExceptionHandler(mUncaughtExceptionHandler);
        }

        /**
         * Requires init to have run first, since it uses the thread that init saved.
         */
        void fini() {
            mThread.setUncaughtExceptionHandler(mOldUncaughtExceptionHandler);
            mOldUncaughtExceptionHandler = null;
            mThread = null;
        }

        private Thread mThread;
    }

    private UnexpectedTerminationHelper mUnexpectedTerminationHelper = new UnexpectedTerminationHelper();

    public abstract void onUncaughtException();

    @Override
    public void onCreate() {
        super.onCreate();
        mUnexpectedTerminationHelper.init();
    }

    @Override
    public void onDestroy() {
        mUnexpectedTerminationHelper.fini();
        super.onDestroy();
    }
}

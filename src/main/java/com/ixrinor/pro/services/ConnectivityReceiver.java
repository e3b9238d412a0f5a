package com.ixrinor.pro.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells its listener when the device gets or loses a connected network. bind registers it for
 * connectivity broadcasts (the current state arrives at once as the sticky broadcast); unbind
 * unregisters it.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

    public interface OnNetworkAvailableListener {
        void onNetworkAvailable();

        void onNetworkUnavailable();
    }

    private final OnNetworkAvailableListener mListener;

    public ConnectivityReceiver(OnNetworkAvailableListener listener) {
        mListener = listener;
    }

    public void bind(Context context) {
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(this, filter);
    }

    public void unbind(Context context) {
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (mListener == null) return;
        if (isConnected(context)) {
            mListener.onNetworkAvailable();
        } else {
            mListener.onNetworkUnavailable();
        }
    }

    private static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}

package com.ixrinor.pro.db;

import android.content.Context;

/**
 * Hands out the one DatabaseHelper of the process, bound to the application context, so every
 * DAO works on the same open database.
 */
public class DBHelperFactory {

    private static DatabaseHelper sHelper;

    public static synchronized DatabaseHelper GetHelper(Context context) {
        if (sHelper == null) {
            sHelper = new DatabaseHelper(context.getApplicationContext());
        }
        return sHelper;
    }
}

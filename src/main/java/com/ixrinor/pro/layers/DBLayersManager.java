/*
 * Manages the speed-camera SQLite file and its helper through static state. init copies
 * speed_cams.sqlite from the app assets to the app's database path if no file exists there yet,
 * then replaces the static helper. getSpeedCamsDBHelper creates a helper lazily but does no
 * copying, so init must run first for the file to come from assets. removeAllDBs deletes the
 * speed-camera file and a second map-layers file from the database directory.
 */
package com.ixrinor.pro.layers;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DBLayersManager {

    private static SpeedCamsDBHelper mSpeedCamsDBHelper;

    public static void init(Context context) throws IOException {
        ContextWrapper contextWrapper = new ContextWrapper(context);
        initSpeedCamsDB(context, contextWrapper);
    }

    //SPEED_CAMS
    public static SpeedCamsDBHelper getSpeedCamsDBHelper(Context context) {
        if (mSpeedCamsDBHelper == null) {
            mSpeedCamsDBHelper = new SpeedCamsDBHelper(context, "speed_cams.sqlite");
        }
        return mSpeedCamsDBHelper;
    }

    private static void initSpeedCamsDB(Context context, ContextWrapper contextWrapper) throws IOException {
        // The ContextWrapper is only used to resolve the database path for this name.
        String databasePath = contextWrapper.getDatabasePath("speed_cams.sqlite").toString();
        boolean dbExist = checkFileExists(databasePath);
        if (!dbExist) {
            copyDBFilefromAssets(context, databasePath, "speed_cams.sqlite");
        }
        mSpeedCamsDBHelper = new SpeedCamsDBHelper(context, "speed_cams.sqlite");
    }

    private static boolean checkFileExists(String filePath) {
        File dbFile = new File(filePath);
        return dbFile.exists();
    }

    /**
     * Copies in 1 KB chunks until read returns -1 at end of stream. The input stream is closed on
     * every path.
     */
    private static void copyDBFilefromAssets(Context context, String filePath, String fileName) throws IOException {
        Log.i("Database", "New database is being copied to device!");
        byte[] buffer = new byte[1024];
        OutputStream myOutput;
        int length;
        // Open your local db as the input stream
        InputStream myInput = context.getAssets().open(fileName);
        try {
            // Open the empty db as the output stream
            myOutput = new FileOutputStream(filePath);
            try {
                // transfer bytes from the inputfile to the outputfile
                while ((length = myInput.read(buffer)) > 0) {
                    myOutput.write(buffer, 0, length);
                }
                myOutput.flush();
            } finally {
                // Close the streams
                myOutput.close();
            }
        } catch (IOException e) {
            // A partial file is removed before the error is rethrown, so the next init finds no
            // file and copies again.
            new File(filePath).delete();
            throw e;
        } finally {
            myInput.close();
        }
        Log.i("Database", "New database has been copied to device!");
    }

    public static void removeAllDBs(Context context) {
        ContextWrapper contextWrapper = new ContextWrapper(context);
        for (String dbName: new String[]{
                "speed_cams.sqlite",
                "map_layers.sqlite"}) {
            String databasePath = contextWrapper.getDatabasePath(dbName).toString();
            File f = new File(databasePath);
            // The delete result is ignored, so a missing file is not an error.
            f.delete();
        }
    }
}

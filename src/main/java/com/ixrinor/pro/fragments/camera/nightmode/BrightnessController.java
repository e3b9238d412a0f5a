/*
 * Dims the screen for night mode by saving the current system brightness and brightness mode,
 * forcing a fixed low level in manual mode, and later writing the saved pair back. switchToNight
 * takes the snapshot and dims; onStop restores it, and switchToDay also forgets it. The value -1
 * in either field means nothing is saved, and saveState/restoreState carry the pair across
 * Activity recreation.
 */
package com.ixrinor.pro.fragments.camera.nightmode;

import android.app.Activity;
import android.content.ContentResolver;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;

import com.ixrinor.pro.utils.Utils;

import static android.provider.Settings.System.SCREEN_BRIGHTNESS;
import static android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE;

public class BrightnessController {
    public static final String MODE = "brightness_mode";
    public static final String VALUE = "brightness_value";
    private static final int NIGHT_BRIGHTNESS = 10;
    private Activity mContext;
    private ContentResolver cResolver;
    private Window window;
    /**
     * Saved system brightness, 0..255; -1 means there is no snapshot, so onStop leaves the setting
     * alone.
     */
    private int brightness = -1;
    private int mode = -1;

    public BrightnessController(Activity context) {
        this.mContext = context;
        this.cResolver = mContext.getContentResolver();
        this.window = mContext.getWindow();
    }

    public void saveState(Bundle data) {
        data.putInt(MODE, mode);
        data.putInt(VALUE, brightness);
    }

    public void restoreState(Bundle savedInstanceState) {
        brightness = savedInstanceState.getInt(VALUE, -1);
        mode = savedInstanceState.getInt(MODE, -1);
    }

    public void onStop() {
        if (mode != -1) {
            Settings.System.putInt(cResolver, SCREEN_BRIGHTNESS_MODE, mode);
        }
        if (brightness != -1) {
            Settings.System.putInt(cResolver, SCREEN_BRIGHTNESS, brightness);
            // The window override follows the restored level, e.g. 128 gives 128/255f, about 0.50,
            // replacing the dim night value.
            applyBrightness(brightness);
        }
    }

    public void switchToNight() {
        if (Utils.isPermissionNightMode(mContext)) {
            switchToNightTrue();
        }
    }

    private void switchToNightTrue() {
        // If a setting is missing, the fields not yet read keep their earlier values.
        try {
            brightness = Settings.System.getInt(cResolver, SCREEN_BRIGHTNESS);
            mode = Settings.System.getInt(cResolver, SCREEN_BRIGHTNESS_MODE);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

        Settings.System.putInt(cResolver, SCREEN_BRIGHTNESS, NIGHT_BRIGHTNESS);
        // 0 is the manual mode constant; without it, automatic brightness would override the dim
        // value.
        Settings.System.putInt(cResolver, SCREEN_BRIGHTNESS_MODE, 0);
        applyBrightness(NIGHT_BRIGHTNESS);
    }

    public void switchToDay() {
        onStop();
        // Clearing the snapshot keeps a later onStop from restoring a second time.
        brightness = -1;
        mode = -1;
    }

    private void applyBrightness(int brightness) {
        WindowManager.LayoutParams lp = window.getAttributes();
        // system brightness is 0..255, window brightness is 0..1
        lp.screenBrightness = brightness / 255f;
        window.setAttributes(lp);
    }
}

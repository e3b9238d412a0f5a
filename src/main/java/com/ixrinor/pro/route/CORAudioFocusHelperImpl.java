/*
 * Requests transient audio focus from the system AudioManager and gives it back, with this object
 * registered as the focus listener. Abandoning therefore only releases focus requested by the same
 * instance. Focus changes reported later are only logged.
 */
package com.ixrinor.pro.route;

import android.content.Context;
import android.media.AudioManager;

import net.osmand.PlatformUtil;

import org.apache.commons.logging.Log;

public class CORAudioFocusHelperImpl implements AudioManager.OnAudioFocusChangeListener {
    private static final Log log = PlatformUtil.getLog(CORAudioFocusHelperImpl.class);

    public boolean requestFocus(CORClientContext ctx, int streamType) {
        // The CORClientContext is cast straight to Context, so it must also be an Android Context
        // or the cast throws ClassCastException.
        int response = ((AudioManager) ((Context) ctx).getSystemService(Context.AUDIO_SERVICE))
                .requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == response;
    }

    public boolean abandonFocus(CORClientContext ctx) {
        int response = ((AudioManager) ((Context) ctx).getSystemService(Context.AUDIO_SERVICE))
                .abandonAudioFocus(this);
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == response;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Any focus change, loss included, is only logged at error level; nothing is paused or
        // resumed.
        log.error("MediaCommandPlayerImpl.onAudioFocusChange(): Unexpected audio focus change: " + focusChange);
    }
}

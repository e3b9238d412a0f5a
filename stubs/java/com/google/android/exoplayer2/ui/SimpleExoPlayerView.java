// Stand-in for ExoPlayer's SimpleExoPlayerView (the served exoplayer-ui has only the AndroidX
// PlayerView): the plain FrameLayout in which the player stand-in of ExoPlayerHelper "plays".
// It decodes and shows nothing.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SimpleExoPlayerView extends FrameLayout {

    public SimpleExoPlayerView(Context context) {
        super(context);
    }

    public SimpleExoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SimpleExoPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** The stand-in shows no controls. */
    public void setUseController(boolean useController) {
    }
}

/*
 * Runs a one-time guided tour of the camera screen's controls using ShowcaseViews. showTutorial
 * builds and shows the tour only when the preferences report the camera tutorial as unfinished and
 * this instance has not built one yet. Each step highlights one control inside the camera_ui
 * parent with a title and a message. When the tour is acknowledged, the caller's listener is told
 * and completion is recorded in the preferences. The activity, event listener and camera view are
 * taken in the constructor and kept for that one call.
 */
package com.ixrinor.pro.fragments.camera.tutorial;

import android.app.Activity;
import android.view.View;

import com.ixrinor.pro.R;
import com.ixrinor.pro.camera.CORCamera;
import com.ixrinor.pro.preferences.Prefs;
import com.espian.showcaseview.OnShowcaseEventListener;
import com.espian.showcaseview.ShowcaseView;
import com.espian.showcaseview.ShowcaseViews;

public class TutorialManager {
    private Activity mActivity;
    /**
     * Null until the first showTutorial call that builds a tour, and never reset afterwards.
     */
    private ShowcaseViews showcaseViews;
    private OnShowcaseEventListener mShowcaseEventListener;
    private View mCameraView;

    public TutorialManager(Activity activity, OnShowcaseEventListener showcaseEventListener, View cameraView) {
        mActivity = activity;
        mShowcaseEventListener = showcaseEventListener;
        mCameraView = cameraView;
    }

    public void showTutorial(final TutorialListener tutorialListener) {
        // A second call on the same instance returns at once, even after the tour has ended,
        // because the field above stays set.
        if (showcaseViews != null) {
            return;
        }

        if (!Prefs.isCamTutorialFinished(mActivity)) {
            // The caller's listener runs first, then both preference flags are written; a null
            // tutorialListener throws here rather than at the call.
            showcaseViews = new ShowcaseViews(mActivity, new ShowcaseViews.OnShowcaseAcknowledged() {
                @Override
                public void onShowCaseAcknowledged(ShowcaseView showcaseView) {
                    tutorialListener.onFinish();
                    Prefs.camTutorialFinished(mActivity);
                    Prefs.setFriendsTutorIsShonw(mActivity);
                }
            });

            showcaseViews.setParentViewId(R.id.camera_ui);

            // One options object is shared by every step: a tap outside the highlight does not
            // dismiss it, and no button is drawn.
            ShowcaseView.ConfigOptions noButtonifyOptions = new ShowcaseView.ConfigOptions();
            noButtonifyOptions.hideOnClickOutside = false;
            noButtonifyOptions.noButton = true;
            showcaseViews.addView(new ShowcaseViews
                    .ItemViewProperties(R.id.btn_camera_record, R.string.tutor_dash_camera_title,
                    R.string.tutor_dash_camera_message, 0.8f, noButtonifyOptions), mShowcaseEventListener);

            showcaseViews.addView(new ShowcaseViews
                    .ItemViewProperties(R.id.cloud_progress, R.string.tutor_cloud_title,
                    R.string.tutor_cloud_message, 0.8f, noButtonifyOptions), mShowcaseEventListener);


            showcaseViews.addView(new ShowcaseViews
                    .ItemViewProperties(R.id.btn_mic, R.string.tutor_sound_title,
                    R.string.tutor_sound_message, 0.8f, noButtonifyOptions), mShowcaseEventListener);

            // The camera-switch step is added only on devices reporting two cameras, so the tour
            // has either six or seven steps, shown in the order added.
            if (CORCamera.has2Cams()) {
                showcaseViews.addView(new ShowcaseViews
                        .ItemViewProperties(R.id.btn_camera_change, R.string.tutor_cameras_title,
                        R.string.tutor_cameras_message, 0.8f, noButtonifyOptions), mShowcaseEventListener);
            }

            showcaseViews.addView(new ShowcaseViews
                    .ItemViewProperties(R.id.main_menu, R.string.tutor_settings_title,
                    R.string.tutor_settings_message, 0.8f, noButtonifyOptions), mShowcaseEventListener);

            showcaseViews.addView(new ShowcaseViews
                    .ItemViewProperties(R.id.imageViewNeighbours, R.string.tutor_layers_title,
                    R.string.tutor_layer_message, 0.8f, noButtonifyOptions), mShowcaseEventListener);

            showcaseViews.addView(new ShowcaseViews
                    .ItemViewProperties(R.id.imageViewDashboard, R.string.tutor_daily_statistics_title,
                    R.string.tutor_daily_statistics_message, 0.8f, noButtonifyOptions), mShowcaseEventListener);

            showcaseViews.show();

            // Clears the will-not-draw flag so Android calls the camera view's onDraw while the
            // tour is on screen.
            mCameraView.setWillNotDraw(false);
        }
    }

    /**
     * Callback fired when the tour is acknowledged.
     */
    public interface TutorialListener {
        void onFinish();
    }
}

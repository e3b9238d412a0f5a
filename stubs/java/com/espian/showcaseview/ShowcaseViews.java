// Stand-in for the ShowcaseView library's ShowcaseViews (com.espian.showcaseview, not served by
// any registry): a queue of showcases shown one after another in the parent view; when the last
// one has hidden, OnShowcaseAcknowledged is called with it.
package com.espian.showcaseview;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class ShowcaseViews {

    public interface OnShowcaseAcknowledged {
        void onShowCaseAcknowledged(ShowcaseView showcaseView);
    }

    /**
     * One step: the id of the view to showcase, string resources for title and message, the
     * circle scale and the options.
     */
    public static class ItemViewProperties {
        public static final float DEFAULT_SCALE = 1f;

        protected final int id;
        protected final int titleResId;
        protected final int messageResId;
        protected final float scale;
        protected final ShowcaseView.ConfigOptions configOptions;

        public ItemViewProperties(int id, int titleResId, int messageResId) {
            this(id, titleResId, messageResId, DEFAULT_SCALE, null);
        }

        public ItemViewProperties(int id, int titleResId, int messageResId, float scale) {
            this(id, titleResId, messageResId, scale, null);
        }

        public ItemViewProperties(int id, int titleResId, int messageResId, float scale,
                                  ShowcaseView.ConfigOptions configOptions) {
            this.id = id;
            this.titleResId = titleResId;
            this.messageResId = messageResId;
            this.scale = scale;
            this.configOptions = configOptions;
        }
    }

    private static class Step {
        final ItemViewProperties properties;
        final OnShowcaseEventListener listener;

        Step(ItemViewProperties properties, OnShowcaseEventListener listener) {
            this.properties = properties;
            this.listener = listener;
        }
    }

    private final Activity mActivity;
    private final OnShowcaseAcknowledged mAcknowledgedListener;
    private final List<Step> mSteps = new ArrayList<>();
    private int mParentViewId;

    public ShowcaseViews(Activity activity, OnShowcaseAcknowledged acknowledgedListener) {
        mActivity = activity;
        mAcknowledgedListener = acknowledgedListener;
    }

    /**
     * The id of the ViewGroup the showcases are added to; without one (or when it is not found)
     * they go on the window's decor view.
     */
    public void setParentViewId(int parentViewId) {
        mParentViewId = parentViewId;
    }

    public ShowcaseViews addView(ItemViewProperties properties) {
        return addView(properties, null);
    }

    public ShowcaseViews addView(ItemViewProperties properties, OnShowcaseEventListener listener) {
        mSteps.add(new Step(properties, listener));
        return this;
    }

    /**
     * Shows the first step that is still queued; each hidden step shows the next.
     */
    public void show() {
        if (mSteps.isEmpty()) return;
        final Step step = mSteps.remove(0);
        final ShowcaseView showcase = new ShowcaseView(mActivity);
        showcase.setConfigOptions(step.properties.configOptions);
        showcase.setShowcaseView(mActivity.findViewById(step.properties.id), step.properties.scale);
        showcase.setText(mActivity.getString(step.properties.titleResId),
                mActivity.getString(step.properties.messageResId));
        showcase.setOnShowcaseEventListener(new OnShowcaseEventListener() {
            @Override
            public void onShowcaseViewHide(ShowcaseView showcaseView) {
                if (step.listener != null) step.listener.onShowcaseViewHide(showcaseView);
            }

            @Override
            public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
                if (step.listener != null) step.listener.onShowcaseViewDidHide(showcaseView);
                if (mSteps.isEmpty()) {
                    if (mAcknowledgedListener != null) {
                        mAcknowledgedListener.onShowCaseAcknowledged(showcaseView);
                    }
                } else {
                    show();
                }
            }

            @Override
            public void onShowcaseViewShow(ShowcaseView showcaseView) {
                if (step.listener != null) step.listener.onShowcaseViewShow(showcaseView);
            }
        });
        parentView().addView(showcase, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        showcase.show();
    }

    private ViewGroup parentView() {
        View parent = mParentViewId != 0 ? mActivity.findViewById(mParentViewId) : null;
        if (parent instanceof ViewGroup) {
            return (ViewGroup) parent;
        }
        return (ViewGroup) mActivity.getWindow().getDecorView();
    }
}

// Stand-in for the QuickAction library's ActionItem (net.londatiga.android, not served by any
// registry): one entry of a QuickAction popup.
package net.londatiga.android;

import android.graphics.drawable.Drawable;

public class ActionItem {

    private int mActionId = -1;
    private String mTitle;
    private Drawable mIcon;
    private boolean mEnabled = true;

    public ActionItem(int actionId, String title, Drawable icon) {
        mActionId = actionId;
        mTitle = title;
        mIcon = icon;
    }

    public ActionItem(int actionId, Drawable icon) {
        this(actionId, null, icon);
    }

    public int getActionId() {
        return mActionId;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public Drawable getIcon() {
        return mIcon;
    }

    public void setIcon(Drawable icon) {
        mIcon = icon;
    }

    /**
     * A disabled item is shown greyed and cannot be clicked.
     */
    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }
}

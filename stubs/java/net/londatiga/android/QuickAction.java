// Stand-in for the QuickAction library's popup (net.londatiga.android, not served by any
// registry): a PopupWindow holding a LinearLayout of TextViews, one per ActionItem (icon on the
// left). Clicking an enabled item closes the popup and calls
// OnActionItemClickListener.onItemClick(quickAction, position, actionId).
package net.londatiga.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class QuickAction {

    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    /**
     * Which side of the anchor the popup is aligned to.
     */
    public enum ArrowPosition {
        LEFT, CENTER, RIGHT
    }

    public interface OnActionItemClickListener {
        void onItemClick(QuickAction source, int pos, int actionId);
    }

    private final Context mContext;
    private final int mOrientation;
    private final LinearLayout mTrack;
    private final PopupWindow mWindow;
    private final List<ActionItem> mActionItems = new ArrayList<>();
    private OnActionItemClickListener mItemClickListener;

    public QuickAction(Context context) {
        this(context, VERTICAL);
    }

    /**
     * @param orientation HORIZONTAL (0) puts the items in a row, VERTICAL (1) in a column
     */
    public QuickAction(Context context, int orientation) {
        mContext = context;
        mOrientation = orientation;
        mTrack = new LinearLayout(context);
        mTrack.setOrientation(orientation == HORIZONTAL ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        mTrack.setBackgroundColor(Color.WHITE);
        mWindow = new PopupWindow(mTrack, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mWindow.setOutsideTouchable(true);
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        mItemClickListener = listener;
    }

    public void addActionItem(ActionItem action) {
        addActionItem(action, false);
    }

    /**
     * @param isSubAction a sub action is shown in a smaller, grey text
     */
    public void addActionItem(final ActionItem action, boolean isSubAction) {
        final int position = mActionItems.size();
        mActionItems.add(action);

        TextView item = new TextView(mContext);
        int padding = dp(10);
        item.setPadding(padding, padding, padding, padding);
        item.setGravity(Gravity.CENTER_VERTICAL);
        item.setCompoundDrawablePadding(padding);
        item.setText(action.getTitle());
        item.setTextSize(TypedValue.COMPLEX_UNIT_SP, isSubAction ? 14 : 16);
        item.setTextColor(isSubAction || !action.isEnabled() ? Color.GRAY : Color.BLACK);
        Drawable icon = action.getIcon();
        if (icon != null) {
            item.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        }
        item.setEnabled(action.isEnabled());
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!action.isEnabled()) return;
                dismiss();
                if (mItemClickListener != null) {
                    mItemClickListener.onItemClick(QuickAction.this, position, action.getActionId());
                }
            }
        });
        mTrack.addView(item, new LinearLayout.LayoutParams(
                mOrientation == HORIZONTAL ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void show(View anchor) {
        show(anchor, ArrowPosition.CENTER);
    }

    /**
     * Shows the popup below the anchor, aligned to its left edge, centre or right edge.
     */
    public void show(View anchor, ArrowPosition position) {
        mTrack.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int popupWidth = mTrack.getMeasuredWidth();
        int xOffset;
        switch (position) {
            case LEFT:
                xOffset = 0;
                break;
            case RIGHT:
                xOffset = anchor.getWidth() - popupWidth;
                break;
            default:
                xOffset = (anchor.getWidth() - popupWidth) / 2;
                break;
        }
        mWindow.showAsDropDown(anchor, xOffset, 0);
    }

    public boolean isShowing() {
        return mWindow.isShowing();
    }

    public void dismiss() {
        mWindow.dismiss();
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                mContext.getResources().getDisplayMetrics());
    }
}

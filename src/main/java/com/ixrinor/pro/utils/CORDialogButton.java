package com.ixrinor.pro.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * Round button of the COR dialog shell (close/back at one corner, accept/ok/add/save at the
 * other). Its state picks the icon it shows.
 */
public class CORDialogButton extends ImageButton {

    public enum ButtonState {
        CLOSE(android.R.drawable.ic_menu_close_clear_cancel),
        BACK(android.R.drawable.ic_menu_revert),
        OK(android.R.drawable.checkbox_on_background),
        ACCEPT(android.R.drawable.checkbox_on_background),
        ADD(android.R.drawable.ic_menu_add),
        SAVE(android.R.drawable.ic_menu_save);

        final int icon;

        ButtonState(int icon) {
            this.icon = icon;
        }
    }

    private ButtonState mState = ButtonState.CLOSE;

    public CORDialogButton(Context context) {
        super(context);
    }

    public CORDialogButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CORDialogButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setState(ButtonState state) {
        mState = state;
        setImageResource(state.icon);
    }

    public ButtonState getState() {
        return mState;
    }
}

/*
 * A TextView that shows the change_status string resource in place of any null or empty text
 * passed to setText.
 */
package com.ixrinor.pro.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.ixrinor.pro.R;

public class StatusTextView extends TextView {

    public StatusTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(TextUtils.isEmpty(text) ? getResources().getString(R.string.change_status) : text, type);
    }
}

package com.ixrinor.pro.superToasts.supertoasts;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrinor.pro.R;

/**
 * A toast with an icon beside its text, for the recording and camera events. It may be shown from
 * any thread: it is put on the UI thread.
 */
public class SuperToast {

    public enum ToastType {
        RECORD_STARTED(R.string.toast_record_started, R.drawable.btn_record_normal),
        RECORD_AUTOSTARTED(R.string.toast_record_autostarted, R.drawable.btn_record_normal),
        RECORD_FINISHED(R.string.toast_record_finished, R.drawable.btn_record_pressed),
        RECORD_AUTOSTOP(R.string.toast_record_autostop, R.drawable.btn_record_pressed),
        RECORD_ERROR(R.string.recording_error, R.drawable.ic_dialog_warning),
        REPORT(R.string.toast_report, R.drawable.btn_report),
        REPORT_ERROR(R.string.toast_report_error, R.drawable.ic_report_disable),
        VIDEO_PROTECTED(R.string.toast_video_protected, R.drawable.ic_notification),
        SAVE_SNAPSHOT(R.string.toast_snapshot_saved, R.drawable.ic_notification),
        BATTERY_LOW_LEVEL(R.string.low_battery, R.drawable.ic_notification_battery_new),
        DAY_MODE(R.string.toast_day_mode, R.drawable.btn_record_normal),
        NIGHT_MODE(R.string.toast_night_mode, R.drawable.btn_record_night_normal),
        ROUTE_FINISHED(R.string.toast_route_finished, R.drawable.img_route_to2);

        final int text;
        final int icon;

        ToastType(int text, int icon) {
            this.text = text;
            this.icon = icon;
        }
    }

    private final Context mContext;
    private final CharSequence mText;
    private final int mIcon;

    private SuperToast(Context context, CharSequence text, int icon) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mText = text;
        mIcon = icon;
    }

    public static SuperToast create(Context context, ToastType type) {
        return new SuperToast(context, context.getString(type.text), type.icon);
    }

    public static SuperToast create(Context context, CharSequence text, int icon) {
        return new SuperToast(context, text, icon);
    }


    public void show() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                TextView view = new TextView(mContext);
                view.setText(mText);
                view.setGravity(Gravity.CENTER_VERTICAL);
                view.setCompoundDrawablesWithIntrinsicBounds(mIcon, 0, 0, 0);
                view.setCompoundDrawablePadding(16);
                view.setPadding(24, 16, 24, 16);
                view.setBackgroundColor(0xCC000000);
                view.setTextColor(0xFFFFFFFF);
                Toast toast = new Toast(mContext);
                toast.setView(view);
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.show();
            }
        });
    }
}

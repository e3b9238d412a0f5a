/*
 * Shows a promotional image banner described by a JSON string from Prefs, and opens its link when
 * tapped. showBanner parses app_id, app_url, back_color and banner, skips the banner when the
 * named app is already installed, and loads the image asynchronously through AQuery. The view
 * becomes visible only once a bitmap arrives. onClick reads the appId and appUrl fields that
 * showBanner sets, so it depends on showBanner having run first.
 */
package com.ixrinor.pro.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.ixrinor.pro.preferences.Prefs;
import com.ixrinor.pro.utils.Statistics;
import com.ixrinor.pro.utils.Utils;

import org.json.JSONObject;

public class BannerView extends ImageView implements View.OnClickListener {

    private String appId;
    private String appUrl;

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Any exception, including malformed JSON or a missing key, is swallowed and leaves the view
     * as it was.
     */
    public void showBanner() {
        try {
            if (Prefs.isBannerEnabled(getContext())) {
                String bannerData = Prefs.getBannerData(getContext());
                JSONObject banner = new JSONObject(bannerData);
                appId = banner.getString("app_id");
                appUrl = banner.getString("app_url");

                // An empty app_id means there is no app to look up, so in that case the banner is
                // shown without an install check.
                if (TextUtils.isEmpty(appId) || !Utils.isInstalled(getContext(), appId)) {
                    setBackgroundColor(banner.getInt("back_color"));
                    AQuery aQuery = new AQuery(getContext());
                    BitmapAjaxCallback bitmapAjaxCallback = new BitmapAjaxCallback() {
                        @Override
                        protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                            if (bm != null) {
                                BannerView.this.setVisibility(VISIBLE);
                                BannerView.this.setImageBitmap(bm);
                            }
                        }
                    };
                    bitmapAjaxCallback.url(banner.getString("banner"));
                    // AQuery binds this view to the image callback and registers this view as its
                    // own click listener.
                    aQuery.id(this).image(bitmapAjaxCallback).clicked(this);
                }
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onClick(View v) {
        Statistics.bannerClicked(appId);
        try {
            Uri uri = Uri.parse(appUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            getContext().startActivity(intent);
        } catch (Exception ignored) {
        }
    }
}

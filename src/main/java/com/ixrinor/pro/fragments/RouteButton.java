/*
 * Shows a route action button (route to a place or via a point) with a route-type icon, a title
 * built from a per-type template, an optional street line and a badge icon. The route type is read
 * once from the layout attributes in the constructor, and from then on it selects both the icon
 * and the template that titles use. Badge images come from bundled assets, from an AQuery cache or
 * network fetch, or from a BadgesBitmapPool. Each of these paths ends by setting the inherited
 * icon view and requesting layout.
 */
package com.ixrinor.pro.fragments;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.ixrinor.pro.R;
import com.ixrinor.pro.layers.Badge;
import com.ixrinor.pro.layers.TemplateInfo;
import com.ixrinor.pro.utils.BadgesBitmapPool;
import com.ixrinor.pro.utils.Statistics;
import com.ixrinor.pro.utils.Utils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RouteButton extends CommunicationButton {

    private final ImageView mRouteTypeImageView;
    /**
     * Fixed at construction; it picks the icon in initRouteTypeImage and the template in setTitle
     * and setTemplateInfo.
     */
    private final RouteType mRouteType;
    /**
     * Raw title given to setTitle, kept unformatted for getTitle; setTemplateInfo does not change
     * it.
     */
    private String mTitle;
    private final TextView mAddressTextView;

    public RouteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The view lookups run after the superclass constructor, so they depend on these views
        // being present once it returns.
        mRouteTypeImageView = (ImageView) findViewById(R.id.imageViewRouteType);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RouteButton);
        // Reads the first attribute of the RouteButton styleable with default 0; since 0 matches
        // no id, a missing attribute yields to.
        mRouteType = RouteType.fromId(typedArray.getInt(0, 0));
        // Returns the TypedArray to its pool; it must not be read after this call.
        typedArray.recycle();
        initRouteTypeImage();
        mAddressTextView = (TextView) findViewById(R.id.textView_address);

    }

    public void setStreetName(@NotNull String address){
        // Sets the text and makes the address line visible; nothing in this class hides it again.
        mAddressTextView.setText(address);
        mAddressTextView.setVisibility(VISIBLE);
    }
    public void setBadge(Context context,Badge badge){
        // Picks an asset by substring of the badge data, and the checks are not exclusive, so the
        // last match wins: data holding both map_layers/1 and map_layers/4 loads badge_4.png.
        if (badge.getData()!=null){
            String badgeImageURL="";
            if (badge.getData().contains("map_layers/1"))
                badgeImageURL="badges_big/badge_1.png";
            if (badge.getData().contains("map_layers/3"))
                badgeImageURL="badges_big/badge_3.png";
            if (badge.getData().contains("map_layers/4"))
                badgeImageURL="badges_big/badge_4.png";
            if (badge.getData().contains("map_layers/5"))
                badgeImageURL="badges_big/badge_5.png";
            // The name stays empty when no pattern matches, so an unknown badge leaves the icon
            // unchanged.
            if (!badgeImageURL.isEmpty()){
                Bitmap b= Utils.getBitmapFromAssets(context.getAssets(), badgeImageURL);
                // A missing or unreadable asset also leaves the current icon in place.
                if (b!=null){
                    mIconImageView.setImageBitmap(b);
                    requestLayout();
                }
            }
        }
    }
    public void setBadge(final Context context, Badge badge, @Nullable BadgesBitmapPool pool){
        // Chooses the source by badge type: URL badges go through AQuery and LOCAL badges through
        // the pool. Any other type, or a LOCAL badge with no pool, changes nothing.
        Badge.BadgeType type=badge.getBadgeType();
        if (type==Badge.BadgeType.URL) {
            final AQuery aq=new AQuery(mIconImageView);
            // A cached image is applied at once, with no network request.
            if (aq.getCachedImage(badge.getData())!=null) {
                aq.image(aq.getCachedImage(badge.getData()));
                requestLayout();
            }
            else
                aq.image(new BitmapAjaxCallback() {
                    @Override
                    protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                        super.callback(url, iv, bm, status);
                        if (bm != null) {
                            iv.setImageBitmap(bm);
                            requestLayout();
                        }
                    }
                }.url(badge.getData()));
        }
        if (type==Badge.BadgeType.LOCAL) {
            if (pool!=null) {
                // The pool may return a bitmap at once, deliver one later through the callback, or
                // both; each path applies it the same way.
                Bitmap bitmap = pool.getBitmap(badge, new BadgesBitmapPool.BitmapLoadCallback() {
                    @Override
                    public void onImageLoaded(Bitmap bitmap) {
                        if (bitmap != null) {
                            mIconImageView.setImageBitmap(bitmap);
                            requestLayout();
                        }
                    }
                });
                if (bitmap != null) {
                    mIconImageView.setImageBitmap(bitmap);
                    requestLayout();
                }
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.poi_communication_button_route;
    }

    @Override
    public void setLoadingState(boolean isLoading) {
        super.setLoadingState(isLoading);

        // INVISIBLE rather than GONE keeps the icon's space, so the button does not shift while
        // loading.
        mRouteTypeImageView.setVisibility(isLoading ? INVISIBLE : VISIBLE);
    }

    private void initRouteTypeImage() {
        switch (mRouteType) {
            case to:
                mRouteTypeImageView.setImageResource(R.drawable.img_route_to2);
                break;
            case via:
                mRouteTypeImageView.setImageResource(R.drawable.img_route_via2);
                break;
        }
    }

    public void setTitle(String title) {
        // Stores the unformatted title, then wraps it in the route-to or route-via string
        // resource.
        mTitle = title;
        switch (mRouteType) {
            case to:
                mTitleTextView.setText(getContext().getString(R.string.route_to_poi, title));
                break;
            case via:
                mTitleTextView.setText(getContext().getString(R.string.route_via_point, title));
                break;
        }
    }
    public String getTitle() {
        return mTitle;
    }

    public boolean setTemplateInfo(TemplateInfo templateInfo) {
        // Formats the raw title with the template for the route type. Any exception, such as a
        // template that does not fit its argument, is reported to Statistics and returns false; in
        // that case setText is not reached and the title text stays as it was.
        try {
            switch (mRouteType) {
                case to:
                    mTitleTextView.setText(String.format(templateInfo.getRouteToTemplate(), templateInfo.getRawTitle()));
                    break;
                case via:
                    mTitleTextView.setText(String.format(templateInfo.getRouteViaTemplate(), templateInfo.getRawTitle()));
                    break;
            }
            return true;
        }catch (Exception ex){
            Statistics.trackBug(ex);
            return false;
        }
    }

    /**
     * Maps the integer route-type attribute to a value; fromId returns to for any id other than 2,
     * including the default 0.
     */
    enum RouteType {

        to(1),
        via(2);

        private final int mId;

        RouteType(int id) {
            mId = id;
        }

        static RouteType fromId(int id) {
            for (RouteType place : RouteType.values()) {
                if (place.mId == id) {
                    return place;
                }
            }
            return to;
        }
    }
}

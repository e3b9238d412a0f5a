/*
 * Draws AR markers for a list of objects and turns taps on them into click callbacks. Each frame,
 * onDraw walks the list and builds every visible object's message bubble, title tag, icon,
 * optional favourite icon and distance label on one reused scratch bitmap. It then copies that
 * region, scaled by distance, into a full-view buffer, and draws the buffer onto the canvas once
 * at the end. Horizontal placement comes from the object's bearing relative to the AngleCalculator
 * angle, and vertical placement from the view height, the bottom offset and a distance-based drop.
 * Each object is handed the rect it was drawn into. onTouch asks the objects, last drawn first,
 * whether a point hits them.
 */
package com.ixrinor.pro.layers;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixrinor.pro.R;
import com.ixrinor.pro.preferences.DebugPreferences;
import com.ixrinor.pro.route.CORRoutingHelper;
import com.ixrinor.pro.utils.BadgesBitmapPool;
import com.ixrinor.pro.utils.Statistics;
import com.ixrinor.pro.utils.Utils;

import java.util.List;
import java.util.ListIterator;

import net.osmand.util.MapUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ARView extends View implements View.OnTouchListener {
    /**
     * Pixels per dp from the system display metrics, so the dp sizes below become pixels. For
     * example, with a density of 2 the 20 dp MARKERS_HEIGHT is 40 px.
     */
    public static final float DENSITY = Resources.getSystem().getDisplayMetrics().density;
    private static final float RESIZE_FAVORIT_IMAGE = 2.4f;

    /**
     * Largest downward shift, given to markers at or beyond BEGIN_OFFSET_DISTANCE. Markers at or
     * under END_OFFSET_DISTANCE get no shift.
     */
    private static final float MARKERS_HEIGHT = 20 * DENSITY;

    private static final float BEGIN_SCALE_DISTANCE = 1500;
    private static final float BEGIN_OFFSET_DISTANCE = 1500;

    private static final float END_SCALE_DISTANCE = 100;
    private static final float END_OFFSET_DISTANCE = 100;

    /**
     * Scale limits for far (START) and near (END) markers. getScaleCoefficient ramps between them.
     */
    private static final float START_SCALE = 0.6f;
    private static final float END_SCALE = 0.9f;


    private static final float ROUND_SIZE = 8f;
    private static final float DISTANCE_TEXT_OFFSET = 3 * DENSITY;
    private static final float DISTANCE_VERTICAL_OFFSET = 10f;

    public static float TITLE_TEXT_SIZE = 15 * DENSITY;
    public static float DISTANCE_TEXT_SIZE = 16 * DENSITY;
    private static final float DEFAULT_MARKER_SIZE = 50 * DENSITY;

    /**
     * Fixed size of the scratch bitmap that each marker is built on. Anything laid out past these
     * bounds is cut off.
     */
    public static final float ORIGIN_MARKER_WIDTH = DENSITY * 800;
    public static final float ORIGIN_MARKER_HEIGHT = DENSITY * 400;

    private static final float TITLE_BOUND_WIDTH = 1 * DENSITY;
    private static final float TITLE_TEXT_LEFT_OFFSET = 7 * DENSITY;
    private static float TITLE_TEXT_OFFSET = 0.5f * DENSITY;

    private static final float MARGIN_FAVORIT_ICON = 7 * DENSITY;

    private Paint bgPaint;
    private RectF bgRect;
    private RectF rect;
    private RectF imgRect;

    private Paint paint;
    private Paint titleTextPaint;
    private Paint distanceTextPaint;
    private AngleCalculator mAngleCalculator;
    private BadgesBitmapPool mBadgesBitmapPool;
    private boolean mDrawPOIAreaEnabled;
    private GradientDrawable mUserMessageBackground;
    private Rect mRect;
    private RectF mTitleRectF;
    private TextView mMessageTextView;
    private Paint paintFavoritIcon;
    private CORRoutingHelper mLocationProvider;

    public interface IARObjectClickListener {
        void onARObjectClicked(@NotNull IARObjectProvider obj);
    }

    private IARObjectClickListener mObjectClickListener;
    /**
     * Drawn in list order, so later entries paint over earlier ones. The touch search walks the
     * list in reverse to match.
     */
    private List<? extends IARObjectProvider> mARObjects;
    /**
     * Transform applied when the finished buffer is drawn to the screen. It starts as identity.
     */
    private Matrix mArMatrix = new Matrix();
    private Bitmap mNeighbourBitmap;
    /**
     * Extra upward shift of the whole marker row, set through setBottomOffset.
     */
    private float mArBottomOffset;

    /**
     * Null until onSizeChanged sees a non-zero size, which makes onDraw return early.
     */
    private Canvas mCanvasBuffer;

    private Bitmap mBitmapFavorit;
    /**
     * Scratch surface shared by all markers. It is cleared before each one is built.
     */
    private Bitmap markerBitmap;
    private Canvas markerCanvas;

    private Bitmap mBufferBitmap;


    public ARView(Context context) {
        super(context);
        initBitmaps(context);
    }

    /**
     * Creates the paints, rects and scratch bitmap once, and registers this view as its own touch
     * listener.
     */
    private void initBitmaps(Context context) {
        mNeighbourBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.azs);

        markerBitmap = Bitmap.createBitmap((int) ORIGIN_MARKER_WIDTH, (int) ORIGIN_MARKER_HEIGHT,
                Bitmap.Config.ARGB_8888);
        markerCanvas = new Canvas(markerBitmap);

        imgRect = new RectF(.0f, .0f, DEFAULT_MARKER_SIZE, DEFAULT_MARKER_SIZE);
        bgRect = new RectF(.0f, .0f, .0f, .0f);
        bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bgPaint.setColor(Color.argb(180, 0, 0, 0));
        rect = new RectF(.0f, .0f, .0f, .0f);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setDither(true);
        titleTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        titleTextPaint.setColor(Color.WHITE);
        titleTextPaint.setTextSize(TITLE_TEXT_SIZE);
        titleTextPaint.setDither(true);

        distanceTextPaint = new TextPaint(titleTextPaint);
        distanceTextPaint.setTextSize(DISTANCE_TEXT_SIZE);
        distanceTextPaint.setTextAlign(Paint.Align.CENTER);

        // The cast needs ar_rounded_bg to resolve to a shape drawable. The red fill is the bubble
        // colour for user messages.
        mUserMessageBackground = (GradientDrawable) getResources().getDrawable(R.drawable.ar_rounded_bg);
        mUserMessageBackground.setColor(Color.RED);

        mRect = new Rect();
        mTitleRectF = new RectF();

        setOnTouchListener(this);

        // This TextView is never attached to a window. onDraw measures, lays out and renders it by
        // hand through its drawing cache to turn a message into a bitmap.
        mMessageTextView = new TextView(context);
        mMessageTextView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mMessageTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        mMessageTextView.setTextColor(Color.WHITE);
        Utils.setBackground(mMessageTextView, mUserMessageBackground);
        mMessageTextView.setPadding(5, 5, 5, 5);
        mMessageTextView.setGravity(Gravity.CENTER_HORIZONTAL);
        mMessageTextView.setMaxLines(4);
        // Without the drawing cache enabled, getDrawingCache in onDraw would have nothing to
        // return.
        mMessageTextView.setDrawingCacheEnabled(true);

        paintFavoritIcon = getPaintChangeColorIcon();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Zero sizes are skipped because Bitmap.createBitmap rejects a zero width or height.
        if (w == 0 || h == 0) return;

        // The old buffer is recycled before its replacement is made. The debug setting for
        // painting marker areas red is re-read on each resize rather than on each frame.
        if (mBufferBitmap != null) mBufferBitmap.recycle();
        mBufferBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        mCanvasBuffer = new Canvas(mBufferBitmap);
        mDrawPOIAreaEnabled = DebugPreferences.isDrawPOIAreaEnabled(getContext());
    }

    public void setARObjects(List<? extends IARObjectProvider> arObjects) {
        mARObjects = arObjects;
    }

    public void setAngleCalculator(AngleCalculator angleCalculator) {
        mAngleCalculator = angleCalculator;
    }


    private float getCurrentViewAngle() {
        if (mAngleCalculator != null) {
            // With no calculator set, the view is treated as facing 0 degrees.
            return mAngleCalculator.getAngle();
        } else {
            return 0f;
        }
    }


    @Override
    protected void onDraw(Canvas canvas) {
        if (mCanvasBuffer == null) return;

        final int userImageHeight = canvas.getHeight();
        final int bitmapWidth = canvas.getWidth();

        // The buffer is cleared before the list null check. With no list, nothing at all is drawn
        // to the screen this frame.
        mCanvasBuffer.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        if (mARObjects == null) return;

        for (IARObjectProvider objProvider : mARObjects) {
            // Reset for each object because the message layout below offsets it.
            imgRect.set(0f, 0f, DEFAULT_MARKER_SIZE, DEFAULT_MARKER_SIZE);
            ARObject arObject = objProvider.getARObject();

            // Cleared and handed over before any skip, so an object culled below has been given an
            // empty rect this frame.
            rect.setEmpty();
            arObject.setCurrentRect(rect);

            // mLocationProvider is dereferenced here, so it must be set before drawing any
            // objects.
            if (!arObject.isVisibleInDistance(mLocationProvider.getEndLocation())) continue;

            // The angle passed is the object's bearing minus the view angle, both unified first.
            // getARMargin turns it into an x position within bitmapWidth, and an infinite result
            // drops the object from this frame.
            Double marginValue = Utils.getARMargin(
                    -(MapUtils.unifyAngle(getCurrentViewAngle()) - MapUtils.unifyAngle(arObject.getAngle())), bitmapWidth);
            if (marginValue.isInfinite()) continue;

            final float distance = arObject.getDistance();
            float scale = getScaleCoefficient(distance);
            final float offset = getOffset(distance);

            Bitmap bitmap = getBitmap(arObject);

            // Destinations get a quarter more than their distance scale. At distance 800 the scale
            // of 0.75 becomes 0.9375.
            if (ARObject.Type.DESTINATION.equals(arObject.getType())) {
                double plus_scale = scale;
                plus_scale += scale * 0.25;
                scale = (float) plus_scale;
            }

            markerCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            if (mDrawPOIAreaEnabled) {
                markerCanvas.drawColor(0x99ff0000);

            }

            int messageWidth = 0;
            int messageHeight = 0;
            int x = 0;

            if (arObject.needToDrawUserMessage()) {
                mMessageTextView.setText(arObject.getMessage());
                // measure(0, 0) passes an UNSPECIFIED spec, so the view wraps its text, capped at
                // 150 dp wide and four lines.
                mMessageTextView.setMaxWidth((int) (150 * DENSITY));

                mMessageTextView.measure(0, 0);
                mMessageTextView.layout(0, 0, mMessageTextView.getMeasuredWidth(), mMessageTextView.getMeasuredHeight());

                messageWidth = mMessageTextView.getMeasuredWidth();
                messageHeight = mMessageTextView.getMeasuredHeight();

                // Centres the icon under the message (integer half-width). With density 1 and a 50
                // px icon, a 200 px message gives x = 75, moving the icon right. A 30 px message
                // gives -10, so the message is drawn 10 px in instead and x becomes 0.
                final float deltaX = (messageWidth / 2 - imgRect.width() / 2);
                x = (int) deltaX;

                Bitmap mMessageBitmap = mMessageTextView.getDrawingCache();
                if (mMessageBitmap != null) {
                    int left = 0;
                    if (x < 0) {
                        left = Math.abs(x);
                        x = 0;
                    }


                    markerCanvas.drawBitmap(mMessageBitmap, left, 0, null);
                }
            }
            // The icon moves below the message and right by x. With no message, both are 0 and the
            // icon stays at the origin.
            imgRect.offset(x, messageHeight);

            if (arObject.needToDrawTitle()) {
                mTitleRectF.setEmpty();
                titleTextPaint.setTextSize(TITLE_TEXT_SIZE);

                final String title = arObject.getRawTitle();
                final float titleWidth = titleTextPaint.measureText(title);
                final float titleHeight = -titleTextPaint.ascent() + titleTextPaint.descent();

                // The tag is the text size plus padding and border. Its left edge sits at the
                // icon's horizontal centre and its bottom is flush with the icon's bottom edge.
                mTitleRectF.right = mTitleRectF.left +
                        titleWidth + TITLE_TEXT_OFFSET + TITLE_TEXT_LEFT_OFFSET + 2 * TITLE_BOUND_WIDTH;
                mTitleRectF.bottom = mTitleRectF.top + titleHeight + TITLE_TEXT_OFFSET + TITLE_BOUND_WIDTH;
                mTitleRectF.offset(imgRect.centerX(), imgRect.height() - mTitleRectF.height() + messageHeight);

                // The border is drawn as a white round rect, then the fill is drawn one border
                // width inside it. The paint's colour is restored afterwards because the same
                // paint later draws the icon and copies the marker.
                int paintColor = paint.getColor();
                paint.setColor(Color.WHITE);
                markerCanvas.drawRoundRect(mTitleRectF, ROUND_SIZE, ROUND_SIZE, paint);

                mTitleRectF.inset(TITLE_BOUND_WIDTH, TITLE_BOUND_WIDTH);
                paint.setColor(arObject.getTitleBackground().getBackgroundColor());
                markerCanvas.drawRoundRect(mTitleRectF, ROUND_SIZE, ROUND_SIZE, paint);
                paint.setColor(paintColor);

                // The rect is grown back to its outer bounds because the text position and the
                // overall marker bounds below use the bordered size.
                mTitleRectF.inset(-TITLE_BOUND_WIDTH, -TITLE_BOUND_WIDTH);
            }

            String strDisText = Utils.getFormattedDistance(distance, getContext());
            Rect strDisRect = new Rect();
            distanceTextPaint.getTextBounds(strDisText, 0, strDisText.length(), strDisRect);
            bgRect.setEmpty();
            // The label box is the text width plus padding on each side. It is placed at the
            // icon's left edge, DISTANCE_VERTICAL_OFFSET below the icon's bottom.
            bgRect.right = strDisRect.width() + 2 * DISTANCE_TEXT_OFFSET;
            bgRect.bottom = -distanceTextPaint.ascent() + 2 * DISTANCE_TEXT_OFFSET;
            bgRect.offset(x, imgRect.height() + DISTANCE_VERTICAL_OFFSET + messageHeight);

            //draw title
            if (arObject.needToDrawTitle()) {
                int oldColor = titleTextPaint.getColor();
                titleTextPaint.setColor(arObject.getTitleBackground().getTextColor());
                markerCanvas.drawText(arObject.getRawTitle(), mTitleRectF.left + TITLE_TEXT_LEFT_OFFSET, mTitleRectF.top -
                        titleTextPaint.ascent() + TITLE_TEXT_OFFSET, titleTextPaint);
                titleTextPaint.setColor(oldColor);
            }

            // The icon is drawn after the title tag, so it covers the part of the tag it overlaps.
            markerCanvas.drawBitmap(bitmap, null, imgRect, paint);

            Bitmap mFavotIconBitmap = getFavoritIconBitmap(arObject.getFavIcon());
            if (mFavotIconBitmap != null) {
                int tmpW = (int) imgRect.width();
                int tmpH = (int) imgRect.height();
                int iconW = mFavotIconBitmap.getWidth();
                int iconH = mFavotIconBitmap.getHeight();

                float favIconXCord, favIconYCord;

                // These coordinates are centred over the marker icon, raised by MARGIN_FAVORIT_ICON.
                favIconXCord = imgRect.left + ((tmpW - iconW) >> 1);
                favIconYCord = imgRect.top + ((tmpH - iconH) >> 1) - MARGIN_FAVORIT_ICON;

                markerCanvas.drawBitmap(mFavotIconBitmap, favIconXCord, favIconYCord, paintFavoritIcon);
            }

            // draw distance
            markerCanvas.drawRoundRect(bgRect, ROUND_SIZE, ROUND_SIZE, bgPaint);
            markerCanvas.drawText(strDisText, bgRect.centerX(), bgRect.top -
                    distanceTextPaint.ascent() + TITLE_TEXT_OFFSET, distanceTextPaint);

            // Builds the marker bounds on the scratch bitmap from the message, icon, title and
            // label edges. mRect keeps the unscaled integer copy as the source region.
            rect.top = imgRect.top - messageHeight;
            rect.left = imgRect.left - messageWidth / 2;
            rect.right = arObject.needToDrawTitle() ? Math.max(mTitleRectF.right, imgRect.right) : imgRect.right;
            rect.right = Math.max(rect.right, bgRect.right);
            rect.bottom = bgRect.bottom;

            mRect.set(
                    (int) rect.left,
                    (int) rect.top,
                    (int) rect.right,
                    (int) rect.bottom);

            // The up-shift plus the inset keep the top edge fixed, centre the rect horizontally
            // and scale its size. For a height of 100 at scale 0.75, it shifts up 12.5, then
            // insets 12.5 from each side, so the top returns to where it was and the bottom rises
            // by 25.
            rect.offset(0, -(rect.height() - rect.height() * scale) / 2);
            rect.inset(
                    (rect.width() - rect.width() * scale) / 2,
                    (rect.height() - rect.height() * scale) / 2);
            // With no message at scale 1, the icon centre lands exactly on marginValue. The top
            // goes 105 dp plus the bottom offset above the view's bottom, lowered by the distance
            // offset. For example, with density 1, a height of 1000, no bottom offset and an
            // offset of 10, the top is 905.
            rect.offset(
                    (float) (marginValue - imgRect.width() / 2 - x),
                    userImageHeight - 105 * DENSITY - mArBottomOffset + offset);

            // Copies the unscaled region into the smaller destination, which applies the distance
            // scale.
            mCanvasBuffer.drawBitmap(markerBitmap, mRect, rect, paint);

            // Objects later in the list are drawn over earlier ones in this buffer.
            arObject.setCurrentRect(rect);
        }
        canvas.drawBitmap(mBufferBitmap, mArMatrix, paint);
    }

    private Bitmap getBitmap(ARObject arObject) {
        Badge badge = arObject.getBadge();
        // Objects without a badge, or whose badge the pool can't supply, use the default bitmap.
        // The pool must be set once any badge is present.
        if (badge == null) return mNeighbourBitmap;

        Bitmap bitmap = mBadgesBitmapPool.getBitmap(badge);
        if (bitmap == null) bitmap = mNeighbourBitmap;

        return bitmap;
    }

    private Paint getPaintChangeColorIcon() {
        Paint paint = new Paint();
        // Rows one to three hold only constant offsets and row four copies alpha. Under the usual
        // 4x5 colour-matrix layout, this paints the icon's visible pixels one flat colour while
        // keeping its shape.
        float m[] = {
                0, 0, 0, 0, 253,
                0, 0, 0, 0, 141,
                0, 0, 0, 0, 1,
                0, 0, 0, 1, 0
        };

        ColorFilter f = Utils.getColorFilterByMatrix(m);

        paint.setColorFilter(f);
        return paint;
    }

    private Bitmap getFavoritIconBitmap(Integer favIcon) {
        if (favIcon == null) return null;

        // favIcon is a drawable resource id. The decoded icon is shrunk by RESIZE_FAVORIT_IMAGE
        // with truncation, so a 96 px side becomes 40 px.
        Bitmap icon = BitmapFactory.decodeResource(getResources(), favIcon);
        return Bitmap.createScaledBitmap(icon, (int) (icon.getWidth() / RESIZE_FAVORIT_IMAGE),
                (int) (icon.getHeight() / RESIZE_FAVORIT_IMAGE), false);
    }

    private float getOffset(float distance) {
        float offset;

        if (distance <= END_OFFSET_DISTANCE) {
            offset = 0;
        } else if (distance >= BEGIN_OFFSET_DISTANCE) {
            offset = MARKERS_HEIGHT;
        } else {
            // Linear between the two limits. At distance 800 this gives (700 / 1400) ×
            // MARKERS_HEIGHT, half of 20 dp.
            offset = ((distance - END_OFFSET_DISTANCE) / (BEGIN_OFFSET_DISTANCE - END_OFFSET_DISTANCE) *
                    MARKERS_HEIGHT);
        }

        return offset;
    }

    public void setBadgesBitmapPool(BadgesBitmapPool badgesBitmapPool) {
        mBadgesBitmapPool = badgesBitmapPool;
    }

    @Nullable
    private IARObjectProvider findNearestTouchedMarker(final float x, final float y) {
        try {
            // Walks from the end, so the marker drawn last (on top) wins an overlap. Any
            // exception, such as no list having been set, is reported and treated as no hit.
            ListIterator<? extends IARObjectProvider> it = mARObjects.listIterator(mARObjects.size());

            while (it.hasPrevious()) {
                IARObjectProvider obj = it.previous();
                if (obj.getARObject().isClicked(x, y)) {
                    return obj;
                }
            }
        } catch (Exception ex) {
            Statistics.trackBug(ex);
        }

        return null;
    }


    public void setObjectClickListener(IARObjectClickListener objectClickListener) {
        mObjectClickListener = objectClickListener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true whenever a marker is under the finger claims the gesture from
        // ACTION_DOWN, which is what lets ACTION_UP arrive here. The listener fires only on UP.
        IARObjectProvider touched = findNearestTouchedMarker(event.getX(), event.getY());
        if (touched != null && event.getAction() == MotionEvent.ACTION_UP && mObjectClickListener != null)
            mObjectClickListener.onARObjectClicked(touched);
        return touched != null;
    }

    public void setLocationProvider(CORRoutingHelper locationProvider) {
        mLocationProvider = locationProvider;
    }

    public void setBottomOffset(float bottomOffset) {
        // One specific device name gets a fixed extra offset: 120 in portrait, 50 otherwise.
        // invalidate then redraws with the new position.
        mArBottomOffset = bottomOffset;
        String device = Utils.getDeviceName();
        if (device.equalsIgnoreCase("Asus K012")) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                mArBottomOffset += 120;
            } else {
                mArBottomOffset += 50;
            }
        }
        invalidate();
    }

    /**
     * Scale is 0.9 up to 100 m, 0.6 beyond 1500 m,
     * and goes linearly from 0.9 to 0.6 in between.
     */
    private float getScaleCoefficient(float distance) {
        if (distance == .0 || distance < END_SCALE_DISTANCE) {
            return END_SCALE;
        }
        if (distance > BEGIN_SCALE_DISTANCE) {
            return START_SCALE;
        }

        // At 800, 0.9 − 700 × 0.3 / 1400 gives 0.75. Exactly 100 yields 0.9 and exactly 1500
        // yields 0.6, so the ramp joins both limits.
        return END_SCALE - ((distance - END_SCALE_DISTANCE) * (END_SCALE - START_SCALE)) / (BEGIN_SCALE_DISTANCE - END_SCALE_DISTANCE);
    }
}

/*
 * ImageView that draws its image, then clips it to the alpha of a mask bitmap stretched over the
 * whole view using DST_IN blending. The mask is decoded only when a different resource is set, and
 * the paint and target rectangle are rebuilt on each non-zero size change.
 */
package com.ixrinor.pro.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

public class MaskedImageView extends ImageView {

	private Paint mMaskPaint;
	private Rect mRect;
	private Bitmap mMaskBitmap;
	private int mMaskResource;

	public MaskedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCurrentMaskResource (int maskResourceID) {
		// Setting the same resource again skips decoding; because the field starts at 0, a first
		// call with 0 does nothing.
		if (mMaskResource != maskResourceID) {
			mMaskBitmap = BitmapFactory.decodeResource(getResources(), maskResourceID);
			mMaskResource = maskResourceID;
			invalidate();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {

		// A zero-sized pass keeps the previous paint and rectangle.
		if (w != 0 && h != 0) {
			mMaskPaint = new Paint();
			mRect = new Rect(0, 0, w, h);
			mMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
			setBackgroundColor(Color.TRANSPARENT);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Until a mask is set, the plain image is shown.
		if (mMaskBitmap != null) {
			// DST_IN keeps the pixels already drawn only where the mask is opaque, scaled by its
			// alpha.
			canvas.drawBitmap(mMaskBitmap, null, mRect, mMaskPaint);			
		}

	}

}

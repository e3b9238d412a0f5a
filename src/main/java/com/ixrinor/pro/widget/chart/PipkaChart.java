/*
 * Draws a horizontal bar chart, one row per PipkaValues, into a cached ARGB bitmap that onDraw
 * then copies to the screen. setValues and removeValues change the list under the view's monitor,
 * set a dirty flag and post an invalidate, so the next onDraw rebuilds the bitmap. Bar lengths are
 * fractions of the largest allTime, so that row spans the full width. Each row shows an orange
 * total bar with a green move bar drawn over it, plus "move" and "stand" labels when they fit.
 */
package com.ixrinor.pro.widget.chart;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.ixrinor.pro.R;

import java.util.Collections;
import java.util.List;

public class PipkaChart extends View {

	private Paint paint;

	private List<PipkaValues> values = Collections.emptyList();
	private int padding = 6;
	private Bitmap fullImage;
	/**
	 * Set by both setters so onDraw regenerates the bitmap even when one is already cached.
	 */
	private boolean needToInvalidateImage = false;

	private float textSize;

	public PipkaChart(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		paint = new Paint();
		Resources resources = context.getResources();
		textSize = resources.getDimension(R.dimen.time_text_size);
	}

	protected void onDraw(Canvas canvas) {
		synchronized (this) {
			// Rebuilding holds the same lock as the setters, so the list and the flag are read
			// together.
			if (fullImage == null || needToInvalidateImage) {
				generateImage();
				needToInvalidateImage = false;
			}
		}
		canvas.drawBitmap(fullImage, 0, 0, null);
	}

	private void generateImage() {
		fullImage = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(fullImage);
		prepareCanvas(canvas);
		// Row i starts at i * rectHeight.
		float rectHeight = getContext().getResources().getDimension(R.dimen.dashboard_item_height) - padding;
		long maxVal = getMaxVal();
		paint.setAlpha(100);
		for (int i = 0, length = values.size(); i < length; i++) {
			PipkaValues pipkaValues = values.get(i);
			// With maxVal 120000 and allTime 60000, the bar covers half the view width.
			float fixedAllTime = (float) pipkaValues.allTime / maxVal;
			float fixedMoveTime = (float) pipkaValues.moveTime / maxVal;
			drawChart(canvas, rectHeight, i, fixedAllTime, fixedMoveTime);
			drawTexts(canvas, rectHeight, i, pipkaValues, fixedAllTime, fixedMoveTime);
		}
	}

	private void drawTexts(Canvas canvas, float rectHeight, int i, PipkaValues pipkaValues, float fixedAllTime, float fixedMoveTime) {
		paint.setColor(Color.WHITE);
		paint.setTextSize(textSize);
		paint.setTextAlign(Paint.Align.LEFT);
		// Label baseline offset within a row: with padding 6 and rectHeight 40, x = 12 + 20 + 14 =
		// 46.
		float x = padding * 2 + rectHeight / 2 + 14;
		// Shares of move and stay in their sum, used to hide the label of any segment under 5
		// percent.
		float firstPercents = (float) pipkaValues.moveTime / (pipkaValues.moveTime + pipkaValues.stayTime);
		float secondPercents = (float) pipkaValues.stayTime / (pipkaValues.moveTime + pipkaValues.stayTime);
		float moveTextWidth = paint.measureText("move");
		if (shouldDrawMoveText(fixedMoveTime, firstPercents, moveTextWidth)) {
			canvas.drawText("move", 5, i * rectHeight + x, paint);
		}
		paint.setTextAlign(Paint.Align.RIGHT);
		float standTextWidth = paint.measureText("stand");
		// "stand" is right-aligned 5 pixels before the end of the total bar, and only shown when
		// both label widths fit inside that bar.
		if (shouldDrawStandText(fixedAllTime, secondPercents, moveTextWidth, standTextWidth)) {
			canvas.drawText("stand", (getWidth() * fixedAllTime) - 5, i * rectHeight + x, paint);
		}
	}

	private boolean shouldDrawStandText(float fixedAllTime, float secondPercents, float moveTextWidth, float standTextWidth) {
		return secondPercents > 0.05 && (moveTextWidth + standTextWidth) < (fixedAllTime * getWidth());
	}

	private boolean shouldDrawMoveText(float fixedMoveTime, float firstPercents, float moveTextWidth) {
		return firstPercents > 0.05 && fixedMoveTime > 0.05f && moveTextWidth < (getWidth() * fixedMoveTime);
	}

	private void drawChart(Canvas canvas, float rectHeight, int i, float fixedAllTime, float fixedMoveTime) {
		float top;
		paint.setColor(Color.parseColor("#FFBB33"));
		top = padding * 2;
		drawRectangle(canvas, rectHeight, i, fixedAllTime, top);
		// Same top as the total bar, so the shorter move bar is painted over the front of it.
		top = 2 * padding;
		paint.setColor(Color.parseColor("#99CC00"));
		drawRectangle(canvas, rectHeight, i, fixedMoveTime, top);
	}

	private void drawRectangle(Canvas canvas, float rectHeight, int i, float fixedAllTime, float top) {
		// The bottom reaches padding past the next row's start, so rows touch.
		canvas.drawRect(0, i * rectHeight + top, getWidth() * fixedAllTime, (i + 1) * rectHeight + padding, paint);
	}

	private void prepareCanvas(Canvas canvas) {
		canvas.drawColor(Color.TRANSPARENT);
		paint.setColor(Color.WHITE);
		paint.setStrokeWidth(2);
		paint.setAlpha(50);
		paint.setAntiAlias(true);
	}

	private long getMaxVal() {
		long maxVal = 0;
		for (PipkaValues value : values) {
			if (value.allTime > maxVal) {
				maxVal = value.allTime;
			}
		}
		return maxVal;
	}

	public void setValues(final List<PipkaValues> values) {
		synchronized (this) {
			this.values = values;
			needToInvalidateImage = true;
		}
		postInvalidate();
	}

	public void removeValues() {
		synchronized (this) {
			// values may be the caller's list passed to setValues, which is emptied in place here.
			if (values != null && !values.isEmpty()) {
				values.clear();
			}
			needToInvalidateImage = true;
		}
		postInvalidate();
	}
}

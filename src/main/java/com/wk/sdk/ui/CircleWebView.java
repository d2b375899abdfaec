/*
 * Draws a WebView with its two bottom corners rounded. Each frame it renders the page into an
 * offscreen bitmap, cuts the corners out with a clearing mask, then copies the bitmap onto the
 * real canvas at the current scroll offset. onMeasure supplies the bitmap size.
 */
package com.wk.sdk.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.webkit.WebView;

public class CircleWebView extends WebView {
	private Paint bitmapPaint;
	private Paint maskPaint;

	private int viewWidth;
	private int viewHeight;
	/**
	 * Corner radius in pixels; setRadius only affects frames drawn afterwards, since it requests
	 * no redraw.
	 */
	private float radius = 10;
	private int scrollX = 0;
	private int scrollY = 0;

	public CircleWebView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initPaints(context);
	}

	public CircleWebView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CircleWebView(Context context) {
		this(context, null);
	}
	
	
	public void setRadius(float radius) {
		this.radius = radius;
	}

	private void initPaints(Context context) {
		maskPaint = new Paint();
		maskPaint.setColor(Color.WHITE);
		maskPaint.setAntiAlias(true);
		// DST_OUT clears the destination wherever the path is drawn, so only the paint's coverage
		// matters, not its color.
		maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

		bitmapPaint = new Paint();
		bitmapPaint.setXfermode(null);
	}

	/**
	 * Fills the gap between the corner and a quarter circle; with radius 10 and height 200 at zero
	 * scroll it goes (0,190), (0,200), (10,200), then arcs back to (0,190).
	 */
	private void drawBottomLeftCorner(Canvas canvas) {
		Path path = new Path();
		path.moveTo(scrollX, scrollY + viewHeight - radius);
		path.lineTo(scrollX, scrollY + viewHeight);
		path.lineTo(scrollX + radius, scrollY + viewHeight);
		path.arcTo(new RectF(scrollX, scrollY + viewHeight - radius * 2,
				scrollX + radius * 2, scrollY + viewHeight), 90, 90);
		path.close();
		canvas.drawPath(path, maskPaint);
	}

	private void drawBottomRightCorner(Canvas canvas) {
		Path path = new Path();
		path.moveTo(scrollX + viewWidth - radius, scrollY + viewHeight);
		path.lineTo(scrollX + viewWidth, scrollY + viewHeight);
		path.lineTo(scrollX + viewWidth, scrollY + viewHeight - radius);
		path.arcTo(new RectF(scrollX + viewWidth - radius * 2, scrollY
				+ viewHeight - radius * 2, scrollX + viewWidth, scrollY
				+ viewHeight), 0, 90);
		path.close();
		canvas.drawPath(path, maskPaint);
	}

	/**
	 * createBitmap needs a positive size, so this relies on onMeasure having run. The translate
	 * puts scroll-based coordinates back inside the bitmap.
	 */
	@Override
	public void draw(Canvas canvas) {
		scrollX = getScrollX();
		scrollY = getScrollY();
		Bitmap bitmap = Bitmap
				.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
		Canvas temp = new Canvas(bitmap);
		temp.translate(-scrollX, -scrollY);
		super.draw(temp);
		drawBottomLeftCorner(temp);
		drawBottomRightCorner(temp);
		canvas.drawBitmap(bitmap, scrollX, scrollY, bitmapPaint);
		bitmap.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		viewWidth = getMeasuredWidth();
		viewHeight = getMeasuredHeight();
	}
}

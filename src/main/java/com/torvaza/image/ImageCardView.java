package com.torvaza.image;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.torvaza.LockActivity;

/**
 * Shows one photo fitted to the view, turned by a multiple of 90 degrees and zoomed around a point.
 * While zoomed in it stops the activity's paging through setLocked(false); at the fitted size it
 * allows it again.
 */
public class ImageCardView extends ImageView {
	private static final float ZOOM_STEP = 1.5f, MAX_ZOOM = 4f;

	/** 1 zooms in, -1 zooms out, at the next zoomAtPoint. */
	public int zoomDirection = 1;
	private LockActivity activity;
	private BitmapDrawable displayBitmap;
	private int rotation;
	private float zoom = 1f, focusX, focusY;

	public ImageCardView(LockActivity activity) {
		super(activity);
		this.activity = activity;
		setScaleType(ScaleType.MATRIX);
	}

	/**
	 * Shows bitmap unturned; reset goes back to the fitted size.
	 */
	public void setImage(Bitmap bitmap, boolean reset) {
		setRotatedBitmap(bitmap, 0, reset);
	}

	/**
	 * Shows bitmap turned by degrees (a multiple of 90, negative too); reset goes back to the
	 * fitted size. getDisplayBitmap keeps the bitmap as it was handed.
	 */
	public void setRotatedBitmap(Bitmap bitmap, int degrees, boolean reset) {
		displayBitmap = new BitmapDrawable(getResources(), bitmap);
		rotation = degrees;
		setImageBitmap(bitmap);
		if (reset)
			setZoom(1f);
		else
			updateMatrix();
	}

	public BitmapDrawable getDisplayBitmap() {
		return displayBitmap;
	}

	public void zoomTo(float scale, float durationMs) {
		ValueAnimator animator = ValueAnimator.ofFloat(zoom, scale);
		animator.setDuration((long) durationMs);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setZoom((Float) animation.getAnimatedValue());
			}
		});
		animator.start();
	}

	/**
	 * One step in or out, by zoomDirection, keeping the point (x, y) in place.
	 */
	public void zoomAtPoint(float x, float y) {
		focusX = x;
		focusY = y;
		setZoom(zoomDirection > 0 ? zoom * ZOOM_STEP : zoom / ZOOM_STEP);
	}

	private void setZoom(float value) {
		zoom = Math.max(1f, Math.min(MAX_ZOOM, value));
		activity.setLocked(zoom <= 1f);
		updateMatrix();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (zoom <= 1f) {
			focusX = w / 2f;
			focusY = h / 2f;
		}
		updateMatrix();
	}

	/**
	 * Turns the photo about its centre, fits the turned photo into the view, then zooms.
	 */
	private void updateMatrix() {
		if (getDrawable() == null || getWidth() == 0 || getHeight() == 0)
			return;
		float w = getDrawable().getIntrinsicWidth(), h = getDrawable().getIntrinsicHeight();
		boolean turned = rotation % 180 != 0;
		float fit = Math.min(getWidth() / (turned ? h : w), getHeight() / (turned ? w : h));
		Matrix matrix = new Matrix();
		matrix.postTranslate(-w / 2, -h / 2);
		matrix.postRotate(rotation);
		matrix.postScale(fit, fit);
		matrix.postTranslate(getWidth() / 2f, getHeight() / 2f);
		matrix.postScale(zoom, zoom, focusX, focusY);
		setImageMatrix(matrix);
	}
}

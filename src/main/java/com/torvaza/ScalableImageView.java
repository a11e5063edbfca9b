/*
 * ImageView that measures to the full offered width and a height that keeps the drawable's aspect
 * ratio. With no drawable it measures 0x0.
 */
package com.torvaza;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class ScalableImageView extends ImageView {
	
	public boolean scalingEnabled = true;

	public ScalableImageView(Context context) {
		super(context);
	}

	public ScalableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScalableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override 
	 protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		try{
		    Drawable drawable = getDrawable();
		    if (drawable==null){
		        setMeasuredDimension(0,0);
		    }else{
		        int width = View.MeasureSpec.getSize(widthMeasureSpec);
		        // Example: a width of 1080 and a 400x300 drawable give 1080*300/400 = 810,
		        // truncated by integer division.
		        int height = width * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth() ;
		        setMeasuredDimension(width,height);
		    }
		}catch(Exception e){
			// An intrinsic width of 0 throws on division and falls back to ImageView measuring.
			// The flag stays false after that.
			scalingEnabled = false;
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}

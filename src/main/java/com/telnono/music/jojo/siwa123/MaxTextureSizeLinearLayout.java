package com.telnono.music.jojo.siwa123;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// LinearLayout skips onDraw by default. This lets it run once to read the limits.
		setWillNotDraw(false);
	}

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);
	}
	
	@Override
    public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// getMaximumBitmapWidth and getMaximumBitmapHeight need API 14.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// User is on Ice Cream Sandwich or higher
			
			 if (canvas.isHardwareAccelerated()) {
				 TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
				 TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
			 }
		}
		
		// onDraw only has to run once to read the limits. It will not be
		// called again unless WillNotDraw is set back to false.
		
		setWillNotDraw(true);
	}

}

package com.festival.flingswipe;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Stand-in for the card-swipe view that the app's layouts name under this package: it hands every
 * call on to the served library class com.lorentzos.flingswipe.SwipeFlingAdapterView.
 */
public class SwipeFlingAdapterView extends com.lorentzos.flingswipe.SwipeFlingAdapterView {

	public SwipeFlingAdapterView(Context context) {
		super(context);
	}

	public SwipeFlingAdapterView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SwipeFlingAdapterView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}

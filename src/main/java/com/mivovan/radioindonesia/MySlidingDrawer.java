/*
 * A SlidingDrawer subclass that adds no behaviour; layout inflation calls its (Context,
 * AttributeSet) constructor.
 */
package com.mivovan.radioindonesia;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SlidingDrawer;

/**
 * The drawer of the main screen, inflated from main_screen with its handle and content.
 */
public class MySlidingDrawer extends SlidingDrawer {

	public MySlidingDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

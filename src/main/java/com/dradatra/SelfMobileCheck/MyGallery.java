/*
 * A Gallery subclass adding no behaviour; its two-argument constructor lets layout XML inflate it
 * with attributes.
 */
package com.dradatra.SelfMobileCheck;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * The photo gallery of PhotoGallery (R.id.mGallery).
 */
public class MyGallery extends Gallery {

	public MyGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

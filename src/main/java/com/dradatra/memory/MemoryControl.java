package com.dradatra.memory;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Frees a bitmap, if one is given, and asks for a garbage collection.
 */
public class MemoryControl {

	public static void clearMemory(Context ctx, Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
		System.gc();
	}
}

package com.torvaza.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class BitmapUtils {

	/**
	 * Decodes the file, or the drawable resId when file is null, sampled down by a power of 2 until
	 * it fits maxWidth x maxHeight. Null when nothing decodes; an OutOfMemoryError is left to the
	 * caller.
	 */
	public static Bitmap loadScaledBitmap(Context context, File file, int resId, int maxWidth, int maxHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		decode(context, file, resId, options);
		options.inSampleSize = 1;
		while (options.outWidth / options.inSampleSize > maxWidth || options.outHeight / options.inSampleSize > maxHeight)
			options.inSampleSize *= 2;
		options.inJustDecodeBounds = false;
		return decode(context, file, resId, options);
	}

	private static Bitmap decode(Context context, File file, int resId, BitmapFactory.Options options) {
		if (file != null)
			return BitmapFactory.decodeFile(file.getPath(), options);
		return BitmapFactory.decodeResource(context.getResources(), resId, options);
	}
}

/*
 * Crops bitmaps to a centered square and scales them so the shorter side matches a target size,
 * given in pixels or in dp converted through the display density. Cropping and scaling are
 * separate static calls; cropping first and then scaling gives a square of exactly the target
 * size.
 */
package ru.fenriria.v2f.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.util.Log;

public class BitmapCropper {
	private static final String TAG = "BitmapCropper";
	
	/**
	 * diffLength is removed from the height and diffWidth from the width, split across both sides;
	 * with an odd difference the integer division puts the extra pixel on the far side. Example:
	 * 100x151 with diffLength 51 starts at y=25 and keeps 100 rows (25..124).
	 */
	private static Bitmap crop(Bitmap bitmap, int diffLength, int diffWidth){
		long start = System.currentTimeMillis();
		Bitmap result = Bitmap.createBitmap(bitmap, diffWidth/2, diffLength/2, bitmap.getWidth() - diffWidth, bitmap.getHeight() - diffLength);
		Log.d(TAG, "Cropping image from "+bitmap.getWidth()+"x"+bitmap.getHeight()+" to "+(bitmap.getWidth() - diffWidth)+"x"+(bitmap.getHeight() - diffLength)+", spent: "+(System.currentTimeMillis() - start));
		return result;
	}
	
	public static Bitmap cropToSquare(Bitmap bitmap){
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
        
		Bitmap result = null; 
        
        // Example: a 300x400 bitmap is portrait with diff 100, so 50 rows are cut from top and
        // bottom, giving 300x300; a square input takes the else branch with diff 0 and cuts
        // nothing.
        int diff = Math.abs(height - width);
        boolean portrait = height > width;
        if (portrait){
        	result = crop(bitmap, diff, 0);
        }else{
        	result = crop(bitmap, 0, diff);
        }
        return result;
	}
	
	public static Bitmap scaleBitmap(Bitmap bitmap, int size){
		long start = System.currentTimeMillis();
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		boolean portrait = height > width;
		// The shorter side is scaled to size and the longer side keeps the aspect ratio. Example:
		// 300x400 with size 150 gives rate 0.5, so 150x200; a landscape 400x300 gives 200x150.
		double scaleRate = (double)size / (portrait ? width : height);
		int scaledHeight = portrait ? (int)Math.round(height * scaleRate) : size;
		int scaledWidth = !portrait ? (int)Math.round(width * scaleRate) : size;
		Bitmap result = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
		Log.d(TAG, "Scaling image from "+width+"x"+height+" to "+scaledWidth+"x"+scaledHeight+", spent: "+(System.currentTimeMillis() - start));
		return result;
	}
	
	public static Bitmap scaleBitmap(Context context, Bitmap bitmap, int dp){
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// The dp value is converted to pixels with the display density, e.g. 48 dp at density 2.0
		// gives 96 px.
		int size = Math.round(metrics.density * dp);
		return scaleBitmap(bitmap, size);
	}
}

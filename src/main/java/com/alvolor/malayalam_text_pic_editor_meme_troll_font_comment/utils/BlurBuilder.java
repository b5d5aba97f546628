/*
 * Blurs Android bitmaps with the Genius library's stack blur, either the whole image or one
 * rectangle, and can extract a packed block of pixels from a bitmap. blurFullImage and blurPartial
 * work on a mutable copy and leave the input untouched. blurPartialWithoutCopy writes the blurred
 * region back into the bitmap it is given.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;

import com.alvolor.boilerplate.utils.FbbUtils;

import net.qiujuer.genius.graphics.Blur;

public class BlurBuilder
{
	private static final float BITMAP_SCALE = 0.6f;
	private static final float BLUR_RADIUS = 15f;
	
	public static Bitmap blurFullImage(Bitmap bitmap,int radius)
	{
		bitmap = bitmap.copy(bitmap.getConfig(), true);
		return Blur.onStackBlurClip(bitmap,radius);
	}

	public static Bitmap blurPartialWithoutCopy(Bitmap bitmap,RectF  rectF,int radius)
	{
		// This writes straight into the caller's bitmap, which must be mutable. The int casts
		// truncate the float edges, and the rectangle must lie inside the bitmap.
		Bitmap outBitmap = bitmap;
		
		int w = (int)rectF.width();
		int h = (int)rectF.height();
		int[] pixels = new int[w*h];
		
		int x = (int) rectF.left;
		int y = (int) rectF.top;
		
		outBitmap.getPixels(pixels, 0, w, x, y, w, h);
		
		int[] blurredPixels = Blur.onStackBlurPixels(pixels, w, h, radius);

		outBitmap.setPixels(blurredPixels, 0, w, x, y, w, h);
		
		return outBitmap;
	}

	public static Bitmap blurPartial(Bitmap bitmap,Rect  rectF,int radius)
	{
		Bitmap outBitmap = bitmap.copy(bitmap.getConfig(), true);
		
		int w = rectF.width();
		int h = rectF.height();
		int[] pixels = new int[w*h];
		
		int x = rectF.left;
		int y = rectF.top;
		log("Going to blur : "+0+" , x : "+x+", y : "+y+", width : "+w+", ");
		outBitmap.getPixels(pixels, 0, w, x, y, w, h);
		
		int[] blurredPixels = Blur.onStackBlurPixels(pixels, w, h, radius);

		outBitmap.setPixels(blurredPixels, 0, w, x, y, w, h);
		
		return outBitmap;
	}
	
	public static int[] getBitmapPixels(Bitmap bitmap,int x,int y,int w,int h)
	{
		// The buffer spans the whole bitmap because getPixels uses the bitmap width as the stride,
		// so region row r starts at r*width. With width 100 and w 10, row 1 sits at 100..109 and
		// is copied to output 10..19.
		int[] pixels = new int[bitmap.getWidth()*bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), x, y, w, h);
		
		int[] output = new int[w*h];
		for(int counter = 0; counter < h; counter++)
		{
			System.arraycopy(pixels, (bitmap.getWidth())*counter, output, w*counter, w);
		}
		
		return output;
	}

	public static void log(String log) {
		FbbUtils.log(BlurBuilder.class.getSimpleName(), log);
	}
}

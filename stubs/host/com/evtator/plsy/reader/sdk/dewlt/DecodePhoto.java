package com.evtator.plsy.reader.sdk.dewlt;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Photo-codec stand-in: the real codec is a proprietary native library that no package serves.
 * It decodes nothing; it lets the code run by giving a 102x126 picture whose pixels are taken
 * from the photo bytes, so that different photos give different pictures.
 */
public class DecodePhoto {
	private static final int PHOTO_SIZE = 1024;
	private static final int WIDTH = 102;
	private static final int HEIGHT = 126;

	/**
	 * @param wlt 身份证照片数据（1024字节）
	 * @return 照片；数据为空或不足1024字节时为null
	 */
	public static Bitmap RTN_DecodeWlt(byte[] wlt) {
		if (wlt == null || wlt.length < PHOTO_SIZE) {
			return null;
		}
		int[] pixels = new int[WIDTH * HEIGHT];
		for (int i = 0; i < pixels.length; i++) {
			int k = 3 * i;
			pixels[i] = Color.rgb(wlt[k % PHOTO_SIZE] & 0xFF, wlt[(k + 1) % PHOTO_SIZE] & 0xFF,
					wlt[(k + 2) % PHOTO_SIZE] & 0xFF);
		}
		return Bitmap.createBitmap(pixels, WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
	}
}

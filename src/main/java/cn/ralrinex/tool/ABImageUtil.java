/*
 * Loads an image reduced in size and recompressed. A bounds-only decode picks a power-of-two
 * sample size, a second decode reads the pixels, and the JPEG quality drops until the bytes fit.
 */
package cn.ralrinex.tool;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

public class ABImageUtil {

	/**
	 * 读取图片：缩小到 width x height 以内（横竖都可），再压缩到 maxKB 左右
	 *
	 * @return 图片，无法解码时为 null
	 */
	public static Bitmap getCompressedImage(String path, int maxKB, int width, int height) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int longSide = Math.max(opts.outWidth, opts.outHeight);
		int shortSide = Math.min(opts.outWidth, opts.outHeight);
		int maxLong = Math.max(width, height);
		int maxShort = Math.min(width, height);
		int sampleSize = 1;
		// The long side is compared with the larger limit and the short side with the smaller one.
		// For example, a 4000x3000 image within 1280x720 doubles the sample size to 8, giving
		// 500x375.
		while (longSide / sampleSize > maxLong || shortSide / sampleSize > maxShort) {
			sampleSize *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sampleSize;
		Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
		if (bitmap == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int quality = 100;
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		// Quality falls in steps of 10 and stops at 10, so the result can still exceed maxKB.
		while (out.size() > maxKB * 1024 && quality > 10) {
			quality -= 10;
			out.reset();
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		}
		bitmap.recycle();
		byte[] data = out.toByteArray();
		// The first bitmap is recycled, and the returned one is decoded from the compressed bytes,
		// so it carries the final JPEG quality.
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}
}

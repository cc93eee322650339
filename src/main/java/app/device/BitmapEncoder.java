/*
 * Converts images between Bitmap objects and JPEG or PNG bytes, optionally scaling, rotating and
 * downsampling them. An instance gets its bitmap from a Bitmap, a BitmapDrawable, a file path or a
 * content URI. The public fields set the size, scale mode, format, quality and rotation. encode()
 * then fills the encode byte array, and decode() rebuilds bitmap from those bytes. Both share
 * calculateSampleSize, which shrinks large images by a power of two while they are decoded.
 * Failures are logged and reported as false or null, never thrown.
 */
package app.device;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

import app.sync.Log2;

public class BitmapEncoder
	implements SmsCallback, BitmapSource
{
	public BitmapEncoder(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
	
	public BitmapEncoder(BitmapDrawable bitmapDrawable) {
		this.bitmap = bitmapDrawable.getBitmap();
	}

	/**
	 * Clears any earlier bytes first, so a failed call leaves encode null and getEncodedSize() 0.
	 * With resize on, an unknown resizeMode or a non-positive target size makes scaleBitmap return
	 * null, so the result is false.
	 */
	public boolean encode()
	{
		Bitmap bitmap = this.bitmap;
		if (bitmap==null)
		{
			return false;
		}

		encode = null;
		try {
			if (this.resize) {
				encode = compressBitmap(scaleBitmap(bitmap, this.targetWidth, this.targetHeight, this.resizeMode), this.format, this.rotation, this.quality);
			} else {
				encode = compressBitmap(bitmap, this.format, this.rotation, this.quality);
			}
			return encode != null;
		} catch (Throwable t) {
			Log2.logThrowable(t, false);
			return false;
		}

	}

	/**
	 * With resize on, this makes a bounds-only pass before the real decode, so large encodings
	 * come back downsampled. deleteEncoded drops the bytes even when decoding fails.
	 */
	public boolean decode(boolean deleteEncoded)
	{
		if (encode==null)
		{
			return false;
		}
		
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			if (resize) {
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(encode, 0, encode.length, options);
				// calculateSampleSize also turns inJustDecodeBounds back off, which lets the next
				// decode return pixels.
				calculateSampleSize(options);
			}
			bitmap = BitmapFactory.decodeByteArray(encode, 0, encode.length, options);
		} catch (Throwable t) {
			Log2.logThrowable(t, false);
			bitmap = null;
		}

		if (deleteEncoded) {
			encode = null;
		}

		return bitmap != null;
	}

	/**
	 * A string containing "://" is resolved through the content resolver; any other non-empty
	 * string is read as a file path. An empty string or an unavailable context leaves bitmap null.
	 */
	public BitmapEncoder(String uri, int rotation) {
		this.rotation = rotation;
		if (!StringUtils.isEmpty(uri)) {
			if (uri.contains("://")) {
				try {
					Uri mediaUri = Uri.parse(uri);
					if (mediaUri != null) {
						Context context = ContextHolder.initAppContext(null);
						if (context != null) {
							// Prefer a readable file path (and its orientation) from the media store
							String path = null;
							int orientation = 0;
							Cursor cursor = null;
							try {
								cursor = MediaStore.Images.Media.query(context.getContentResolver(), mediaUri, null);
								if ((cursor != null) && cursor.moveToFirst()) {
									int dataIdx = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
									if (dataIdx >= 0) {
										String data = cursor.getString(dataIdx);
										if (!StringUtils.isEmpty(data) && (new File(data)).canRead()) {
											path = data;
										}
									}
									int oriIdx = cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION);
									if (oriIdx >= 0) {
										orientation = cursor.getInt(oriIdx);
									}
								}
							} catch (Throwable t) {
								Log2.logThrowable(t, false);
							} finally {
								if (cursor != null) {
									cursor.close();
								}
							}
							if (!StringUtils.isEmpty(path)) {
								// The media store orientation replaces the rotation passed in, so
								// compressBitmap later turns the image upright.
								this.rotation = orientation;
								bitmap = decodeFile(path, true);
							} else {
								BitmapFactory.Options options = new BitmapFactory.Options();
								options.inJustDecodeBounds = true;
								InputStream is = context.getContentResolver().openInputStream(mediaUri);
								try {
									BitmapFactory.decodeStream(is, null, options);
								} finally {
									is.close();
								}
								calculateSampleSize(options);
								is = context.getContentResolver().openInputStream(mediaUri);
								Bitmap decoded;
								try {
									decoded = BitmapFactory.decodeStream(is, null, options);
								} finally {
									is.close();
								}
								bitmap = decoded;
							}

						}
					}
				} catch (Throwable t) {
					Log2.logThrowable(t, false);
				}
			} else {
				bitmap = decodeFile(uri, true);
			}

		}
	}

	/**
	 * Examples: a shorter side of 1000 gives floor(3.125) = 3, binary 11, so the sample size is 2.
	 * A shorter side of 2000 gives 6, so it is 4. Anything under 640 gives 0 or 1, so the size
	 * stays 1. The loop walks down from 2^30 to the highest set bit. The out sizes are cleared so
	 * these options can be reused for the real decode.
	 */
	public static void calculateSampleSize(BitmapFactory.Options opts) {
		// Largest power of two not above the shorter side divided by 320
		int size = (int) Math.floor(Math.min(opts.outWidth, opts.outHeight) / 320.0);
		int sampleSize;
		for (sampleSize = 1073741824; sampleSize > 1 && (size & sampleSize) == 0; sampleSize >>>= 1) {
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sampleSize;
		opts.outWidth = 0;
		opts.outHeight = 0;
		try {
			// The field is set by reflection, and any failure is ignored, so where it does not
			// exist the options are left as they are.
			BitmapFactory.Options.class.getField("inPurgeable").set(opts, true);
		} catch (Throwable ignored) {
		}
	}

	/**
	 * Returns null when the file cannot be decoded. With resize set, it decodes bounds first and
	 * then downsamples.
	 */
	public static Bitmap decodeFile(String fileName, boolean resize) {
		Bitmap bitmap = null;
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			if (resize) {
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(fileName, opts);
				calculateSampleSize(opts);
			}
			bitmap = BitmapFactory.decodeFile(fileName, opts);
		} catch (Throwable t) {
			Log2.logThrowable(t, false);
		}
		return bitmap;
	}

	public int getEncodedSize()
	{
		return null != encode ? encode.length : 0;
	}

	/*** Static Helper Methods **********************************************************************/

	public static byte[] compressBitmap(Bitmap bitmap, int format, int rotation, int quality) {
		if (bitmap == null) {
			return null;
		}

		if (0 != rotation) {
			android.graphics.Matrix mtx = new android.graphics.Matrix();
			mtx.postRotate(rotation);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mtx, true);
		}

		android.graphics.Bitmap.CompressFormat compressFormat = (0 == format) ? android.graphics.Bitmap.CompressFormat.JPEG : ((1 == format) ? android.graphics.Bitmap.CompressFormat.PNG : null);
		if (null == compressFormat) {
			return null;
		}

		byte[] bytes = null;
		try {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			bitmap.compress(compressFormat, quality, stream);
			bytes = stream.toByteArray();
			stream.close();
		} catch (Throwable t) {
			Log2.logThrowable(t, false);
		}
		return bytes;
	}

	/*** Local Helper Methods ***********************************************************************/


	private static Bitmap scaleBitmap(Bitmap bitmap, int target_width, int target_height, int scale_type)
	{
		// check bitmap valid
		if (null == bitmap)
		{
			return null;
		}

		// Scale bitmap to correct size
		Bitmap bitmap_scaled = null;
		if ((target_width > 0) && (target_height > 0))
		{
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			if ((0 == scale_type) || ((width == target_width) && (height == target_height)))
			{
				bitmap_scaled = (width == target_width) && (height == target_height) ? bitmap : Bitmap.createScaledBitmap(bitmap, target_width, target_height, true);
			}
			else if ((1 == scale_type && width <= target_width && height <= target_height) || (3 == scale_type && (width <= target_width || height <= target_height)))
			{
				bitmap_scaled = bitmap;
			}
			else if (2 == scale_type || 1 == scale_type)
			{
				double scaleX = ((double) target_width) / ((double) width);
				double scaleY = ((double) target_height) / ((double) height);
				// Fit: the smaller ratio wins. For 400x200 into 100x100, scaleX 0.25 is below
				// scaleY 0.5, so the height becomes 200*0.25, giving 100x50.
				if (scaleX <= scaleY)
				{
					target_height = (int) (height * scaleX);
				}
				else
				{
					target_width = (int) (width * scaleY);
				}
				bitmap_scaled = (width == target_width) && (height == target_height) ? bitmap : Bitmap.createScaledBitmap(bitmap, target_width, target_height, true);
			}
			else if (4 == scale_type || 3 == scale_type)
			{
				double scaleX = ((double) target_width) / ((double) width);
				double scaleY = ((double) target_height) / ((double) height);
				// Cover: the larger ratio wins. The same 400x200 into 100x100 keeps scaleY 0.5, so
				// the width becomes 200, giving 200x100.
				if (scaleX >= scaleY)
				{
					target_height = (int) (height * scaleX);
				}
				else
				{
					target_width = (int) (width * scaleY);
				}
				bitmap_scaled = (width == target_width) && (height == target_height) ? bitmap : Bitmap.createScaledBitmap(bitmap, target_width, target_height, true);
			}
		}
		return bitmap_scaled;
	}

	public Bitmap bitmap;
	/**
	 * Output of encode() and input of decode().
	 */
	public byte[] encode = null;
	public boolean resize = false;
	public int resizeMode = 0;
	public int targetWidth = 0;
	public int targetHeight = 0;
	public int format = 0;
	public int quality = 100;
	/**
	 * Degrees applied by compressBitmap. The URI constructor may overwrite it.
	 */
	public int rotation = 0;
}

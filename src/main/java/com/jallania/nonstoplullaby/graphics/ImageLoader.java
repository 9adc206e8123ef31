/*
 * Supplies background images to a BackgroundTarget from a list of file paths, using one worker
 * thread. The list is either read from a private file or taken from the system image picker's
 * result. The UI side only changes the shared fields paths, index, needsLoad and paused, then
 * interrupts the worker to cut its sleeps short. The worker polls every 50 ms and waits for the
 * target to report a canvas size. It then decodes the next path scaled to that canvas and passes
 * it to setBg. startLoad must run first, because it sets the target and starts the worker.
 */
package com.jallania.nonstoplullaby.graphics;

import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.jallania.nonstoplullaby.MainActivity;
import com.jallania.nonstoplullaby.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ImageLoader {

	private MainActivity activity;
	private BackgroundTarget target;
	private LoadThread loadThread;
	private Bitmap placeholder;
	private ArrayList<String> paths = null;
	/**
	 * Holds the position of the last shown path, and the worker advances it before each load. With
	 * three paths and index 0, the order is 1, 2, 0, 1 and so on.
	 */
	private int index = 0;
	/**
	 * Only onResult sets this. While it is false, savePathList writes nothing, so a list read back
	 * from the file is not rewritten.
	 */
	private boolean fromPicker = false;
	/**
	 * The UI side sets this to request a load. The worker clears it only after handing a bitmap to
	 * the target, so a failed decode is retried on the next 50 ms pass with the following path.
	 */
	private boolean needsLoad;
	private boolean paused;

	class LoadThread extends Thread {
		/**
		 * stopLoadThread clears this to end the loop, and it is also checked inside the
		 * canvas-size wait.
		 */
		public boolean running;

		@Override
		public void run() {
			Log.d("ImageLoader", "loadThread run");

			if (paths == null)
				loadPathList();

			running = true;
			while (running) {
				try {
					// While paused, the worker sleeps until interrupted, and resume, startLoad,
					// loadNextBitmap and stopLoadThread each send that interrupt.
					if (paused) {
						try {
							Thread.sleep(Long.MAX_VALUE);
						} catch (InterruptedException e) {
						}
					}

					// wait until the target has a canvas size
					while (target.getCanvasWidth() == 0 || target.getCanvasHeight() == 0) {
						if (running == false)
							return;
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
						}
					}

					Bitmap bmp;

					if (needsLoad) {
						if (paths.size() > 0) {
							index++;
							index = index % paths.size();
							Log.d("ImageLoader", "loadThread run : " + index + "/" + paths.size());
							bmp = decodeSampledBitmap(paths.get(index), target.getCanvasWidth(),
									target.getCanvasHeight());
							if (bmp == null)
								Log.d("ImageLoader", "bmp is null");
							else {
								target.setBg(bmp);
								needsLoad = false;
							}
						} else {
							// With no paths, the text placeholder is shown instead and the request
							// counts as done.
							target.setBg(getPlaceholder(target.getWidth(), target.getHeight()));
							needsLoad = false;
						}
					}

					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
					}
				} catch (Exception e) {
					// A failure in one pass is logged, and the loop keeps running.
					e.printStackTrace();
				}
			}
		}
	};

	public ImageLoader(MainActivity activity) {
		Log.d("ImageLoader", "ImageLoader");

		placeholder = null;
		loadThread = null;
		needsLoad = false;
		paths = null;
		paused = false;

		this.activity = activity;
	}

	/**
	 * Returns a new bitmap rotated about its centre. createBitmap sizes the result to the rotated
	 * bounds, so width and height swap for 90 and 270 degrees.
	 */
	private Bitmap rotateBitmap(Bitmap bmp, int rotate, boolean filter) {
		Matrix mtx = new Matrix();
		mtx.setRotate(rotate, bmp.getWidth() / 2f, bmp.getHeight() / 2f);
		return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), mtx, true);
	}

	/**
	 * Resolves a content URI to a file path by reading the MediaStore DATA column of the first
	 * row.
	 */
	private String getPathFromUri(Uri uri) {
		Log.d("ImageLoader", uri.toString());
		Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null);
		try {
			cursor.moveToFirst();
			return cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
		} finally {
			cursor.close();
		}
	}

	/**
	 * The placeholder is built once and then cached. It is white text with a yellow glow, 20%
	 * wider than the text and as tall as the target canvas, with the text starting at a 10%
	 * margin. For example, text 500 px wide gives a 600 px bitmap with the text drawn at x=50.
	 */
	public Bitmap getPlaceholder(int width, int height) {
		if (placeholder == null) {
			String pleaseSelectImage = activity.getString(R.string.pleaseselectimage);

			Paint textPaint = new Paint();
			textPaint.setColor(Color.WHITE);
			textPaint.setAntiAlias(true);
			textPaint.setFilterBitmap(true);
			textPaint.setTextSize(activity.getResources().getDimensionPixelOffset(R.dimen.timer_text_size));
			textPaint.setShadowLayer(activity.getResources().getDimensionPixelOffset(R.dimen.layout_margin1), 0, 0, 0xffffff00);

			Rect r = new Rect();
			textPaint.getTextBounds(pleaseSelectImage, 0, pleaseSelectImage.length(), r);

			placeholder = Bitmap.createBitmap((int) (r.right + r.right * 0.2f), target.getCanvasHeight(), Bitmap.Config.RGB_565);

			Canvas canvas = new Canvas(placeholder);
			canvas.drawText(pleaseSelectImage, 0.1f * r.right, target.getCanvasHeight() / 2 - r.top / 2, textPaint);
		}

		return placeholder;
	}

	/**
	 * Reads the file in two passes: the first reads only the bounds, and the second decodes at a
	 * reduced sample size. The EXIF orientation is read first, so images at 90 and 270 degrees are
	 * measured the way they will be shown.
	 */
	public Bitmap decodeSampledBitmap(String filePath, int w, int h) {
		try {
			Log.d("ImageLoader", "decodeBitmapFromFile:" + filePath + ", " + w + ", " + h);
			ExifInterface exif = new ExifInterface(filePath);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);

			InputStream is = new FileInputStream(filePath);
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = true;
			opt.inDither = true;
			opt.inPreferredConfig = Bitmap.Config.RGB_565;
			BitmapFactory.decodeStream(is, null, opt);
			is.close();

			int imageHeight;
			int imageWidth;

			if (orientation == ExifInterface.ORIENTATION_ROTATE_90 || orientation == ExifInterface.ORIENTATION_ROTATE_270) {
				imageWidth = opt.outHeight;
				imageHeight = opt.outWidth;
			} else {
				imageWidth = opt.outWidth;
				imageHeight = opt.outHeight;
			}

			Log.d("ImageLoader", "size " + opt.outWidth + ", " + opt.outHeight);

			// BitmapFactory reports -1 for the dimensions when it cannot read the file as an
			// image.
			if (imageHeight == -1 || imageWidth == -1)
				return null;

			// The factor is how many times larger the image is than the canvas on its less-reduced
			// axis, truncated, with a minimum of 1. For example, 4000x3000 into 1000x600 gives
			// ratios 0.25 and 0.2, a max of 0.25 and a factor of 4, so about 1000x750 is decoded
			// and still covers the canvas.
			float sampleSize = (int) Math.max(1.0f, 1.0f / Math.max(w / (float) imageWidth, h / (float) imageHeight));
			
			// Images under 300 px on either side after sampling are skipped, and the null makes
			// the worker move on to the next path.
			if (imageWidth / sampleSize < 300 || imageHeight / sampleSize < 300)
				return null;

			opt = new BitmapFactory.Options();
			opt.inSampleSize = (int) sampleSize;
			opt.inDither = true;
			opt.inPreferredConfig = Bitmap.Config.RGB_565;
			is = new FileInputStream(filePath);
			Bitmap bmp = BitmapFactory.decodeStream(is, null, opt);
			is.close();

			// With no EXIF tag, the bitmap is kept as decoded. A 180 degree turn keeps the size,
			// while 90 and 270 swap width and height to match the measured ones.
			if (orientation == -1) {
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
				bmp = rotateBitmap(bmp, 180, false);
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_90 || orientation == ExifInterface.ORIENTATION_ROTATE_270) {
				bmp = rotateBitmap(bmp, orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90 : 270, true);
			}

			return bmp;

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Replaces paths with the lines of the private file paths.list. If the file is missing or
	 * unreadable, the list stays empty and the worker shows the placeholder.
	 */
	public void loadPathList() {
		Log.d("ImageLoader", "load list");
		paths = new ArrayList<String>();
		try {
			FileInputStream in = activity.openFileInput("paths.list");
			// Decoded once at the end, so a character split between two reads stays whole.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();

			int size;
			byte[] buffer = new byte[4096];

			while ((size = in.read(buffer)) != -1)
				bytes.write(buffer, 0, size);

			// split drops trailing empty strings, so the newline that savePathList writes after
			// the last path adds no empty entry.
			for (String pathString : bytes.toString().split("\n")) {
				Log.d("ImageLoader", pathString);
				paths.add(pathString);
			}
			in.close();
			Log.d("ImageLoader", "load list : " + paths.size());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Asks the system picker for one or more images. The choice comes back through the activity's
	 * result callback with the same request code.
	 */
	public void openPicker(int request) {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
		activity.startActivityForResult(intent, request);
	}

	/**
	 * Sets the target that the worker reads. A repeat call reuses the running thread, only
	 * swapping the target and queuing a load. The interrupt cuts short a pause or a 50 ms sleep.
	 */
	public void startLoad(BackgroundTarget target) {
		this.target = target;
		Log.d("ImageLoader", "startLoad");
		if (loadThread == null) {
			loadThread = new LoadThread();
			loadThread.start();
		}
		needsLoad = true;
		paused = false;
		loadThread.interrupt();
	}

	/**
	 * Makes the picked image paths the new list, queues a load and saves the list. A multi-select
	 * result arrives as ClipData and a single pick as the intent's data URI. Returns false on
	 * failure, otherwise whether at least one path was picked.
	 */
	public boolean onResult(Intent data) {
		ClipData clipData = null;
		try {
			clipData = data.getClipData();
			Log.d("ImageLoader", "onResult : " + paths.size());
		} catch (NullPointerException e) {
			// do nothing.
		}

		try {
			// After this reset, the worker's next increment starts the new list at index 1, or at
			// 0 when only one image was picked.
			index = 0;
			ArrayList<String> picked = new ArrayList<String>();
			fromPicker = true;

			if (clipData == null) {
				picked.add(getPathFromUri(data.getData()));
			} else {
				for (int i = 0; i < clipData.getItemCount(); i++) {
					picked.add(getPathFromUri(clipData.getItemAt(i).getUri()));
				}
			}

			// The load thread gets the list only once it is filled.
			paths = picked;
			needsLoad = true;
			if (loadThread != null)
				loadThread.interrupt();

			savePathList();

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return paths.size() > 0;
	}

	/**
	 * The worker picks up the next image in the list on its next pass.
	 */
	public void loadNextBitmap() {
		Log.d("ImageLoader", "loadNextBitmap");
		if (loadThread != null) {
			loadThread.interrupt();
		}
		needsLoad = true;

	}

	/**
	 * Blocks until the worker ends, and the interrupt wakes it from a pause or a sleep so it sees
	 * running=false. Clearing loadThread lets a later startLoad create a fresh thread, which
	 * reuses the already loaded list.
	 */
	public void stopLoadThread() {
		Log.d("ImageLoader", "onDestroy");

		if (loadThread != null) {
			boolean interrupted = false;

			loadThread.running = false;

			try {
				loadThread.interrupt();
				loadThread.join();
			} catch (InterruptedException e) {
				interrupted = true;
			}
			// if the join was interrupted, waits again until the thread ends and keeps the interrupt
			while (interrupted) {
				try {
					loadThread.join();
					interrupted = false;
					Thread.currentThread().interrupt();
				} catch (InterruptedException e) {
				}
			}
		}

		loadThread = null;
	}

	/**
	 * The pause takes effect at the worker's next loop pass.
	 */
	public void pause() {
		Log.d("ImageLoader", "pause");
		paused = true;
	}

	public void resume() {
		Log.d("ImageLoader", "resume");
		paused = false;
		if (loadThread != null)
			loadThread.interrupt();
	}

	/**
	 * Saves the list only when it came from the picker and is non-empty. It is written one path
	 * per line to paths.list, replacing any earlier file.
	 */
	public void savePathList() {
		Log.d("ImageLoader", "save list");

		if (paths == null)
			return;

		if (paths.size() == 0)
			return;

		if (!fromPicker)
			return;

		try {
			Log.d("ImageLoader", "dir: " + activity.getFilesDir().getPath());
			File dir = activity.getFilesDir();
			File file = new File(dir, "paths.list");
			file.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			FileOutputStream out;
			out = activity.openFileOutput("paths.list", MainActivity.MODE_PRIVATE);
			for (int i = 0; i < paths.size(); i++) {
				Log.d("ImageLoader", paths.get(i));
				// Both getBytes here and toString in loadPathList use the platform default
				// charset.
				out.write(paths.get(i).getBytes());
				out.write("\n".getBytes());
			}
			out.close();

			Log.d("ImageLoader", "save list:" + paths.size());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
}

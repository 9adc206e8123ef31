/*
 * Keeps three inputs that arrive from different places: the picture from the loader thread, the
 * FFT magnitudes from the visualizer's capture thread, and the settings from the UI. It combines
 * them only in onDraw. Each frame builds the effect if it is missing, draws one background, draws
 * the effect on top, may ask the loader for the next picture, and posts the next frame while the
 * view is shown. Detaching releases the visualizer and the effect; the effect comes back on the
 * next draw, but capture only after setAudioSession is called again.
 */
package com.jallania.nonstoplullaby.graphics;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.audiofx.Visualizer;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.jallania.nonstoplullaby.MainActivity;

/**
 * Draws the visual mode: the background picture, or the effect's own background, and over it the
 * chosen effect driven by the FFT of the playing audio session. It draws in onDraw and asks for
 * the next frame while it is attached and shown.
 */
public class BackgroundTarget extends View implements Visualizer.OnDataCaptureListener {

	// 25 frames a second
	private final static long FRAME_MILLIS = 40;
	// the next picture is loaded every 30 seconds
	private final static long BG_INTERVAL_MILLIS = 30000;
	// particles for each step of the visual option
	private final static int PARTICLES_PER_OPTION = 20;
	// bytes of each FFT capture, giving 256 magnitudes
	private final static int CAPTURE_SIZE = 512;

	private MainActivity activity;
	private ImageLoader loader;
	private Effect effect = null;
	private int visualOption = 0;
	private Visualizer visualizer = null;
	/**
	 * Volatile and replaced whole by each capture, so onDraw always gets a complete array; an
	 * empty array means no capture.
	 */
	private volatile float[] fft = new float[0];
	private volatile Bitmap bg = null;
	private boolean bgOn = false;
	private long bgMillis = 0;
	private int canvasWidth = 0;
	private int canvasHeight = 0;
	private Paint bgPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private Rect bgRect = new Rect();

	public BackgroundTarget(MainActivity activity, ImageLoader loader) {
		super(activity);

		this.activity = activity;
		this.loader = loader;
	}

	public int getCanvasWidth() {
		return canvasWidth;
	}

	public int getCanvasHeight() {
		return canvasHeight;
	}

	/**
	 * 0 draws no effect; 1 to 5 draw the particle effect with more particles for each step. The
	 * effect is built at the next frame, for the drawing size.
	 */
	public void setVisualOption(int option) {
		visualOption = option;
		// Dropping the effect makes onDraw build one with the new particle count; for example,
		// option 3 gives 60 particles.
		releaseEffect();
		invalidate();
	}

	/**
	 * -1 (idle) or a missing microphone permission means no capture.
	 */
	public void setAudioSession(int session) {
		releaseVisualizer();
		// Cleared first, so the effect sees no stale magnitudes when the new session gives no
		// capture.
		fft = new float[0];

		if (session == -1 || ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
			return;

		try {
			visualizer = new Visualizer(session);
			// Within every device's capture size range, and enough bins for the most particles.
			visualizer.setCaptureSize(CAPTURE_SIZE);
			// Only FFT captures are asked for, so the waveform callback stays empty.
			visualizer.setDataCaptureListener(this, Visualizer.getMaxCaptureRate(), false, true);
			visualizer.setEnabled(true);
		} catch (RuntimeException e) {
			Log.d("BackgroundTarget", "no visualizer for session " + session);
			releaseVisualizer();
		}
	}

	/**
	 * On, the pictures load one at a time and cover the view; off, the effect's background shows.
	 */
	public void setBgOn(boolean on) {
		bgOn = on;

		if (on) {
			bgMillis = SystemClock.uptimeMillis();
			loader.startLoad(this);
		}
		invalidate();
	}

	/**
	 * Called from the load thread.
	 */
	public void setBg(Bitmap bmp) {
		bg = bmp;
		postInvalidate();
	}

	@Override
	public void onWaveFormDataCapture(Visualizer visualizer, byte[] waveform, int samplingRate) {
	}

	@Override
	public void onFftDataCapture(Visualizer visualizer, byte[] data, int samplingRate) {
		// Bytes 0 and 1 are the real parts of the first and last bins, then each bin between them
		// has a real and an imaginary byte. 128 is a full-scale magnitude.
		float[] magnitudes = new float[data.length / 2];

		// The last bin's real part in data[1] is not used. A bin whose bytes hold 3 and 4 gives a
		// magnitude of 5.
		magnitudes[0] = Math.abs(data[0]);
		for (int k = 1; k < magnitudes.length; k++)
			magnitudes[k] = (float) Math.hypot(data[2 * k], data[2 * k + 1]);

		fft = magnitudes;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		canvasWidth = w;
		canvasHeight = h;

		if (effect != null)
			effect.resize(w, h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Built here rather than in setVisualOption, because the size is known only after
		// onSizeChanged.
		if (effect == null && visualOption > 0 && canvasWidth > 0 && canvasHeight > 0)
			effect = new ParticleEffect(canvasWidth, canvasHeight, visualOption * PARTICLES_PER_OPTION);

		// Read once into a local, as setBg may replace the field from the load thread during the
		// draw.
		Bitmap picture = bg;

		if (bgOn && picture != null) {
			// Scaled to cover the view; the overhang is cut off evenly on both sides.
			float scale = Math.max(getWidth() / (float) picture.getWidth(), getHeight() / (float) picture.getHeight());
			// For example, a 1000 x 1000 picture in a 1080 x 1920 view scales by 1.92 to 1920 x
			// 1920, which gives a left edge of -420 and a right edge of 1500.
			int w = (int) (picture.getWidth() * scale);
			int h = (int) (picture.getHeight() * scale);

			bgRect.set((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
			canvas.drawBitmap(picture, null, bgRect, bgPaint);
		} else if (effect != null) {
			effect.drawBackground(canvas);
		} else {
			canvas.drawColor(Color.BLACK);
		}

		if (effect != null)
			effect.render(canvas, fft);

		// The interval is checked only while frames are drawn, so the pictures stop changing when
		// the view stops drawing.
		if (bgOn && SystemClock.uptimeMillis() - bgMillis > BG_INTERVAL_MILLIS) {
			bgMillis = SystemClock.uptimeMillis();
			loader.loadNextBitmap();
		}

		// This self-posting keeps the frame loop going. Once the view is hidden the loop stops,
		// and onAttachedToWindow starts it again.
		if (isShown())
			postInvalidateDelayed(FRAME_MILLIS);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		invalidate();
	}

	@Override
	protected void onDetachedFromWindow() {
		releaseVisualizer();
		releaseEffect();

		super.onDetachedFromWindow();
	}

	private void releaseEffect() {
		if (effect != null) {
			effect.onDestroy();
			effect = null;
		}
	}

	private void releaseVisualizer() {
		if (visualizer != null) {
			visualizer.setEnabled(false);
			visualizer.release();
			visualizer = null;
		}
	}
}

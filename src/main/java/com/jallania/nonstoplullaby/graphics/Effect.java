/*
 * Contract for a visualizer that draws on a Canvas from a per-frame FFT array.
 */
package com.jallania.nonstoplullaby.graphics;

import android.graphics.Canvas;

public interface Effect {
	
	void resize(int width, int height);
	void drawBackground(Canvas canvas);
	void render(Canvas canvas, float[] fft);
	void onDestroy();
	
}

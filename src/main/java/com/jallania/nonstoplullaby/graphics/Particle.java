/*
 * Holds one sprite's state: a position that drifts and sways, a scale that jumps up and decays
 * toward a floor, and an alpha that can fade or pulse. Callers move it, then call applyPosition to
 * rebuild the matrix that draw uses.
 */
package com.jallania.nonstoplullaby.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

public class Particle {
	public Matrix matrix;
	/**
	 * baseX is the centre that oscillate sways around, and both setX and randomizeX set it along
	 * with x.
	 */
	private float x = 0f, y = 0f, baseX = 0f;
	public float scale = 1f, targetScale = 1f, alpha = 255f, pulseSpeed = 1f, minScale = 0f;
	public int rotation = 0, fadeCounter = 1000;
	public float[] matrixValues;
	
	float angle, amplitude, phase, angleStep;
	public Bitmap bitmap; 

	public Particle(Bitmap bitmap) {
		this.bitmap = bitmap;
		this.matrix = new Matrix(); 
		// This is a row-major 3x3 affine matrix for Matrix.setValues, with indices 0 and 4 holding
		// the scale and 2 and 5 the translation.
		matrixValues = new float[] { 1, 0, 0, 
									 0, 1, 0, 
									 0, 0, 1 };
	}

	/**
	 * Counts down by 17 per call and lowers alpha only once the count drops below 256. Starting
	 * from 1000, it takes 44 calls to reach 252, then about 15 more to pass zero.
	 */
	public void fade() {
		fadeCounter = fadeCounter - 17;
		if (fadeCounter < 256)
			alpha = fadeCounter;
	}
	
	public void setAlpha(float alpha) {
		this.alpha = alpha;
	}
	
	/**
	 * Scale also sets speed: the sprite moves scale pixels per step, and the sway step and width
	 * grow with it. For example, scale 0.5 gives 0.5 px per frame, an angle step of 0.05 and an
	 * amplitude of 7.5 to 20 px.
	 */
	public void randomizeLarge(float range, float offset) {
		scale = (float) Math.random() * range + offset;
		angleStep = scale * 0.1f;
		amplitude = ((float) Math.random() * 25 + 15) * scale;
		angle = (float) Math.random() * 6.28f;
	} 

	/**
	 * updateMatrix replaces the whole matrix through setValues, so a rotation posted here lasts
	 * only until the next applyPosition.
	 */
	public void setRotation(int rotation) {
		matrix.postRotate(rotation, x, y);
		this.rotation = rotation;
	}
	
	public void draw(Canvas canvas, Paint paint) {
		canvas.drawBitmap(bitmap, matrix, paint);
	}
	
	/**
	 * Sets the paint's alpha to between half and all of alpha, following a sine whose phase
	 * advances by pulseSpeed on each call.
	 */
	public void pulseAlpha(Paint paint) {
		paint.setAlpha(  (int)(alpha * (0.5+0.25*(Math.sin(phase)+1))));
		phase += pulseSpeed;
	}

	public int getBitmapWidth() {
		return bitmap.getWidth();
	}

	public void setOffset(float offset) {
		minScale = offset;
	}

	public void randomizeSmall(float range, float offset) {
		scale = (float) Math.random() * range + offset;
		angleStep = scale * 0.005f;
		amplitude = ((float) Math.random() * 5 + 5) * scale;
		angle = (float) Math.random() * 6.28f;
	}

	public float getY() {
		return y;
	}

	public void randomizeX(float width) {
		x = ((float) Math.random() * width);
		baseX = x;
	}

	/**
	 * Centres the bitmap on (x, y) at targetScale, using the width for both offsets. For example,
	 * a 70 px bitmap at scale 0.5 drawn at (100, 200) has its top-left corner at (82.5, 182.5).
	 */
	public void updateMatrix(float x, float y) {
		float hw = bitmap.getWidth() * targetScale / 2f;
		matrixValues[4] = targetScale; 
		matrixValues[0] = targetScale;
		matrixValues[2] = x - hw;
		matrixValues[5] = y - hw;
		matrix.setValues(matrixValues);
	}

	public void oscillate() {
		x = baseX + (float) Math.sin(angle) * amplitude;
		angle += angleStep;
	}

	public void randomizeY(float height) {
		y = (float) Math.random() * height;
	}

	public void moveUp() {
		y -= scale;
	}

	/**
	 * The floor set by setOffset is added on top, and shrink never takes the scale below it.
	 */
	public void setTargetScale(float f) {
		targetScale = f + minScale;
	}

	public void moveDown() {
		y += scale;
	}
	
	public void shrink(float f) {
		targetScale = Math.max(f * targetScale, minScale);
	}

	public void randomizePulse() {
		pulseSpeed = (float) Math.random() * 0.3f + 0.2f;
	}

	public void setX(float f) {
		x = f;
		baseX = f;
	}

	public void spin() {
		matrix.postRotate(rotation, x, y);
		rotation++;
	}

	public void setY(float f) {
		y = f;
	}

	public void applyPosition() {
		updateMatrix(x, y);
	}
}

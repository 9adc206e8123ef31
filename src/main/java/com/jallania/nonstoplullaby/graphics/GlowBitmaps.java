/*
 * Builds sprite bitmaps for glowing particles by painting radial gradients onto square ARGB_4444
 * bitmaps that are twice the given size across. The public creators choose gradient colours and
 * stops, mostly a random hue with one channel at full and the other two random. They pass these to
 * one of two painters: a plain gradient disc, or a four-ray star stamped from squashed copies of
 * that disc. Each call returns a new bitmap, and the caller is left to recycle it.
 */
package com.jallania.nonstoplullaby.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Shader;

import java.util.Random;

public class GlowBitmaps {

	/**
	 * The hue is solid out to 70% of the radius, then fades to 0xffffff, which as an ARGB int has
	 * zero alpha, so the edge is transparent white. For example, case 0 with a=40 and b=200 gives
	 * 0xffff28c8.
	 */
	public static Bitmap createGlow(int size) {
		
		int[] colors = new int[] {};
		float[] stops = new float[] { 0.7f, 1f };
		
		Random r = new Random();
		int a = r.nextInt(256);
		int b = r.nextInt(256);
		switch (r.nextInt(3)) {
		case 0: colors = new int[] { Color.argb(255, 255, a, b), 0xffffff }; break;
		case 1: colors = new int[] { Color.argb(255, a, 255, b), 0xffffff }; break;
		case 2: colors = new int[] { Color.argb(255, a, b, 255), 0xffffff }; break;
		}
		
		return drawGradientCircle(size, colors, stops);
	}
	
	/**
	 * The disc has radius size and is centred in a size*2 square, so the gradient reaches the
	 * bitmap edges exactly and the corners stay transparent.
	 */
	private static Bitmap drawGradientCircle(int size, int[] colors, float[] stops) {
		Paint backgroundPaint = new Paint();
		
		Bitmap bmpCircle = Bitmap.createBitmap(size * 2, size * 2, Bitmap.Config.ARGB_4444);
		Canvas canvasCircle = new Canvas(bmpCircle);

		backgroundPaint.setShader(new RadialGradient(size, size, size, colors, stops, Shader.TileMode.CLAMP));
		canvasCircle.drawCircle(size, size, size, backgroundPaint);

		return bmpCircle;
	}

	public static Bitmap createStreak(int size) {

		int[] colors = new int[] {};
		float[] stops = new float[] { 0.48f, 0.52f, 1f };
		
		Random r = new Random();
		int a = r.nextInt(256);
		int b = r.nextInt(256);
		switch (r.nextInt(3)) {
		case 0: colors = new int[] { Color.WHITE, Color.argb(255, 255, a, b), 0xffffff }; break;
		case 1: colors = new int[] { Color.WHITE, Color.argb(255, a, 255, b), 0xffffff }; break;
		case 2: colors = new int[] { Color.WHITE, Color.argb(255, a, b, 255), 0xffffff }; break;
		}
		
		return drawStreak(size, colors, stops);
	}

	/**
	 * The disc is first painted into a scratch bitmap, then stamped four times into a second
	 * bitmap with ADD blending, so overlapping rays brighten instead of covering each other.
	 */
	private static Bitmap drawStreak(int size, int []colors, 
									 float []stops) {
		Paint backgroundPaint = new Paint();
		
		Bitmap bmpCircle = Bitmap.createBitmap(size * 2, size * 2, Bitmap.Config.ARGB_4444);
		Canvas canvasCircle = new Canvas(bmpCircle);

		backgroundPaint.setShader(new RadialGradient(size, size, size, colors, stops, 
				Shader.TileMode.CLAMP));

		canvasCircle.drawCircle(size, size, size, backgroundPaint);
		
		// now the streak
		Bitmap bmpStreak = Bitmap.createBitmap(size * 2, size * 2, Bitmap.Config.ARGB_4444);
		Canvas canvasStreak = new Canvas(bmpStreak);
		
		Matrix matrix = new Matrix();

		// setScale replaces the whole matrix: 10% of the width at full height, pivoted on the
		// centre, gives a thin vertical ray. The shader is cleared so the Paint only blends the
		// bitmap.
		matrix.setScale(0.1f, 1, size, size);
		backgroundPaint.setShader(null);
		backgroundPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
		canvasStreak.drawBitmap(bmpCircle, matrix, backgroundPaint);

		// postRotate stacks on the scale, turning the same ray horizontal.
		matrix.postRotate(90, size, size);
		canvasStreak.drawBitmap(bmpCircle, matrix, backgroundPaint);
		
		// The matrix is reset to a shorter, thinner ray (7% by 50%) turned 45 degrees. The next
		// postRotate adds to this for 135 degrees, so the two diagonals form an X.
		matrix.setScale(0.07f, 0.5f, size, size);
		matrix.postRotate(45, size, size);
		canvasStreak.drawBitmap(bmpCircle, matrix, backgroundPaint);

		matrix.postRotate(90, size, size);
		canvasStreak.drawBitmap(bmpCircle, matrix, backgroundPaint);
		
		// The scratch disc is freed here, and only the star bitmap leaves the method.
		bmpCircle.recycle();
		return bmpStreak;
	}

	/**
	 * These colours are fixed rather than random: a white core to 30% of the radius, a yellow
	 * ring, red at alpha 0x88, then transparent yellow at the edge.
	 */
	public static Bitmap createSparkle(int size) {

		int[] colors = new int[] { 0xffffffff, 0xffffff00, 0x88ff0000, 0x00ffff00 };
		float[] stops = new float[] { 0.3f, 0.32f, 0.5f, 1f };

		return drawGradientCircle(size, colors, stops);
	}

	/**
	 * Draws the same four-ray star as createStreak, but the hue is at alpha 128 and the edge is
	 * transparent black, giving a dimmer glow.
	 */
	public static Bitmap createHalo(int size) {

		int[] colors = new int[] {};
		float[] stops = new float[] { 0.3f, 0.5f, 1f };

		Random r = new Random();
		int a = r.nextInt(256);
		int b = r.nextInt(256);
		switch (r.nextInt(3)) {
		case 0: colors = new int[] { Color.WHITE, Color.argb(128, 255, a, b), 0x00000000 }; break;
		case 1: colors = new int[] { Color.WHITE, Color.argb(128, a, 255, b), 0x00000000 }; break;
		case 2: colors = new int[] { Color.WHITE, Color.argb(128, a, b, 255), 0x00000000 }; break;
		}
		
		return drawStreak(size, colors, stops);
	}
}

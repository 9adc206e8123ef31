/*
 * Draws star sprites that fall down the canvas, sway sideways and swell with the audio spectrum.
 * Particle i follows FFT bin i. Each frame, a particle is scaled, moved, wrapped back above the
 * top once it passes the bottom, and drawn with ADD blending so overlaps brighten.
 */
package com.jallania.nonstoplullaby.graphics;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

public class ParticleEffect implements Effect {
	
	private Paint paint;
	private Particle[] particles;

	public ParticleEffect(int width, int height, int numParticles) {
		paint = new Paint();
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
		particles = new Particle[numParticles];
		for (int i = 0; i < particles.length; i++) {
			// Each particle gets its own 70x70 sprite with its own random hue, and onDestroy
			// recycles these sprites.
			particles[i] = new Particle(GlowBitmaps.createStreak(35));
			particles[i].randomizeLarge(0.6f, 0.3f);
			particles[i].setOffset((float) Math.random() * 0.2f + 0.02f);
			particles[i].setTargetScale(0f);
			particles[i].randomizeX(width);
			particles[i].randomizeY(height);
		}
	}
	
	@Override
	public void resize(int width, int height) {
		for (int i = 0; i < particles.length; i++) {
			particles[i].randomizeLarge(0.6f, 0.3f);
			particles[i].randomizeX(width);
			particles[i].randomizeY(height);
		}
	}

	@Override
	public void drawBackground(Canvas canvas) {
		canvas.drawColor(0xe0000000);
	}

	@Override
	public void render(Canvas canvas, float[] fft) {
		
		for (int i = 0; i < particles.length; i++) {
			if (fft.length > i) {
				// A bin value of 128 maps to scale 1, and 64 gives 0.5 plus the particle's floor.
				// A louder bin raises the scale at once, while a quieter one lets it decay 2% per
				// frame. Particles beyond the FFT length keep their scale.
				float s = fft[i] / 128;
				if (particles[i].targetScale < s)
					particles[i].setTargetScale(s);
				else
					particles[i].shrink(0.98f);
			}

			// The particle is placed just above the top edge with a new column, size, speed and
			// floor.
			if (particles[i].getY() > canvas.getHeight()) {
				particles[i].randomizeX(canvas.getWidth());
				particles[i].randomizeLarge(0.6f, 0.3f);
				particles[i].setY(-particles[i].getBitmapWidth() / 2);
				particles[i].setOffset((float) Math.random() * 0.2f + 0.02f);
			}

			// The particle must be moved and swayed before applyPosition rebuilds the matrix for
			// drawing.
			particles[i].moveDown();

			particles[i].oscillate();
			
			particles[i].applyPosition();

			particles[i].draw(canvas, paint);
		}
	}

	@Override
	public void onDestroy() {
		for (Particle p : particles) {
			p.bitmap.recycle();
		}
	}

}

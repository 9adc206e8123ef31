/*
 * Adds effects in place to 16-bit sample buffers: two filtered Gaussian noise streams, offset
 * Gaussian noise, sparse crackle, and two slow sine sweeps that both shift and scale the samples.
 * Filter histories and sweep phases are fields, so each effect continues from one buffer to the
 * next. The pairwise methods step through left/right pairs and need an even-length buffer. Results
 * are cast to short, which wraps rather than clips when a sum passes ±32767.
 */
package com.jallania.nonstoplullaby.f;

import java.util.Random;

public class NoiseGenerator {
    private int order = 5;
    private float[] coefficients;
    private float[] historyA;
    private float[] historyB;
    private float amplitude = 819.175F;
    private float spikeAmplitude = 3276.7F;
    float twoPi = 6.2831855F;

    float phaseA = 0.0F;
    float phaseStepA;
    float sweepDepth = 12779.13F;
    float phaseStepB;
    float phaseB = 0.0F;
    private Random random;
    private float coefficientOffset = 1.0F;

    public NoiseGenerator() {
        // One sine cycle every 44100/12.9 ≈ 3419 sample pairs for A and every 44100/0.9 = 49000
        // for B, which is about 78 ms and 1.1 s at 44.1 kHz.
        this.phaseStepA = this.twoPi * 12.9F / 44100.0F;
        this.phaseStepB = this.twoPi * 0.9F / 44100.0F;
        this.random = new Random();
        this.coefficients = new float[this.order];
        this.historyA = new float[this.order];
        this.historyB = new float[this.order];

        // autoregressive filter coefficients
        float coefficient = 1.0F;
        for(int i = 0; i < this.order; ++i) {
            // With coefficientOffset 1 this gives -0.5, -0.125, -0.0625, -0.0390625 and
            // -0.02734375.
            coefficient = coefficient * (i - this.coefficientOffset / 2.0F) / (i + 1);
            this.coefficients[i] = coefficient;
        }

        // let both filter histories settle
        for(int warmupSample = 0; warmupSample < this.order * 5; ++warmupSample) {
            this.nextFilteredA();
            this.nextFilteredB();
        }

    }

    public float nextFilteredA() {
        float sample = (float)this.random.nextGaussian();

        for(int i = 0; i < this.order; ++i) {
            // The coefficients are negative, so each step adds shrinking fractions of the last
            // five outputs, newest first, to fresh Gaussian noise.
            sample -= this.coefficients[i] * this.historyA[i];
        }

        // Shifts the history one place toward the end, dropping the oldest value, and then stores
        // the new output at index 0.
        System.arraycopy(this.historyA, 0, this.historyA, 1, this.historyA.length - 1);
        this.historyA[0] = sample;

        return sample;
    }

    public void applySweepA(short[] buffer) {
        for(int i = 0; i < buffer.length; i += 2) {
            float sweep = (float)Math.sin(this.phaseA) * this.sweepDepth;
            // Gain runs from 0.75 to 1.0 in step with the sweep. At phase π/2, for example, a
            // sample of 30000 becomes 30000·0.875 + 12779 = 39029, which the cast wraps to -26507.
            float gain = (float)Math.cos(this.phaseA) * 0.125F + 0.875F;
            buffer[i] = (short)(buffer[i] * gain + sweep);
            buffer[i + 1] = (short)(buffer[i + 1] * gain + sweep);
            // wrapped at 2π, so the float phase keeps the precision its small step needs
            this.phaseA = (this.phaseA + this.phaseStepA) % this.twoPi;
        }
    }

    /**
     * Same filter as nextFilteredA but with its own history, so the two channels get independent
     * noise.
     */
    public float nextFilteredB() {
        float sample = (float)this.random.nextGaussian();

        for(int i = 0; i < this.order; ++i) {
            sample -= this.coefficients[i] * this.historyB[i];
        }

        System.arraycopy(this.historyB, 0, this.historyB, 1, this.historyB.length - 1);
        this.historyB[0] = sample;

        return sample;
    }

    public void applySweepB(short[] buffer) {
        for(int i = 0; i < buffer.length; i += 2) {
            float sweep = (float)Math.sin(this.phaseB) * this.sweepDepth;
            float gain = (float)Math.cos(this.phaseB) * 0.125F + 0.875F;
            buffer[i] = (short)(buffer[i] * gain + sweep);
            buffer[i + 1] = (short)(buffer[i + 1] * gain + sweep);
            this.phaseB = (this.phaseB + this.phaseStepB) % this.twoPi;
        }
    }

    public void mixFilteredNoise(short[] buffer) {
        for(int i = 0; i < buffer.length; i += 2) {
            // The left sample takes stream A and the right sample stream B.
            buffer[i] += (short)(this.nextFilteredA() * this.amplitude);
            buffer[i + 1] += (short)(this.nextFilteredB() * this.amplitude);
        }

    }

    public void addWhiteNoise(short[] buffer) {
        for(int i = 0; i < buffer.length; ++i) {
            // Subtracting 0.5 shifts the mean to about -410 (0.5 × 819.175) on every sample, left
            // and right alike.
            short noise = (short)(((float)this.random.nextGaussian() - 0.5F) * this.amplitude);
            buffer[i] += noise;
        }

    }

    public void addCrackleNoise(short[] buffer) {
        for(int i = 0; i < buffer.length; ++i) {
            // About one sample in 10000 (nextFloat above 0.9999) gets the 3276.7 scale; the rest
            // get 64.
            double probability = this.random.nextFloat();
            short noise = (short)(((float)this.random.nextGaussian() - 0.5F) * (probability > 0.9999D ? this.spikeAmplitude : 64.0F));
            buffer[i] += noise;
        }

    }
}

/*
 * Decodes fixed-size compressed frames from the header-described asset with a MediaCodec on a
 * DecodeThread, and plays the resulting PCM through a 44.1 kHz stereo AudioTrack. The frames loop,
 * with no end of stream. Each play() creates a new TimerThread. When fade-out is on, the timer
 * lowers volume over time, and once the wall clock passes endTime it fades to silence, calls the
 * finish listener and stops the decoder. The threads share volume, paused, decodeThread and
 * timerThread through plain fields, and each thread clears its own field as it exits, which is
 * what isPlaying() and later play() calls see. effectMode picks a per-buffer NoiseGenerator
 * effect.
 */
package com.jallania.nonstoplullaby.f;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class AudioTrackPlayer {
    private Context context;
    private AudioHeaderReader header;
    /**
     * One generator per player, so its filter histories and sweep phases carry over between output
     * buffers and between playbacks.
     */
    private NoiseGenerator noise;
    /**
     * 0 plays the audio unchanged; 1 to 5 pick crackle, white noise, filtered noise, sweep A or
     * sweep B, and any other value also leaves the audio unchanged. It is read for each output
     * buffer, so a change applies during playback.
     */
    private int effectMode = 0;
    private DecodeThread decodeThread = null;
    private TimerThread timerThread = null;
    private boolean fadeOut = false;
    /**
     * Wall-clock milliseconds, compared with System.currentTimeMillis(). The default 0 is already
     * past, so play() without setEndTime starts the final fade on the timer's first pass.
     */
    private long endTime;
    /**
     * Gain multiplied into every decoded sample; a new decode thread resets it to 1.0, and only
     * the timer lowers it.
     */
    private float volume = 1.0F;
    private boolean paused = false;
    private AudioTrackPlayer.OnStateChangeListener stateListener = null;
    private AudioTrackPlayer.OnFinishListener finishListener = null;

    public AudioTrackPlayer(Context context) {
        this.context = context;
        this.header = new AudioHeaderReader();
        this.noise = new NoiseGenerator();
    }

    public void setEffectMode(int mode) {
        this.effectMode = mode;
    }

    public void setEndTime(long time) {
        Log.d("AudioTrackPlayer", "endTime : " + time);
        this.endTime = time;
    }

    public void setStateListener(AudioTrackPlayer.OnStateChangeListener listener) {
        this.stateListener = listener;
    }

    public void setFinishListener(AudioTrackPlayer.OnFinishListener listener) {
        this.finishListener = listener;
    }

    public void setFadeOut(boolean fadeOn) {
        this.fadeOut = fadeOn;
    }

    /**
     * True from play() until the decode thread finishes releaseResources, including while paused.
     */
    public boolean isPlaying() {
        return decodeThread != null;
    }

    public int getAudioSessionId() {
        // Copied to a local because the decode thread may null the field between the check and the
        // call. -1 is also returned before the AudioTrack exists.
        DecodeThread decoder = decodeThread;
        return decoder == null ? -1 : decoder.getSessionId();
    }

    /**
     * Takes effect at the top of the next decode pass. Only resume(), stop() or the timer's end
     * wakes the resulting sleep.
     */
    public void pause() {
        paused = true;
    }

    /**
     * Starts a decode thread only if none exists, but always replaces the timer, so a second
     * play() keeps the audio going and re-arms the timer with the current endTime and fade
     * setting.
     */
    public void play() {
        Log.d("AudioTrackPlayer", "play");
        if (decodeThread == null) {
            // A new playback starts unpaused, even if the last one ended while paused.
            paused = false;
            decodeThread = new DecodeThread();
            decodeThread.setPriority(Thread.MAX_PRIORITY);
            decodeThread.start();
        }

        TimerThread timer = timerThread;
        if (timer != null) {
            boolean joinInterrupted = false;
            // Clearing running and interrupting wakes the old timer from its one-minute sleep, so
            // the join returns promptly instead of after up to 60 s.
            timer.running = false;

            try {
                timer.interrupt();
                // This join reads the field again, and the exiting timer sets that field to null,
                // so it can find null; the NullPointerException catch then means the old timer has
                // already finished.
                timerThread.join();
            } catch (InterruptedException e) {
                joinInterrupted = true;
            } catch (NullPointerException ignored) {
            }
            // an interrupted join waits again until the thread ends
            if (joinInterrupted)
                joinAfterInterrupt(timer);
        }

        // The new timer starts only after the old one has ended, so the old timer's closing
        // timerThread = null cannot wipe out this new reference.
        timerThread = new TimerThread();
        timerThread.setPriority(Thread.MIN_PRIORITY);
        timerThread.start();
    }

    /**
     * Clears the flag before interrupting, so the woken decode loop sees paused as false and
     * carries on. An interrupt that arrives while the thread is not sleeping only cuts a later
     * short sleep short.
     */
    public void resume() {
        this.paused = false;
        DecodeThread decoder = decodeThread;
        if (decoder != null) {
            decoder.interrupt();
        }
    }

    /**
     * Blocks the caller until both threads have ended. The decoder goes first, and its
     * releaseResources frees the codec, track and stream and reports state 1; the timer follows.
     */
    public void stop() {
        DecodeThread decoder = decodeThread;
        if (decoder != null) {
            // Starts true and is cleared only after a completed join, so any interrupted join
            // falls through to joinAfterInterrupt.
            boolean joinInterrupted = true;
            // With running false, the decode loop exits at its next check; the interrupt also ends
            // a paused thread's long sleep.
            decoder.running = false;

            try {
                decoder.interrupt();
                decoder.join();
                joinInterrupted = false;
            } catch (InterruptedException ignored) {
            }
            // an interrupted join waits again until the thread ends
            if (joinInterrupted)
                joinAfterInterrupt(decoder);
        }

        TimerThread timer = timerThread;
        if (timer != null) {
            boolean joinInterrupted = true;
            timer.running = false;

            try {
                timer.interrupt();
                timerThread.join();
                joinInterrupted = false;
            } catch (InterruptedException ignored) {
            } catch (NullPointerException e) {
                // A null field means the timer already cleared it while exiting, so there is
                // nothing left to wait for.
                joinInterrupted = false;
            }
            if (joinInterrupted)
                joinAfterInterrupt(timer);
        }
    }

    /**
     * Waits for a thread whose join was interrupted, then interrupts the caller again so the
     * interrupt is not lost.
     */
    private static void joinAfterInterrupt(Thread thread) {
        while (thread.isAlive()) {
            try {
                thread.join();
            } catch (InterruptedException ignored) {
            }
        }
        Thread.currentThread().interrupt();
    }

    /**
     * Called on the timer thread once the end-time fade reaches zero, before the decoder is told
     * to stop.
     */
    public interface OnFinishListener {
        void onFinished();
    }

    public interface OnStateChangeListener {
        /**
         * Receives 0 when the track starts playing and 1 after the decode thread has released its
         * resources; both calls run on the decode thread.
         */
        void onStateChanged(int state);
    }

    private class TimerThread extends Thread {
        /**
         * Cleared by play() and stop(); clearing it also ends the fade loop early.
         */
        boolean running = true;

        private TimerThread() {
        }

        @Override
        public void run() {
            Log.d("AudioTrackPlayer", "run TimerThread");
            while (running) {
                // Checked once per pass, and passes are a minute apart unless interrupted, so the
                // end can come up to about 60 s after endTime.
                if (System.currentTimeMillis() > endTime) {
                    // fade out, then stop playback
                    do {
                        // Drops volume by 0.01 every 50 ms until it is no longer positive: from
                        // 1.0 that is about 100 steps or 5 s, and from a faded 0.5 about 2.5 s.
                        if (volume > 0.0F) {
                            volume -= 0.01F;
                        } else {
                            if (finishListener != null)
                                finishListener.onFinished();
                            DecodeThread decoder = decodeThread;
                            if (decoder != null) {
                                decoder.running = false;
                                // wakes a paused decode thread so it ends
                                decoder.interrupt();
                            }
                            // Leaves volume at or just below zero; the next decode thread sets it
                            // back to 1.0.
                            break;
                        }
                        try {
                            Thread.sleep(50L);
                        } catch (InterruptedException ignored) {
                        }
                    } while (running);
                    // Ends the timer after the fade, whether the fade finished or running was
                    // cleared.
                    break;
                }
                // With fade-out on, volume drops 0.0083 per pass until it is at or below 0.5. From
                // 1.0 that takes 61 passes, about an hour.
                if (fadeOut && volume > 0.5F) {
                    volume -= 0.0083F;
                }
                try {
                    Thread.sleep(60000L);
                } catch (InterruptedException ignored) {
                }
            }
            // Clears the shared field on exit; play() and stop() treat null as a timer that has
            // already ended.
            timerThread = null;
        }
    }

    /**
     * Owns the codec, track and stream for one playback; play() creates it, and its own
     * releaseResources frees them on every exit path from run.
     */
    class DecodeThread extends Thread {
        private MediaCodec codec = null;
        private AudioTrack audioTrack = null;
        /**
         * Set true when run starts and cleared by stop() or the timer; the loop checks it once per
         * pass.
         */
        private boolean running;
        private InputStream input;

        DecodeThread() {
        }

        /**
         * Frees the track, then the codec, then the stream, then reports state 1 and clears
         * decodeThread, so isPlaying() turns false only after the listener has run. Each resource
         * is checked for null, which lets the early exits call this before the codec or track
         * exist.
         */
        private void releaseResources() {
            if (audioTrack != null) {
                // stop() throws on a track that never initialised; flush() and release() do not.
                if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED)
                    audioTrack.stop();
                audioTrack.flush();
                audioTrack.release();
                this.audioTrack = null;
            }
            Log.d("AudioTrackPlayer", "audioTrack null");
            if (codec != null) {
                codec.stop();
                codec.release();
                codec = null;
            }
            Log.d("AudioTrackPlayer", "codec null");
            try {
                if (this.input != null) {
                    this.input.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            Log.d("AudioTrackPlayer", "inputStream close");
            if (stateListener != null)
                stateListener.onStateChanged(1);
            Log.d("AudioTrackPlayer", "onChangeState STATE_STOP");
            // Cleared last, so play() can start a new decoder only after this one has released its
            // codec and track.
            decodeThread = null;
            Log.d("AudioTrackPlayer", "player stop");
        }

        public int getSessionId() {
            AudioTrack track = this.audioTrack;
            return track == null ? -1 : track.getAudioSessionId();
        }

        @Override
        public void run() {
            this.running = true;
            // Parses the header and returns the stream at the first frame, or null if the asset
            // cannot be opened; in that case the listener gets state 1 without a prior 0.
            this.input = header.openAsset(context);
            if (this.input == null) {
                this.releaseResources();
            } else {
                MediaFormat format = header.createMediaFormat();

                try {
                    this.codec = MediaCodec.createDecoderByType(header.mimeType);
                } catch (IOException e) {
                    e.printStackTrace();
                    this.releaseResources();
                    return;
                }

                // No surface and no flags, so decoded PCM comes back in output buffers for the
                // loop below to copy.
                codec.configure(format, null, null, 0);
                codec.start();
                ByteBuffer[] codecInputBuffers = codec.getInputBuffers();
                ByteBuffer[] codecOutputBuffers = codec.getOutputBuffers();
                // Output is fixed at 44100 Hz, stereo, 16-bit PCM, whatever rate and channel count
                // the header holds. Those only configure the decoder.
                int minBufferSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
                audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO,
                        AudioFormat.ENCODING_PCM_16BIT, minBufferSize, AudioTrack.MODE_STREAM);
                int trialCount = 0;

                // The loop gives up after five 10 ms waits, or at once if stop() cleared running.
                while (audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException ignored) {
                    }
                    ++trialCount;
                    if (trialCount == 5) {
                        this.releaseResources();
                        return;
                    }

                    if (!running) {
                        this.releaseResources();
                        return;
                    }
                }

                audioTrack.play();
                // State 0 is reported only once the track is initialised and playing.
                if (stateListener != null) stateListener.onStateChanged(0);

                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

                try {
                    // Rewinds and skips the 20 header bytes so reading starts at the first frame.
                    this.input.reset();
                    input.skip(20);
                } catch (IOException e) {
                    e.printStackTrace();
                    this.releaseResources();
                    return;
                }

                int frameNum = 0;
                int outputNum = 0;
                // Each playback starts at full volume, undoing any earlier end-time fade.
                volume = 1.0F;

                // Each pass feeds at most one frame to the decoder and drains at most one output
                // buffer, waiting up to 10 ms for each. AudioTrack.write in stream mode blocks
                // until the track has room, which paces the loop to playback speed.
                while (running) {
                    if (paused) {
                        // sleeps until resume(), stop() or the timer interrupts the thread
                        try {
                            Thread.sleep(Long.MAX_VALUE);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    int inBufferIndex = codec.dequeueInputBuffer(10000L);
                    if (inBufferIndex > -1) {
                        ByteBuffer inBuffer = codecInputBuffers[inBufferIndex];

                        try {
                            // Reads one frame of sampleSize bytes into a fresh zeroed array, so a
                            // short read leaves the rest as zeros.
                            byte[] frame = new byte[header.sampleSize];
                            this.input.read(frame);
                            ++frameNum;
                            // The endFrame-th frame is read before the rewind and still queued, so
                            // with endFrame 100, frames 1 to 100 repeat in order.
                            if (frameNum == header.endFrame) {
                                // loop back to the first frame
                                try {
                                    this.input.reset();
                                    this.input.skip(20);
                                } catch (IOException e) {
                                    this.releaseResources();
                                    return;
                                } finally {
                                    frameNum = 0;
                                }
                            }

                            ((Buffer) inBuffer).clear();

                            // frames are stored byte-reversed
                            for (int i = header.sampleSize - 1; i > -1; --i) {
                                inBuffer.put(frame[i]);
                            }
                        } catch (Exception ignored) {
                        }

                        // Queued with time 0 and no end-of-stream flag, even after a failure
                        // above, so the decoder never reaches an end and runs until running is
                        // cleared.
                        codec.queueInputBuffer(inBufferIndex, 0, header.sampleSize, 0L, 0);
                    } else {
                        try {
                            Thread.sleep(2L);
                        } catch (InterruptedException ignored) {
                        }
                    }

                    int outBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 10000L);
                    if (outBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        // The output array is fetched once and refreshed only when the codec
                        // reports that its buffers changed.
                        codecOutputBuffers = codec.getOutputBuffers();
                    } else if (outBufferIndex > -1) {
                        ByteBuffer outBuffer = codecOutputBuffers[outBufferIndex];

                        ++outputNum;
                        // Counts output buffers: every (endFrame+1)-th one is released unplayed
                        // and the count restarts at 1. For example, with endFrame 100, outputs 1
                        // to 100 are written and the 101st is dropped.
                        if (outputNum > header.endFrame) {
                            codec.releaseOutputBuffer(outBufferIndex, false);
                            outputNum = 1;
                        } else {
                            // bufferInfo.size bytes become size/2 16-bit samples, each scaled by
                            // volume, with the cast truncating toward zero.
                            short[] shortOut = new short[bufferInfo.size / 2];
                            for (int i = 0; i < shortOut.length; ++i) {
                                shortOut[i] = (short) (outBuffer.getShort() * volume);
                            }

                            // Effects run in place on the already scaled samples, so the added
                            // noise is not lowered by volume.
                            switch (effectMode) {
                                case 1:
                                    noise.addCrackleNoise(shortOut);
                                    break;
                                case 2:
                                    noise.addWhiteNoise(shortOut);
                                    break;
                                case 3:
                                    noise.mixFilteredNoise(shortOut);
                                    break;
                                case 4:
                                    noise.applySweepA(shortOut);
                                    break;
                                case 5:
                                    noise.applySweepB(shortOut);
                            }

                            audioTrack.write(shortOut, 0, shortOut.length);
                            ((Buffer) outBuffer).clear();
                            codec.releaseOutputBuffer(outBufferIndex, false);
                        }
                    } else {
                        try {
                            Thread.sleep(2L);
                        } catch (InterruptedException ignored) {
                        }
                    }
                }

                // Reached once running is cleared; frees everything and reports state 1.
                this.releaseResources();
            }
        }
    }
}

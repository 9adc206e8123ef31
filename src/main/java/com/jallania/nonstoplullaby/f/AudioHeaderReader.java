/*
 * Reads a small header at the start of the asset named by assetName and exposes its values as
 * public fields. AudioTrackPlayer uses these to configure a MediaCodec decoder and to step through
 * fixed-size frames. openAsset must run first: it parses the header and returns the stream
 * positioned at the first frame, and createMediaFormat only reads the fields that parse set.
 */
package com.jallania.nonstoplullaby.f;

import android.content.Context;
import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class AudioHeaderReader {
    public String assetName = "data.obb";

    public String mimeType;
    public int sampleRate;
    public int channelCount;
    public int sampleSize;
    public int endFrame;

    public AudioHeaderReader() {
    }

    // Header: type flag at offset 13, then sample rate (3 bytes, base 128),
    // channel count (1 byte) and frame size (2 bytes, base 128); frames follow at offset 20.
    private InputStream parseHeader(InputStream dis) {
        try {
            // Rewinds to the start of the stream so the fixed offsets hold; the decoder rewinds
            // the same way to loop.
            dis.reset();
            dis.skip(13L);
            // mimeType is set only when this flag byte is 0; otherwise it keeps its earlier value,
            // which is null on a first parse.
            if (dis.read() == 0) {
                this.mimeType = "audio/mpeg";
            }

            Log.d("AudioHeader", "mime : " + this.mimeType);
            // The three bytes combine in base 128; for example, bytes 2, 88, 68 give 2·16384 +
            // 88·128 + 68 = 44100.
            this.sampleRate = dis.read() * 16384 + dis.read() * 128 + dis.read();
            Log.d("AudioHeader", "samplerate : " + this.sampleRate);
            this.channelCount = dis.read();
            Log.d("AudioHeader", "channel : " + this.channelCount);
            this.sampleSize = dis.read() * 128 + dis.read();
            Log.d("AudioHeader", "sampleSize : " + this.sampleSize);
            // After the header values the stream sits at offset 20, so available() counts frame
            // bytes; for example, 38400 bytes of 384-byte frames give endFrame 100.
            this.endFrame = dis.available() / this.sampleSize;
            Log.d("AudioHeader", "end : " + this.endFrame);
            return dis;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public MediaFormat createMediaFormat() {
        return MediaFormat.createAudioFormat(this.mimeType, this.sampleRate, this.channelCount);
    }

    public InputStream openAsset(Context context) {
        try {
            return this.parseHeader(context.getAssets().open(this.assetName));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}

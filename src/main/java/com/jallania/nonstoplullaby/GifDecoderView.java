/*
 * Reads the whole stream into memory, decodes it once in the constructor and draws the result
 * centred in the view. Attaching and detaching start and stop the animation. The drawable's
 * callback, together with verifyDrawable, makes each new frame redraw the view, and stopRendering
 * ends all of this for good. If the stream fails to read or decode, gif stays null, so the view
 * measures at zero size and draws nothing.
 */
package com.jallania.nonstoplullaby;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ImageDecoder;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Shows a GIF read from a stream, centred, and plays its frames while attached. ImageDecoder gives
 * an animated drawable for a GIF of several frames and a still one otherwise.
 */
public class GifDecoderView extends View {
    private Drawable gif = null;

    public GifDecoderView(Context context, InputStream inputStream) {
        super(context);

        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int size;

            // Copies in 4096-byte chunks until read returns -1, because the decoder source here is
            // built from one complete byte buffer.
            while ((size = inputStream.read(buffer)) != -1)
                bytes.write(buffer, 0, size);
            inputStream.close();

            gif = ImageDecoder.decodeDrawable(ImageDecoder.createSource(ByteBuffer.wrap(bytes.toByteArray())));
            gif.setBounds(0, 0, gif.getIntrinsicWidth(), gif.getIntrinsicHeight());
            // The animation asks this view to redraw each new frame.
            gif.setCallback(this);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the animation and lets go of the GIF; the view then draws nothing.
     */
    public void stopRendering() {
        if (gif instanceof Animatable)
            ((Animatable) gif).stop();

        if (gif != null)
            gif.setCallback(null);

        gif = null;
        invalidate();
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Claiming the GIF here lets its redraw requests through; without this, only the first
        // frame would show.
        return who == gif || super.verifyDrawable(who);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (gif instanceof Animatable)
            ((Animatable) gif).start();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (gif instanceof Animatable)
            ((Animatable) gif).stop();

        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = gif == null ? 0 : gif.getIntrinsicWidth();
        int height = gif == null ? 0 : gif.getIntrinsicHeight();

        // resolveSize takes the GIF's own size unless the parent's spec is exact or smaller. After
        // stopRendering both sizes are 0.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (gif == null)
            return;

        canvas.save();
        // Shifts by half the spare room: a 200 px GIF in a 300 px view starts at 50. A view
        // smaller than the GIF gives a negative shift, which crops both edges evenly.
        canvas.translate((getWidth() - gif.getIntrinsicWidth()) / 2f, (getHeight() - gif.getIntrinsicHeight()) / 2f);
        gif.draw(canvas);
        canvas.restore();
    }
}

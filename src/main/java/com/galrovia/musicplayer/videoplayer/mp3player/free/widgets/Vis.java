/*
 * Attaches an android.media.audiofx.Visualizer to an audio session and draws each captured
 * waveform as a line across the view. setupVisualizerFx first releases any earlier visualizer,
 * then asks for the largest capture size and for waveform captures at half the maximum rate,
 * storing each capture for onDraw. The view's enabled state turns capturing on and off and hides
 * the drawing. releaseVisualizerFx stops and frees the visualizer and clears the picture.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.audiofx.Visualizer;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the waveform of an audio session through android.media.audiofx.Visualizer.
 */
public class Vis extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Visualizer visualizer;
    private byte[] wave;

    public Vis(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xCCFFFFFF);
        paint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
    }

    public void setupVisualizerFx(int audioSession) {
        releaseVisualizerFx();
        // If creating or setting up the Visualizer throws at runtime, the view stays without one
        // and draws nothing.
        try {
            visualizer = new Visualizer(audioSession);
            visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
            visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
                @Override
                public void onWaveFormDataCapture(Visualizer v, byte[] waveform, int samplingRate) {
                    // Each capture replaces the previous array and asks for a redraw.
                    wave = waveform;
                    invalidate();
                }

                @Override
                public void onFftDataCapture(Visualizer v, byte[] fft, int samplingRate) {
                }
            }, Visualizer.getMaxCaptureRate() / 2, true, false);
            // Capturing starts only if the view is enabled at setup time; setEnabled later
            // switches it.
            visualizer.setEnabled(isEnabled());
        } catch (RuntimeException e) {
            visualizer = null;
        }
    }

    public void releaseVisualizerFx() {
        if (visualizer != null) {
            visualizer.setEnabled(false);
            visualizer.release();
            visualizer = null;
        }
        wave = null;
        invalidate();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (visualizer != null) {
            visualizer.setEnabled(enabled);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // At least two samples are needed to draw a segment, and a disabled view draws nothing.
        if (wave == null || wave.length < 2 || !isEnabled()) {
            return;
        }
        float w = getWidth();
        float h = getHeight();
        for (int i = 0; i < wave.length - 1; i++) {
            // Samples are spread from 0 to the full width: with 1024 samples, sample i sits at w *
            // i / 1023.
            float x1 = w * i / (wave.length - 1);
            float x2 = w * (i + 1) / (wave.length - 1);
            // Waveform samples are unsigned 8-bit values held in Java bytes. Adding 128 and
            // casting back centres them on 0, so unsigned 128 is drawn at mid-height and unsigned
            // 255 at h/2 plus 127/128 of h/2.
            float y1 = h / 2 + ((byte) (wave[i] + 128)) * (h / 2) / 128;
            float y2 = h / 2 + ((byte) (wave[i + 1] + 128)) * (h / 2) / 128;
            canvas.drawLine(x1, y1, x2, y2, paint);
        }
    }
}

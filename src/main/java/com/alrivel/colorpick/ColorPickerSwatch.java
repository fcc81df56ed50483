/*
 * Draws one colour as a filled circle, with a contrasting ring when it is the selected one. When
 * clicked, it passes its colour to the OnColorSelectedListener; ColorPickerDialog builds one
 * swatch per colour and listens to all of them.
 */
package com.alrivel.colorpick;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * One round colour swatch of the picker; the selected one carries a ring.
 */
public class ColorPickerSwatch extends View implements View.OnClickListener {
    private final int color;
    private final boolean checked;
    private final OnColorSelectedListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    public ColorPickerSwatch(Context context, int color, boolean checked, OnColorSelectedListener listener) {
        super(context);
        this.color = color;
        this.checked = checked;
        this.listener = listener;
        setOnClickListener(this);
        // The description writes the colour as eight hex digits, so 0xFFFF0000 reads "#FFFF0000
        // selected" on the marked swatch.
        setContentDescription(String.format("#%08X%s", color, checked ? " selected" : ""));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The radius comes from the smaller side, so a non-square view still draws circles. The
        // fill reaches 80% of the radius; the ring sits at 45% with a stroke 12% wide.
        float r = Math.min(getWidth(), getHeight()) / 2f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r * 0.8f, paint);
        if (checked) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(r * 0.12f);
            // The ring is black on light colours (luminance above 0.5) and white on dark ones.
            paint.setColor(Color.luminance(color) > 0.5f ? Color.BLACK : Color.WHITE);
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r * 0.45f, paint);
        }
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onColorSelected(color);
        }
    }
}

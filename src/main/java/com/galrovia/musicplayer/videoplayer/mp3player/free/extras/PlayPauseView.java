/*
 * Draws a filled circle as large as the view's shorter side allows, with a white play triangle or
 * two pause bars centred in it. setPlay and setPause only flip one flag, set the accessibility
 * text and request a redraw, so the icon changes on the next onDraw.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free.extras;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * A round play/pause button: setPlay shows the play triangle, setPause the two pause bars.
 */
public class PlayPauseView extends View {
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private boolean showingPause;

    public PlayPauseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        circlePaint.setColor(0xFFFF5722);
        iconPaint.setColor(0xFFFFFFFF);
        setClickable(true);
        setFocusable(true);
    }

    public void setPause() {
        showingPause = true;
        setContentDescription("Pause");
        invalidate();
    }

    public void setPlay() {
        showingPause = false;
        setContentDescription("Play");
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        // The icon scales with the radius: a 100x80 view gives r = 40 and s = 20, so the icon fits
        // a 40-pixel square around the centre.
        float r = Math.min(w, h) / 2;
        canvas.drawCircle(w / 2, h / 2, r, circlePaint);
        float s = r / 2;
        // The path is a reused field, so it is cleared on every draw; without this the triangles
        // from earlier draws would pile up in it.
        path.reset();
        if (showingPause) {
            // Each bar is 2s/3 wide, and the gap between them is also 2s/3. With s = 20 that is
            // about 13.3 pixels each.
            canvas.drawRect(w / 2 - s, h / 2 - s, w / 2 - s / 3, h / 2 + s, iconPaint);
            canvas.drawRect(w / 2 + s / 3, h / 2 - s, w / 2 + s, h / 2 + s, iconPaint);
        } else {
            // The triangle points right: its back edge is at cx - s/2, its tip at cx + s, and it
            // spans s above and below the centre.
            path.moveTo(w / 2 - s / 2, h / 2 - s);
            path.lineTo(w / 2 + s, h / 2);
            path.lineTo(w / 2 - s / 2, h / 2 + s);
            path.close();
            canvas.drawPath(path, iconPaint);
        }
    }
}

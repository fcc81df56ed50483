package com.galrovia.musicplayer.videoplayer.mp3player.free.equalizer;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.galrovia.musicplayer.videoplayer.mp3player.free.abyutils;

/**
 * Draws the chart data as a smooth curve.
 *
 */
public class LineChartView extends View {

    private static final int[] gridSteps = new int[]{1, 2, 5};
    private final Paint linePaint = new Paint(); // contains the linepaint information
    private final Paint glowPaint = new Paint(); // contains the glowpaint information
    private float[] chartData; // data of the chart
    /**
     * Replaced by a new path on every draw.
     */
    private Path curvePath = new Path();
    public LineChartView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        // use a software layer on API 11 and above
        if (abyutils.getApiLevel() >= Build.VERSION_CODES.HONEYCOMB)
            setLayerType(LAYER_TYPE_SOFTWARE, null);


        // initialise line paint 
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(abyutils.dptopx(context, 2));

        linePaint.setColor(Color.parseColor("#ffffff")); // line color and color set here

        linePaint.setAntiAlias(true); // smooth lines

        // curve style
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setStrokeCap(Paint.Cap.ROUND); // rounds line caps

        // initialise glow paint 
        glowPaint.set(linePaint); // copy line paint
        glowPaint.setColor(Color.parseColor("#a0ffffff")); // final color set here
        glowPaint.setStrokeWidth(abyutils.dptopx(context, 6));
        glowPaint.setStyle(Paint.Style.STROKE);
        // BlurMaskFilter is not applied under hardware acceleration, hence the software layer set
        // above.
        glowPaint.setMaskFilter(new BlurMaskFilter(20, BlurMaskFilter.Blur.INNER));

    }

    // maps a chart value to it's vertical position within the view
    private float mapValueToY(float value) {
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        // Values 0 to 100 map from the bottom to the top of the padded area, e.g. h=200,
        // paddingTop=10, value 25 gives 160.
        return h - (value / 100f) * h + getPaddingTop();
    }

    // clamps an index to the bounds of the chart data
    private int clampIndex(int index) {
        // Keeps neighbour lookups at both ends inside the array by repeating the first or last
        // point.
        if (index > this.chartData.length - 1)
            index = chartData.length - 1;
        else if (index < 0)
            index = 0;

        return index;
    }

    // maps a chart value index to it's horizontal position within the view
    private float mapIndexToX(float value) {
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        // Points are spread evenly, e.g. a width of 300 with 5 points puts index 2 at 150 plus the
        // left padding.
        return (w * (value / (float) (chartData.length - 1))) + getPaddingLeft();
    }


    @Override
    protected void onDraw(Canvas canvas) {

        // A null or empty array draws nothing.
        if (chartData == null || chartData.length <= 0) {
            return;
        }

        // create curved line
        curvePath.reset();
        final Path path = new Path();

        // draws the path
        path.moveTo(mapIndexToX(0), mapValueToY(chartData[0]));

        for (int y = 0; y < chartData.length - 1; y++) {
            float x1 = mapIndexToX(y);
            float y1 = mapValueToY(chartData[y]);
            float x2 = mapIndexToX(y + 1);
            float y2 = mapValueToY(chartData[clampIndex(y + 1)]);

            // Each control point is offset by 15% of the span between the neighbours on either
            // side, giving a smooth curve through every point; at the ends the clamped neighbour
            // is the point itself.
            path.cubicTo(x1 + (x2 - mapIndexToX(clampIndex(y - 1))) * 0.15f, y1 + (y2 - mapValueToY(chartData[clampIndex(y - 1)])) * 0.15f, x2 - (mapIndexToX(clampIndex(y + 2)) - x1) * 0.15f, y2
                    - (mapValueToY(chartData[clampIndex(y + 2)]) - y1) * 0.15f, x2, y2);
        }

        curvePath = path;

        canvas.drawPath(curvePath, glowPaint);
        canvas.drawPath(curvePath, linePaint);

    }


    /**
     * Sets the chartdata to draw
     *
     * @param chartData
     */
    public void setChartData(float[] chartData) {
        // Cloned so later changes to the caller's array do not alter the chart.
        this.chartData = chartData.clone();
        // An empty array throws before invalidate, and null throws at clone.
        float x = chartData[chartData.length - 1];
        this.invalidate();
    }


}

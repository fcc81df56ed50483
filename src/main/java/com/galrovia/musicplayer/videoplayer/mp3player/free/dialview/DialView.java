/*
 * Draws a rotary dial whose position comes from a DialModel and lets the user turn it by dragging
 * around a ring. On resize, a textured circle with 60 ticks is rendered once into the DialFace
 * bitmap. Each draw rotates that bitmap by the model's angle plus a small jitter, and can trace a
 * dashed arc whose sweep is the same angle. onDown records the starting angle, and onScroll turns
 * angle changes into whole nicks and posts model.rotate. The model then calls
 * onDialPositionChanged, which redraws. The paints are static and built by the first instance, so
 * all dials share them.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free.dialview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.galrovia.musicplayer.videoplayer.mp3player.free.R;
import com.galrovia.musicplayer.videoplayer.mp3player.free.abyutils;
import com.galrovia.musicplayer.videoplayer.mp3player.free.extras.colorUtils;

public class DialView extends View implements GestureDetector.OnGestureListener {
    /**
     * Shared by all instances and refilled on every onDraw, so no Rect is allocated per frame.
     */
    private static Rect clipRect;
    private static boolean paintsInitialized = false;
    private static final String tag = DialView.class.getSimpleName();
    private static Paint texturePaint;
    private static Paint tickPaint;
    private static Paint nickPaint;
    private static Paint shinePaint;
    private RectF arcRect;
    private long totalDrawTime;
    private GestureDetector gestureDetector;
    private Handler handler;
    /**
     * Random offset in degrees, from -0.5 up to 0.5, added to the drawn rotation after each
     * position change.
     */
    private float jitter = 0.0f;
    /**
     * NaN when the current gesture did not start inside the ring; onScroll then ignores the drag.
     */
    private float lastAngle = Float.NaN;
    private MeasureHelper measurer;
    private int frameCount = 0;
    private DialFace dialFace;
    private float padding;
    private float ratio = 0.28f;
    private DialModel model;
    private boolean drawNicks = true;

    public DialView(Context context) {
        super(context);
        init();
    }

    public DialView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DialView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Takes coordinates normalized to 0..1 of the view size. Points nearer the centre than 0.1, or
     * farther than 0.5, give NaN. atan2 takes dx first, so 0 degrees points straight down and +90
     * points right; for example (1.0, 0.5) gives 90. Near the top the result is close to +180 or
     * -180.
     */
    private static float angleOf(float x, float y) {
        float distance = PointF.length(x - 0.5f, y - 0.5f);
        if (distance < 0.1f || distance > 0.5f) {
            return Float.NaN;
        }
        return (float) Math.toDegrees(Math.atan2((double) (x - 0.5f), (double) (y - 0.5f)));
    }

    private static Paint createPaint() {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        return paint;
    }

    /**
     * Works in the unit square. The canvas turns 6 degrees before each of the 60 ticks, so the
     * last tick lands at 360. Indices 0, 9, ..., 54 draw 7 longer ticks of 0.014 instead of 0.011,
     * each running inward from the top edge. restore undoes the accumulated rotation.
     */
    private static void drawTicks(Canvas canvas) {
        canvas.save(1);
        for (int i = 0; i < 60; i++) {
            canvas.rotate(6.0f, 0.5f, 0.5f);
            float tickLength = 0.011f;
            if (i % 9 == 0) {
                tickLength = 0.014f;
            }
            canvas.drawLine(0.5f, 0.015000011f, 0.5f, 0.015000011f + tickLength, tickPaint);
        }
        canvas.restore();
    }

    /**
     * Links the model back to this view, so rotate can trigger a redraw. Invalidates so the new
     * position is shown.
     */
    private void setModel(DialModel model) {
        this.model = model;
        this.model.setView(this);
        this.model.setViewId(getId());
        invalidate();
    }

    private void init() {
        // The blur mask filters here depend on software rendering.
        if (abyutils.getApiLevel() >= Build.VERSION_CODES.HONEYCOMB) {
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }
        this.measurer = new MeasureHelper();
        this.arcRect = new RectF();
        // Inset, in pixels, of the progress arc from the view's edges.
        this.padding = (float) abyutils.dptopx(getContext(), 6);
        Context context = getContext();
        // The static paints are built only once per process. Later instances reuse them, including
        // the nick stroke width derived from the first context's density.
        if (!paintsInitialized) {
            clipRect = new Rect();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            options.inDither = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap texture = BitmapFactory.decodeResource(context.getResources(), R.drawable.dial_texture, options);
            texturePaint = createPaint();
            Shader textureShader = new BitmapShader(texture, Shader.TileMode.MIRROR, Shader.TileMode.MIRROR);
            Matrix matrix = new Matrix();
            // Scales one texture tile down to the unit square, matching the canvas that
            // onSizeChanged scales by the view width. MIRROR tiling covers anything beyond that
            // square.
            matrix.setScale(1.0f / ((float) texture.getWidth()), 1.0f / ((float) texture.getHeight()));
            textureShader.setLocalMatrix(matrix);
            texturePaint.setShader(textureShader);
            shinePaint = createPaint();
            shinePaint.setShader(new LinearGradient(0.0f, 0.0f, 1.0f, 1.0f, new int[]{Color.WHITE & 0x00FFFFFF, 0xBB000000}, new float[]{0.0f, 0.9f}, Shader.TileMode.CLAMP));
            tickPaint = createPaint();
            tickPaint.setStyle(Paint.Style.STROKE);
            tickPaint.setColor(0xDD000000);
            // In unit coordinates this stroke is 3% of the dial width once the canvas is scaled.
            tickPaint.setStrokeWidth(0.03f);
            tickPaint.setMaskFilter(new BlurMaskFilter(0.007f, BlurMaskFilter.Blur.NORMAL));
            int color = Color.parseColor("#ffffff");
            nickPaint = new Paint();
            nickPaint.setAntiAlias(true);
            nickPaint.setDither(true);
            nickPaint.setColor(colorUtils.lighten(color, 0.5d));
            // Dashes of 10 pixels on and 10 off along the progress arc.
            nickPaint.setPathEffect(new DashPathEffect(new float[]{10.0f, 10.0f}, 0.0f));
            nickPaint.setStrokeWidth((float) abyutils.dptopx(context, 1));
            nickPaint.setStyle(Paint.Style.STROKE);
            nickPaint.setStrokeJoin(Paint.Join.ROUND);
            nickPaint.setStrokeCap(Paint.Cap.ROUND);
            Paint paint = new Paint();
            paint.set(nickPaint);
            paint.setColor(Color.parseColor("#ffffff"));
            paint.setStrokeWidth(17.0f);
            paint.setStyle(Paint.Style.STROKE);
            paint.setMaskFilter(new BlurMaskFilter(20.0f, BlurMaskFilter.Blur.INNER));
            paintsInitialized = true;
        }
        this.gestureDetector = new GestureDetector(getContext(), this);
        setModel(new DialModel());
        // Bound to the looper of the thread running init, which is where onScroll posts its rotate
        // calls.
        this.handler = new Handler();
        this.dialFace = new DialFace();
    }

    public void drawNick(boolean draw) {
        this.drawNicks = draw;
    }

    public final DialModel getModel() {
        return this.model;
    }

    /**
     * Called from DialModel.rotate. The step size is not used; only a new jitter is drawn and a
     * redraw is requested.
     */
    public void onDialPositionChanged(int rotation) {
        this.jitter = (float) ((Math.random() * 1.0d) - 0.5d);
        invalidate();
    }

    @Override
    public boolean onDown(MotionEvent e) {
        float x = e.getX();
        float y = e.getY();
        // x and y are divided by width and height separately. onMeasure requests a square view, so
        // the ring stays circular.
        this.lastAngle = angleOf(x / ((float) getWidth()), y / ((float) getHeight()));
        // Returning false outside the ring lets onTouchEvent fall back to the default View
        // handling.
        return !Float.isNaN(this.lastAngle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.getClipBounds(clipRect);
        long drawStart = SystemClock.elapsedRealtime();
        canvas.save(1);
        // Drawing starts at the clip's top-left corner, and the pivot is the clip's centre.
        canvas.translate((float) clipRect.left, (float) clipRect.top);
        float rotation = this.model.getRotationInDegrees() + this.jitter;
        float pivotX = ((float) clipRect.width()) / 2.0f;
        float pivotY = ((float) clipRect.height()) / 2.0f;
        canvas.rotate(rotation, pivotX, pivotY);
        canvas.drawBitmap(this.dialFace.bitmap, 0.0f, 0.0f, null);
        // The canvas is rotated back so the arc is drawn unrotated. Its sweep from angle 0 equals
        // the rotation, so at 25 of 100 nicks it spans about 90 degrees.
        canvas.rotate(-rotation, pivotX, pivotY);
        if (this.drawNicks) {
            this.arcRect.set(this.padding + 0.0f, this.padding + 0.0f, ((float) clipRect.width()) - this.padding, ((float) clipRect.height()) - this.padding);
            canvas.drawArc(this.arcRect, 0.0f, rotation, false, nickPaint);
        }
        canvas.restore();
        this.totalDrawTime += SystemClock.elapsedRealtime() - drawStart;
        this.frameCount++;
        // The accumulated draw time and frame count are cleared every 10 frames.
        if (this.frameCount >= 10) {
            this.frameCount = 0;
            this.totalDrawTime = 0;
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    @SuppressLint("WrongCall")
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        MeasureHelper helper = this.measurer;
        // Uses the smaller of the two resolved sides, so the view is square. For example, AT_MOST
        // 400 wide and EXACTLY 300 high gives 300 by 300, and UNSPECIFIED falls back to 100.
        helper.measuredSize = Math.min(helper.resolveSize(MeasureSpec.getMode(widthMeasureSpec), MeasureSpec.getSize(widthMeasureSpec)), helper.resolveSize(MeasureSpec.getMode(heightMeasureSpec), MeasureSpec.getSize(heightMeasureSpec)));
        setMeasuredDimension(this.measurer.measuredSize, this.measurer.measuredSize);
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Assumes the state is the Bundle built by onSaveInstanceState.
        Bundle savedState = (Bundle) state;
        super.onRestoreInstanceState(savedState.getParcelable("superState"));
        // The restored model keeps the owner's listener.
        DialModel.Listener listener = this.model.getListener();
        setModel(DialModel.restore(savedState));
        this.model.setListener(listener);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        Bundle bundle = new Bundle();
        bundle.putParcelable("superState", superState);
        this.model.save(bundle);
        return bundle;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        boolean isInCircle;
        if (Float.isNaN(this.lastAngle)) {
            isInCircle = false;
        } else {
            float deg = angleOf(e2.getX() / ((float) getWidth()), e2.getY() / ((float) getHeight()));
            if (!Float.isNaN(deg)) {
                // Since theta is last minus current, a move from 170 to -170 gives 340, which the
                // correction below turns into -20.
                float theta = this.lastAngle - deg;
                // A step across the top, where the angle jumps between +180 and -180, stays small.
                if (theta > 180.0f) {
                    theta -= 360.0f;
                } else if (theta < -180.0f) {
                    theta += 360.0f;
                }
                double signum = Math.signum((double) theta);
                // One nick is 360 / totalNicks degrees, 3.6 at 100 nicks. A theta of -8 gives
                // floor(8 / 3.6) = 2, with the sign restored to make -2. lastAngle only moves when
                // at least one whole nick is reached, so smaller movements add up across scroll
                // events.
                final int nicks = (int) (signum * Math.floor((double) (Math.abs(theta) / (360.0f / ((float) this.model.getTotalNicks())))));
                if (nicks != 0) {
                    this.lastAngle = deg;
                    // Posting runs rotate, and with it the view and listener callbacks, after the
                    // current touch event has been handled.
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            DialView.this.model.rotate(nicks);
                        }
                    });
                }
            }
            // Returns true for any gesture that began in the ring, even when this point has left
            // it.
            isInCircle = true;
        }
        return isInCircle;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Replaces the face bitmap with one at the new size and recycles the old one first. The
        // canvas is scaled by the width on both axes, so the unit-square circle of radius 0.48 and
        // the ticks depend on the view being square.
        super.onSizeChanged(w, h, oldw, oldh);

        DialFace dialFace = this.dialFace;
        if (dialFace.bitmap != null) {
            dialFace.bitmap.recycle();
        }
        dialFace.bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        float size = (float) w;
        Canvas canvas = new Canvas(this.dialFace.bitmap);
        canvas.scale(size, size);
        canvas.drawCircle(0.5f, 0.5f, 0.48f, texturePaint);
        drawTicks(canvas);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Events the gesture detector does not consume go to the default View handling.
        return this.gestureDetector.onTouchEvent(event) ? true : super.onTouchEvent(event);
    }
}

/*
 * Replaces the long-click action with a repeat loop. performLongClick records the start time,
 * resets the count and posts a runnable that calls the listener and re-posts itself every interval
 * while the button stays pressed. On up or cancel, the runnable is removed and, if a long press
 * had started, the listener gets one last call with count -1. startTime also serves as the flag
 * that a long press is active.
 */
package fm.jiecao.jcvideoplayer_lib.wid;

import android.content.Context;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

/**
 * An ImageButton that, while held, calls its RepeatListener every interval with the time held and
 * the count (0 first), and once more with -1 when released. A short tap stays a click.
 */
public class RepeatingImageButton extends ImageButton {
    private long startTime;
    private int repeatCount;
    private RepeatListener listener;
    private long interval = 500;

    private final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            doRepeat(false);
            // The check comes after the call, so the listener runs at least once per long press
            // even if the press has just ended.
            if (isPressed()) {
                postDelayed(this, interval);
            }
        }
    };

    public RepeatingImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
        setLongClickable(true);
    }

    public void setRepeatListener(RepeatListener l, long interval) {
        listener = l;
        this.interval = interval;
    }

    @Override
    public boolean performLongClick() {
        startTime = SystemClock.elapsedRealtime();
        repeatCount = 0;
        post(repeater);
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            removeCallbacks(repeater);
            // A plain tap never sets startTime, so it gets no final -1 call and stays an ordinary
            // click.
            if (startTime != 0) {
                doRepeat(true);
                startTime = 0;
            }
        }
        return super.onTouchEvent(event);
    }

    private void doRepeat(boolean last) {
        long now = SystemClock.elapsedRealtime();
        if (listener != null) {
            try {
                // The post-increment passes 0, 1, 2 and so on before advancing. With interval 500,
                // the call with count 2 comes about 1000 ms after the long press is recognised.
                listener.onRepeat(this, now - startTime, last ? -1 : repeatCount++);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public interface RepeatListener {
        void onRepeat(View v, long howlong, int repcnt) throws RemoteException;
    }
}

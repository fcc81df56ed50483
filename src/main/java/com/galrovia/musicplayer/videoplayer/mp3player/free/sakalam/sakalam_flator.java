/*
 * Blinks the camera flash at a selectable rate inside a dialog. A tap on the toggle image flips
 * flashOn. When it turns on and camera permission is granted, message 1 reaches FlashHandler,
 * which toggles the flash and reposts itself after flashInterval ms, so the blinking continues
 * until message 1 is removed. Turning off sends message 3 to switch the flash off. stopflash,
 * called on pause, dismiss, view destruction and destroy, sends message 2, which ends the loop and
 * releases the camera manager.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free.sakalam;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.galrovia.musicplayer.videoplayer.mp3player.free.R;
import com.galrovia.musicplayer.videoplayer.mp3player.free.abyutils;
import com.galrovia.musicplayer.videoplayer.mp3player.free.fla.NoobCameraManager;

public class sakalam_flator extends DialogFragment implements View.OnClickListener{


    /**
     * Milliseconds between flash toggles. It is read on each repost, so pressing a rate button
     * while blinking changes the speed from the next step on.
     */
    private int flashInterval = 700;
    private ImageView flashToggle;
    private boolean flashOn = false;
    private final Handler flashHandler = new FlashHandler();

    @Override
    public void onClick(View v) {

        switch(v.getId()){

            // One on-and-off cycle takes two intervals, so 1x gives a 2000 ms blink period and 3x
            // gives 700 ms.
            case R.id.btn_1x:
                flashInterval = 1000;
                break;
            case R.id.btn_2x:
                flashInterval = 700;
                break;
            case R.id.btn_3x:
                flashInterval = 350;
                break;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layoutview = inflater.inflate(R.layout.sakalam_flator, container, false);

        // The camera manager is initialised with the activity before any permission request or
        // flash call is made through it.
        NoobCameraManager.getInstance().init(getActivity());
        if(!abyutils.checkCameraPermission(getActivity())) {
            NoobCameraManager.getInstance().takePermissions();
        }
        ((Button) layoutview.findViewById(R.id.btn_1x)).setOnClickListener(this);
        ((Button) layoutview.findViewById(R.id.btn_2x)).setOnClickListener(this);
        ((Button) layoutview.findViewById(R.id.btn_3x)).setOnClickListener(this);
        flashToggle = (ImageView) layoutview.findViewById(R.id.toggleButton);
        flashToggle.setOnClickListener(new ToggleClickListener());
        return layoutview;
    }

    class ToggleClickListener implements View.OnClickListener{

        @Override
        public final void onClick(View v) {

            if(flashHandler != null){
                // Removing any pending message 1 first keeps at most one blink loop running, even
                // after rapid taps.
                flashHandler.removeMessages(1);
                flashOn = !flashOn;
                if(flashOn) {
                    if(abyutils.checkCameraPermission(getActivity())){
                        flashHandler.sendMessage(flashHandler.obtainMessage(1));
                    }else{
                        // Without permission, flashOn stays true but no loop starts. The next tap
                        // therefore flips it back to false.
                        NoobCameraManager.getInstance().takePermissions();
                    }
                }
                else if(abyutils.checkCameraPermission(getActivity())){
                    flashHandler.sendMessage(flashHandler.obtainMessage(3));
                }
            }

        }
    }



    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        stopflash();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        stopflash();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopflash();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopflash();
    }

    public void stopflash(){
        // The next tap starts the blinking again.
        flashOn = false;
        if(flashHandler != null) {
            // Drops earlier stop requests so only one is queued, since teardown can call this
            // several times in a row, such as pause, then view destruction, then destroy.
            flashHandler.removeMessages(2);
            flashHandler.sendMessage(flashHandler.obtainMessage(2));
        }
    }

    class FlashHandler extends Handler{
        @Override
        public final void handleMessage(Message msg) {

            switch (msg.what) {
                case 1:
                    NoobCameraManager.getInstance().toggleFlash();
                    // Removing before reposting leaves exactly one pending message 1 per loop.
                    removeMessages(1);
                    sendMessageDelayed(obtainMessage(1), flashInterval);
                    break;
                case 2:
                    // The loop is cancelled before the flash is switched off, so no queued toggle
                    // turns the flash back on after release.
                    removeMessages(1);
                    NoobCameraManager.getInstance().turnOffFlash();
                    NoobCameraManager.getInstance().release();
                    break;
                case 3:
                    // Switches the flash off without releasing the manager, unlike message 2.
                    NoobCameraManager.getInstance().turnOffFlash();
                    removeMessages(3);
            }
        }
    }

}

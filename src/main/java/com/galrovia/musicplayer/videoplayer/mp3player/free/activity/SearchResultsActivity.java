/*
 * Shows the launching intent's action string as a short toast, both on first creation and on each
 * later intent delivered to the running instance.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

public class SearchResultsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showIntentAction(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        showIntentAction(intent);
    }

    private void showIntentAction(Intent intent) {
        String s = intent.getAction();
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
    }

}

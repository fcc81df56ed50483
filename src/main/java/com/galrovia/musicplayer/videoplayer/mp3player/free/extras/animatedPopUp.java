/*
 * Shows a popup menu just below an anchor view, one text row per given string, and reports which
 * row was tapped. Each call to showPopUp inflates a fresh popup. Every row's view id is set to its
 * array index, and the click handler passes that id to the listener before dismissing the popup.
 * The listener is read at click time, so it may be set after the popup is shown.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free.extras;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galrovia.musicplayer.videoplayer.mp3player.free.R;

public class animatedPopUp {

    public interface OnPopupClickListener {

        /**
         * position is the index of the tapped string in the texts array.
         */
        public void onPopUpClicked(View view, int position);

    }

    private OnPopupClickListener popUpClickListener;
    private final String[] items;
    private final View anchorView;
    private final Context context;

    public animatedPopUp(Context context, View anchor, String[] texts) {
        anchorView = anchor;
        items = texts;
        this.context = context;
    }

    public void setOnPopupClickListener(OnPopupClickListener listener) {
        this.popUpClickListener = listener;
    }

    public void showPopUp() {
        // A null or empty array shows nothing.
        if (items == null || items.length == 0){
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(context);
        final View popUpView = inflater.inflate(R.layout.popup_layout, null);
        final PopupWindow popupWindow = new PopupWindow(popUpView,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout linearLayout = (LinearLayout) popUpView
                .findViewById(R.id.menu_container);

        int color = Color.parseColor("#222222");
        for (int i = 0; i < items.length; ++i) {
            TextView item = (TextView) inflater.inflate(R.layout.pop_item, null);
            item.setText(items[i]);
            // The click handler reads the index back from the view id instead of capturing the
            // loop variable.
            item.setId(i);
            item.setTextColor(color);

            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (popUpClickListener != null) {
                        popUpClickListener.onPopUpClicked(v, v.getId());
                    }
                    popupWindow.dismiss();
                }
            });

            linearLayout.addView(item);
        }
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        int[] location = new int[2];
        anchorView.getLocationOnScreen(location);
        // Example: an anchor at screen (100, 300) and 48 px tall puts the popup's corner at (120,
        // 348).
        popupWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY,
                location[0] + 20,
                location[1] + anchorView.getHeight());
    }

}

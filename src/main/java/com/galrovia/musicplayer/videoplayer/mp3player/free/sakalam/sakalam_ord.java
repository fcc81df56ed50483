/*
 * Shows a dialog with a drag-to-reorder list of library ordering values and saves the chosen order
 * to shared preferences. onCreateView builds the list from MyApplication.getLibOrderVals() and
 * attaches an ItemTouchHelper whose callback wraps the same adapter. The adapter is given this
 * fragment as its OnStartDragListener, so it begins drags through onStartDrag. OK joins the
 * adapter's current values into a comma-separated string, stores it under "key_dragordr" and
 * dismisses; Cancel dismisses without writing anything.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free.sakalam;

import android.app.DialogFragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.galrovia.musicplayer.videoplayer.mp3player.free.MyApplication;
import com.galrovia.musicplayer.videoplayer.mp3player.free.R;
import com.galrovia.musicplayer.videoplayer.mp3player.free.adapter.Ad_tab_ordr;
import com.galrovia.musicplayer.videoplayer.mp3player.free.drag_recycler.OnStartDragListener;
import com.galrovia.musicplayer.videoplayer.mp3player.free.drag_recycler.SimpleItemTouchHelperCallback;

public class sakalam_ord extends DialogFragment implements OnStartDragListener{

    /**
     * Created in onCreateView, so onStartDrag only works once the view has been built.
     */
    private ItemTouchHelper itemTouchHelper;
    private Ad_tab_ordr adapter;
    private SharedPreferences prefs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.tab_order, container, false);

        // The preferences are looked up once and kept if the view is created again.
        if (prefs == null) prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        RecyclerView mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view_ordr);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        Button okbtn = (Button) view.findViewById(R.id.ok_button);
        okbtn.setOnClickListener(new OkClickListener(this));
        Button cancbtn = (Button) view.findViewById(R.id.cancel_button);
        cancbtn.setOnClickListener(new CancelClickListener(this));

        // Passing this fragment as the listener lets the adapter's rows start drags through
        // onStartDrag below.
        adapter = new Ad_tab_ordr(getActivity(), MyApplication.getLibOrderVals(), this);
        // The callback and the RecyclerView share one adapter, so reordering by drag changes the
        // values that OK later reads.
        ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(adapter);
        itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(mRecyclerView);

        mRecyclerView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        itemTouchHelper.startDrag(viewHolder);
    }

    class OkClickListener implements View.OnClickListener {
        final sakalam_ord fragment;

        OkClickListener(sakalam_ord fragment) {
            this.fragment = fragment;
        }

        public final void onClick(View v) {
            int[] vals = fragment.adapter.getValues();
            StringBuilder res = new StringBuilder();
            // A comma goes only between values, never after the last one, e.g. values {2, 0, 1}
            // give "2,0,1".
            for (int i = 0; i < vals.length; i++) {
                if (i == (vals.length - 1)) {
                    res.append(vals[i]);
                } else {
                    res.append(vals[i]).append(",");
                }
            }
            final String value = res.toString();
            // commit() writes synchronously, so the new order is stored before the dialog closes.
            fragment.prefs.edit().putString("key_dragordr", value).commit();
            fragment.getDialog().dismiss();
        }
    }

    class CancelClickListener implements View.OnClickListener {
        final sakalam_ord fragment;

        CancelClickListener(sakalam_ord fragment) {
            this.fragment = fragment;
        }

        public final void onClick(View v) {
            fragment.getDialog().dismiss();
        }
    }
}

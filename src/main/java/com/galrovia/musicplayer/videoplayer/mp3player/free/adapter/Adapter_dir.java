/*
 * A RecyclerView adapter for a folder browser, with one row per path in a string array. Each row
 * is styled by its file name: a "..." entry is the back row with sticky and home buttons, names
 * accepted by sakalam_fo.checkFileExtension get a thumbnail icon, and anything else is drawn as a
 * folder, greyed when its path is in the excluded-directory list from MusicUtils. Rows whose
 * positions are in the selected list are highlighted. Clicks on the menu, sticky and home images
 * go to an optional stickyListener, and the refresh methods replace the data or reload the
 * excluded list before rebinding.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrovia.musicplayer.videoplayer.mp3player.free.MusicUtils;
import com.galrovia.musicplayer.videoplayer.mp3player.free.R;
import com.galrovia.musicplayer.videoplayer.mp3player.free.sakalam.sakalam_fo;

import java.io.File;
import java.util.ArrayList;

public class Adapter_dir extends RecyclerView.Adapter<Adapter_dir.ViewHolder> {
	/**
	 * Background for folders whose full path is on the excluded list.
	 */
	private final int excludedColor = Color.parseColor("#919191");
	private int folderBackIcon = R.drawable.def_dir_back;
	private int folderColor = Color.parseColor("#ffd387");
	private int folderIcon = R.drawable.def_dir;
	private ArrayList<String> excludedDirs;
	private stickyListener listener;
	private String[] paths;
	/**
	 * Adapter positions, not paths, of the highlighted rows; refresh replaces this list together
	 * with the paths so the two stay in step.
	 */
	private ArrayList<Integer> selectedPositions;
	/**
	 * An eight-digit color string is read as ARGB, so this highlight is translucent.
	 */
	int selectedColor = Color.parseColor("#5087CEE6");
	int stickyIcon = R.drawable.ic_unpin;
	private int thumbIcon = R.drawable.def_img_sml;

	public static class ViewHolder extends RecyclerView.ViewHolder {
		public final ImageView folder;
		public final ImageView img_home;
		public final ImageView img_menu;
		public final ImageView img_sticky;
		public final ImageView img_thumb;
		public final TextView text1;

		public ViewHolder(View view) {
			super(view);
			text1 = (TextView) view.findViewById(R.id.txt_title);
			img_menu = (ImageView) view.findViewById(R.id.img_menu);
			folder = (ImageView) view.findViewById(R.id.img_folder);
			img_sticky = (ImageView) view.findViewById(R.id.img_sticky);
			img_home = (ImageView) view.findViewById(R.id.img_home);
			img_thumb = (ImageView) view.findViewById(R.id.img_thumb);
		}
	}

    class StickyClickListener implements View.OnClickListener {
        final Adapter_dir adapter;

        StickyClickListener(Adapter_dir adapter) {
            this.adapter = adapter;
        }

        public final void onClick(View view) {
            if (adapter.listener != null) {
                adapter.listener.stickyClicked(view);
            }
        }
    }

    class HomeClickListener implements View.OnClickListener {
        final Adapter_dir adapter;

        HomeClickListener(Adapter_dir adapter) {
            this.adapter = adapter;
        }

        public final void onClick(View view) {
            if (adapter.listener != null) {
                adapter.listener.homeClicked(view);
            }
        }
    }

    public interface stickyListener {
        void homeClicked(View view);

        void rightMenuClicked(View view, int i);

        void stickyClicked(View view);
    }

    public Adapter_dir(Context context, String[] dirPaths, ArrayList<Integer> selected) {
        paths = dirPaths;
        selectedPositions = selected;
        // Read here and again only in refreshEXdirs; it may be null, which bind treats as nothing
        // excluded.
        excludedDirs = MusicUtils.getExcludedDirs(context);
    }

    public int getItemCount() {
        try {
            return paths.length;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public void onBindViewHolder(final ViewHolder viewHolder, final int i) {
        String path = paths[i];
        String name;
        // A null path makes File throw and leaves name null. The name.equals call below then
        // throws, and the outer catch ends the bind early.
        try {
            name = new File(path).getName();
        } catch (Exception e) {
            e.printStackTrace();
            name = null;
        }
        try {
            viewHolder.text1.setText(name);
            viewHolder.folder.setBackgroundColor(folderColor);
            viewHolder.img_thumb.setBackgroundColor(folderColor);
            // The back row shows the sticky and home buttons and hides the menu, keeping its
            // space.
            if (name.equals("...")) {
                viewHolder.img_menu.setVisibility(View.INVISIBLE);
                viewHolder.folder.setVisibility(View.VISIBLE);
                viewHolder.img_sticky.setVisibility(View.VISIBLE);
                viewHolder.img_home.setVisibility(View.VISIBLE);
                viewHolder.img_sticky.setImageResource(stickyIcon);
                viewHolder.folder.setImageResource(folderBackIcon);
                viewHolder.img_thumb.setVisibility(View.GONE);
            } else if (sakalam_fo.checkFileExtension(name)) {
                viewHolder.img_thumb.setVisibility(View.VISIBLE);
                viewHolder.img_thumb.setImageResource(thumbIcon);
                viewHolder.folder.setVisibility(View.GONE);
                viewHolder.img_sticky.setVisibility(View.INVISIBLE);
                viewHolder.img_home.setVisibility(View.INVISIBLE);
                viewHolder.img_menu.setVisibility(View.VISIBLE);
            } else {
                viewHolder.img_thumb.setVisibility(View.GONE);
                viewHolder.folder.setVisibility(View.VISIBLE);
                viewHolder.folder.setImageResource(folderIcon);
                viewHolder.img_sticky.setVisibility(View.INVISIBLE);
                viewHolder.img_home.setVisibility(View.INVISIBLE);
                viewHolder.img_menu.setVisibility(View.VISIBLE);
                // Matching is by exact string equality on the full path.
                if (excludedDirs == null || !excludedDirs.contains(path)) {
                    viewHolder.folder.setBackgroundColor(folderColor);
                } else {
                    viewHolder.folder.setBackgroundColor(excludedColor);
                }
            }
            if (selectedPositions.contains(Integer.valueOf(i))) {
                viewHolder.itemView.setBackgroundColor(selectedColor);
            } else {
                // 0 is fully transparent, which clears a highlight left on a recycled row.
                viewHolder.itemView.setBackgroundColor(0);
            }
            // The listener is replaced on every bind and captures this bind's position i, which is
            // passed to rightMenuClicked.
            viewHolder.img_menu.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View view) {
                    if (listener != null) {
                        listener.rightMenuClicked(view, i);
                    }
                }
            });
            // New listener objects are made on each bind; with no stickyListener set, these clicks
            // do nothing.
            viewHolder.img_sticky.setOnClickListener(new StickyClickListener(this));
            viewHolder.img_home.setOnClickListener(new HomeClickListener(this));
        } catch (Exception e) {
        }
    }

    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View inflate = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_folder_list, viewGroup, false);
        return new ViewHolder(inflate);
    }

    /**
     * Replaces both the paths and the selection and rebinds every row, since the selection
     * positions refer to the new paths.
     */
    public void refresh(String[] dirPaths, ArrayList<Integer> selected) {
        paths = dirPaths;
        selectedPositions = selected;
        notifyDataSetChanged();
    }

    public void refreshEXdirs(Context context) {
        excludedDirs = MusicUtils.getExcludedDirs(context);
        notifyDataSetChanged();
    }

    /**
     * Rebinds one row so that a change to the shared selection list for that position shows.
     */
    public void refreshPos(int i) {
        notifyItemChanged(i);
    }

    /**
     * Does not notify, so the new color shows only on rows bound afterwards.
     */
    public void setFolderColor(int i) {
        if (folderColor != i) {
            folderColor = i;
        }
    }

    public void setListener(stickyListener stickylistener) {
        listener = stickylistener;
    }

    /**
     * Like setFolderColor, this affects only back rows bound after the call.
     */
    public void setStickyIcon(int i) {
        stickyIcon = i;
    }
}

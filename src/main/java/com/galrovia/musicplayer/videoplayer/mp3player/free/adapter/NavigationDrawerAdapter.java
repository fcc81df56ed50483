/*
 * A RecyclerView adapter for the navigation drawer list, with one row per NavDrawerItem. Each row
 * shows its item's title, and its icon is chosen by row position from a fixed set of eight
 * drawables. It uses the theme-aware getDrawable overload on API 21+ and the older one below.
 * delete removes an entry from the list it was given and animates the removal.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrovia.musicplayer.videoplayer.mp3player.free.R;
import com.galrovia.musicplayer.videoplayer.mp3player.free.model.NavDrawerItem;

import java.util.Collections;
import java.util.List;

public class NavigationDrawerAdapter extends RecyclerView.Adapter<NavigationDrawerAdapter.NavViewHolder> {
	private final Context context;
	/**
	 * Computed once per adapter, so bind only compares a field to choose the getDrawable overload.
	 */
	private final boolean isLollipop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	/**
	 * Replaced by the constructor's list, which is held as given; delete edits that list.
	 */
	private List<NavDrawerItem> items = Collections.emptyList();
	private final LayoutInflater inflater;

	class NavViewHolder extends RecyclerView.ViewHolder {
		final NavigationDrawerAdapter adapter;
		final TextView title;
		final ImageView icon;

		@SuppressLint({"NewApi"})
		public NavViewHolder(NavigationDrawerAdapter navigationDrawerAdapter, View view) {
			super(view);
			adapter = navigationDrawerAdapter;
			title = (TextView) view.findViewById(R.id.title);
			icon = (ImageView) view.findViewById(R.id.img);
		}
	}

	public NavigationDrawerAdapter(Context context, List<NavDrawerItem> list) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		items = list;
	}

	/**
	 * Removes from the caller's list as well, since the same list object is held; i must be a
	 * valid index or remove throws.
	 */
	public void delete(int i) {
		items.remove(i);
		notifyItemRemoved(i);
	}

	public int getItemCount() {
		return items.size();
	}

	@SuppressLint({"NewApi"})
	public void onBindViewHolder(final NavViewHolder navViewHolder, final int i) {
		navViewHolder.title.setText(items.get(i).getTitle());
		// Icons follow the position, not the item, so after a delete each rebound row takes the
		// icon of its new position. Positions above 7 get no icon and keep the one already in the
		// view.
		if (isLollipop) {
			if (i == 0) {
				// Passing null as the theme loads the drawable without theme attributes applied.
				navViewHolder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_library, null));
			} else if (i == 1) {
				navViewHolder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_equalizer, null));
			} else if (i == 2) {
				navViewHolder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_music_queue, null));
			} else if (i == 3) {
				navViewHolder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_playlist, null));
			} else if (i == 4) {
				navViewHolder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_theme, null));
			} else if (i == 5) {
				navViewHolder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_timer, null));
			} else if (i == 6) {
				navViewHolder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_cut, null));
			} else if (i == 7) {
				navViewHolder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_exit, null));
			}
		} else if (i == 0) {
			// The one-argument getDrawable is used below API 21, where the themed overload does
			// not exist.
			navViewHolder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_library));
		} else if (i == 1) {
			navViewHolder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_equalizer));
		} else if (i == 2) {
			navViewHolder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_music_queue));
		} else if (i == 3) {
			navViewHolder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_playlist));
		} else if (i == 4) {
			navViewHolder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_theme));
		} else if (i == 5) {
			navViewHolder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_timer));
		} else if (i == 6) {
			navViewHolder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_cut));
		} else if (i == 7) {
			navViewHolder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_exit));
		}
	}

	public NavViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		// Inflated against the parent with attachToRoot false, so the row's layout params come
		// from the RecyclerView while the RecyclerView itself adds the view.
		View inflate = inflater.inflate(R.layout.nav_drawer_row, viewGroup, false);
		return new NavViewHolder(this, inflate);
	}
}

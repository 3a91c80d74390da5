/*
 * Binds a Playlist to a RecyclerView, with one TextView row per item built in code rather than
 * inflated. Rows read the playlist each time they are bound, so setPlaylist or a notify call must
 * follow any change to the items or the current track. The click and context-menu listeners are
 * attached once per view holder and look up the adapter position when the event happens, so a
 * recycled row reports the track it shows now.
 */
package com.telnono.music.jojo.siwa123;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.ViewGroup;
import android.widget.TextView;

/** Shows one row per track of a playlist. A tap selects the track, a long press opens its
 *  context menu, whose choice reaches Activity.onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

	public interface PlaylistItemListener {
		void onTrackSelected(int position);
	}

	public interface PlaylistItemMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int index);
	}

	/** Marks the current track in front of its title. */
	private static final String CURRENT_MARK = "\u25B6 ";

	private final Context context;
	private final PlaylistItemListener itemListener;
	private final PlaylistItemMenuListener menuListener;
	Playlist playlist;

	public PlaylistAdapter(Context context, PlaylistItemListener itemListener,
	                       PlaylistItemMenuListener menuListener, Playlist playlist) {
		this.context = context;
		this.itemListener = itemListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Redraws every row, since the new list may differ in length and in its current track.
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final TextView view = new TextView(context);
		// Uses 16 dp padding and 16 sp text, with the dp value converted by the screen's metrics.
		final int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
				context.getResources().getDisplayMetrics());
		view.setPadding(padding, padding, padding, padding);
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		final TypedValue background = new TypedValue();
		// Uses the theme's selectable background for touch feedback when the theme defines one.
		if (context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, background, true)) {
			view.setBackgroundResource(background.resourceId);
		}
		final TrackViewHolder holder = new TrackViewHolder(view);
		view.setOnClickListener(v -> {
			// NO_POSITION comes back while a row is being removed or laid out, and such taps are
			// dropped.
			final int position = holder.getAdapterPosition();
			if (position != RecyclerView.NO_POSITION && itemListener != null) {
				itemListener.onTrackSelected(position);
			}
		});
		view.setOnCreateContextMenuListener((menu, v, menuInfo) -> {
			final int position = holder.getAdapterPosition();
			if (position != RecyclerView.NO_POSITION && menuListener != null) {
				menuListener.onCreateTrackContextMenu(menu, position);
			}
		});
		// A long press then opens the context menu set up above.
		view.setLongClickable(true);
		return holder;
	}

	@Override
	public void onBindViewHolder(TrackViewHolder holder, int position) {
		final AudioItem item = playlist == null ? null : playlist.getItem(position);
		String text = "";
		if (item != null) {
			// Falls back to the url when the title is null or empty, and to "" when both are
			// missing.
			text = item.title != null && item.title.length() > 0 ? item.title
					: (item.url != null ? item.url : "");
		}
		final boolean current = playlist != null && playlist.isCurrentTrack(position);
		// The current track gets the mark in front and bold text. Other rows are set back to
		// normal, since recycled views keep their previous style.
		holder.titleView.setText(current ? CURRENT_MARK + text : text);
		holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
	}

	static class TrackViewHolder extends RecyclerView.ViewHolder {
		final TextView titleView;

		TrackViewHolder(TextView view) {
			super(view);
			titleView = view;
		}
	}
}

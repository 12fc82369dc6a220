package com.mivorio.dev691213.app840548;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a player screen's track list: the title and a play or pause marker. A tap goes to
 * the ItemClickListener; a long press builds the row's context menu through the ContextMenuListener
 * and adds the download items for a row that can be cached.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder>
{
	private final Context context;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int rowLayoutRes;
	/**
	 * This may be null, and the list then shows no rows.
	 */
	private Playlist playlist;

	public AudioListAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, int rowLayoutRes)
	{
		this.context = context;
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position)
	{
		return playlist == null ? null : playlist.getItem(position);
	}

	@Override
	public int getItemCount()
	{
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		View row = LayoutInflater.from(context).inflate(rowLayoutRes, parent, false);
		// The listeners read holder.position when they fire, not when they are created, because
		// the holder is rebound to other rows.
		final RowHolder holder = new RowHolder(row);
		row.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				clickListener.onItemClick(holder.position);
			}
		});
		row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
		{
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
			{
				menuListener.buildTrackMenu(menu, holder.position);
				// The screen's own items come first, then the download items.
				addDownloadItems(menu, holder.position);
			}
		});
		return holder;
	}

	/**
	 * The screens handle the download groups 11, 12, 13, 18 and 19; they are offered for a row that
	 * can be cached. The item id is the row position, as for the screens' own items.
	 */
	private void addDownloadItems(ContextMenu menu, int position)
	{
		AudioItem item = getItem(position);
		if (item == null || !item.isCacheable())
			return;
		menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
		menu.add(12, position, 0, R.string.audio_context_menu_download);
		menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
		menu.add(18, position, 0, R.string.audio_context_menu_play_from_start);
		menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position)
	{
		// This is the position of the last bind, read by the click and menu listeners.
		holder.position = position;
		AudioItem item = getItem(position);
		// item and playlist are not null here, because rows are only bound below getItemCount,
		// which is 0 without a playlist.
		holder.title.setText(item.title.isEmpty() ? item.uri : item.title);
		// Only the current row shows pause, and only while Playing; Preparing and Paused show
		// play.
		boolean playing = position == playlist.getCurrentIndex() && playlist.playerState == AudioService.PlayerState.Playing;
		holder.icon.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
	}

	static class RowHolder extends RecyclerView.ViewHolder
	{
		final TextView title;
		final ImageView icon;
		int position;

		RowHolder(View row)
		{
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			icon = (ImageView) row.findViewById(R.id.row_icon);
		}
	}

	public interface ItemClickListener
	{
		void onItemClick(int position);
	}

	public interface ContextMenuListener
	{
		void buildTrackMenu(ContextMenu menu, int position);
	}
}

package com.mivorio.dev691213.app840548;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Plays the current playlist with a MediaPlayer: assets through their file descriptor, remote files and live
 * streams by URI. It answers the play, pause, stop, previous and next actions, advances at the end of a track as the
 * repeat and shuffle modes say, reports by local broadcast and, while a track is loaded, runs in the foreground with
 * a playback notification.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener, AudioManager.OnAudioFocusChangeListener
{
	/**
	 * Preparing lasts from prepareAsync until onPrepared.
	 */
	public enum PlayerState
	{
		Preparing, Stopped, Playing, Paused
	}

	private static final String P = "com.mivorio.dev691213.app840548.";
	private static final String ACTION_PLAY = P + "audio.action.PLAY";
	private static final String ACTION_PAUSE = P + "audio.action.PAUSE";
	private static final String ACTION_STOP = P + "audio.action.STOP";
	private static final String ACTION_PREVIOUS = P + "audio.action.PREVIOUS";
	private static final String ACTION_NEXT = P + "audio.action.NEXT";

	private static final String BROADCAST_STATE_CHANGED = P + "broadcast.STATE_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = P + "broadcast.POSITION_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = P + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = P + "broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = P + "broadcast.ERROR";

	private static final String EXTRA_TRACK_INDEX = P + "extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = P + "extra.PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_ID = P + "extra.PLAYLIST_ID";
	private static final String EXTRA_TITLE = P + "extra.TITLE";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = P + "extra.PLAYLIST_LOAD_INTENT";
	private static final String EXTRA_STATE = P + "extra.STATE";
	private static final String EXTRA_SEEK_POSITION = P + "extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = P + "extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = P + "extra.ERROR_MESSAGE";

	private static final String CHANNEL_ID = "audio_player";
	private static final int NOTIFICATION_ID = 1;

	/**
	 * The running instance, set in onCreate and cleared in onDestroy, for the managers' hooks.
	 */
	private static volatile AudioService instance;

	/**
	 * Automatic restarts of the current track after a player error: a failed track is restarted once.
	 */
	public int restartCount;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocalBroadcastManager broadcaster;
	private MediaPlayer player;
	private PlayerState state = PlayerState.Stopped;
	private Playlist playlist;
	/**
	 * This is read only while no playlist is held; setRepeatMode writes both.
	 */
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	/**
	 * The loaded track and its index in the playlist.
	 */
	private AudioItem currentItem;
	/**
	 * The index is -1 while no track is loaded.
	 */
	private int playingIndex = -1;
	private boolean streaming;
	/**
	 * Set only by a transient focus loss that paused playback, so the next focus gain resumes.
	 */
	private boolean shouldResume;
	/**
	 * Kept from the last PLAY request that carried one, and sent with every state broadcast.
	 */
	private int playerType;
	/**
	 * A PLAY request for a playlist the service did not hold, completed by onPlaylistLoaded.
	 */
	private volatile String pendingPlaylistId;
	/**
	 * A value of -1 means the list's current index, or 0 when it has none.
	 */
	private int pendingIndex;
	private String pendingTitle;

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
		instance = this;
	}

	@Override
	public void onDestroy()
	{
		instance = null;
		releasePlayer();
		((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action))
			play(intent);
		else if (ACTION_PAUSE.equals(action))
			pause();
		else if (ACTION_STOP.equals(action))
			stop();
		else if (ACTION_PREVIOUS.equals(action))
		{
			if (playlist != null)
			{
				// The list moves its index first; startTrack then stops if the new index holds no
				// item.
				playlist.previous();
				startTrack(playlist.getCurrentIndex());
			}
		}
		else if (ACTION_NEXT.equals(action))
		{
			if (playlist != null)
			{
				playlist.next(Playlist.AdvanceType.MANUAL);
				startTrack(playlist.getCurrentIndex());
			}
		}
		return START_NOT_STICKY;
	}

	/**
	 * A request naming a playlist other than the held one waits for that list: the service sends the request's
	 * load intent, and onPlaylistLoaded completes it. Otherwise the index given is played, the current one
	 * without it, and a paused track resumes.
	 */
	private void play(Intent intent)
	{
		// The previous player type is kept when the request has none.
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
		{
			pendingIndex = index;
			pendingTitle = intent.getStringExtra(EXTRA_TITLE);
			// The id is written after index and title because it is volatile and read on a worker
			// thread: whoever sees it set also sees the other two.
			pendingPlaylistId = playlistId;
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			if (loadIntent != null)
			{
				try
				{
					loadIntent.send();
				}
				catch (PendingIntent.CanceledException e)
				{
					e.printStackTrace();
				}
			}
			// This returns even if no load intent came or sending failed; the request then waits
			// for onPlaylistLoaded with this id.
			return;
		}
		if (playlist == null)
			return;
		if (index == -1)
		{
			if (state == PlayerState.Paused)
			{
				resume();
				return;
			}
			// With no current index, the first track plays.
			index = playlist.getCurrentIndex() == -1 ? 0 : playlist.getCurrentIndex();
		}
		// Asking for the loaded track does not restart it; Preparing and Playing simply continue.
		if (state != PlayerState.Stopped && index == playingIndex)
		{
			if (state == PlayerState.Paused)
				resume();
			return;
		}
		startTrack(index);
	}

	/**
	 * Loads the track at index and prepares it; it starts once prepared. An invalid index stops.
	 */
	private void startTrack(int index)
	{
		// The old player is released first, so at most one MediaPlayer exists.
		releasePlayer();
		AudioItem item = playlist != null ? playlist.getItem(index) : null;
		if (item == null)
		{
			// With no playlist or an index out of range, stop runs, which also ends the foreground
			// state and the service.
			stop();
			return;
		}
		playlist.setCurrentIndex(index);
		playingIndex = index;
		currentItem = item;
		streaming = false;
		player = new MediaPlayer();
		player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnSeekCompleteListener(this);
		// Only the main cache file is consulted; it is null while not loaded, and a FILE track
		// then streams.
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
		try
		{
			if (item.isAsset())
			{
				String folder = playlist.folder;
				// The path is relative to the playlist folder, e.g. folder "music" and uri "a.mp3"
				// give "music/a.mp3"; an empty folder means the asset root.
				AssetFileDescriptor fd = getAssets().openFd(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			}
			else if (cacheMap != null && cacheMap.isCached(item.uri) && new File(cacheMap.getCachePath(item.uri)).exists())
			{
				// The cached copy is used only while it is marked cached and its file still
				// exists.
				player.setDataSource(cacheMap.getCachePath(item.uri));
			}
			else
			{
				player.setDataSource(item.uri);
				// FILE tracks without a cached copy, streams and podcasts all play from the
				// network.
				streaming = true;
			}
			// The broadcasts go out before prepareAsync so that screens show the new track while
			// it loads.
			setState(PlayerState.Preparing);
			broadcast(new Intent(BROADCAST_TRACK_CHANGED));
			broadcastNowPlayingText();
			player.prepareAsync();
		}
		catch (Exception e)
		{
			// A load failure, such as a missing asset, takes the same single-restart path as a
			// player error.
			onFailure(e.toString());
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		((AudioManager) getSystemService(Context.AUDIO_SERVICE)).requestAudioFocus(this, AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN);
		mp.start();
		setState(PlayerState.Playing);
	}

	/**
	 * At the end of a track the list advances as its repeat and shuffle modes say; after the last entry with
	 * repeat off it stops.
	 */
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		if (playlist == null)
		{
			stop();
			return;
		}
		// AUTOMATIC lets the list apply its repeat and shuffle modes; it reports -1 when playback
		// should end.
		playlist.next(Playlist.AdvanceType.AUTOMATIC);
		if (playlist.getCurrentIndex() == -1)
			stop();
		else
			startTrack(playlist.getCurrentIndex());
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		onFailure("MediaPlayer error " + what + ", " + extra);
		// Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp)
	{
		Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
		intent.putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition());
		broadcast(intent);
	}

	@Override
	public void onAudioFocusChange(int focusChange)
	{
		// A permanent loss pauses without setting shouldResume, so a later gain does not restart
		// playback.
		if (focusChange == AudioManager.AUDIOFOCUS_LOSS)
			pause();
		else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
		{
			if (state == PlayerState.Playing)
			{
				pause();
				shouldResume = true;
			}
		}
		else if (focusChange == AudioManager.AUDIOFOCUS_GAIN)
		{
			if (shouldResume)
				resume();
			// Cleared on every gain, whether or not playback resumed.
			shouldResume = false;
		}
	}

	/**
	 * A failed track is restarted once; after that the error is reported and the player stops.
	 */
	private void onFailure(String message)
	{
		// restartCount is public and only increased here; while it is above 0, every failure is
		// reported and stops.
		if (restartCount == 0 && playingIndex != -1)
		{
			restartCount++;
			// Retrying the same index releases the player and builds a new one.
			startTrack(playingIndex);
			return;
		}
		Intent intent = new Intent(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcast(intent);
		stop();
	}

	private void pause()
	{
		// A pause while Preparing is ignored.
		if (state == PlayerState.Playing)
		{
			player.pause();
			setState(PlayerState.Paused);
		}
	}

	private void resume()
	{
		if (state == PlayerState.Paused)
		{
			((AudioManager) getSystemService(Context.AUDIO_SERVICE)).requestAudioFocus(this, AudioManager.STREAM_MUSIC,
					AudioManager.AUDIOFOCUS_GAIN);
			player.start();
			setState(PlayerState.Playing);
		}
	}

	private void stop()
	{
		// setState(Stopped) at the end also takes the service out of the foreground and stops it.
		releasePlayer();
		currentItem = null;
		playingIndex = -1;
		streaming = false;
		((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);
		setState(PlayerState.Stopped);
	}

	private void releasePlayer()
	{
		if (player != null)
		{
			player.release();
			player = null;
		}
	}

	/**
	 * Records the state on the playlist, reports it and keeps the service in the foreground while a track is
	 * loaded.
	 */
	private void setState(PlayerState newState)
	{
		state = newState;
		// The rows of the track list read this field for their play or pause marker.
		if (playlist != null)
			playlist.playerState = newState;
		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		broadcast(intent);
		// Stopped ends the service; every other state posts the notification again with the
		// current text.
		if (newState == PlayerState.Stopped)
		{
			stopForeground(true);
			stopSelf();
		}
		else
			startForeground(NOTIFICATION_ID, buildNotification());
	}

	private void broadcastNowPlayingText()
	{
		Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
		broadcast(intent);
	}

	private void broadcast(Intent intent)
	{
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * The notification opens the playlist's owner screen (its id is the screen's class name), else the app.
	 */
	private Notification buildNotification()
	{
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
					NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
			builder = new Notification.Builder(this, CHANNEL_ID);
		}
		else
			builder = new Notification.Builder(this);
		Intent open = null;
		if (playlist != null && playlist.id != null)
		{
			try
			{
				// The playlist id is used as the owner screen's class name; an id that is not a
				// class falls back to the launch intent.
				open = new Intent(this, Class.forName(playlist.id));
			}
			catch (ClassNotFoundException e)
			{
			}
		}
		if (open == null)
			open = getPackageManager().getLaunchIntentForPackage(getPackageName());
		if (open != null)
		{
			open.putExtra("fromNotification", true);
			// With request code 0 and FLAG_UPDATE_CURRENT, each notification updates the same
			// PendingIntent rather than adding one.
			builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		return builder.setSmallIcon(android.R.drawable.ic_media_play).setContentTitle(getNowPlayingText())
				.setOngoing(true).build();
	}

	/**
	 * Called by the managers on their worker threads after a fresh load. A PLAY request waiting for this list
	 * is completed on the main thread.
	 */
	public static void onPlaylistLoaded(final Playlist playlist)
	{
		final AudioService service = instance;
		// Checked on the worker thread to skip posting for a list nobody waits for.
		if (service == null || playlist == null || playlist.id == null || !playlist.id.equals(service.pendingPlaylistId))
			return;
		service.handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// Checked again on the main thread, since a newer PLAY request may have changed
				// the pending id in between.
				if (!playlist.id.equals(service.pendingPlaylistId))
					return;
				service.pendingPlaylistId = null;
				service.setPlaylist(playlist);
				service.startTrack(service.pendingIndex == -1 ? Math.max(playlist.getCurrentIndex(), 0) : service.pendingIndex);
			}
		});
	}

	/**
	 * Called by the managers after an expansion, with the list from before it. Playback does not change: the
	 * screen that asked for the expansion hands the new list over itself.
	 */
	public static void onPlaylistExpanded(Playlist source)
	{
	}

	public PlayerState getState()
	{
		return state;
	}

	public boolean isStopped()
	{
		return state == PlayerState.Stopped;
	}

	public boolean isPaused()
	{
		return state == PlayerState.Paused;
	}

	public boolean isPlaying()
	{
		return state == PlayerState.Playing;
	}

	public boolean isLoading()
	{
		return state == PlayerState.Preparing;
	}

	public boolean isTrackLoaded()
	{
		return state != PlayerState.Stopped;
	}

	/**
	 * True when the loaded track plays from a network URI.
	 */
	public boolean isStreaming()
	{
		return streaming;
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	/**
	 * Takes the list as the shared instance; a list held before shows Stopped. Playback is not touched.
	 */
	public void setPlaylist(Playlist p)
	{
		// For the same instance, only the reference is assigned and the states are left alone.
		if (p != playlist)
		{
			if (playlist != null)
				playlist.playerState = PlayerState.Stopped;
			if (p != null)
				p.playerState = state;
		}
		playlist = p;
	}

	public void setShouldResume(boolean shouldResume)
	{
		this.shouldResume = shouldResume;
	}

	/**
	 * The loaded track's title (its uri when the title is empty), the title of a waiting request, or the
	 * no-track text.
	 */
	public String getNowPlayingText()
	{
		if (currentItem != null)
			return currentItem.title == null || currentItem.title.isEmpty() ? currentItem.uri : currentItem.title;
		if (pendingPlaylistId != null && pendingTitle != null)
			return pendingTitle;
		return getString(R.string.no_track);
	}

	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	/**
	 * In ms; -1 when unknown (not prepared, or a live stream).
	 */
	public int getDuration()
	{
		if (state != PlayerState.Playing && state != PlayerState.Paused)
			return -1;
		int duration = player.getDuration();
		// A duration of 0 or less, as for a live stream, is reported as -1.
		return duration > 0 ? duration : -1;
	}

	public int getCurrentPosition()
	{
		if (state != PlayerState.Playing && state != PlayerState.Paused)
			return -1;
		return player.getCurrentPosition();
	}

	public void seekTo(int ms)
	{
		// A seek in any other state is ignored; POSITION_CHANGED follows from onSeekComplete.
		if (state == PlayerState.Playing || state == PlayerState.Paused)
			player.seekTo(ms);
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		return playlist != null ? playlist.repeatMode : repeatMode;
	}

	public void setRepeatMode(Playlist.RepeatMode mode)
	{
		repeatMode = mode;
		if (playlist != null)
			playlist.repeatMode = mode;
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public String getPlayAction()
	{
		return ACTION_PLAY;
	}

	public String getPauseAction()
	{
		return ACTION_PAUSE;
	}

	public String getStopAction()
	{
		return ACTION_STOP;
	}

	public String getPreviousAction()
	{
		return ACTION_PREVIOUS;
	}

	public String getNextAction()
	{
		return ACTION_NEXT;
	}
}

/*
 * Shows a list of audio tracks with play controls, drives a bound playback service (AudioService)
 * and a bound cache service (AudioCacheService), and mirrors their state on screen. onStart binds
 * both services and registers local broadcast receivers for player state, ringtone results and
 * playlist-manager results; onStop saves the list, cancels the cache sync task, unbinds the
 * services and unregisters the receivers. The list is either built at once from resource arrays in
 * onCreate, or loaded and expanded by Audio556372_PlaylistManager, which reports back by
 * broadcast; the activity then hands the list to the player. The `playlist` field is shared by the
 * receivers, the service connection callbacks, the click handlers and the background
 * CacheSyncTask. Repeat and shuffle modes are stored in a private SharedPreferences file and
 * re-applied to each newly loaded list.
 */
package com.mivorio.dev691213.app840548;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev691213.app840548.AudioListAdapter.ContextMenuListener;
import com.mivorio.dev691213.app840548.AudioListAdapter.ItemClickListener;
import com.mivorio.dev691213.app840548.AudioService.PlayerState;
import com.mivorio.dev691213.app840548.CacheItem.CacheState;
import com.mivorio.dev691213.app840548.Playlist.AdvanceType;
import com.mivorio.dev691213.app840548.Playlist.ShuffleMode;
import com.mivorio.dev691213.app840548.Playlist.PlaylistCreationMode;
import com.mivorio.dev691213.app840548.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the control buttons and as the adapter's item-click and
 * context-menu callback; most of these handlers end by sending an intent to AudioService or the
 * cache service.
 */
public class Audio556372 extends MivorioActivity implements View.OnClickListener, ItemClickListener, ContextMenuListener {
  /** Receives state broadcasts from AudioService */
  public class AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Drops every broadcast unless the player holds the same list as this screen, so playback
     * started from another screen never moves these controls. State broadcasts switch the buttons,
     * seek bar and blinking; position broadcasts move the seek bar; text broadcasts change the
     * title; error broadcasts show their message in the title slot.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingCurrent()) {
        return;
      }
      if (INTENT_STATE_CHANGED.equals(action)) {
        String stateName = intent.getStringExtra(EXTRA_STATE);
        intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
        // The state extra must hold the exact name of a PlayerState constant; Enum.valueOf throws
        // on a null or unknown name.
        switch (PlayerState.valueOf(stateName)) {
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlaybackButtons(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          case Stopped:
            resetSeekBar();
            updatePlaybackButtons(false);
            stopBlinking();
            // Blanks the title on stop, but leaves it alone when it already shows the no-track
            // placeholder.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            refreshPlaybackUi();
            updatePlaybackButtons(true);
            stopBlinking();
            break;
          case Paused:
            updatePlaybackButtons(false);
            startBlinking();
            break;
          default:
            break;
        }
        // Redraws every row so the list reflects the new player state; the list view is assumed to
        // exist once onCreate has run.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if (INTENT_POSITION_CHANGED.equals(action)) {
        if (seekBar != null) {
          int seekPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
          seekBar.setProgress(seekPosition);
          setCurrentTimeText(TimeFormatter.format(seekPosition));
        }
      }
      else if (INTENT_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
        String newStatus = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
        // A missing or empty text falls back to the no-track string. While the player is stopped,
        // a non-empty text is blanked instead, unless the title currently shows the placeholder,
        // which matches the Stopped branch above.
        if (newStatus == null || newStatus.length() == 0) {
          newStatus = getString(R.string.no_track);
        }
        else if (audioService != null && audioService.getState() == PlayerState.Stopped) {
          if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
            newStatus = "";
          }
        }
        setTrackTitle(newStatus);
      }
      else if (INTENT_ERROR.equals(action)) {
        String msg = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
        if (msg != null) {
          setTrackTitle(msg);
        }
      }
    } // onReceive
  } // class AudioServiceReceiver

  /** Receives AudioCacheService broadcasts; this activity ignores them */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  } // class AudioCacheServiceReceiver

  /** Receives broadcasts from SetRingtoneService */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!INTENT_RINGTONE_SET.equals(action)) {
        INTENT_RINGTONE_ERROR.equals(action);
      }
    }
  } // class SetRingtoneReceiver

  /** Receives broadcasts from the playlist manager service */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    /**
     * The loaded and expanded broadcasts both take the manager's static current playlist, stamp it
     * with the stored repeat and shuffle modes, and push it to the list view and the player. The
     * loaded branch also saves the list and refreshes the controls, while the expanded branch
     * stops the refresh spinner. A not-loaded broadcast starts an expansion, whose result comes
     * back here as the expanded broadcast.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev691213.app840548.Audio556372.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Hand the new list to the player only if the player has no list or already plays this one
        boolean isMatchingPlayer = true;
        // Computed before `playlist` is replaced, so it compares the player's list with the old
        // screen list; && binds tighter than ||, so it reads "no service, or the service has a
        // list and it differs". Example: the player holds list A and the screen shows A, so the
        // new list also goes to the player; if the player holds list B, it keeps B.
        if (audioService == null
                || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
          isMatchingPlayer = false;
        }
        RepeatMode repeatMode = getRepeatMode();
        ShuffleMode order = getShuffleMode();
        // When the manager has no current playlist nothing is changed here; in the expanded branch
        // only the spinner stops.
        Playlist playlistFromFile = Audio556372_PlaylistManager.getCurrentPlaylist();
        if (playlistFromFile != null) {
          playlist = playlistFromFile;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = order;
          // Lets the player keep its current track when the new list is the same list it is
          // playing.
          syncServicePlaylist(playlist);
          refreshList();
          updateModeIcons();

          // Writes the loaded list back through the manager; the PLAYLIST_SAVED broadcast that may
          // follow is not acted on by this receiver.
          savePlaylist();

          // Repeats the hand-over for a matching player and resets its restart counter.
          if (isMatchingPlayer) {
            audioService.setPlaylist(playlist);
            audioService.restartCount = 0;
          }

          refreshPlaybackUi();
          // refreshPlaybackUi does not start the paused blinking, so it is re-derived here after
          // the list swap.
          if (audioService != null && isPlayingCurrent()
                  && audioService.getState() == PlayerState.Paused) {
            startBlinking();
          }
        }
      }
      else if ("com.mivorio.dev691213.app840548.Audio556372.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // The saved file could not be used, so the list is built again; expandPlaylist shows the
        // spinner until the expanded or error broadcast arrives.
        expandPlaylist();
      }
      else if ("com.mivorio.dev691213.app840548.Audio556372.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean isMatchingPlayer = true;
        if (audioService == null
                || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
          isMatchingPlayer = false;
        }
        RepeatMode repeatMode = getRepeatMode();
        ShuffleMode order = getShuffleMode();
        Playlist playlistFromFile = Audio556372_PlaylistManager.getCurrentPlaylist();
        if (playlistFromFile != null) {
          playlist = playlistFromFile;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = order;
          syncServicePlaylist(playlist);
          refreshList();
          updateModeIcons();

          if (isMatchingPlayer) {
            audioService.setPlaylist(playlist);
            audioService.restartCount = 0;
          }
        }
        // Runs even when the manager had no list, so the spinner never stays on after an expansion
        // ends.
        stopRefreshSpinner();
      }
      else if (!"com.mivorio.dev691213.app840548.Audio556372.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
              && "com.mivorio.dev691213.app840548.Audio556372.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusName = intent.getStringExtra("com.mivorio.dev691213.app840548.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          // The status extra must name a PlaylistStatus constant. Only ERROR_EXPANDING changes the
          // screen, stopping the spinner started by expandPlaylist; save and load errors are not
          // shown.
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              stopRefreshSpinner();
              break;
            default:
              break;
          }
        }
      }
    } // onReceive
  } // class PlaylistManagerReceiver

  /** Brings the cache states of the playlist items in line with the cache files and the player */
  final class CacheSyncTask extends AsyncTask {
    /**
     * Must be set before execute(); doInBackground reads the playlist and both services through
     * it, off the UI thread.
     */
    Audio556372 activity;

    @Override
    protected final void onCancelled() {
    }

    /**
     * Walks every playlist item and corrects its cache record. A record marked downloaded whose
     * file is gone, or any downloaded record while caching is off, is unmarked; a DOWNLOADED state
     * becomes a downloaded flag when the file exists, or NONE when it does not. With the player
     * bound, queued items are re-downloaded when the policy allows it, stale PLAYING or STREAMING
     * marks become STOPPED, and the player's current item is marked PLAYING, STREAMING or PAUSED.
     * Returns whether anything changed, so onPostExecute redraws only when needed.
     */
    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist playlist = activity.playlist;
      boolean anyChanges = false;
      if (playlist != null && activity.cacheService != null) {
        // With keepDownloads false every file counts as invalid, so every downloaded flag in the
        // list is cleared.
        boolean cachingEnabled = CachePolicy.keepDownloads();
        boolean resumeOnReset = CachePolicy.autoDownloadQueued();
        if (activity.audioService != null) {
          boolean sameAsAudioService = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // For a different list the current item is AudioItem.empty(), and the sameAsAudioService
          // test below keeps any item from being marked as playing.
          AudioItem currentItem = sameAsAudioService ? activity.audioService.getCurrentItem() : AudioItem.empty();
          final int itemCount = activity.playlist.size();
          // isCancelled is checked on each pass so that the cancel in onStop ends the walk early.
          for (int i = 0; i < itemCount && !isCancelled(); ++i) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String url = item.uri;
              boolean isCurrentItem = item.isSameAs(currentItem);
              if (activity.cacheService.hasCacheEntry(url)) {
                CacheItem cache = activity.cacheService.getCacheItem(url);
                if (cache.downloaded) {
                  // Even kept items must have valid file records
                  boolean validCacheFile = cachingEnabled && activity.isCacheFileValid(cache.fileName);
                  if (!validCacheFile) {
                    activity.cacheService.setDownloaded(url, false);
                    anyChanges = true;
                  }
                }
                else if (cache.state == CacheState.DOWNLOADED) {
                  boolean validCacheFile = cachingEnabled && activity.isCacheFileValid(cache.fileName);
                  if (validCacheFile) {
                    activity.cacheService.setDownloaded(url, true);
                  }
                  else {
                    activity.cacheService.updateStatus(url, CacheState.NONE);
                  }
                  anyChanges = true;
                }
                CacheState status = cache.state;
                // Queued items restart their download only when auto-download is on and the item
                // is a cacheable file that is not a live stream; this step does not count as a
                // change.
                if (resumeOnReset && status == CacheState.QUEUED) {
                  if (item.isCacheable() && !item.type.isLiveStream()) {
                    activity.cacheService.downloadFile(item.uri);
                  }
                }
                else if ((status == CacheState.PLAYING || status == CacheState.STREAMING)
                        && (!sameAsAudioService || !isCurrentItem)) {
                  activity.cacheService.updateStatus(url, CacheState.STOPPED);
                  anyChanges = true;
                }
              }
              // Runs whether or not the item has a cache entry, so the current track is always
              // marked while the player plays or pauses it.
              if (sameAsAudioService && isCurrentItem) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.updateStatus(url, CacheState.STREAMING);
                  }
                  else {
                    activity.cacheService.updateStatus(url, CacheState.PLAYING);
                  }
                  anyChanges = true;
                }
                else if (activity.audioService.isPaused()) {
                  activity.cacheService.updateStatus(url, CacheState.PAUSED);
                  anyChanges = true;
                }
              }
            }
          }
        }
        else {
          // With no player bound only file validity is checked; playing and queued states are left
          // as they are.
          final int itemCount = activity.playlist.size();
          for (int i = 0; i < itemCount && !isCancelled(); ++i) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String url = item.uri;
              if (activity.cacheService.hasCacheEntry(url)) {
                CacheItem cache = activity.cacheService.getCacheItem(url);
                if (cache.downloaded) {
                  // Even kept items must have valid file records
                  boolean validCacheFile = cachingEnabled && activity.isCacheFileValid(cache.fileName);
                  if (!validCacheFile) {
                    activity.cacheService.setDownloaded(url, false);
                    anyChanges = true;
                  }
                }
                else if (cache.state == CacheState.DOWNLOADED) {
                  boolean validCacheFile = cachingEnabled && activity.isCacheFileValid(cache.fileName);
                  if (validCacheFile) {
                    activity.cacheService.setDownloaded(url, true);
                  }
                  else {
                    activity.cacheService.updateStatus(url, CacheState.NONE);
                  }
                  anyChanges = true;
                }
              }
            }
          }
        }
      }
      else if (activity.playlist != null) {
        AudioCacheService cacheSvc = activity.cacheService;
      }
      // Boxed so onPostExecute can unbox it from the generic result.
      return new Boolean(anyChanges);
    }

    @Override
    protected final void onPostExecute(Object result) {
      // Redraws only if the task was not cancelled, something changed and the list view still
      // exists.
      Boolean anyChanges = (Boolean) result;
      if (!isCancelled() && anyChanges && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  } // class CacheSyncTask

  private static boolean showDownloadErrors = true;
  /**
   * Shared by every instance; isParentReachable asks it whether the "material" parent can be
   * reached.
   */
  private static MivorioActivity.ParentChecker sParentChecker = new MivorioActivity.ParentChecker();

  /** Track information shown in the track info dialog */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Vertical scroll of the description area; captured in onSaveInstanceState and restored by a
   * posted scrollTo when the dialog is prepared.
   */
  int    trackInfoScrollY;

  /** Set to true when showing track details, false when hiding them */
  boolean showingTrackInfo;
  /** Stores the track for which info is being retrieved */
  AudioItem pendingItem;
  /** Stores an ongoing get-metadata task */
  BackgroundTask pendingTask;
  /**
   * Compared with a live stream's URI by hasNewHtml; when they are equal, no metadata fetch is
   * started and the info dialog opens with empty data. Kept across recreation under the
   * "LastBad7Html" key.
   */
  volatile String lastBadHtml;

  /** View shown in the track info dialog (created on demand) */
  View trackInfoView;
  /**
   * True when the track resources describe a list that the playlist manager must build; controls
   * saving on stop, reloading on restart and the refresh menu item.
   */
  private boolean playlistExpandable;
  /** When set, the first track is played once the service and the list are ready */
  private boolean pendingAutoPlay;
  private boolean retainingInstance;

  /** Holds on to the scrollable selection list */
  protected RecyclerView  recyclerView;
  /** Used by the list selection view */
  protected LinearLayoutManager  layoutManager;

  /** Null for static lists, holds on to the refresh action */
  private MenuItem refreshItem;
  /** Set if spinner didn't get started when it was needed */
  private boolean startProgressPending;
  /**
   * Decides in onCreateOptionsMenu whether the refresh item stays; set for expandable lists and
   * kept across recreation.
   */
  private boolean needRefreshAction;
  boolean showingTrackInfoDialog;

  /** The active collection of songs */
  private Playlist playlist;
  private AudioCacheApi cacheBinding;
  /**
   * Read again from PodcastPreferences in each onStart.
   */
  private PlayerType  playerType = PlayerType.STREAM;

  private SeekBar seekBar;
  /** The track's play time so far */
  private TextView currentTimeView;
  /** The track's total duration */
  private TextView totalTimeView;
  /** The current track title */
  private TextView titleView;
  /** Buttons to control the play/pause state of the service */
  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * -1 means not yet resolved; onCreate then takes the resource id of the application's label.
   */
  int appNameResId = -1;

  /** Remembers call parameters in case of permission request outcomes */
  private int pendingRequestCode = -1;
  /** Remembers a selected item for later following proper checks */
  private int pendingTrackIndex = -1;

  /** Used to show short messages */
  private Toast  toast = null;

  /** Color for the play controls and texts */
  private int accentIconColor = -536870913;
  /** Color for the shuffle and repeat indicators when they are off */
  private int iconColor = -536870913;

  /** Background color of the music controls */
  private int toolbarColor;
  /** The current track title text */
  private String statusText;

  /** Keeps track of when the service is bound/unbound */
  private boolean serviceBound = false;
  /** Helps tell when a bind has been started but not completed */
  private boolean serviceBinding = false;
  /** The background service that plays the audio file */
  private AudioService audioService;
  /**
   * Null whenever the receiver is not registered; onStart creates and registers it, onStop
   * unregisters it and sets it back to null, so the null check stands for "registered". The two
   * receivers below follow the same rule.
   */
  private AudioServiceReceiver audioReceiver;
  /** Keeps track of when the cache is bound/unbound */
  private boolean cacheBound;
  /** The background service that caches track data */
  private AudioCacheService cacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Local broadcasts only reach receivers in this process, which is where the services send their
   * state.
   */
  private LocalBroadcastManager broadcastManager;

  /** Set to false to hide the set-ringtone context menu item */
  private boolean ringtoneMenuEnabled = true;
  /** Set to false to hide the set-notification context menu item */
  private boolean notificationMenuEnabled = true;
  /** Set to false to hide the set-alarm context menu item */
  private boolean alarmMenuEnabled = true;
  /** Set to false to hide the share context menu item */
  private boolean shareMenuEnabled = true;
  /** Set to false to hide the share action menu item */
  private boolean shareActionEnabled = true;

  /**
   * Visibility that the next blink tick applies to the current-time text.
   */
  private boolean blinkVisible = false;
  /**
   * Created with the activity on the UI thread, so every runnable posted to it runs there.
   */
  private final Handler handler = new Handler();
  /**
   * Created on each cache-service connection and cancelled and cleared in onStop.
   */
  private CacheSyncTask cacheSyncTask;

  private int lastRotation = -1;
  /** The item that automatically starts when the media player connects, or -1 for none */
  private int autoPlayTrack = -1;

  private ServiceConnection playbackConnection = new ServiceConnection() {
    // Takes the service from the binder and refreshes the controls, then reconciles the lists.
    // When the service already holds a non-empty list that is the same list, the screen adopts the
    // service's instance and adapter, keeping its current track and order. When it holds none or
    // an empty one, the service receives the screen's list. A different non-empty list is left
    // alone. Then any pending auto-play track starts.
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // The binder exposes the service through serviceRef; the null checks below cover a reference
      // that yields null.
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;

      refreshPlaybackUi();
      if (audioService != null && isPlayingCurrent() && audioService.getState() == PlayerState.Paused) {
        startBlinking();
      }

      // Give the service this list, or take over the service's list when it is the same one
      if (playlist != null && audioService != null) {
        Playlist playlistFromService = audioService.getPlaylist();
        if (playlistFromService != null && playlistFromService.size() != 0) {
          if (playlist.isSamePlaylist(playlistFromService)) {
            playlist = playlistFromService;
            audioService.restartCount = 0;
            audioService.setShouldResume(false);
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(playlistFromService);
            }
          }
        }
        else {
          audioService.setPlaylist(playlist);
          audioService.restartCount = 0;
          audioService.setShouldResume(false);
        }
        // Handles auto-play when the list was ready before the service connected; refreshList
        // handles the opposite order. Example: launched with AutoPlayTrack 4 and a static list
        // built in onCreate, the connection plays track 4 and resets the request to -1 so it runs
        // only once.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          pendingAutoPlay = false;
        }
        else if (pendingAutoPlay) {
          playTrack(0);
          pendingAutoPlay = false;
        }
      }

      updateModeIcons();
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      // audioService is not cleared here; onDestroy is the place that drops it.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheBound = true;

      cacheService.switchFile("audio_cache.dat");
      cacheService.preloadFile("Audio556372_cache.dat");
      cacheSyncTask = new CacheSyncTask(); cacheSyncTask.activity = Audio556372.this; cacheSyncTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      cacheBound   = false;
      cacheBinding = null;
    }
  };

  /** Toggles the visibility of the current time (blinks while paused) */
  private BlinkController blinker = new BlinkController(new Runnable() {
    // Each tick flips the visibility and BlinkController decides the timing. Example: blinkVisible
    // starts false, so the first tick after startBlinking hides the time and the second shows it
    // again.
    @Override
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  /** Updates the seekbar and time every second while playing */
  private Runnable progressUpdater = new Runnable() {
    // Reposts itself after 1000 ms only while the player is playing, so the chain ends by itself
    // on pause or stop, and it also ends once onStop clears seekBar. refreshPlaybackUi starts it.
    // A position of -1 shows 0:00.
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int currentPosition = audioService.getCurrentPosition();
          if (currentPosition != -1) {
            seekBar.setProgress(currentPosition);
            setCurrentTimeText(TimeFormatter.format(currentPosition));
          } else {
            seekBar.setProgress(currentPosition);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  }; // progressUpdater

  /**
   * Actions received through the local broadcast manager; they must equal the actions AudioService
   * broadcasts, or the receiver in onStart never fires.
   */
  final private static String INTENT_STATE_CHANGED = "com.mivorio.dev691213.app840548.broadcast.STATE_CHANGED";
  final private static String INTENT_POSITION_CHANGED = "com.mivorio.dev691213.app840548.broadcast.POSITION_CHANGED";
  final private static String INTENT_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev691213.app840548.broadcast.NOW_PLAYING_TEXT_CHANGED";
  final private static String INTENT_TRACK_CHANGED = "com.mivorio.dev691213.app840548.broadcast.TRACK_CHANGED";
  final private static String INTENT_ERROR = "com.mivorio.dev691213.app840548.broadcast.ERROR";

  final private static String INTENT_RINGTONE_SET = "com.mivorio.dev691213.app840548.SetRingtoneService.RINGTONE_SET";
  final private static String INTENT_RINGTONE_ERROR = "com.mivorio.dev691213.app840548.SetRingtoneService.ERROR";

  /** Action that connects this to the audio player service */
  final private static String ACTION_START = "com.mivorio.dev691213.app840548.audio.action.START";

  /**
   * Keys shared with the intents sent to AudioService and with the extras of its broadcasts.
   */
  final private static String EXTRA_PLAYER_TYPE  = "com.mivorio.dev691213.app840548.extra.PLAYER_TYPE";
  final private static String EXTRA_TRACK_INDEX = "com.mivorio.dev691213.app840548.extra.TRACK_INDEX";
  final private static String EXTRA_SEEK_POSITION = "com.mivorio.dev691213.app840548.extra.SEEK_POSITION";
  final private static String EXTRA_STATE = "com.mivorio.dev691213.app840548.extra.STATE";
  final private static String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev691213.app840548.extra.NOW_PLAYING_TEXT";
  final private static String EXTRA_ERROR_MESSAGE = "com.mivorio.dev691213.app840548.extra.ERROR_MESSAGE";

  /**
   * Returns "audio_event": the lower-case activity type followed by "_event".
   */
  static private String analyticsEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Negative indices, such as RecyclerView.NO_POSITION (-1), are ignored; any other tapped row is
   * played through playTrack.
   */
  @Override
  public final void onItemClick(int index) {
    if (index < 0) {
      return;
    }
    playTrack(index);
    // Analytics values are computed but not sent
    analyticsEventName();
    getActivityTitleForAnalytics();
  } // onItemClick

  @Override
  public final void buildTrackMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneMenuEnabled && hasCellularPhone()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationMenuEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmMenuEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareMenuEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  } // buildTrackMenu

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio556372_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * The result depends only on the shared static checker and the "material" key.
   */
  @Override
  protected boolean isParentReachable() {
    return sParentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int result, Intent data) {
    switch (requestCode) {
      case 50: // write settings screen
        if (canWriteSettings()) {
          if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
            setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
          }
        }
        else {
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
        }
        break;
    }
    super.onActivityResult(requestCode, result, data);
  } // onActivityResult

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.restartCount = 0;
          Intent action = new Intent(audioService.getPlayAction(), null,
                                         this, audioService.getClass());
          action.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
          action.putExtra(EXTRA_PLAYER_TYPE, 0);
          startService(action);
          analyticsEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause) {
        if (audioService != null) {
          Intent action = new Intent(audioService.getPauseAction(), null,
                                         this, audioService.getClass());
          startService(action);
        }
      }
      else if (id == R.id.stop) {
        if (audioService != null) {
          Intent action = new Intent(audioService.getStopAction(), null,
                                         this, audioService.getClass());
          startService(action);
        }
      }
      else if (id == R.id.prev) {
        // isPlayingCurrent is true only with a bound service, so audioService is non-null inside
        // this branch.
        if (isPlayingCurrent()) {
          Intent action = new Intent(audioService.getPreviousAction(), null,
                                         this, audioService.getClass());
          startService(action);
        }
        else {
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (id == R.id.next) {
        if (isPlayingCurrent()) {
          Intent action = new Intent(audioService.getNextAction(), null,
                                         this, audioService.getClass());
          startService(action);
        }
        else {
          if (playlist != null) {
            playlist.next(AdvanceType.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (id == R.id.indicator_shuffle) {
        // SEQUENTIAL switches to SHUFFLE; any other mode switches back to SEQUENTIAL.
        ShuffleMode playOrder = getShuffleMode();
        if (playOrder == ShuffleMode.SEQUENTIAL) {
          applyShuffleMode(ShuffleMode.SHUFFLE,    getString(R.string.audio_shuffle_is_on));
        }
        else {
          applyShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat) {
        // Cycles OFF, then one track, then all tracks, then OFF again, with a toast naming the new
        // mode.
        RepeatMode mode = getRepeatMode();
        switch (mode) {
          case OFF:
            applyRepeatMode(RepeatMode.ONE_TRACK,  getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            applyRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            applyRepeatMode(RepeatMode.OFF,        getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
      }
    }
  } // onClick

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int id = item.getItemId();
    if (id == -1) {
      return super.onContextItemSelected(item);
    }
    int menuType = item.getGroupId();
    // Stores the item and opens dialog 3, whose onPrepareDialog starts the metadata fetch.
    if (menuType == 6) { // track info
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(id);
        if (audioItem != null) {
          audioItem.type.isLiveStream();
          pendingItem = audioItem;
          showDialog(3);
        }
      }
      return true;
    }
    Intent action = null;
    switch (menuType) {
      // Without write-settings access the user is first sent to the system settings page, with the
      // group and row remembered so onActivityResult can continue; with access, the storage
      // permission is checked next.
      case 1: // ringtone
        if (ringtoneMenuEnabled) {
          if (canWriteSettings()) {
            setSoundWithPermission(1, id);
          } else {
            requestWriteSettingsPermission(1, id);
          }
        }
        break;
      case 2: // notification sound
        if (notificationMenuEnabled) {
          if (canWriteSettings()) {
            setSoundWithPermission(2, id);
          } else {
            requestWriteSettingsPermission(2, id);
          }
        }
        break;
      case 3: // alarm sound
        if (alarmMenuEnabled) {
          if (canWriteSettings()) {
            setSoundWithPermission(3, id);
          } else {
            requestWriteSettingsPermission(3, id);
          }
        }
        break;
      case 4: // share
        if (shareMenuEnabled) {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(id);
            if (audioItem != null) {
              // For an item with a title, the result reads like "Song (Artist, Album, Year)"
              // inside the listening-to string, plus its URI for remote items.
              String description = describeItem(audioItem);
              // An empty description (an item with neither title nor URI) falls back to the app
              // title.
              if (description.length() == 0) {
                description = getString(R.string.listening_to, AppTitleHelper.getTitle(this, appNameResId));
              }
              action = new Intent(Intent.ACTION_SEND);
              action.setType("text/plain");
              action.putExtra(Intent.EXTRA_TEXT, description);
            }
            else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (action != null) {
            startActivity(action);
          }
        }
        break;
      // Builds a PendingIntent that plays this row once the download ends, carrying what the
      // player needs to find the list: its id, the manager prefix, the title, and a PendingIntent
      // asking the manager to load the saved list file. Live streams and items that cannot be
      // cached are ignored.
      case 11: // download, then play
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(id);
          if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
            // A fresh request code for each PendingIntent matters because getService with flags 0
            // returns an existing PendingIntent for an equal intent and request code and keeps its
            // old extras, so another row's track index could be played.
            int requestCode = RequestCodes.next();
            Playlist currentList = playlist;
            String title = audioItem.title;
            Intent playIntent = new Intent("com.mivorio.dev691213.app840548.audio.action.PLAY", null,
                                               this, AudioService.class);
            playIntent.putExtra(EXTRA_TRACK_INDEX, id);
            playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
            if (currentList != null) {
              playIntent.putExtra("com.mivorio.dev691213.app840548.extra.PLAYLIST_ID", currentList.id);
            }
            playIntent.putExtra("com.mivorio.dev691213.app840548.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio556372_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("com.mivorio.dev691213.app840548.extra.TITLE", title);
            }
            Intent loadIntent = Audio556372_PlaylistManager.newLoadIntent(this, "Audio556372_playlist.json");
            playIntent.putExtra("com.mivorio.dev691213.app840548.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (autoplayIntent == null) {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }
            // With the cache service bound the download starts directly; otherwise the same URI,
            // autoplay flag and PendingIntent go to the service as a start intent.
            if (cacheService != null) {
              cacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
            }
            else {
              Intent downloadIntent = new Intent("com.mivorio.dev691213.app840548.AudioCache.action.DOWNLOAD", null,
                                                     getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.mivorio.dev691213.app840548.extra.FROM_URI", audioItem.uri);
              downloadIntent.putExtra("com.mivorio.dev691213.app840548.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.mivorio.dev691213.app840548.extra.AUTOPLAY_INTENT", autoplayIntent);
              startService(downloadIntent);
            }
            analyticsEventName();
            getActivityTitleForAnalytics();
          }
        }
        break;
      case 12: // download
        // Same checks as group 11, but only downloads and does not play afterwards.
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(id);
          if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
            if (cacheService != null) {
              cacheService.downloadFile(audioItem.uri);
            }
            else {
              Intent cacheIntent = new Intent("com.mivorio.dev691213.app840548.AudioCache.action.DOWNLOAD", null,
                                                  getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("com.mivorio.dev691213.app840548.extra.FROM_URI", audioItem.uri);
              cacheIntent.putExtra("com.mivorio.dev691213.app840548.extra.AUTOPLAY", false);
              startService(cacheIntent);
            }
          }
        }
        break;
      case 13: // cancel download
        // Needs a bound cache service; with none, the request is dropped.
        if (playlist != null && cacheService != null) {
          AudioItem audioItem = playlist.getItem(id);
          if (audioItem != null) {
            cacheService.cancelDownload(audioItem.uri);
          }
        }
        break;
      case 14:
      case 15: // play
        playTrack(id);
        analyticsEventName();
        getActivityTitleForAnalytics();
        break;
      case 16: // pause
        // Pauses only when this row is the player's current track in this same list; any other row
        // is ignored.
        if (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
          audioService.restartCount = 0;
          audioService.setShouldResume(false);
          Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(pauseIntent);
        }
        break;
      case 17: // stop
        if (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
          audioService.restartCount = 0;
          audioService.setShouldResume(false);
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        break;
      case 18: // play from the beginning
        // Restarts a row from 0. For the player's current track it seeks to 0 and also resets the
        // stored position; for any other row only the stored position is reset, which needs the
        // cache service. The list redraws only when one of these happened.
        if (audioService != null && playlist != null) {
          boolean reload = false;
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
            audioService.restartCount = 0;
            audioService.setShouldResume(false);
            audioService.seekTo(0);
            if (cacheService != null) {
              cacheService.setPlaybackPosition(playlist.getUri(id), 0);
            }
            reload = true;
          }
          else if (cacheService != null) {
            cacheService.setPlaybackPosition(playlist.getUri(id), 0);
            reload = true;
          }
          if (reload) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      case 19: // delete cached file
        // Deletes through the bound cache service, or by a start intent when it is not bound.
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(id);
          if (audioItem != null) {
            if (cacheService != null) {
              cacheService.deleteCachedFile(audioItem.uri);
            }
            else {
              Intent cacheIntent = new Intent("com.mivorio.dev691213.app840548.AudioCache.action.DELETE", null,
                                                  getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("com.mivorio.dev691213.app840548.extra.FROM_URI", audioItem.uri);
              startService(cacheIntent);
            }
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }
    return true;
  } // onContextItemSelected

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio556372_activity_title);

    ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
    if (musicControls != null) {
      musicControls.setLayoutResource(R.layout.music_controls);
      // NO_ID keeps the id of the inflated layout's root, so findViewById(R.id.music_controls)
      // later finds the control bar itself.
      musicControls.setInflatedId(ViewStub.NO_ID);
      View buttons = musicControls.inflate();
      if (buttons == null) {
        musicControls.setVisibility(View.GONE);
      }
    }
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }

    ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      shuffleIndicator.setOnClickListener(this);
    }

    ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      repeatIndicator.setOnClickListener(this);
    }

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // The list's size does not depend on its adapter contents, so adapter changes need no full
    // layout pass.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (appNameResId == -1) {
      appNameResId = AppTitleHelper.getAppNameResId(this);
    }

    // Set when track info is shown or being fetched, so the playlist is loaded regardless of its age
    boolean trackInfoPending;

    if (savedInstanceState != null) {
      // These keys must match the ones written in onSaveInstanceState.
      trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = trackInfoPending;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        trackInfoPending = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else {
      trackInfoPending = false;
    }

    Intent intent = getIntent();
    if (intent != null && savedInstanceState == null) {
      // Read only on a fresh start, so rotating the screen does not replay the auto-play track.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    pendingAutoPlay = false;

    if (!Audio556372_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this,
                                                  R.array.Audio556372_track_types,
                                                      R.array.Audio556372_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // 86400000 ms is 24 hours (24 × 60 × 60 × 1000), the maximum age of a saved list file
        // before it is ignored.
        loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
      }
      else {
        // Initialize static playlist
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Path under which the expander finds this screen's track files.
        expander.path = "Audio556372/playlist_840548_691213_556372";
        expander = expander.fromResources(this,
                                              R.array.Audio556372_track_files,
                                                  R.array.Audio556372_track_titles,
                                                      R.array.Audio556372_track_descriptions,
                                                          R.array.Audio556372_track_types);
        expander.creationMode = PlaylistCreationMode.AUTOMATIC;
        expander.shuffleMode  = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName  = getClass().getName();
        playlist = expander.build();
        refreshList();
      }
    }
    else {
      // On a fresh start during a running load the flags are recomputed; after recreation they
      // already came from the bundle.
      if (savedInstanceState == null) {
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                                                    R.array.Audio556372_track_types,
                                                        R.array.Audio556372_track_files);
      }
      // The menu may not exist yet, in which case startRefreshSpinner only records the request for
      // onCreateOptionsMenu.
      if (Audio556372_PlaylistManager.isExpanding(this)) {
        startRefreshSpinner();
      }
    }

    // Hardware volume keys change the music stream while this screen is shown.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }

    // -1 tells applyThemeColor to take its colors from the toolbar theme.
    applyThemeColor(-1);
  } // onCreate

  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case 2: // track info
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        }).create();
      case 3: // busy loading track info
        ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (pendingTask != null) {
              pendingTask.cancel(true);
              pendingTask = null;
              pendingItem = null;
              removeDialog(3);
            }
          }
        });
        return progress;
      default:
        return super.onCreateDialog(id);
    }
  } // onCreateDialog

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareActionEnabled) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressPending) {
        startRefreshSpinner();
      }
    }
    else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  } // onCreateOptionsMenu

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  } // onDelayedAdLoad

  @Override
  protected void onDestroy() {
    if (pendingTask != null) {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingItem = null;
    audioService = null;
    blinker.stop();

    super.onDestroy();
  } // onDestroy

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    int id = item.getItemId();
    switch (id) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.refresh:
        savePlaybackState();
        expandPlaylist();
        analyticsEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.repeat_mode_all:
      case R.id.repeat_mode_off:
      case R.id.repeat_mode_single:
        if (playlist != null) {
          RepeatMode repeat = RepeatMode.OFF;
          switch (id) {
            case R.id.repeat_mode_all:
              repeat = RepeatMode.ALL_TRACKS;
              break;
            case R.id.repeat_mode_off:
              repeat = RepeatMode.OFF;
              break;
            case R.id.repeat_mode_single:
              repeat = RepeatMode.ONE_TRACK;
              break;
          }
          applyRepeatMode(repeat, null);
          handled = true;
        }
        break;
      case R.id.share: {
        String description = "";
        if (audioService != null && audioService.isTrackLoaded()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0) {
            if (!title.equals(getString(R.string.no_track))) {
              description = getString(R.string.listening_to, title);
            }
          }
          AudioItem current = audioService.getCurrentItem();
          if (current != null && current.isRemote()) {
            if (description.length() > 0) {
              // With a loaded remote track the text becomes the listening-to text, a space, then
              // the track's URI; with no usable title it is the URI alone.
              description += " ";
            }
            description += current.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          description = describeItem(playlist.getCurrentItem());
        }
        if (description.length() == 0) {
          description = getString(R.string.listening_to, AppTitleHelper.getTitle(this, appNameResId));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, description);
        startActivity(intent);
        handled = true;
        break;
      }
      case R.id.shuffle_mode_off:
      case R.id.shuffle_mode_on:
        ShuffleMode playOrder = ShuffleMode.SEQUENTIAL;
        switch (id) {
          case R.id.shuffle_mode_off:
            playOrder = ShuffleMode.SEQUENTIAL;
            break;
          case R.id.shuffle_mode_on:
            playOrder = ShuffleMode.SHUFFLE;
            break;
        }
        applyShuffleMode(playOrder, null);
        handled = false;
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent action = new Intent(audioService.getStopAction(), null,
                                         this, audioService.getClass());
          startService(action);
        }
        handled = true;
        break;
    }
    if (!handled) {
      if (super.onOptionsItemSelected(item)) {
        return true;
      }
      return false;
    }
    return true;
  } // onOptionsItemSelected

  @Override
  protected void onPause() {
    // Runs each time the screen leaves the foreground, so the scroll row and player state are
    // stored even if the process is killed later.
    super.onPause();
    savePlaybackState();
    retainingInstance = false;
  } // onPause

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case 2: // track info
        if (showingTrackInfo && trackInfoView != null) {
          TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (titleText != null) {
            CharSequence newTitle = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
            titleText.setText(newTitle);
          }

          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine    = trackInfoView.findViewById(R.id.artist_line);
          TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
              artistText.setText(trackInfoArtist);
              artistText.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.GONE);
            }
            if (artistText != null) {
              artistText.setVisibility(View.GONE);
            }
          }

          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumLine    = trackInfoView.findViewById(R.id.album_line);
          TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.VISIBLE);
            }
            if (albumText != null) {
              albumText.setText(trackInfoAlbum);
              albumText.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.GONE);
            }
            if (albumText != null) {
              albumText.setVisibility(View.GONE);
            }
          }

          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearLine    = trackInfoView.findViewById(R.id.year_line);
          TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.VISIBLE);
            }
            if (yearText != null) {
              yearText.setText(trackInfoYear);
              yearText.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.GONE);
            }
            if (yearText != null) {
              yearText.setVisibility(View.GONE);
            }
          }

          View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine    = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastText != null) {
              shoutcastText.setText(trackInfoShoutcast);
              shoutcastText.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.GONE);
            }
            if (shoutcastText != null) {
              shoutcastText.setVisibility(View.GONE);
            }
          }

          View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine    = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionText != null) {
              descriptionText.setText(trackInfoDescription);
              descriptionText.setVisibility(View.VISIBLE);
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // Posted so the scroll runs after the dialog has laid out its text; before layout
                // the view has no content height to scroll to.
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.GONE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.GONE);
            }
            if (descriptionText != null) {
              descriptionText.setVisibility(View.GONE);
            }
          }
        }
        break;
      case 3: // busy loading track info
        // A null item, for example after cancelling, posts an error runnable instead of starting a
        // fetch.
        AudioItem usableItem = pendingItem;
        if (usableItem != null) {
          if (usableItem.type.isLiveStream()) {
            // When the URI equals lastBadHtml no fetch starts and the dialog opens with empty
            // metadata.
            if (hasNewHtml(usableItem.uri)) {
              pendingItem = usableItem;
              LiveStreamMetadataTask task = new LiveStreamMetadataTask(new StreamStatusListener(this, usableItem));
              pendingTask = task;
              task.execute(new String[]{usableItem.uri});
            }
            else {
              showTrackInfo(usableItem, AudioData.empty());
            }
          }
          else {
            pendingItem = usableItem;
            TrackInfoCallback callback = new TrackInfoCallback(this, usableItem);
            if (usableItem.isAsset()) {
              AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
              pendingTask = task;
              try {
                String uri = usableItem.uri;
                String folder = playlist.folder;
                // Example: folder "music" and URI "a.mp3" give "music/a.mp3"; a null or empty
                // folder leaves "a.mp3".
                String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
              } catch (IOException e) {
                e.printStackTrace();
                pendingTask = null;
                pendingItem = null;
                if (handler != null) {
                  handler.post(new ShowTrackDialogRunnable(this, usableItem));
                }
              }
            }
            else {
              UrlTrackInfoTask task = new UrlTrackInfoTask(callback);
              pendingTask = task;
              task.execute(new String[]{usableItem.uri});
            }
          }
        }
        else {
          if (handler != null) {
            handler.post(new TrackInfoErrorRunnable(this));
          }
        }
        break;
    }
  } // onPrepareDialog

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      SubMenu shuffle = item.getSubMenu();
      if (shuffle != null) {
        int id = getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem checked = shuffle.findItem(id);
        if (checked != null) {
          checked.setChecked(true);
        }
      }
    }
    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu repeat = item.getSubMenu();
      if (repeat != null) {
        RepeatMode repeatMode = getRepeatMode();
        int id = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ONE_TRACK:
            id = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            id = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem checked = repeat.findItem(id);
        if (checked != null) {
          checked.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  } // onPrepareOptionsMenu

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    switch (requestCode) {
      case 1:
      {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSoundFromMenu(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
      } break;
      case 2:
      {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSoundFromMenu(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
      } break;
      case 3:
      {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSoundFromMenu(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
      } break;
      default:
      {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  } // onRequestPermissionsResult

  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.resumeAds();
      PlaylistStatus status = Audio556372_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  } // onRestart

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  } // onRestoreInstanceState

  @Override
  protected void onResume() {
    super.onResume();
  } // onResume

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  } // onRetainCustomNonConfigurationInstance

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle",       trackInfoTitle);
    outState.putString("TrackInfoAlbum",       trackInfoAlbum);
    outState.putString("TrackInfoArtist",      trackInfoArtist);
    outState.putString("TrackInfoYear",        trackInfoYear);
    outState.putString("TrackInfoShoutcast",   trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  } // onSaveInstanceState

  @Override
  protected void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent playbackIntent = new Intent(ACTION_START, null,
                                             this, AudioService.class);
      playbackIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
      bindService(playbackIntent, playbackConnection, Context.BIND_AUTO_CREATE);
    }
    // bindService returns whether a binding was started, so a failed bind leaves cacheBound false
    // and is tried again on the next start.
    if (!cacheBound) cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

    if (audioReceiver == null) {
      IntentFilter filter = new IntentFilter(INTENT_STATE_CHANGED);
      filter.addAction(INTENT_NOW_PLAYING_TEXT_CHANGED);
      filter.addAction(INTENT_POSITION_CHANGED);
      filter.addAction(INTENT_TRACK_CHANGED);
      filter.addAction(INTENT_ERROR);
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver, filter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter(INTENT_RINGTONE_SET);
      filter.addAction(INTENT_RINGTONE_ERROR);
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev691213.app840548.Audio556372.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev691213.app840548.Audio556372.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev691213.app840548.Audio556372.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev691213.app840548.Audio556372.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev691213.app840548.Audio556372.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    refreshPlaybackUi();
  } // onStart

  @Override
  protected void onStop() {
    super.onStop();

    // Skipped while the manager is saving or expanding; an expansion already saves afterwards
    // because expandPlaylist sets SAVE_AFTER_EXPANDING.
    if (playlistExpandable && !Audio556372_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Unbinds while a bind is still in flight as well, since bindService has already registered
    // the connection.
    if (serviceBound || serviceBinding) {
      unbindService(playbackConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (cacheBound) { unbindService(cacheConnection); cacheBound = false; }

    if (audioReceiver != null) {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    titleView   = null;
    seekBar     = null;
    stopRefreshSpinner();
  } // onStop

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int labelColor) {
    if (backgroundColor != -1) {
      toolbarColor = backgroundColor;
      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColor(labelColor);
  } // onToolbarSwatchReady

  @Override
  protected void onUserLeaveHint() {

  } // onUserLeaveHint

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /** A color of -1 takes the color from the toolbar theme */
  private void applyThemeColor(int paletteColor) {
    if (paletteColor == -1) {
      int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (theme != 0) {
        paletteColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, theme));
        accentIconColor = paletteColor;
      }
    }
    else {
      accentIconColor = paletteColor;
    }
    iconColor = accentIconColor;
    int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (theme != 0) {
      iconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), accentIconColor);
    }

    ImageView playIcon = (ImageView) findViewById(R.id.play);
    if (playIcon != null) {
      playIcon.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
    if (pauseIcon != null) {
      pauseIcon.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
    }
    TextView screenText = (TextView) findViewById(R.id.track_title);
    if (screenText != null) {
      screenText.setTextColor(accentIconColor);
    }
    screenText = (TextView) findViewById(R.id.time_current);
    if (screenText != null) {
      screenText.setTextColor(accentIconColor);
    }

    ImageView prevNext = (ImageView) findViewById(R.id.prev);
    if (prevNext != null) {
      prevNext.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
    }
    prevNext = (ImageView) findViewById(R.id.next);
    if (prevNext != null) {
      prevNext.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView settingIcon = (ImageView) findViewById(R.id.indicator_shuffle);
    if (settingIcon != null) {
      settingIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
    settingIcon = (ImageView) findViewById(R.id.indicator_repeat);
    if (settingIcon != null) {
      settingIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
    screenText = (TextView) findViewById(R.id.time_total);
    if (screenText != null) {
      screenText.setTextColor(accentIconColor);
    }
  } // applyThemeColor

  /**
   * Applies the mode to the player, the screen's list and the icon, then stores it; getRepeatMode
   * reads the stored value, so later loaded lists get it too. commit writes synchronously. A null
   * or empty message shows no toast.
   */
  private void applyRepeatMode(RepeatMode repeatMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIcon(repeatMode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  } // applyRepeatMode

  /**
   * Switching to SHUFFLE reshuffles the screen's list, and reshuffles the player's list only when
   * it is not already in the same shuffle as the screen's list or there is no screen list;
   * switching to SEQUENTIAL only sets the mode. The stored mode is what getShuffleMode returns
   * later.
   */
  private void applyShuffleMode(ShuffleMode playOrder, String message) {
    if (playlist != null) {
      playlist.shuffleMode = playOrder;
      if (playOrder == ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = playOrder;
      if (playOrder == ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameShuffle(playlist))) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIcon(playOrder);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", playOrder.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  } // applyShuffleMode

  /**
   * Before API 23 the write-settings permission is granted at install time, so true is returned;
   * from API 23 the user must allow it in system settings.
   */
  private boolean canWriteSettings() {
    boolean canWrite = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWrite = Settings.System.canWrite(this);
    }
    return canWrite;
  } // canWriteSettings

  /** Builds the share text for an item: title, details in parentheses, and the link when shareable */
  private String describeItem(AudioItem item) {
    String text = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasArtist || hasAlbum || hasYear) {
          String details = title + " (";
          if (hasArtist) {
            details = details + artist;
            if (hasAlbum) {
              details = details + ", " + album;
            }
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          else if (!hasAlbum) {
            if (hasYear) {
              details = details + year;
            }
          }
          else {
            details = details + album;
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          title = details + ")";
        }
        text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
      }
      else {
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          text = item.uri;
        }
      }
    }
    return text.length() > 0 ? getString(R.string.listening_to, text) : "";
  } // describeItem

  /**
   * Seeds the manager's static current playlist with a list built without resource tracks but
   * carrying the modes and owner, then asks the manager to build the tracks from the four resource
   * arrays and save the result to the JSON file. The result arrives as PLAYLIST_EXPANDED or ERROR,
   * and the spinner runs until then.
   */
  private void expandPlaylist() {
    Intent playlistIntent = new Intent("com.mivorio.dev691213.app840548.Audio556372.PlaylistManager.action.EXPAND", null,
                                           getApplicationContext(), Audio556372_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Audio556372/playlist_840548_691213_556372";
    expander.creationMode = PlaylistCreationMode.AUTOMATIC;
    expander.shuffleMode  = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    Audio556372_PlaylistManager.setCurrentPlaylist(expander.build());
    playlistIntent.putExtra("com.mivorio.dev691213.app840548.PlaylistManager.extra.FILES_RES_ID",          R.array.Audio556372_track_files);
    playlistIntent.putExtra("com.mivorio.dev691213.app840548.PlaylistManager.extra.TITLES_RES_ID",         R.array.Audio556372_track_titles);
    playlistIntent.putExtra("com.mivorio.dev691213.app840548.PlaylistManager.extra.DESCRIPTIONS_RES_ID",   R.array.Audio556372_track_descriptions);
    playlistIntent.putExtra("com.mivorio.dev691213.app840548.PlaylistManager.extra.TRACK_TYPES_RES_ID",    R.array.Audio556372_track_types);
    playlistIntent.putExtra("com.mivorio.dev691213.app840548.PlaylistManager.extra.FILENAME", "Audio556372_playlist.json");
    playlistIntent.putExtra("com.mivorio.dev691213.app840548.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(playlistIntent);
    startRefreshSpinner();
  } // expandPlaylist

  /**
   * One file shared by name, holding the repeat and shuffle modes; the scroll row and player state
   * go to the activity's own getPreferences file instead.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.mivorio.dev691213.app840548.AudioActivity", MODE_PRIVATE);
  } // getPrefs

  /**
   * The stored name wins and defaults to OFF when nothing is stored; valueOf throws
   * IllegalArgumentException for an unknown stored name. The list, service and OFF fallbacks run
   * only when getPrefs returns null.
   */
  private RepeatMode getRepeatMode() {
    RepeatMode repeatMode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      }
      else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      }
      else {
        repeatMode = RepeatMode.OFF;
      }
    }
    return repeatMode;
  } // getRepeatMode

  private ShuffleMode getShuffleMode() {
    ShuffleMode playOrder = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      // Same rule as getRepeatMode: the stored name must be a ShuffleMode name, and the fallbacks
      // run only when getPrefs returns null.
      playOrder = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
    }
    if (playOrder == null) {
      if (playlist != null) {
        playOrder = playlist.shuffleMode;
      }
      else if (audioService != null) {
        playOrder = audioService.getShuffleMode();
      }
      else {
        playOrder = ShuffleMode.SEQUENTIAL;
      }
    }
    return playOrder;
  } // getShuffleMode

  /**
   * Only the three RingtoneManager types are accepted; any other value throws, and
   * setSoundFromMenu passes only these three.
   */
  private String getSoundTypeLabel(int ringtoneType) {
    int labelId;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_ALARM:
        labelId = R.string.alarm_sound;
        break;
      case RingtoneManager.TYPE_RINGTONE:
        labelId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        labelId = R.string.notification_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return getString(labelId);
  } // getSoundTypeLabel

  /**
   * A null URI or one equal to lastBadHtml gives false.
   */
  private boolean hasNewHtml(String url) {
    boolean hasNewHtml = false;
    if (url != null && !url.equals(lastBadHtml)) {
      hasNewHtml = true;
    }
    return hasNewHtml;
  } // hasNewHtml

  /** True unless the device reports that it has no phone radio */
  private boolean hasCellularPhone() {
    boolean result = true;
    TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
    if (telephonyManager != null) {
      result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    return result;
  } // hasCellularPhone

  /**
   * An empty or null file name gives false without touching the disk, as does an unbound cache
   * service.
   */
  private boolean isCacheFileValid(String filePath) {
    return cacheService != null && filePath != null && filePath.length() > 0
               && new File(cacheService.getCachePath(filePath)).exists();
  } // isCacheFileValid

  /**
   * True when the player holds the same list as this screen, whether it is playing, paused or
   * stopped.
   */
  private boolean isPlayingCurrent() {
    boolean isPlaying = false;
    if (audioService != null && playlist != null) {
      isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
    }
    return isPlaying;
  } // isPlayingCurrent

  /**
   * The manager ignores files older than lifetimeInMillis and answers with PLAYLIST_LOADED or
   * PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(long lifetimeInMillis) {
    Intent playlistIntent = new Intent("com.mivorio.dev691213.app840548.Audio556372.PlaylistManager.action.LOAD", null,
                                           this, Audio556372_PlaylistManager.class);
    playlistIntent.putExtra("com.mivorio.dev691213.app840548.PlaylistManager.extra.FILENAME", "Audio556372_playlist.json");
    playlistIntent.putExtra("com.mivorio.dev691213.app840548.PlaylistManager.extra.MAX_AGE_MILLISECS", lifetimeInMillis);
    startService(playlistIntent);
  } // loadPlaylist

  /**
   * Creates the adapter on the first call and afterwards only swaps its list, then scrolls to the
   * row stored by savePlaybackState. A pending auto-play runs only with a bound service that is
   * still loading or is paused on another list; in every case with a bound service the request is
   * then cleared so it never runs twice.
   */
  private void refreshList() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio556372));
    }
    else {
      AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int topRow = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(topRow);
      }
    }
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean isMatchingPlayer = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isLoading() || (audioService.isPaused() && !isMatchingPlayer)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
        pendingAutoPlay = false;
      }
      else if (pendingAutoPlay) {
        boolean isMatchingPlayer = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isLoading() || (audioService.isPaused() && !isMatchingPlayer)) {
          playTrack(0);
        }
        pendingAutoPlay = false;
      }
    }
  } // refreshList

  /**
   * Remembers the request, then asks the user. OK opens this package's write-settings page with
   * request code 50, handled in onActivityResult; Cancel or dismissing forgets the request. Both
   * buttons share one listener, so `which` tells them apart.
   */
  private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    showChoiceDialog(getString(R.string.write_settings_permission_request),
                         new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialog, int which) {
                             switch (which) {
                               case DialogInterface.BUTTON_POSITIVE:
                                 Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                 intent.setData(Uri.parse("package:com.mivorio.dev691213.app840548"));
                                 startActivityForResult(intent, 50);
                                 break;
                               default:
                                 pendingRequestCode = -1;
                                 pendingTrackIndex = -1;
                                 break;
                             }
                           }
                         },
                         new DialogInterface.OnCancelListener() {
                           @Override
                           public void onCancel(DialogInterface dialog) {
                             pendingRequestCode = -1;
                             pendingTrackIndex = -1;
                           }
    });
  } // requestWriteSettingsPermission

  /**
   * Looks up the seek bar again when onStop has cleared it.
   */
  private void resetSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  } // resetSeekBar

  /**
   * Stores the first fully visible row, with -1 (no such row) stored as 0, plus the list's player
   * state and current index; refreshList scrolls back to this row.
   */
  private void savePlaybackState() {
    if (layoutManager != null) {
      int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstIndex == RecyclerView.NO_POSITION) {
        firstIndex = 0;
      }

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstIndex);
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  } // savePlaybackState

  /**
   * The list travels through the manager's static field, so it must be set before the service is
   * started.
   */
  private void savePlaylist() {
    Intent playlistIntent = new Intent("com.mivorio.dev691213.app840548.Audio556372.PlaylistManager.action.SAVE", null,
                                           this, Audio556372_PlaylistManager.class);
    playlistIntent.putExtra("com.mivorio.dev691213.app840548.PlaylistManager.extra.FILENAME", "Audio556372_playlist.json");
    Audio556372_PlaylistManager.setCurrentPlaylist(playlist);
    startService(playlistIntent);
  } // savePlaylist

  /**
   * Looks the view up lazily and keeps it for later calls.
   */
  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  } // setCurrentTimeText

  /**
   * Checks in order: external storage mounted, a list, a valid row, not a live stream, and a phone
   * radio for ringtones; each failure shows its own toast. Then the item, folder and type go to
   * SetRingtoneService, whose result comes back as a broadcast.
   */
  private void setSoundFromMenu(int trackIndex, int ringtoneType) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(trackIndex)) {
          item = playlist.getItem(trackIndex);
        }
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(ringtoneType)),
                               Toast.LENGTH_LONG).show();
            return;
          }
          if (!hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent ringtoneSetIntent = new Intent(this, SetRingtoneService.class);
          ringtoneSetIntent.putExtra("com.mivorio.dev691213.app840548.SetRingtoneService.AUDIO_ITEM", item);
          ringtoneSetIntent.putExtra("com.mivorio.dev691213.app840548.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          ringtoneSetIntent.putExtra("com.mivorio.dev691213.app840548.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(ringtoneSetIntent);
        }
        else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(ringtoneType)),
                         Toast.LENGTH_LONG).show();
    }
  } // setSoundFromMenu

  /** requestCode 1 = ringtone, 2 = notification sound, 3 = alarm sound */
  private void setSoundWithPermission(int requestCode, int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)
              != PackageManager.PERMISSION_GRANTED) {
      boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE);
      if (showRationale) {
        showChoiceDialog(getString(R.string.file_save_permission_request),
                             new DialogInterface.OnClickListener() {
                               @Override
                               public void onClick(DialogInterface dialog, int which) {
                                 switch (which) {
                                   case DialogInterface.BUTTON_POSITIVE:
                                     ActivityCompat.requestPermissions(Audio556372.this,
                                         new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                         pendingRequestCode);
                                     break;
                                   default:
                                     pendingRequestCode = -1;
                                     pendingTrackIndex = -1;
                                     break;
              }
            }
          },
          new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              pendingRequestCode = -1;
              pendingTrackIndex = -1;
            }
        });
      }
      else {
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            requestCode);
      }
    }
    else {
      switch (requestCode) {
        case 1:
          setSoundFromMenu(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setSoundFromMenu(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setSoundFromMenu(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  } // setSoundWithPermission

  /**
   * Looks the view up lazily and keeps it for later calls.
   */
  private void setTotalTimeText(String text) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  } // setTotalTimeText

  /**
   * With real metadata, compared by identity with AudioData.empty(), the title becomes the item
   * title, two line breaks, then the song title when one is present, and the stream statistics
   * fill the stream section, showing online or offline first. Without it only the item title is
   * used. Artist, album and year are always emptied, so onPrepareDialog hides those sections.
   */
  private void setTrackInfo(AudioItem audioItem, AudioData data) {
    String description;
    if (data != null && data != AudioData.empty()) {
      String eol = System.getProperty("line.separator");
      trackInfoTitle = data.getSongTitle().length() > 0
                           ? audioItem.title + eol + eol + data.getSongTitle()
                           : audioItem.title;
      description = getString(data.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
                        getString(R.string.metadata_current_listeners,  data.currentListeners, data.uniqueListeners) + eol +
                            getString(R.string.metadata_peak_listeners,     data.peakListeners)   + eol +
                                getString(R.string.metadata_max_listeners,      data.maxListeners)    + eol +
                                    getString(R.string.metadata_bitrate,            data.bitrate);
    }
    else {
      trackInfoTitle = audioItem.title;
      description = "";
    }
    trackInfoShoutcast = description;
    trackInfoArtist    = "";
    trackInfoAlbum     = "";
    trackInfoYear      = "";
    trackInfoDescription = audioItem.description;
  } // setTrackInfo

  private void setTrackTitle(String trackTitle) {
    // Kept in statusText so it survives recreation under "StatusText" and other code can tell
    // whether the placeholder is shown.
    statusText = trackTitle;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(trackTitle);
    }
  } // setTrackTitle

  /**
   * OK and Cancel share one listener, which tells them apart by `which`; the cancel listener
   * covers dismissing without a button.
   */
  private void showChoiceDialog(String message,
                                    DialogInterface.OnClickListener listener,
                                        DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  } // showChoiceDialog

  /**
   * One Toast is reused, so quick mode toggles replace its text instead of queueing several
   * toasts.
   */
  private void showToast(final String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  } // showToast

  /**
   * Clears the pending fetch at once, so a recreation does not start it again, then posts to the
   * UI handler so the dialog work runs there whichever thread calls this.
   */
  void showTrackInfo(final AudioItem audioItem, final AudioData finalData) {
    pendingTask = null;
    pendingItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          // Dismiss the progress dialog before showing the info dialog
          removeDialog(3);
          setTrackInfo(audioItem, finalData);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          hasNewHtml(audioItem.uri);
        }
      });
    }
  } // showTrackInfo

  /** Makes the current time blink */
  private void startBlinking() {
    if (blinker != null) {
      blinker.start();
    }
  } // startBlinking

  /** Stops the blinking and leaves the current time visible */
  private void stopBlinking() {
    if (blinker != null && currentTimeView != null) {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  } // stopBlinking

  /**
   * When the menu does not exist yet, the request is recorded in startProgressPending and replayed
   * by onCreateOptionsMenu.
   */
  private void startRefreshSpinner() {
    boolean progressActive = false;
    if (refreshItem != null) {
      progressActive = true;
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    }
    startProgressPending = !progressActive;
  } // startRefreshSpinner

  /**
   * Also clears any recorded request, so a later menu creation does not start the spinner.
   */
  private void stopRefreshSpinner() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }
    startProgressPending = false;
  } // stopRefreshSpinner

  /** Hands the new list to the player, keeping the player's current track when it plays an equal list */
  private void syncServicePlaylist(Playlist newList) {
    // Compares the player's old list with the screen's `playlist` field, which callers have
    // already set to newList. When they do not match but are the same list, the player's current
    // track is found in the new list by item, then by URI. Example: the current track was at index
    // 3 and a track was inserted before it, so indexOf finds it at 4 and index 4 becomes current.
    // The new list also takes the player's state before it is handed over.
    if (audioService != null && newList != null) {
      Playlist oldList = audioService.getPlaylist();
      if (oldList != null) {
        Playlist.prepareSync();
        if (!oldList.matches(playlist)) {
          if (!oldList.isSamePlaylist(newList)) {
            return;
          }
          int oldIndex = oldList.getCurrentIndex();
          // The old index is trusted only when it still points at the item the player is playing.
          if (oldIndex == -1 || !AudioItem.areSame(oldList.getItem(oldIndex), audioService.getCurrentItem())) {
            AudioItem current = audioService.getCurrentItem();
            if (current != null) {
              oldIndex = newList.indexOf(current);
              if (oldIndex == -1) {
                oldIndex = newList.indexOf(current.uri);
              }
            } else {
              oldIndex = -1;
            }
          }
          if (newList.isValidIndex(oldIndex)) {
            newList.setCurrentIndex(oldIndex);
          }
        }
        newList.playerState = audioService.getState();
      }
      audioService.setPlaylist(newList);
      audioService.restartCount = 0;
    }
  } // syncServicePlaylist

  /**
   * Looks the seek bar up again because onStop clears it. With no service or another list it
   * disables the bar, zeroes the times and shows the no-track title. Otherwise it enables the bar,
   * sets its maximum to the track duration, fills both times, replaces the title only when it
   * shows the placeholder, starts the progress updater while playing, and installs a seek
   * listener.
   */
  private void refreshPlaybackUi() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService == null || !isPlayingCurrent()) {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlaybackButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else {
        seekBar.setEnabled(true);
        if (audioService.isTrackLoaded()) {
          seekBar.setMax(audioService.getDuration());
          if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int currentPosition = audioService.getCurrentPosition();
          String currentTimeString;
          if (currentPosition != -1) {
            seekBar.setProgress(currentPosition);
            currentTimeString = TimeFormatter.format(currentPosition);
          }
          else {
            seekBar.setProgress(0);
            currentTimeString = "0:00";
          }
          setCurrentTimeText(currentTimeString);
          int duration = audioService.getDuration();
          String totalTimeString = (duration != -1) ? TimeFormatter.format(duration) : "0:00";
          setTotalTimeText(totalTimeString);
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
        else {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            // Only user drags seek, and only when the player holds this list; the time text
            // follows the drag either way.
            if (fromUser && audioService != null) {
              if (isPlayingCurrent()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar bar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar bar) {
          }
        });
        updatePlaybackButtons(audioService.isPlaying());
      }
    }
  } // refreshPlaybackUi

  /**
   * Moves the list's current index first, so the list shows the choice even without a service;
   * playing needs both an adapter item at that row and a bound service. titleView is cleared so
   * the next setTrackTitle looks the view up again. Without a bound service, binding with the play
   * intent lets onServiceConnected refresh the controls.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
    AudioItem audioItem = null;
    if (adapter != null) {
      audioItem = adapter.getItem(index);
    }
    if (audioItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.restartCount = 0;
      audioService.setShouldResume(false);
      Intent action = new Intent(audioService.getPlayAction(), null,
                                     this, audioService.getClass());
      action.putExtra(EXTRA_TRACK_INDEX, index);
      startService(action);
      titleView = null;
      if (!serviceBound) {
        serviceBinding = true;
        bindService(action, playbackConnection, Context.BIND_AUTO_CREATE);
      }
      else {
        refreshPlaybackUi();
      }
    }
  } // playTrack

  /**
   * Redraws both indicators from the stored modes.
   */
  private void updateModeIcons() {
    updateShuffleIcon(getShuffleMode());
    updateRepeatIcon(getRepeatMode());
  } // updateModeIcons

  /**
   * Pause shows only while playing this screen's list; otherwise play shows. Example: while the
   * service plays another screen's list, this screen shows the play button.
   */
  private void updatePlaybackButtons(boolean isPlaying) {
    boolean showPause = isPlaying && isPlayingCurrent();

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  } // updatePlaybackButtons

  /**
   * SHUFFLE keeps the current image and only switches to the accent color; SEQUENTIAL sets the
   * shuffle image in the inactive color.
   */
  private void updateShuffleIcon(ShuffleMode shuffleMode) {
    ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      int color;
      switch (shuffleMode) {
        case SEQUENTIAL:
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = iconColor;
          break;
        case SHUFFLE:
          color = accentIconColor;
          break;
        default:
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  } // updateShuffleIcon

  /**
   * ONE_TRACK uses its own repeat-one image; ALL_TRACKS uses the same image as OFF, so only the
   * accent color tells the two apart.
   */
  private void updateRepeatIcon(RepeatMode repeatMode) {
    ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      int color;
      switch (repeatMode) {
        case OFF:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = iconColor;
          break;
        case ONE_TRACK:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = accentIconColor;
          break;
        case ALL_TRACKS:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          color = accentIconColor;
          break;
        default:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  } // updateRepeatIcon
} // class

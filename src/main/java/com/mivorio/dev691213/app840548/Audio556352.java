/*
 * Shows a playlist of audio tracks in a RecyclerView with play, pause, previous, next, shuffle and
 * repeat controls, while playback runs in AudioService and downloads in AudioCacheService.
 * onCreate either builds the playlist from resource arrays or asks Audio556352_PlaylistManager to
 * load or expand it; those results come back as local broadcasts that PlaylistManagerReceiver
 * passes through attachPlaylistToService and refreshList. onStart binds both services and
 * registers the receivers, and onStop saves the playlist, unbinds and unregisters them, while the
 * service fields themselves are set in the connection callbacks. Track context menus lead to
 * sharing, cache actions, a track-info dialog filled by background tasks, or a two-step permission
 * flow (write settings, then storage) that ends in SetRingtoneService. CacheSyncTask runs after
 * each cache connection and reconciles every track's cache entry with the files on disk and the
 * current playback state.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

import java.io.File;
import java.io.IOException;

/**
 * Serves as its own click, list-item and context-menu listener: onCreate attaches it to the play,
 * pause, previous, next, shuffle and repeat buttons, and refreshList passes it to AudioListAdapter
 * three times, so onClick, onItemClick and buildTrackMenu are the entry points for user input.
 */
public class Audio556352 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener , AudioListAdapter.ContextMenuListener {

    /**
     * Group ids for the items added in buildTrackMenu. Each item's id is the track position, so
     * onContextItemSelected needs only the group id to choose the action and getItemId to find the
     * track; groups 11 to 19 handled there are plain literals, not among these constants.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_GET_TRACK_INFO = 6;
    /**
     * These values double as the pending permission type: requestStoragePermissionAndSet passes
     * the same number to requestPermissions, so onRequestPermissionsResult maps 1, 2 and 3
     * straight to the ringtone, notification and alarm sound types.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches it to resume the pending request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Ids of the managed dialogs: GET_TRACK_INFO_DIALOG is the progress dialog, whose
     * onPrepareDialog starts the background fetch, and TRACK_INFO_DIALOG shows the collected
     * details once showTrackInfo posts it.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GET_TRACK_INFO_DIALOG = 3;

    private static boolean enabled = true;
    /**
     * Static, so shared by all instances; isParentReachable asks it whether the parent screen can
     * be reached.
     */
    private static MivorioActivity.ParentChecker parentReachabilityChecker = new MivorioActivity.ParentChecker();
    /**
     * -1 means not yet resolved; onCreate fills it from AppTitleHelper, and both share actions use
     * it for the fallback message when a track yields no text.
     */
    int brandNameId = -1;
    private int toolbarColor;
    /**
     * Kind of sound (REQUEST_RINGTONE, REQUEST_NOTIFICATION or REQUEST_ALARM) and track position
     * waiting for a permission; -1 in both means nothing is pending. They are set before any
     * dialog or permission request and reset to -1 once the request completes, is refused or is
     * cancelled.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read again from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Mirror of the text last passed to setTrackTitle; the receivers compare it with the no_track
     * string to tell whether a real title is showing, and it survives rotation through the
     * instance state.
     */
    private String statusText;
    /**
     * Created once by showToast and then reused with new text, so quick shuffle or repeat toggles
     * replace the message instead of queueing another toast.
     */
    private Toast toast = null;
    // white by default - replaced once the toolbar colors are known
    private int activeColor = 0xdfffffff;
    /**
     * Color for indicators in their off state; applyToolbarColor derives it from activeColor and
     * the toolbar theme.
     */
    private int inactiveColor = 0xdfffffff;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; it is null before the
     * first connection, so every use checks it.
     */
    private AudioService audioService;
    /**
     * serviceBound becomes true on connection, while bindRequested is set as soon as bindService
     * is called, so onStart doesn't bind twice before the callback and onStop still unbinds a
     * binding whose connection hasn't arrived.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Each receiver is non-null only while registered with localBroadcast: onStart creates and
     * registers it when null, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcast;
    /**
     * Switches for the track context menu; buildTrackMenu adds an item, and onContextItemSelected
     * acts on it, only while the matching flag is true.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the toolbar share action is pinned to the toolbar or
     * removed.
     */
    private boolean shareOptionEnabled = true;
    /**
     * cacheService is set in cacheConnection; cacheBound is first set from bindService's return
     * value in onStart and again on connection, so it can be true before cacheService is
     * available.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Background pass started on each cache connection and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Content of TRACK_INFO_DIALOG, inflated in onCreateDialog and read by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info text; saved with the instance state, restored by a posted
     * scrollTo in onPrepareDialog, and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by TRACK_INFO_DIALOG; fillTrackInfo writes them and onPrepareDialog hides any
     * section whose text is null or empty. They are kept in the instance state so the dialog can
     * be rebuilt after rotation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Track whose details are being fetched; non-null means a fetch is in progress. It is saved as
     * a parcelable so onCreate can restart the fetch after rotation, and showTrackInfo and the
     * cancel listener clear it.
     */
    AudioItem trackInfoItem;
    /**
     * Running fetch task, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    BackgroundTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata fetch reported an error; isNewHtml compares
     * against it so that stream shows empty info instead of being fetched again. It is written
     * from the fetch task's error callback.
     */
    volatile String lastBadHtml;
    /**
     * True when the track list has to go through Audio556352_PlaylistManager instead of being
     * built straight from resources; it decides whether onStop saves and onRestart reloads, and it
     * is kept across rotation.
     */
    private boolean playlistExpandable;
    /**
     * Request to play track 0 once list and service are ready; refreshList and onServiceConnected
     * play it and clear the flag.
     */
    private boolean playOnFirstLoad;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Which visibility the blink runnable applies on its next tick.
     */
    private boolean blinkVisible = false;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private AudioCacheApi cacheHandle;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private MenuItem refreshMenuItem;
    /**
     * Bound to the looper of the thread that constructs the activity; showTrackInfo and the fetch
     * error paths post their dialog changes through it.
     */
    private final Handler handler = new Handler();
    /**
     * startProgressWhenReady records a spinner request made before the options menu existed so
     * onCreateOptionsMenu can start it; needRefreshAction keeps the refresh item in the menu. Both
     * are saved across rotation.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    // blinks the current time while playback is paused
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public final void run() {

            // currentTimeView is looked up lazily by setCurrentTimeText, so a tick before that
            // lookup does nothing.
            if (currentTimeView != null) {

                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }

        }
    });
    boolean showingTrackInfo;
    private int initialRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; read only on a
     * fresh start, then played and reset by whichever of onServiceConnected or refreshList first
     * has both a playlist and the service.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to AudioService; on connect it syncs the playlist between activity and service
     * and applies any pending autoplay request.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {

            // The binder carries a reference to the service; its get() result is taken as is, so
            // audioService may still be null and the following steps check it.
            ServiceBinder sb = (ServiceBinder) binder;

            audioService = (AudioService) sb.serviceRef.get();
            serviceBound = true;

            // Redraws seek bar, times, title and buttons from the service before the playlists are
            // reconciled below.
            refreshPlaybackUi();

            // A service paused on this playlist restarts the blinking time display.
            if (audioService != null && isPlayingThisPlaylist() &&  audioService.getState() == AudioService.PlayerState.Paused) {

                startBlink();
            }

            if (playlist != null && audioService != null) {

                // An empty service receives this activity's playlist. If it already holds the same
                // playlist, the activity adopts the service's instance so both share one current
                // index and player state, and the adapter is pointed at it. A different playlist
                // in the service is left untouched.
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.restartCount = 0;
                    audioService.setShouldResume(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.restartCount = 0;
                    audioService.setShouldResume(false);

                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

                    if (adapter != null) adapter.setPlaylist(servicePlaylist);
                }

                // A pending AutoPlayTrack wins over playOnFirstLoad; both are cleared so
                // refreshList doesn't start playback a second time.
                if ( autoPlayTrack >= 0) {

                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playOnFirstLoad = false;
                }
                else if (playOnFirstLoad) {  playTrackAt(0);  playOnFirstLoad = false; }
            }

            // update the modes on the buttons
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {

            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService: it selects the cache file, preloads this screen's cache
     * file and then starts CacheSyncTask, whose background pass reads cacheService, so the field
     * has to be assigned first.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {

            ServiceBinder sb = (ServiceBinder) binder;

            cacheService = (AudioCacheService) sb.serviceRef.get();
            cacheBound = true;

            cacheService.switchFile("audio_cache.dat");
            cacheService.preloadFile("Audio556352_cache.dat");
            // activity is set before execute because doInBackground dereferences it straight away.
            cacheTask = new CacheSyncTask(); cacheTask.activity = Audio556352.this; cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {

            // cacheHandle is dropped together with the binding.
            cacheBound = false;
            cacheHandle = null;
        }
    };

    /**
     * Handles playback broadcasts from the service. Every action is ignored unless the service
     * plays this activity's playlist, so another screen's playback does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
            {
                return; // ignore broadcasts while another playlist is playing
            }

            if ("com.mivorio.dev691213.app840548.broadcast.STATE_CHANGED".equals(action)) {

                // The STATE extra must be the name of an AudioService.PlayerState constant;
                // valueOf throws on any other string, null included.
                String state = intent.getStringExtra("com.mivorio.dev691213.app840548.extra.STATE");

                intent.getIntExtra("com.mivorio.dev691213.app840548.extra.PLAYER_TYPE", 0);

                AudioService.PlayerState newState = AudioService.PlayerState.valueOf(state);

                switch (newState) {

                    // Preparing: shows the service's now-playing text and the pause button, stops
                    // blinking, and rewinds seek bar and time to zero before the new track starts.
                    case Preparing:

                        if (audioService != null) setTrackTitle( audioService.getNowPlayingText() );

                        updatePlayPauseButtons(true);
                        stopBlink();

                        if (seekBar != null)  seekBar.setProgress(0);

                        setCurrentTimeText("0:00");

                        break;

                    // Stopped: the seek bar is looked up again because onStop drops the cached
                    // reference.
                    case Stopped:

                        // clear the seek bar and times
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);

                        if (seekBar != null) seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();

                        // only change the text when there's already a track title
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");

                        break;

                    // Playing: refreshPlaybackUi also sets the seek bar range and schedules
                    // progressUpdater.
                    case Playing:
                        {
                            refreshPlaybackUi();
                            updatePlayPauseButtons(true);
                            stopBlink();
                            break;
                        }
                    // Paused: shows the play button and starts blinking the current time.
                    case Paused:

                        updatePlayPauseButtons(false);

                        startBlink();

                        break;

                    default:  break;
                }

                // The list is redrawn after every state change so row indicators follow the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) adapter.notifyDataSetChanged();

            } else if ("com.mivorio.dev691213.app840548.broadcast.POSITION_CHANGED".equals(action)) {

                // The position is in the same unit as the seek bar's max, which refreshPlaybackUi
                // sets from getDuration; a missing extra counts as 0.
                if (seekBar != null) {

                    int position = intent.getIntExtra("com.mivorio.dev691213.app840548.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }

            } else if ("com.mivorio.dev691213.app840548.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String nowPlayingText = intent.getStringExtra("com.mivorio.dev691213.app840548.extra.NOW_PLAYING_TEXT");

                // An empty or missing text becomes the no_track string. A non-empty text received
                // while stopped blanks the title if a real title is showing: with statusText "Song
                // A" and state Stopped, the title becomes empty.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {

                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null) {

                    // only while stopped, otherwise update the title
                    AudioService.PlayerState state = audioService.getState();

                    if (state == AudioService.PlayerState.Stopped) {

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {

                            nowPlayingText = "";
                        }

                    }

                }

                setTrackTitle(nowPlayingText);

            } else if ("com.mivorio.dev691213.app840548.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev691213.app840548.broadcast.ERROR".equals(action)) {

                // Errors replace the title text; a missing message leaves it unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev691213.app840548.extra.ERROR_MESSAGE");

                if (errorMessage != null) setTrackTitle(errorMessage);
            }

        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }

    }

    /**
     * Handles Audio556352_PlaylistManager results. The playlist itself is read from
     * getCurrentPlaylist, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev691213.app840548.Audio556352.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // copy the state variables before they're reset
                boolean playThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat and shuffle modes, and whether the service was empty or playing the old
                // playlist, are captured before playlist is replaced, then reapplied to the loaded
                // one.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio556352_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // attachPlaylistToService keeps the service's current track selected in the
                    // new playlist, refreshList rebinds the adapter, and savePlaylist writes the
                    // loaded playlist back through the manager.
                    attachPlaylistToService(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    // The service is switched to the new instance only if it was empty or playing
                    // the old playlist.
                    if (playThisPlaylist) {

                        audioService.setPlaylist(playlist);
                        audioService.restartCount = 0;
                    }

                    refreshPlaybackUi();

                    // Blinking resumes if the service is paused on this playlist.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {

                        startBlink();
                    }

                }

            } else if ("com.mivorio.dev691213.app840548.Audio556352.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // No saved playlist was loaded, so the list is built again through expandPlaylist,
                // which answers with PLAYLIST_EXPANDED.
                expandPlaylist();

            } else if ("com.mivorio.dev691213.app840548.Audio556352.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // copy the state variables before they're reset
                boolean playThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Same capture as for PLAYLIST_LOADED; expandPlaylist already asks the manager to
                // save after expanding, so this branch makes no savePlaylist call.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio556352_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {

                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylistToService(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playThisPlaylist) {

                        audioService.setPlaylist(playlist);
                        audioService.restartCount = 0;
                    }

                }

                // The spinner stops whether or not an expanded playlist came back.
                stopRefreshSpinner();

            } else if ("com.mivorio.dev691213.app840548.Audio556352.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev691213.app840548.Audio556352.PlaylistManager.broadcast.ERROR".equals(action)) {

                // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING has
                // an effect here, stopping the spinner started by expandPlaylist.
                String statusString = intent.getStringExtra("com.mivorio.dev691213.app840548.PlaylistManager.extra.STATUS");

                if (statusString != null) {

                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {

                        case ERROR_EXPANDING:

                            stopRefreshSpinner();
                            break;

                        case ERROR_SAVING:
                        case ERROR_LOADING:

                        default:  break;
                    }

                }

            }

        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev691213.app840548.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev691213.app840548.SetRingtoneService.ERROR".equals(action)) {

            }

        }

    }

    /**
     * Each item's id is the track position, which onContextItemSelected reads back. An invalid
     * position adds nothing; the ringtone item additionally requires a phone, checked with
     * isPhoneAvailable.
     */
    @Override
    public final void buildTrackMenu(ContextMenu menu, int position) {

        if (playlist != null && playlist.isValidIndex(position)) {

            AudioItem item = playlist.getItem(position);

            if (item != null) {

                // With a track, its title becomes the header and a track-info item leads the menu;
                // without one, a generic header is used.
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_GET_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);

            }
            else {  menu.setHeaderTitle(R.string.audio_context_menu_title);  }

            if (ringtoneMenuEnabled && isPhoneAvailable()) {

                menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled)  menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)  menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)  menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);

        }

    }


    /**
     * Back from the write-settings screen: if canWriteSettings now holds, the remembered request
     * continues with the storage-permission step; otherwise it is dropped. Only canWriteSettings
     * is consulted, not resultCode.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {

            case REQUEST_WRITE_SETTINGS:

                if (canWriteSettings()) {

                    if (pendingPermissionType != -1 && pendingTrackIndex != -1) {

                        requestStoragePermissionAndSet(pendingPermissionType, pendingTrackIndex);
                    }

                } else {

                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }

                break;

            default:  break;

        }

        super.onActivityResult(requestCode, resultCode, data);
    }



    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * Routes taps on the control buttons. Play, pause and stop need a connected service; previous
     * and next go to the service when it plays this playlist and otherwise only move the local
     * selection.
     */
    @Override
    public void onClick(View view) {

        if (view != null) {

            int viewId = view.getId();

            // Play hands this playlist to the service and starts it at the current index, or 0
            // when there is no playlist.
            if (viewId == R.id.play) {

                if (audioService != null) {

                    audioService.setPlaylist(playlist);
                    audioService.restartCount = 0;

                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    startIntent.putExtra("com.mivorio.dev691213.app840548.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.mivorio.dev691213.app840548.extra.PLAYER_TYPE", 0);
                    startService(startIntent);

                    getEventName();

                    getActivityTitleForAnalytics();

                }

            } else if (viewId == R.id.pause) {

                if (audioService != null) {

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (viewId == R.id.stop) {

                if (audioService != null) {

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (viewId == R.id.prev) {

                // When the service plays another playlist or none, only the local selection steps
                // back and the list redraws; nothing starts playing.
                if (isPlayingThisPlaylist()) {

                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {

                    if (playlist != null) {

                        playlist.previous();
                        // update the view when called
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    else { Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); }

                }

            } else if (viewId == R.id.next) {

                if (isPlayingThisPlaylist()) {

                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {

                    if (playlist != null) {

                        playlist.next(Playlist.AdvanceType.MANUAL);
                        // update the view when called
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    else { Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); }

                }

            } else if (viewId == R.id.indicator_shuffle) {

                // Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));

            } else if (viewId == R.id.indicator_repeat) {

                // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {

                    case OFF:

                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:

                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:

                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:  break;
                }

            }

        }

    }

    /**
     * The item id is the track position, also for groups 11 to 19; an id of -1 goes to the
     * superclass. Cases whose conditions fail break to the final return true, so the event counts
     * as handled even when nothing happened.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int position = item.getItemId();

        if (position != -1) {

            int groupId = item.getGroupId();

            switch (groupId) {

                // Ringtone, notification and alarm follow one chain: without write-settings
                // access, requestWriteSettingsPermission asks for it first; with it,
                // requestStoragePermissionAndSet checks storage and calls setRingtoneOrSound.
                case Audio556352.MENU_GROUP_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) requestStoragePermissionAndSet(REQUEST_RINGTONE, position);
                        else requestWriteSettingsPermission(REQUEST_RINGTONE, position);
                    }
                    break;

                case Audio556352.MENU_GROUP_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings())  requestStoragePermissionAndSet(REQUEST_NOTIFICATION, position);
                        else requestWriteSettingsPermission(REQUEST_NOTIFICATION, position);
                    }
                    break;

                case Audio556352.MENU_GROUP_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings())  requestStoragePermissionAndSet(REQUEST_ALARM, position);
                        else requestWriteSettingsPermission(REQUEST_ALARM, position);
                    }
                    break;

                case Audio556352.MENU_GROUP_SHARE:
                    if (shareMenuEnabled) {
                        // share the selected track
                        Intent intent = null;

                        if (playlist != null) {

                            AudioItem audioItem = playlist.getItem(position);

                            if (audioItem != null) {

                                String message = buildNowPlayingText(audioItem);

                                // buildNowPlayingText returns an empty string when the item has
                                // neither title nor uri, and the share then falls back to the app
                                // title.
                                if (message.length() == 0) {

                                    message = getString(R.string.listening_to, AppTitleHelper.getTitle(this, brandNameId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {

                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }

                        } else {

                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {

                            startActivity(intent);
                        }

                    }

                    break;


                // The track is stored and the progress dialog shown; onPrepareDialog for that
                // dialog starts the fetch.
                case Audio556352.MENU_GROUP_GET_TRACK_INFO:
                    if (playlist != null) {

                        AudioItem audioItem;

                        if ((audioItem = playlist.getItem(position)) != null) {

                            audioItem.type.isLiveStream();

                            trackInfoItem = audioItem;
                            showDialog(GET_TRACK_INFO_DIALOG);

                        }

                    }

                    break;

                // Download, then play once cached: the play request travels as a PendingIntent
                // handed to the cache service.
                case 11:
                    // download the track and play it once cached
                    if (playlist != null) {

                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {

                            // A fresh request code keeps this PendingIntent from being matched
                            // with an earlier one for the same component and action, since
                            // differing extras alone don't distinguish PendingIntents.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;

                            // The play intent names AudioService and its play action literally, so
                            // it doesn't depend on audioService being connected.
                            Intent playIntent = new Intent("com.mivorio.dev691213.app840548.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev691213.app840548.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev691213.app840548.extra.PLAYER_TYPE", 0);

                            if (currentPlaylist != null) {

                                playIntent.putExtra("com.mivorio.dev691213.app840548.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            playIntent.putExtra("com.mivorio.dev691213.app840548.extra.PLAYLIST_MANAGER_PREFIX", Audio556352_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {

                                playIntent.putExtra("com.mivorio.dev691213.app840548.extra.TITLE", title);
                            }

                            // A second PendingIntent, with its own request code, carries a load
                            // request for this screen's playlist JSON file.
                            Intent loadIntent = Audio556352_PlaylistManager.createLoadIntent(this, "Audio556352_playlist.json");
                            playIntent.putExtra("com.mivorio.dev691213.app840548.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                            // A missing PendingIntent is reported and the event still counts as
                            // handled.
                            if (autoplayIntent == null) {

                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }

                            // A bound cache service takes the request directly; otherwise the same
                            // request goes out as a DOWNLOAD intent that starts the service.
                            if (cacheService != null) {

                                cacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                            }
                            else {

                                Intent downloadIntent = new Intent("com.mivorio.dev691213.app840548.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev691213.app840548.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev691213.app840548.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev691213.app840548.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }

                    }

                    break;

                // Download without autoplay, directly when bound or else by a DOWNLOAD intent with
                // AUTOPLAY false; live streams and non-cacheable items are skipped.
                case 12:
                    // download the track
                    if (playlist != null) {

                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {

                            if (cacheService != null) {

                                cacheService.downloadFile(audioItem.uri);
                                return true;
                            }

                            Intent downloadIntent = new Intent("com.mivorio.dev691213.app840548.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev691213.app840548.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev691213.app840548.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                            return true;
                        }

                    }

                    break;

                // Cancelling needs the bound cache service; there is no intent path here.
                case 13:
                    // stop downloading the track
                    if (playlist != null && cacheService != null) {

                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {

                            cacheService.cancelDownload(audioItem.uri);
                            return true;
                        }

                    }

                    break;

                // Both groups play the track at the position.
                case 14:
                case 15:

                    playTrackAt(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;

                // Pause and stop act only when the service plays this playlist and the position is
                // its current track; restart count and resume flag are reset before the command is
                // sent.
                case 16:
                    // pause the current track
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {

                        audioService.restartCount = 0;
                        audioService.setShouldResume(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        return true;
                    }

                    break;

                case 17:
                    // stop the current track
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {

                        audioService.restartCount = 0;
                        audioService.setShouldResume(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        return true;
                    }

                    break;

                // Rewind: for the service's current track the player seeks to 0 and the stored
                // position is reset; for any other track only the stored cache position is reset,
                // which needs the cache service.
                case 18:
                    // rewind the track to the start
                    if (audioService != null && playlist != null) {

                        boolean changed = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {

                            audioService.restartCount = 0;
                            audioService.setShouldResume(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {

                                cacheService.setPlaybackPosition(playlist.getUri(position), 0);
                            }

                            changed = true;

                        } else if (cacheService != null) {

                            cacheService.setPlaybackPosition(playlist.getUri(position), 0);
                            changed = true;
                        }

                        if (changed) {

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {

                                adapter.notifyDataSetChanged();
                                return true;
                            }

                        }

                    }

                    break;

                // Deletes the cached file, directly when bound, else by a DELETE intent to the
                // cache service.
                case 19:
                    // delete the cached file
                    if (playlist != null) {

                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {

                            if (cacheService != null) {

                                cacheService.deleteCachedFile(audioItem.uri);
                                return true;
                            }

                            Intent deleteIntent = new Intent("com.mivorio.dev691213.app840548.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev691213.app840548.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                            return true;
                        }

                    }

                    break;

                default:
                    return super.onContextItemSelected(item);

            }

        }

        else { return super.onContextItemSelected(item); }

        return true;
    }

    /**
     * Inflates the controls, wires the buttons, restores saved state, then either starts a
     * playlist load or builds the playlist from resources. Binding to the services waits for
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio556352_activity_title);

        // The controls layout replaces the stub; NO_ID as inflated id lets the inflated root keep
        // its own id. If inflation yields no view the stub is hidden.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

        if (viewStub != null) {

            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();

            if (inflated == null) viewStub.setVisibility(View.GONE);
        }

        // play and pause are cached in fields for updatePlayPauseButtons; the other buttons only
        // need the listener.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {

            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {

            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton) findViewById(R.id.prev);

        if (prev != null) {

            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);

        if (next != null) {

            next.setOnClickListener(this);
        }


        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {

            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {

            repeatIndicator.setOnClickListener(this);
        }


        // The layout must contain R.id.recycler, as several methods call recyclerView.getAdapter()
        // without a null check. setHasFixedSize tells RecyclerView that item changes don't alter
        // its own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (this.brandNameId == -1) {

            this.brandNameId = AppTitleHelper.getAppNameResId(this);
        }

        boolean startLoading = false;

        // Restores the track-info state, title text and the spinner and refresh flags; a dialog
        // that was showing, or a fetch in progress, sets startLoading.
        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            startLoading = showingTrackInfo;

            // The key "LastBad7Html" must be spelled exactly as in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (trackInfoItem != null) startLoading = true;

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {

                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }

        Intent intent = getIntent();

        // AutoPlayTrack is read only on a fresh start, so a rotation doesn't replay the track.
        if (intent != null && savedInstanceState == null) {

            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);

        }

        playOnFirstLoad = false;

        // If the manager is already loading, no second request is sent and its result arrives as a
        // broadcast to PlaylistManagerReceiver.
        if (!Audio556352_PlaylistManager.isLoading(this)) {

            // Expandability is decided from the resource arrays of track types and files.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio556352_track_types, R.array.Audio556352_track_files);

            if (playlistExpandable) {

                needRefreshAction = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day; a restored dialog or pending fetch
                // passes 0 instead. The value reaches the manager as MAX_AGE_MILLISECS.
                long maxAgeMillis = !showingTrackInfo && !startLoading ? 86400000L : 0L;
                loadPlaylist(maxAgeMillis);
            }
            else {

                // build the playlist from the resources
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

                // The same path is used by expandPlaylist.
                playlistExpander.path = "Audio556352/playlist_840548_691213_556352";

                Playlist.PlaylistExpander resourceExpander = playlistExpander
                        .fromResources(this, R.array.Audio556352_track_files, R.array.Audio556352_track_titles, R.array.Audio556352_track_descriptions, R.array.Audio556352_track_types);

                // A resource-built playlist starts with the stored shuffle and repeat modes and
                // records this class as its owner.
                resourceExpander.creationMode = Playlist.PlaylistCreationMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = this.getClass().getName();
                playlist = resourceExpander.build();

                refreshList();
            }

        }
        else {

            // While the manager is busy, a fresh start recomputes expandability; a restored
            // instance keeps its saved flags.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio556352_track_types, R.array.Audio556352_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio556352_PlaylistManager.isExpanding(this)) {

                startRefreshSpinner();
            }

        }

        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));


        // The display rotation at creation is kept in initialRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) initialRotation = display.getRotation();

        // White asks applyToolbarColor to take colors from the toolbar theme; onToolbarSwatchReady
        // calls it again with the swatch's default color.
        applyToolbarColor(0xffffffff);

    }

    /**
     * Creates the two managed dialogs. showDialog reuses a created dialog until removeDialog
     * discards it, which is why the fetch paths call removeDialog before showing again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {

            case GET_TRACK_INFO_DIALOG: {

                ProgressDialog dialog = new ProgressDialog(this);

                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);

                // Cancelling the progress dialog stops the fetch, forgets the item and removes the
                // dialog so the next request creates a fresh one; with no task running, cancelling
                // changes none of these fields.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                        if (trackInfoTask != null) {

                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG);
                        }

                    }

                });

                return dialog;

            }

            case TRACK_INFO_DIALOG:

                // The view is kept in a field so onPrepareDialog can fill it on every show.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int button) {

                                // Closing either way clears showingTrackInfo, so the dialog isn't
                                // reopened after rotation.
                                showingTrackInfo = false;
                            }

                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {

                                showingTrackInfo = false;
                            }

                        })
                        .create();

            default:
                return super.onCreateDialog(id);
        }

    }

    /**
     * Inflates the options menu; the refresh item is kept only when needRefreshAction is set, and
     * a spinner request made before the menu existed starts once refreshMenuItem is available.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = this.getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionEnabled) {

            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {

                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {

                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }

            }

        } else {

            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {

            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)  startRefreshSpinner();

        }
        else {

            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    }


    /**
     * Cancels any fetch, forgets the pending item and the service reference, and stops the blink
     * timer before the superclass teardown.
     */
    @Override
    protected void onDestroy() {

        if (trackInfoTask != null) {

            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;

        audioService = null;

        blinkTimer.stop();

        super.onDestroy();
    }

    /**
     * Items handled here return true; shuffle items, repeat items without a playlist and unknown
     * ids also go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean wasContentHandled = true;

        switch (item.getItemId()) {

            case R.id.stop:

                if (audioService != null) {

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;

            // The shuffle items set the mode but leave wasContentHandled false, so the superclass
            // also sees the item.
            case R.id.shuffle_mode_on:

                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

                wasContentHandled = false;
                break;

            case R.id.shuffle_mode_off:

                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                wasContentHandled = false;
                break;

            case R.id.repeat_mode_off:

                if (playlist != null) setRepeatMode(Playlist.RepeatMode.OFF, null);
                else wasContentHandled = false;

                break;

            case R.id.repeat_mode_single:

                if (playlist != null) setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else wasContentHandled = false;

                break;

            case R.id.repeat_mode_all:

                if (playlist != null) setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else wasContentHandled = false;

                break;

            // With a loaded track the message comes from the service's now-playing text plus the
            // uri of a remote item; otherwise from the selected track of the local playlist; an
            // empty message falls back to the app title. Example: title "Song" on a remote item
            // gives the listening_to text for "Song", then a space and the uri.
            case R.id.share:

                String message = "";

                if (audioService != null && audioService.isTrackLoaded()) {

                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {

                        message = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isRemote()) {

                        if (message.length() > 0)  message += ' ';

                        message += currentItem.uri;
                    }

                } else {

                    if (playlist != null && playlist.getCurrentIndex() != -1) {

                        // share the currently selected track
                        message = buildNowPlayingText(playlist.getCurrentItem());
                    }

                }

                if (message.length() == 0) {

                    message = getString(R.string.listening_to, AppTitleHelper.getTitle(this, brandNameId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);

                break;

            // The current scroll position is saved before the list is rebuilt.
            case R.id.refresh:

                savePlaylistState();
                expandPlaylist();

                getEventName();

                getActivityTitleForAnalytics();

                break;

            case R.id.goto_current_track:

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            default:
                wasContentHandled = false;
                break;

        }

        return wasContentHandled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves list scroll position, player state and current track each time the activity pauses.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();

        retainingInstance = false;
        
    }

    /**
     * Fills TRACK_INFO_DIALOG from the track fields each time it is shown, and starts a fetch each
     * time GET_TRACK_INFO_DIALOG is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {

            if (showingTrackInfo && trackInfoView != null) {

                TextView textView;
                // hide and show things based on whether or not they are being used
                View headingView;
                View lineView;

                // The title section stays visible in all cases, with a placeholder string when the
                // title is empty.
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {
                    // show a message when the title is empty
                    textView.setText((trackTitle != null && trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title));
                }

                // Artist, album, year, stream status and description each have a heading, a line
                // view and a text; an empty or null value hides all three. fillTrackInfo sets
                // artist, album and year to empty strings, so those sections are hidden after a
                // fetch.
                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackArtist != null && trackArtist.length() > 0) {

                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);

                    if (textView != null) {

                        textView.setText(trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }

                } else {

                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);

                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackAlbum != null && trackAlbum.length() > 0) {

                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);

                    if (textView != null) {

                        textView.setText(trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }

                } else {

                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);

                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackYear != null && trackYear.length() > 0) {

                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);

                    if (textView != null) {

                        textView.setText(trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }

                } else {

                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);

                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackShoutcast != null && trackShoutcast.length() > 0) {

                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);

                    if (textView != null) {

                        textView.setText(trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }

                } else {

                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);

                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackDescription != null && trackDescription.length() > 0) {

                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);

                    if (textView != null) {

                        textView.setText(trackDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted rather than applied directly, so it runs after the
                        // current pass once the text is in place.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {

                            // restore the saved scroll position
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });

                        }

                    }

                } else {

                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);

                }

            }

        }
        else if (id == GET_TRACK_INFO_DIALOG) {

            // A live stream has its metadata fetched unless its uri equals lastBadHtml, in which
            // case empty info is shown at once. Other items use AssetTrackInfoTask for assets and
            // UrlTrackInfoTask otherwise.
            final AudioItem item = trackInfoItem;

            if (item != null) {

                if (item.type.isLiveStream()) {

                    if (isNewHtml(item.uri)) {

                        trackInfoItem = item;

                        // The listener receives the metadata; showTrackInfo clears the fetch
                        // fields and posts the dialog change.
                        LiveStreamMetadataTask.ResultListener listener = new LiveStreamMetadataTask.ResultListener() {

                            @Override
                            public void onResult(AudioData info) {

                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String uri, int code) {

                                // An error only records the uri, so the next request for the same
                                // stream skips the fetch.
                                lastBadHtml = item.uri;
                            }

                        };

                        LiveStreamMetadataTask task = new LiveStreamMetadataTask(listener);

                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;

                    }

                    showTrackInfo(item, AudioData.empty());
                    return;

                }

                trackInfoItem = item;

                // The TrackInfo result is not read: showTrackInfo receives AudioData.empty(), so
                // the dialog shows the item's own title and description.
                TrackInfoListener listener = new TrackInfoListener() {

                    @Override
                    public void onTrackInfo(TrackInfo info) {

                        showTrackInfo(item, AudioData.empty());
                    }

                };

                if (item.isAsset()) {

                    AssetTrackInfoTask task = new AssetTrackInfoTask(listener);

                    trackInfoTask = task;

                    try {

                        String fileName = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // The asset path joins folder and file name: folder "tracks" with uri
                        // "a.mp3" gives "tracks/a.mp3"; a null or empty folder leaves "a.mp3".
                        String filePath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;

                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                        return;

                    } catch (IOException e) {

                        // If the asset can't be opened, the fetch state is cleared and the dialog
                        // swap is posted to the handler, showing empty info for the item.
                        e.printStackTrace();

                        trackInfoTask = null;
                        trackInfoItem = null;

                        if (handler != null) {

                            handler.post(new Runnable() {

                                @Override
                                public void run() {

                                    removeDialog(GET_TRACK_INFO_DIALOG);
                                    showTrackInfo(item, AudioData.empty());
                                }

                            });

                        }

                        return;
                    }

                }

                UrlTrackInfoTask task = new UrlTrackInfoTask(listener);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;

            }

            // With no item to fetch, the progress dialog is removed on a posted runnable, after
            // this preparation call has returned.
            if (handler != null) {

                handler.post(new Runnable() {

                    @Override
                    public void run() {

                        removeDialog(GET_TRACK_INFO_DIALOG);
                    }

                });
            }

        }

    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes before the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleModeMenuItem != null) {

            SubMenu shuffleModeSubmenu = shuffleModeMenuItem.getSubMenu();

            if (shuffleModeSubmenu != null) {

                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem selected = shuffleModeSubmenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (selected != null) selected.setChecked(true);
            }

        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatModeMenuItem != null) {

            SubMenu repeatModeSubmenu = repeatModeMenuItem.getSubMenu();

            if (repeatModeSubmenu != null) {

                Playlist.RepeatMode repeatMode = getRepeatMode();
                int selectedId = R.id.repeat_mode_off;

                switch (repeatMode) {

                    case OFF:

                        selectedId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:

                        selectedId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:

                        selectedId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem selected = repeatModeSubmenu.findItem(selectedId);

                if (selected != null) selected.setChecked(true);
            }

        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the pending type sent by requestStoragePermissionAndSet, mapped here to
     * a RingtoneManager type for pendingTrackIndex. An empty grantResults, as after an interrupted
     * request, sets nothing. The pending fields are cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {

            case REQUEST_RINGTONE:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // The second argument picks the kind of sound, as a RingtoneManager type, the
                    // same types getRingtoneTypeName takes.
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case REQUEST_NOTIFICATION:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case REQUEST_ALARM:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:

                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;

    }

    /**
     * On return to the screen an expandable playlist follows the manager's last status: EXPANDED
     * starts a new expansion, SAVED a load with the one-day age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {

            AdManager.resumeAds();

            PlaylistStatus status = Audio556352_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {

                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {

                loadPlaylist(86400000L);
            }

        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Only marks that the instance is being retained; the returned object comes from the
     * superclass.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The scroll position is taken from the live dialog view
     * only while the info dialog shows; otherwise no scroll key is written and onCreate falls back
     * to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);

        AudioItem item = trackInfoItem;

        if (item != null) {

            savedInstanceState.putParcelable("GettingTrackInfo", item);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {

            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {

                trackInfoScrollY = scrollView.getScrollY();

                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }

        }

        savedInstanceState.putString("TrackInfoTitle", this.trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);

    }

    /**
     * Binds both services and registers the three receivers, each step undone in onStop.
     * refreshPlaybackUi at the end shows the idle state until the audio connection arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {

            bindRequested = true;

            // Binding with BIND_AUTO_CREATE creates the service if needed; bindRequested blocks a
            // second bind before onServiceConnected runs.
            Intent startIntent = new Intent("com.mivorio.dev691213.app840548.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev691213.app840548.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);

        }
        // cacheBound takes bindService's return value, which reports whether the bind request was
        // accepted, not that the connection has arrived.
        if (!cacheBound) cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {

            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev691213.app840548.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev691213.app840548.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev691213.app840548.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev691213.app840548.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev691213.app840548.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) localBroadcast.registerReceiver(audioServiceReceiver, intentFilter);

        }

        if (ringtoneReceiver == null) {

            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev691213.app840548.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev691213.app840548.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) localBroadcast.registerReceiver(ringtoneReceiver, intentFilter);

        }

        if (playlistReceiver == null) {

            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev691213.app840548.Audio556352.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("com.mivorio.dev691213.app840548.Audio556352.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev691213.app840548.Audio556352.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev691213.app840548.Audio556352.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev691213.app840548.Audio556352.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) localBroadcast.registerReceiver(playlistReceiver, intentFilter);

        }

        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache pass,
     * unbinds and unregisters, and drops cached views. audioService keeps its reference until
     * onDestroy.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio556352_PlaylistManager.isSaving(this)) {

            savePlaylist();
        }

        if (cacheTask != null) {

            cacheTask.cancel(true);
            cacheTask = null;
        }

        // bindRequested covers a bind whose connection never arrived, so that binding is released
        // too.
        if (serviceBound || bindRequested) {

            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) { unbindService(cacheConnection); cacheBound = false; }

        if (audioServiceReceiver != null) {

            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {

            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {

            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // titleView and seekBar are looked up again on their next use.
        titleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * A white swatch means no usable color: the controls background is left as is, but the toolbar
     * color pass runs either way with the default color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int defaultColor) {

        if (swatchColor != 0xffffffff) {

            toolbarColor = swatchColor;

            LinearLayout content = (LinearLayout) findViewById(R.id.music_controls);

            if (content != null) {

                content.setBackgroundColor(toolbarColor);
            }

        }

        applyToolbarColor(defaultColor);

    }

    @Override
    protected void onUserLeaveHint () {

    }

    @Override
    protected void setContentView() {

        setContentView(R.layout.audio_main);
    }

    /**
     * Negative positions are ignored; any other position plays that track.
     */
    @Override
    public final void onItemClick(int position) {

        if (position < 0)  return;

        playTrackAt(position);
        getEventName();

        getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTitleForAnalytics() {

        return getString(R.string.Audio556352_activity_title);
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


    @Override
    protected boolean isParentReachable() {

        return parentReachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {

        return true;
    }

    /**
     * White is the signal to take the foreground color of the toolbar theme; any other value is
     * used directly, and with white and no theme activeColor keeps its previous value, 0xdfffffff
     * at first. inactiveColor starts equal to activeColor and is derived from the theme when one
     * exists. Transport buttons, title and times get activeColor; shuffle and repeat get
     * inactiveColor until their update methods recolor them.
     */
    private void applyToolbarColor(int defaultColor) {

        if (defaultColor == 0xffffffff) {

            // use the toolbar theme's color if there is one
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (theme != 0) {

                defaultColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, theme));
                activeColor = defaultColor;
            }

        } else { this.activeColor = defaultColor; }

        inactiveColor = activeColor;

        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (theme != 0)  inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), activeColor);

        ImageView iv = (ImageView) findViewById(R.id.play);

        if (iv != null) iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView) findViewById(R.id.pause);

        if (iv != null) iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView titleText = (TextView) findViewById(R.id.track_title);

        if (titleText != null) titleText.setTextColor(activeColor);

        TextView currentTimeText = (TextView) findViewById(R.id.time_current);

        if (currentTimeText != null) currentTimeText.setTextColor(activeColor);

        iv = (ImageView) findViewById(R.id.prev);

        if (iv != null) iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView) findViewById(R.id.next);

        if (iv != null) iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView) findViewById(R.id.indicator_shuffle);

        if (iv != null) iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView) findViewById(R.id.indicator_repeat);

        if (iv != null) iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        TextView totalTimeText = (TextView) findViewById(R.id.time_total);

        if (totalTimeText != null) totalTimeText.setTextColor(activeColor);

    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Maps a RingtoneManager type to its display name for the error toasts.
     */
    private String getRingtoneTypeName(int ringtoneType) {

        int messageId;

        switch (ringtoneType) {

            case RingtoneManager.TYPE_RINGTONE:  messageId = R.string.ringtone;  break;
            case RingtoneManager.TYPE_ALARM:  messageId = R.string.alarm_sound;  break;
            case RingtoneManager.TYPE_NOTIFICATION:  messageId = R.string.notification_sound;  break;
            // Only these three types are accepted; any other type throws.
            default:  throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(messageId);
    }


    /**
     * True for a non-null uri other than the last one whose metadata fetch failed.
     */
    private boolean isNewHtml(String uri) {

        return uri != null && !uri.equals(lastBadHtml);
    }


    /**
     * A missing TelephonyManager counts as available; only a device reporting PHONE_TYPE_NONE is
     * treated as having no phone.
     */
    private boolean isPhoneAvailable() {

        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // devices without telephony report PHONE_TYPE_NONE
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

    }


    /**
     * True only with a connected service, a playlist, and isSamePlaylist agreeing on the service's
     * playlist.
     */
    private boolean isPlayingThisPlaylist() {

        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }


    /**
     * Second step of the sound-setting chain. Without storage permission it asks for it, after a
     * confirmation dialog when a rationale should be shown, using the pending type as request code
     * so onRequestPermissionsResult can continue; with the permission it calls setRingtoneOrSound
     * at once and clears the pending fields.
     */
    private void requestStoragePermissionAndSet(int pendingPermissionType, int pendingTrackIndex) {

        // remember the request so it can be continued after the permission is granted
        this.pendingPermissionType = pendingPermissionType;
        this.pendingTrackIndex = pendingTrackIndex;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {

                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        switch (id) {

                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the stored pending type, 1 to 3.
                                ActivityCompat.requestPermissions(Audio556352.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio556352.this.pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio556352.this.pendingPermissionType = -1;
                                Audio556352.this.pendingTrackIndex = -1;
                                break;
                            default:
                                Audio556352.this.pendingPermissionType = -1;
                                Audio556352.this.pendingTrackIndex = -1;
                                break;
                        }

                    }

                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                        // cancel request
                        Audio556352.this.pendingPermissionType = -1;
                        Audio556352.this.pendingTrackIndex = -1;
                    }

                });

            }
            else { ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType); }

        }

        else {  // permission already granted

            switch (this.pendingPermissionType) {

                case REQUEST_RINGTONE:   setRingtoneOrSound (this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);  break;
                case REQUEST_NOTIFICATION:  setRingtoneOrSound (this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);  break;
                case REQUEST_ALARM:  setRingtoneOrSound (this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);  break;
                default:  break;
            }

            // clear the pending type
            this.pendingPermissionType = -1;
            this.pendingTrackIndex = -1;
        }

    }


    /**
     * First step of the chain: remembers the request and, after confirmation, opens the system
     * page that grants this package write-settings access; onActivityResult resumes on
     * REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int pendingPermissionType, int pendingTrackIndex) {

        // remember the request so it can be continued once the settings permission is granted
        this.pendingPermissionType = pendingPermissionType;
        this.pendingTrackIndex = pendingTrackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {

                switch (id) {

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        intent.setData(Uri.parse("package:com.mivorio.dev691213.app840548"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio556352.this.pendingPermissionType = -1;
                        Audio556352.this.pendingTrackIndex = -1;
                        break;
                    default:
                        Audio556352.this.pendingPermissionType = -1;
                        Audio556352.this.pendingTrackIndex = -1;
                        break;
                }

            }

        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {

                Audio556352.this.pendingPermissionType = -1;
                Audio556352.this.pendingTrackIndex = -1;
            }

        });

    }


    /**
     * One listener serves both buttons, so callers tell them apart by the button id.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }


    /**
     * Null or empty messages show nothing.
     */
    private void showToast(String message) {

        if (message != null && message.length() > 0) {

            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }

        }

    }


    /**
     * For live stream metadata the title gains the current song after two line separators, and the
     * stream section lists status, listeners, peak, maximum and bitrate on separate lines; item
     * "Radio" with song "Tune" gives "Radio", two separators, "Tune". For null or
     * AudioData.empty() only the item title is kept and the stream section is empty. Artist, album
     * and year are cleared either way and the description comes from the item.
     */
    private void fillTrackInfo(AudioItem item, AudioData info) {

        String nl;

        // The comparison with AudioData.empty() is by identity.
        if (info != null && info != AudioData.empty()) {

            nl = System.getProperty("line.separator");

            trackTitle = info.getSongTitle().length() > 0 ? item.title + nl + nl + info.getSongTitle() : item.title;

            String statusString = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            String currentListeners = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
            String peakListeners = getString(R.string.metadata_peak_listeners, info.peakListeners);
            String maxListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
            String bitrate = getString(R.string.metadata_bitrate, info.bitrate);

            trackShoutcast = statusString + nl + currentListeners + nl + peakListeners + nl + maxListeners + nl + bitrate;

        }
        else {

            trackTitle = item.title;
            trackShoutcast = "";
        }

        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }


    /**
     * Clears the fetch fields at once, then posts the dialog swap: the progress dialog is removed,
     * the fields filled, the scroll reset and the info dialog shown.
     */
    void showTrackInfo(final AudioItem item, final AudioData info) {

        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {

            handler.post(new Runnable() {

                @Override
                public void run() {

                    removeDialog(GET_TRACK_INFO_DIALOG);

                    fillTrackInfo(item, info);

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(TRACK_INFO_DIALOG);

                    isNewHtml(item.uri);

                }

            });

        }

    }


    /**
     * Builds a playlist with this screen's path, modes and owner, hands it to the manager, then
     * asks the manager to expand it from the resource arrays and save it to the JSON file. The
     * result arrives as PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING, both of which stop the
     * spinner started here.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.mivorio.dev691213.app840548.Audio556352.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio556352_PlaylistManager.class);

        Playlist.PlaylistExpander creator = new Playlist.PlaylistExpander(this);

        creator.path = "Audio556352/playlist_840548_691213_556352";
        creator.creationMode = Playlist.PlaylistCreationMode.AUTOMATIC;
        creator.shuffleMode = getShuffleMode();
        creator.repeatMode = getRepeatMode();
        creator.ownerClassName = this.getClass().getName();

        Audio556352_PlaylistManager.setCurrentPlaylist( creator.build() );

        intent.putExtra("com.mivorio.dev691213.app840548.PlaylistManager.extra.FILES_RES_ID", R.array.Audio556352_track_files);
        intent.putExtra("com.mivorio.dev691213.app840548.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio556352_track_titles);
        intent.putExtra("com.mivorio.dev691213.app840548.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio556352_track_descriptions);
        intent.putExtra("com.mivorio.dev691213.app840548.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio556352_track_types);
        intent.putExtra("com.mivorio.dev691213.app840548.PlaylistManager.extra.FILENAME", "Audio556352_playlist.json");
        intent.putExtra("com.mivorio.dev691213.app840548.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshSpinner();
    }


    /**
     * Asks the manager to load the JSON playlist with the given age limit in milliseconds; the
     * answer is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {

        Intent intent = new Intent("com.mivorio.dev691213.app840548.Audio556352.PlaylistManager.action.LOAD", null, this, Audio556352_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev691213.app840548.PlaylistManager.extra.FILENAME", "Audio556352_playlist.json");
        intent.putExtra("com.mivorio.dev691213.app840548.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }


    /**
     * The manager saves whatever it holds as current playlist, so that is set before the request
     * starts.
     */
    private void savePlaylist() {

        Intent intent = new Intent("com.mivorio.dev691213.app840548.Audio556352.PlaylistManager.action.SAVE", null, this, Audio556352_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev691213.app840548.PlaylistManager.extra.FILENAME", "Audio556352_playlist.json");

        Audio556352_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }


    // hands a newly loaded playlist to the service, keeping the service's current track selected
    private void attachPlaylistToService(Playlist newPlaylist) {

        // When the service holds a playlist that doesn't match but isSamePlaylist accepts, the new
        // playlist's current index follows the service: its own index if that points at the
        // service's current item, else a search in the new playlist by item and then by uri.
        // Example: service index -1 and current item at position 6 of the new list make 6 current.
        if (audioService != null && newPlaylist != null) {

            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {

                Playlist.prepareSync();

                if (!servicePlaylist.matches(playlist)) {

                    // A different playlist leaves the service untouched: the method returns before
                    // setPlaylist.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) return;

                    int index = servicePlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {

                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {

                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1) index = newPlaylist.indexOf(currentItem.uri);
                        }
                        else { index = -1; }

                    }

                    if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
                }

                // The new playlist takes over the service's player state.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.restartCount = 0;
        }

    }


    /**
     * Creates the adapter on first use or swaps in the current playlist, scrolls to the row saved
     * by savePlaylistState, then handles any pending autoplay.
     */
    private void refreshList() {

        if (recyclerView == null)  return;

        if (recyclerView.getAdapter() == null) {

            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio556352));

        }
        else {

            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

            if (adapter != null)  adapter.setPlaylist(playlist);
        }

        SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);

        if (sharedPref != null) {

            int listIndex = sharedPref.getInt("listIndex", 0);

            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }


        if (playlist != null && audioService != null) {

            if (autoPlayTrack >= 0) {

                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());

                // Autoplay starts only when the service is stopped or paused on another playlist;
                // either way the request is consumed.
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) playTrackAt(autoPlayTrack);

                autoPlayTrack = -1;
                playOnFirstLoad = false;

            }
            else if (playOnFirstLoad) {

                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) playTrackAt(0);

                playOnFirstLoad = false;
            }

        }

    }


    /**
     * Named preferences holding REPEAT_MODE and PLAYLIST_MODE, separate from the activity-private
     * preferences used for the list position.
     */
    private SharedPreferences getAppPreferences() {

        return getSharedPreferences("com.mivorio.dev691213.app840548.AudioActivity", MODE_PRIVATE);
    }


    /**
     * The stored name wins, defaulting to OFF; the playlist and service are consulted only if
     * getAppPreferences returns null. A stored value that isn't a RepeatMode name makes valueOf
     * throw.
     */
    private Playlist.RepeatMode getRepeatMode() {

        SharedPreferences prefs = getAppPreferences();

        // check for a saved state, then the playlist, then the service
        Playlist.RepeatMode repeatMode = prefs != null ? Playlist.RepeatMode.valueOf( prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()) ) : null;

        if (repeatMode == null) {

            if (playlist != null)  repeatMode = playlist.repeatMode;

            else {

                if (audioService != null)  repeatMode = audioService.getRepeatMode();
                else { repeatMode = Playlist.RepeatMode.OFF; }
            }

        }

        return repeatMode;
    }


    /**
     * The stored name wins, defaulting to SEQUENTIAL; the playlist and service are consulted only
     * if getAppPreferences returns null. A stored value that isn't a ShuffleMode name makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        SharedPreferences prefs = getAppPreferences();

        // check for a saved state, then the playlist, then the service
        Playlist.ShuffleMode shuffleMode =  prefs != null ? Playlist.ShuffleMode.valueOf( prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;

        if (shuffleMode == null) {

            if (playlist != null)  shuffleMode = playlist.shuffleMode;

            else {

                if (audioService != null)  shuffleMode = audioService.getShuffleMode();
                else { shuffleMode = Playlist.ShuffleMode.SEQUENTIAL; }
            }

        }

        return shuffleMode;
    }


    /**
     * Stores the first fully visible row (0 if none) and, with a playlist, its player state name
     * and current index in the activity-private preferences; commit writes synchronously.
     */
    private void savePlaylistState() {

        if (layoutManager != null) {

            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisible == RecyclerView.NO_POSITION) firstVisible = 0;

            SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);

            if (sharedPref != null) {

                SharedPreferences.Editor editor = sharedPref.edit();

                if (editor != null) {

                    editor.putInt("listIndex", firstVisible);

                    if (playlist != null) {

                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }

            }

        }

    }


    /**
     * For this playlist with a loaded track, the seek bar max is the duration, progress and times
     * come from the service with -1 shown as 0:00, and progressUpdater is scheduled one second
     * ahead while playing. Otherwise the seek bar is disabled and all controls reset to the
     * no_track state.
     */
    private void refreshPlaybackUi() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {

            if (audioService != null && isPlayingThisPlaylist()) {

                seekBar.setEnabled(true);

                if (audioService.isTrackLoaded()) {

                    seekBar.setMax(audioService.getDuration());

                    // The service's text replaces the title only when none is showing: no cached
                    // title view, no status text, or the no_track text.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {

                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    String currentTime = "0:00";

                    if (position != -1) {

                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);

                    }
                    else { seekBar.setProgress(0); }

                    setCurrentTimeText(currentTime);

                    int duration = audioService.getDuration();

                    String totalTime = "0:00";

                    if (duration != -1)  totalTime = TimeFormatter.format(duration);

                    setTotalTimeText(totalTime);

                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
                } else {  seekBar.setProgress(0);  }

                // The listener is set again on every call; only touch changes seek the player, so
                // programmatic setProgress calls don't feed back into seekTo.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {

                        if (fromTouch && audioService != null) {

                            if (isPlayingThisPlaylist()) audioService.seekTo(progress);

                            setCurrentTimeText(TimeFormatter.format(progress));

                        }

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }

                });

                updatePlayPauseButtons(audioService.isPlaying());

            }
            else {

                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlink();

                // update the adapter
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) adapter.notifyDataSetChanged();

            }

        }

    }


    /**
     * Exactly one of play and pause is visible; pause shows only while the player is playing this
     * playlist.
     */
    private void updatePlayPauseButtons(boolean playerIsPlaying) {

        boolean showPause = playerIsPlaying ? isPlayingThisPlaylist() : false;

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {

            if (showPause) {  playButton.setVisibility(View.GONE);  }
            else {  playButton.setVisibility(View.VISIBLE);  }
        }


        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {

            if (showPause) {  pauseButton.setVisibility(View.VISIBLE);  }
            else {  pauseButton.setVisibility(View.GONE);  }
        }

    }


    /**
     * statusText is updated even when no title view is found.
     */
    private void setTrackTitle(String title) {

        statusText = title;

        if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);

        if (titleView != null) {

            titleView.setText(title);
        }

    }


    private void setTotalTimeText(String timeText) {

        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null) {

            totalTimeView.setText(timeText);
        }

    }


    private void setCurrentTimeText(String timeText) {

        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null) {

            currentTimeView.setText(timeText);
        }

    }


    /**
     * Title, then whichever of album, artist and year are present, comma-separated in parentheses,
     * then the uri for remote items; without a title, just the uri. "Song" with album "A" and year
     * "1999" gives "Song (A, 1999)"; "Song" alone stays "Song". The result is wrapped in the
     * listening_to string, or empty when nothing was found.
     */
    private String buildNowPlayingText(AudioItem audioItem) {

        String nowPlaying = "";

        if (audioItem != null) {

            String title = audioItem.title;

            if (title != null && title.length() > 0) {

                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean needAlbum = album != null && album.length() > 0;
                boolean needArtist = artist != null && artist.length() > 0;
                boolean needYear = year != null && year.length() > 0;

                if (needAlbum || needArtist || needYear) {

                    String msg = title + " (";

                    if (needAlbum) {

                        msg += album;

                        if (needArtist) {
                            msg += ", ";
                            msg += artist;
                        }

                        if (needYear) {
                            msg += ", ";
                            msg += year;
                        }

                    }
                    else {

                        if (needArtist) {
                            msg += artist;

                            if (needYear) {
                                msg += ", ";
                                msg += year;
                            }

                        }
                        else if (needYear) {

                            msg += year;
                        }

                    }

                    msg += ")";

                    title = msg;

                }

                if (audioItem.isRemote()) {

                    if (title.length() > 0) title += ' ';

                    title += audioItem.uri;
                }

                nowPlaying = title;
            }
            else {

                String uri = audioItem.uri;

                if (uri != null && uri.length() > 0)  nowPlaying = audioItem.uri;
            }

        }

        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }


    /**
     * Expands the refresh action view when the menu item exists; otherwise records the request so
     * onCreateOptionsMenu starts it.
     */
    private void startRefreshSpinner() {

        boolean startWhenReady = true;

        // use the menu item if it exists
        if (refreshMenuItem != null) {

            MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        }

        // otherwise start once the menu has been created
        startProgressWhenReady = startWhenReady;
    }


    /**
     * Also drops a request still waiting for the menu.
     */
    private void stopRefreshSpinner() {

        if (refreshMenuItem != null) {

            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }


    /**
     * Final step: external storage must be mounted, a playlist and a valid track must exist, the
     * track must not be a live stream, and a ringtone needs a phone; each failed check shows a
     * toast. Otherwise the item, folder and type go to SetRingtoneService.
     */
    private void setRingtoneOrSound(int positionInList, int ringtoneType) {

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            if (this.playlist != null) {

                AudioItem item = null;

                if (playlist.isValidIndex(positionInList)) {

                    item = playlist.getItem(positionInList);
                }

                if (item != null) {

                    if (item.type.isLiveStream()) {

                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();

                    } else if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {

                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {

                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev691213.app840548.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev691213.app840548.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev691213.app840548.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);

                    }

                } else {

                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

            } else {

                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {

            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();

        }

    }


    /**
     * Returns "audio_event".
     */
    private static String getEventName() {

        return "Audio".toLowerCase() + "_event";
    }


    /**
     * Selects the track, fetches it through the adapter and, with a connected service, hands over
     * the playlist and starts the play action for that index; titleView is dropped so it is found
     * again. If not yet bound, the same play intent is used to bind, else the UI refreshes now.
     * Without an adapter item or a service nothing plays, though the index is already set.
     */
    private void playTrackAt(int position) {

        if (playlist != null) playlist.setCurrentIndex(position);

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

        AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;

        if (audioItem != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.restartCount = 0;
            audioService.setShouldResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.mivorio.dev691213.app840548.extra.TRACK_INDEX", position);
            startService(intent);

            titleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }

        }

    }


    /**
     * Sets the operation mode (shuffle, sequential) for playback
     *
     * @param shuffleMode The mode to use.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String info) {

        // The local playlist takes the mode and is reshuffled at once when it is SHUFFLE.
        if (playlist != null) {

            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }

        // The service's playlist, if any, takes the same mode.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {

            servicePlaylist.shuffleMode = shuffleMode;

            // don't shuffle the service's copy again if it shares the shuffle with this playlist
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameShuffle(playlist))) {

                servicePlaylist.shuffle();
            }

        }

        updateShuffleIndicator(shuffleMode);

        // The mode is stored under PLAYLIST_MODE, which getShuffleMode reads first, so later
        // playlists start with it.
        SharedPreferences prefs = getAppPreferences();

        // store the state
        if (prefs != null) {

            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {

                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }

        }

        // Menu changes pass null and stay silent; button taps pass a message for the toast.
        if (info != null && info.length() > 0) showToast(info);
    }


    /**
     * Sets the operation mode (off, repeat all, repeat single) for playback
     *
     * @param repeatMode The mode to use.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String info) {

        // Service and local playlist take the mode, and the stored REPEAT_MODE makes later
        // playlists start with it.
        if (audioService != null)  audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getAppPreferences();

        // store the state
        if (prefs != null) {

            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {

                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }

        }

        if (info != null && info.length() > 0) showToast(info);
    }


    /**
     * SEQUENTIAL shows the shuffle icon in inactiveColor; SHUFFLE keeps the current icon and uses
     * activeColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {

        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (indicator != null) {

            int color;

            switch (shuffleMode) {

                case SEQUENTIAL:

                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:

                    color = activeColor;
                    break;

                default:

                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

    }


    /**
     * OFF shows the repeat icon in inactiveColor, ONE_TRACK the repeat-one icon and ALL_TRACKS the
     * repeat icon, both ending in activeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {

        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicator != null) {

            int color;

            switch (repeatMode) {

                case OFF:

                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:

                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:

                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:

                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

    }


    /**
     * True when the cache service is bound and a file exists at the cache path for this name.
     */
    private boolean isCachedFile(String fileName) {

        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getCachePath(fileName)).exists();
    }


    /**
     * Starts the timer that blinks the current time while paused.
     */
    private void startBlink() {

        if (blinkTimer != null) {

            blinkTimer.start();
        }

    }


    /**
     * The timer is stopped only when currentTimeView has been found; the view is then made visible
     * so a blink doesn't leave it hidden.
     */
    private void stopBlink() {

        if (blinkTimer != null) {

            if (currentTimeView != null) {

                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }

        }

    }


    /**
     * Updates seek bar and current time from the service, then reposts itself 1000 ms later while
     * the service plays; once playing stops, the chain ends until refreshPlaybackUi schedules it
     * again.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {

            if (audioService != null) {

                // make sure the views are still available
                if (seekBar != null) {

                    int position = audioService.getCurrentPosition();

                    if (position != -1) {

                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));

                    }
                    else {

                        // A position of -1 goes to the seek bar unchanged, with the text shown as
                        // 0:00.
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // repost for the next second while still playing
                    if (audioService.isPlaying()) {

                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                }

            }

        }

    };

    /**
     * Background pass over the playlist that reconciles each track's cache entry with the files on
     * disk and, when the service is connected, with what it is playing; it returns whether any
     * entry changed.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute; doInBackground reaches the playlist and both services
         * through it.
         */
        Audio556352 activity;

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final Object doInBackground(Object[] arrayOfParams) {

            boolean needUpdate = false;

            if (activity.playlist != null && activity.cacheService != null) {

                // keepDownloads decides whether downloaded files count; autoDownloadQueued allows
                // queued downloads to start.
                boolean keepDownloads = CachePolicy.keepDownloads();
                boolean canDownloadIfQueued = CachePolicy.autoDownloadQueued();

                if (activity.audioService != null) {

                    boolean isPlayingThisPlaylist  = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For another playlist, AudioItem.empty() is the comparison target for
                    // isSameAs.
                    AudioItem currentTrack = isPlayingThisPlaylist  ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();

                    for (int i = 0; i < n; i++) {

                        if (this.isCancelled())  break;

                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {

                            String path = audioItem.uri;
                            boolean itemIsCurrentTrack = audioItem.isSameAs(currentTrack);

                            if (activity.cacheService.hasCacheEntry(path)) {

                                CacheItem item = activity.cacheService.getCacheItem(path);
                                CacheItem.CacheState cacheState = item.state;

                                // A downloaded flag stays only when downloads are kept and the
                                // file exists; with keepDownloads false, every downloaded flag is
                                // cleared.
                                if (item.downloaded) {

                                    // forget downloads whose files are gone or which shouldn't be kept
                                    boolean fileIsImportant = keepDownloads && activity.isCachedFile(item.fileName);

                                    if (!fileIsImportant)  {

                                        activity.cacheService.setDownloaded(path, false);
                                        needUpdate = true;
                                    }

                                } else if (cacheState == CacheItem.CacheState.DOWNLOADED) {

                                    // An entry in DOWNLOADED state without the flag regains the
                                    // flag if its file is kept, else returns to NONE.
                                    boolean fileIsImportant = keepDownloads && activity.isCachedFile(item.fileName);

                                    if (fileIsImportant) activity.cacheService.setDownloaded(path, true);
                                    else activity.cacheService.updateStatus(path, CacheItem.CacheState.NONE);
                                    needUpdate = true;
                                }

                                // item.state is read again after the updates above.
                                cacheState = item.state;

                                // Queued entries are downloaded when the policy allows, skipping
                                // live streams and non-cacheable items.
                                if (canDownloadIfQueued && cacheState == CacheItem.CacheState.QUEUED) {

                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {

                                        activity.cacheService.downloadFile(audioItem.uri);
                                    }

                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {

                                    // Entries marked PLAYING or STREAMING that aren't the
                                    // service's current track become STOPPED.
                                    if (!isPlayingThisPlaylist || !itemIsCurrentTrack) {

                                        activity.cacheService.updateStatus(path, CacheItem.CacheState.STOPPED);
                                        needUpdate = true;
                                    }

                                }

                            }

                            // The current track becomes STREAMING or PLAYING while the service
                            // plays, PAUSED while it is paused.
                            if (isPlayingThisPlaylist && itemIsCurrentTrack) {

                                if (activity.audioService.isPlaying()) {

                                    activity.cacheService.updateStatus(path, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    needUpdate = true;
                                }
                                else if (activity.audioService.isPaused()) {

                                    activity.cacheService.updateStatus(path, CacheItem.CacheState.PAUSED);
                                    needUpdate = true;
                                }

                            }

                        }

                    }

                }
                else {

                    // Without the service only the downloaded-flag reconciliation runs; continue
                    // skips a kept entry.
                    int n = activity.playlist.size();

                    for (int i = 0; i < n; i++) {

                        if (this.isCancelled())  break;

                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {

                            String path = audioItem.uri;

                            if (activity.cacheService.hasCacheEntry(path)) {

                                CacheItem item = activity.cacheService.getCacheItem(path);
                                CacheItem.CacheState cacheState = item.state;

                                if (item.downloaded) {

                                    boolean fileIsImportant = keepDownloads && activity.isCachedFile(item.fileName);

                                    if (fileIsImportant) continue;

                                    activity.cacheService.setDownloaded(path, false);
                                    needUpdate = true;

                                } else if (cacheState == CacheItem.CacheState.DOWNLOADED) {

                                    boolean fileIsImportant = keepDownloads && activity.isCachedFile(item.fileName);

                                    if (fileIsImportant) activity.cacheService.setDownloaded(path, true);
                                    else activity.cacheService.updateStatus(path, CacheItem.CacheState.NONE);
                                    needUpdate = true;
                                }

                            }

                        }

                    }

                }

            }

            // Boxed to Boolean for onPostExecute.
            return needUpdate;
        }

        @Override
        protected final void onPostExecute(Object result) {

            Boolean needUpdate = (Boolean) result;

            // The list is redrawn only when the pass wasn't cancelled and changed something.
            if (!this.isCancelled() && needUpdate && activity.recyclerView != null) {

                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) adapter.notifyDataSetChanged();
            }

        }

    }

}

/*
 * Drives a music player screen: it gets a playlist, shows it in a RecyclerView, binds to
 * AudioService for playback and to AudioCacheService for cached downloads, and mirrors player
 * state in the play and pause buttons, seek bar, time labels and title. The playlist is either
 * built from resource arrays in onCreate or, when expandable, requested from
 * Audio556382_PlaylistManager through LOAD, EXPAND and SAVE intents, with results arriving as
 * local broadcasts in PlaylistManagerReceiver. Service bindings and the three receivers are
 * created in onStart and released in onStop, so service-related code must tolerate audioService or
 * cacheService being null. Shuffle and repeat modes persist in a named preferences file, and the
 * list position and track state persist in the activity's own preferences. Context-menu actions
 * send ringtone changes through write-settings and storage permission steps, and send track info
 * through two managed dialogs.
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

import java.io.File;
import java.io.IOException;

/**
 * Audio player activity showing the playlist tracks and the music controls.
 */
public class Audio556382 extends MivorioActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Bundle and preference keys. KEY_ISEXPANDABLE goes into the saved-instance Bundle.
     * KEY_PLAYERSTATE and KEY_CURRENTTRACK are written by savePreferences into the activity's own
     * getPreferences file. KEY_PLAYLIST_MODE and KEY_REPEAT_MODE go into the named file from
     * getPrefs, where getShuffleMode and getRepeatMode read them back as enum constant names.
     */
    private static final String KEY_ISEXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_PLAYERSTATE = "playerState";
    private static final String KEY_CURRENTTRACK = "currentTrack";
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Name of the preferences file opened by getPrefs. Changing it loses the stored shuffle and
     * repeat modes, because getShuffleMode and getRepeatMode then fall back to SEQUENTIAL and OFF.
     */
    private static final String SHARED_PREFS_KEY = "com.mivorio.dev691213.app840548.AudioActivity";

    /**
     * Ids for the managed dialog calls showDialog, removeDialog, onCreateDialog and
     * onPrepareDialog. Showing DIALOG_WAITING_INFO starts a track-info fetch in onPrepareDialog,
     * and the result fills the trackInfo fields and shows DIALOG_SHOW_INFO. Both methods switch on
     * these ids, so the two values must stay distinct.
     */
    private static final int DIALOG_SHOW_INFO = 2;
    private static final int DIALOG_WAITING_INFO = 3;

    /**
     * Playback service taken from the binder in playerConnection. It is null until the first
     * connection completes and is set back to null only in onDestroy, so each use here checks it
     * first.
     */
    private AudioService audioService;
    /**
     * True when the playlist resources are expandable. It decides whether onStop saves the
     * playlist and whether onRestart reloads or re-expands it. It is saved in the Bundle so that a
     * recreated activity keeps it while the manager is still expanding.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts once both the service and the playlist exist. onServiceConnected
     * and refreshList clear it after acting, and onCreate resets it to false.
     */
    private boolean autoPlayFirst;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved in
     * the Bundle. refreshPlayback and the state broadcasts compare it with R.string.no_track to
     * decide whether to overwrite the title that is shown.
     */
    private String statusText;

    private Playlist playlist;
    /**
     * Track index to play on launch, read from the "AutoPlayTrack" extra only when there is no
     * saved state; -1 means none. onServiceConnected plays it unconditionally, while refreshList
     * plays it only if the service is stopped or is paused on another playlist. Both reset it to
     * -1.
     */
    private int autoPlayTrack = -1;

    /**
     * True while the track-info dialog is open; the dialog's OK and cancel listeners clear it. In
     * onCreate, this flag or a pending fetch makes the playlist load use a maximum age of 0
     * instead of 86400000.
     */
    boolean showingTrackInfo;

    /**
     * Contents of the track-info dialog. showTrackInfo or the TrackInfoListener callback fills
     * them, and onPrepareDialog shows each non-empty one as its own section. onSaveInstanceState
     * stores them so the dialog can be redrawn after recreation. trackInfoScrollY is the
     * description scroll offset, reapplied after layout.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Item whose info is being fetched; non-null means a fetch is pending. It is saved in the
     * Bundle as "GettingTrackInfo", and a restored value makes onCreate treat track info as
     * loading.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch task. It is kept so that the waiting dialog's cancel listener and
     * onDestroy can cancel it, and so that the result callback can tell whether it was cancelled.
     */
    BackgroundTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata task reported an error. isNewStreamUrl returns
     * false for it, so onPrepareDialog shows that stream's info without fetching again. It is
     * declared volatile, so a write is visible to other threads at once, and it is also saved in
     * the Bundle.
     */
    volatile String lastBadHtml;

    private SeekBar seekBar;

    /**
     * serviceBinding is set when bindService is called for the player, and serviceBound is set
     * once onServiceConnected runs. onStart binds only when both are false. onStop unbinds when
     * either is true and then clears both, so a start never issues a second bind while one is
     * pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Local broadcast receivers. onStart creates and registers each one only when its field is
     * null, and onStop unregisters it and nulls the field, so each is registered at most once per
     * start.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private int toolbarColor;
    private LocalBroadcastManager broadcastManager;

    /**
     * Tints for the control icons and time labels. applyThemeColors replaces both, first from
     * onCreate and again from onToolbarSwatchReady. The shuffle and repeat indicators use
     * inactiveColor when their mode is off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Resource id of the app name, looked up once in onCreate; -1 means it has not been looked up
     * yet. The share actions use it for their fallback text.
     */
    int appNameResId = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast reused by showMessage, so a new message replaces the current text instead of
     * queuing another toast.
     */
    private Toast toast = null;

    /**
     * cacheSyncTask is started when the cache service connects and is cancelled in onStop.
     * cacheService is set on connection. cacheBound is set from the bindService return value in
     * onStart, so it is already true while the connection is still pending.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioCacheApi cacheApi;

    /**
     * The context-menu action and the track position held while the user goes through the
     * permission dialogs or the system settings screen; -1 in either means nothing is pending.
     * Every exit path, grant or refusal, resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * needRefreshAction decides whether the options menu keeps the refresh item. refreshAnimating
     * records an animation request made before refreshItem existed, so that onCreateOptionsMenu
     * can start it. Both are saved in the Bundle.
     */
    private boolean needRefreshAction;
    private boolean refreshAnimating;
    private MenuItem refreshItem;

    /**
     * These flags enable the matching entries in buildTrackMenu and guard the actions in
     * onContextItemSelected. shareActionEnabled instead pins the share item to the toolbar.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Visibility that the blink runnable applies on its next run.
     */
    private boolean blinkVisible = false;

    // Blinks the current time while playback is paused
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each run applies blinkVisible and then flips it, so successive runs alternate the
            // time label between visible and invisible. Nothing happens before currentTimeView has
            // been looked up. stopBlink forces the label back to visible.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created with the no-argument constructor while the activity is constructed, so its posts run
     * on the main thread. Task callbacks go through it before they touch dialogs or views.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    private static boolean sEnabled = true;
    /**
     * One checker shared by all instances; isParentReachable uses it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Builds the share text as the title plus whatever of album, artist and year are present,
     * separated by commas. For example, title "Song", album "A" and year "1999" give "Song (A,
     * 1999)". Remote tracks also get " " plus the path. A track without a title uses just its
     * path. The text is passed through R.string.listening_to; with neither, it is empty.
     */
    private String getListeningToText(AudioItem currentItem) {
        String text = "";

        if (currentItem != null) {
            String title = currentItem.title;

            if (title != null && title.length() > 0) {
                String album = currentItem.album;
                String artist = currentItem.artist;
                String year = currentItem.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Traces: album "A", artist "B" and year "1999" give "Song (A, B, 1999)". Artist
                // "B" and year "1999" alone give "Song (B, 1999)". A year alone gives "Song
                // (1999)". With none of the three, the title gets no parentheses.
                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";

                    if (hasAlbum) {
                        title = title + album;
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }

                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasArtist) {
                        title = title + artist;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                // For a remote item the URI follows after a space, as in "Song (A)" then a space
                // and the URI. The title is non-empty on this path, so the space is always added.
                if (currentItem.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + currentItem.uri;
                }

                text = title;
            } else {
                // Without a title, the URI alone becomes the text; a null or empty URI leaves the
                // text empty.
                String url = currentItem.uri;
                if (url != null && url.length() > 0) {
                    text = currentItem.uri;
                }
            }
        }

        // Non-empty text is inserted into the listening_to format string. An empty result returns
        // "" so that callers can substitute the app title.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * requestCode is the context-menu group id, 1 = ringtone, 2 = notification, 3 = alarm. The
     * same number serves as the permission request code, so onRequestPermissionsResult maps it
     * back with the same switch.
     */
    private void checkStoragePermission(int requestCode, int index) {

        // Remember pending requests to resume after giving permission
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        // Check for WRITE_EXTERNAL_STORAGE permission
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before requesting it again
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both buttons share this listener. Only OK asks the system,
                                // passing pendingRequestCode so that onRequestPermissionsResult
                                // can map the answer back. Cancel, or any other button, drops the
                                // pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio556382.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                // Dismissing the explanation with back or an outside touch also
                                // drops the pending request.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, so request the permission.
                // The callback method gets the result of the request.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                // With the permission already held, the action runs at once. The pending fields
                // are cleared here because no permission callback will follow. Codes other than 1
                // to 3 do nothing.
                case 1:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks Audio556382_PlaylistManager to load the playlist from the JSON file, passing
     * maxAgeMilliSecs as the maximum-age extra. The answer comes back as a PLAYLIST_LOADED,
     * PLAYLIST_NOT_LOADED or ERROR broadcast to PlaylistManagerReceiver. onCreate passes 0 when
     * track info was open or loading, and 86400000 otherwise.
     */
    private void startPlaylistLoad(long maxAgeMilliSecs) {
        // Create the load playlist intent
        final Intent intent = new Intent("com.mivorio.dev691213.app840548.Audio556382.PlaylistManager.action.LOAD",
                null, this, Audio556382_PlaylistManager.class);

        // Set the filename the playlist will be loaded from
        intent.putExtra("com.mivorio.dev691213.app840548.PlaylistManager.extra.FILENAME", "Audio556382_playlist.json");

        intent.putExtra("com.mivorio.dev691213.app840548.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Receives the bound AudioService and brings it in line with this activity. It refreshes the
     * controls, resumes blinking if paused, shares or hands over the playlist, runs any pending
     * auto-play, and redraws the shuffle and repeat indicators from the stored modes.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service, and serviceRef.get() yields it. The
            // result is checked for null below.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // This runs before the playlist handoff, so the controls first show whatever the
            // service was already doing. serviceBound is already true, so a playTrack below
            // refreshes them again.
            refreshPlayback();

            // A service paused on this playlist starts the time label blinking, as the Paused
            // state broadcast does. That broadcast is missed while the receivers are unregistered
            // between onStop and onStart.
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();

                // There are three cases. An empty service takes this activity's playlist. A
                // service already on the same playlist keeps its own instance, and the activity
                // and adapter switch to that instance so both sides share one object, with one
                // current index and one shuffle order. A service on a different playlist is left
                // untouched here.
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.restartCount = 0;
                    audioService.setShouldResume(false);
                } else if (playlist.isSamePlaylist(audioPlaylist)) {
                    playlist = audioPlaylist;

                    audioService.restartCount = 0;
                    audioService.setShouldResume(false);

                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }

                // A launch track takes precedence over autoPlayFirst, and both are cleared so that
                // a later reconnect does not restart playback. playTrack hands this playlist to
                // the service, replacing any other playlist.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);

                    autoPlayFirst = false;
                }
            }

            // The indicators are redrawn from the stored preferences, which can differ from the
            // modes the service itself holds.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. serviceBinding stays true, so onStop still unbinds.
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service, selects and preloads its data files, and then starts
     * CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service binder holds a reference to the service, and serviceRef.get() unwraps it.
            // cacheService is set before the file calls below use it.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // switchFile runs before preloadFile, and the sync task starts last, so the task reads
            // the cache entries after both calls.
            cacheService.switchFile("audio_cache.dat");
            cacheService.preloadFile("Audio556382_cache.dat");
            // CacheSyncTask reads the activity's fields directly rather than its argument, so its
            // activity field must be set before execute.
            cacheSyncTask = new CacheSyncTask(); cacheSyncTask.activity = Audio556382.this; cacheSyncTask.execute(playlist);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheApi is cleared together with the flag.
            cacheBound = false;
            cacheApi = null;
        }
    };

    /**
     * Fills the dialog fields for a live stream and shows the info dialog. It is called from the
     * metadata task callback and directly from onPrepareDialog, so the work is posted to handler
     * and runs on the main thread after the current dialog call finishes. Clearing trackInfoTask
     * and trackInfoItem first marks the fetch as over, so onSaveInstanceState stops saving a
     * pending item.
     */
    void showTrackInfo(final AudioItem currentItem, final AudioData streamInfo) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The waiting dialog is removed, not just dismissed, so the next showDialog
                    // creates it afresh through onCreateDialog.
                    removeDialog(DIALOG_WAITING_INFO);

                    String shoutcastStr;

                    // Listener statistics are shown only when the stream returned real metadata.
                    // AudioData.empty() produces the plain title and no stream section.
                    if (streamInfo != null && streamInfo != AudioData.empty()) {
                        // Example: item title "Radio" and song title "Song" give "Radio", a blank
                        // line, then "Song". An empty song title leaves just "Radio".
                        String crStr = System.getProperty("line.separator");

                        trackInfoTitle = (streamInfo.getSongTitle().length() > 0)
                                ? currentItem.title + crStr + crStr + streamInfo.getSongTitle()
                                : currentItem.title;

                        // Any nonzero online value counts as online. The section lists status,
                        // current and unique listeners, peak, maximum and bitrate, each on its own
                        // line, and the last line has no trailing separator.
                        int statusResID = (streamInfo.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        String statusText = getString(statusResID);
                        shoutcastStr = statusText + crStr;
                        shoutcastStr = shoutcastStr + getString(R.string.metadata_current_listeners,
                                streamInfo.currentListeners, streamInfo.uniqueListeners) + crStr;
                        shoutcastStr = shoutcastStr + getString(R.string.metadata_peak_listeners,
                                streamInfo.peakListeners) + crStr;
                        shoutcastStr = shoutcastStr + getString(R.string.metadata_max_listeners,
                                streamInfo.maxListeners) + crStr;
                        shoutcastStr = shoutcastStr + getString(R.string.metadata_bitrate,
                                streamInfo.bitrate);
                    } else {
                        trackInfoTitle = currentItem.title;
                        shoutcastStr = "";
                    }

                    trackInfoShoutcast = shoutcastStr;
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // for streams.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = currentItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // showDialog reaches onPrepareDialog, which copies the fields set above into
                    // the dialog views, so they must be set first.
                    showDialog(DIALOG_SHOW_INFO);

                    isNewStreamUrl(currentItem.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with activeColor. SEQUENTIAL, and any other
     * mode, resets the drawable and tints it with inactiveColor; the default branch returns after
     * applying its own tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton iv = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            int color;

            switch(mode) {
                case SEQUENTIAL:
                    color = inactiveColor;
                    iv.setImageDrawable(getResources().getDrawable( R.drawable.ic_shuffle_black_24dp));
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    color = inactiveColor;
                    iv.setImageDrawable(getResources().getDrawable( R.drawable.ic_shuffle_black_24dp));
                    iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }

            iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, which can be the
     * same object after onServiceConnected adopted it. The service copy is shuffled only when
     * there is no activity playlist or hasSameShuffle returns false. The mode name is then
     * committed to preferences, where getShuffleMode reads it, and an optional message is shown as
     * a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        Playlist currentPlaylist = playlist;

        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (currentPlaylist == null || servicePlaylist.hasSameShuffle(currentPlaylist) == false) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String modeText = mode.name();
                editor.putString(KEY_PLAYLIST_MODE, modeText);
                // commit writes synchronously, so the next toggle in onClick reads the new value.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showMessage(message);
        }
    }

    /**
     * ALL_TRACKS and ONE_TRACK end tinted with activeColor, and only ONE_TRACK uses the repeat-one
     * icon. OFF and any other mode use the plain icon tinted with inactiveColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null) {
            int color;

            switch(mode) {
                case ALL_TRACKS:
                    color = activeColor;
                    iv.setImageDrawable(getResources().getDrawable( R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    break;
                case ONE_TRACK:
                    color = activeColor;
                    iv.setImageDrawable(getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp));
                    break;
                case OFF:
                    color = inactiveColor;
                    iv.setImageDrawable(getResources().getDrawable( R.drawable.ic_repeat_black_24dp));
                    break;
                default:
                    color = inactiveColor;
                    iv.setImageDrawable(getResources().getDrawable( R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }

            iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service and on the activity playlist, redraws the indicator and commits
     * the mode name. The repeat button in onClick cycles by reading this stored value back.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Update the current and service playlists with the mode
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showMessage(message);
        }
    }

    /**
     * Both buttons share clickListener, so callers switch on the which argument. cancelListener
     * covers back presses and outside touches.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Pause is shown and play hidden only when the caller reports playing and the service holds
     * this activity's playlist; in every other case play is shown. Each button view is looked up
     * once and then cached.
     */
    private void updateControls(boolean isPlaying) {
        boolean isPlayingThisPlaylist = (isPlaying) ? isPlayingThisPlaylist() : false;

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlayingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlayingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for any non-null URL except the last one recorded by a failed metadata fetch, so
     * onPrepareDialog skips fetching from that stream again.
     */
    private boolean isNewStreamUrl(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * A null or empty message is ignored. Otherwise the single toast gets the new text and is
     * shown again.
     */
    private void showMessage(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Records the action and the track as checkStoragePermission does, then asks the user to open
     * the system write-settings screen for this package. The screen is started with request code
     * 50, which onActivityResult matches in order to continue with the storage check.
     */
    private void checkWriteSettingsPermission(int requestCode, int index) {

        // Remember pending requests to resume after giving permission
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        // Explain why the permission is needed, then open the system settings screen
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent( android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData( Uri.parse("package:com.mivorio.dev691213.app840548"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so the answer is
     * true. From API 23 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean rc;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            rc = Settings.System.canWrite(this);
        }
        else
        {
            rc = true;
        }

        return rc;
    }

    /**
     * A playerColor of -1 means the foreground color is derived from the toolbar_theme attribute;
     * if that attribute is missing, activeColor keeps its previous value. inactiveColor starts
     * equal to activeColor and is replaced by the theme's inactive variant when the attribute
     * exists.
     */
    private void applyThemeColors(int playerColor)
    {
        if (playerColor == -1) {
            int themeResID = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResID != 0) {
                Context themeContext = ThemeUtils.getThemedContext(this, themeResID);
                playerColor = ThemeUtils.getForegroundColor(themeContext);

                activeColor = playerColor;
            }
        } else {
            activeColor = playerColor;
        }

        inactiveColor = activeColor;
        int themeResID = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResID != 0) {
            Context themeContext = ThemeUtils.getThemedContext(this, themeResID);
            inactiveColor = ThemeUtils.getInactiveColor(themeContext, activeColor);
        }

        // Player buttons and time labels take activeColor. The shuffle and repeat indicators start
        // with inactiveColor, and their update methods retint them when a mode is on.
        ImageView iv = (ImageView)findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        iv = (ImageView)findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    /**
     * Checks run in this order: external storage mounted, a playlist, a valid position, not a live
     * stream, and not a ringtone on a device without telephony. Only when all pass does it start
     * SetRingtoneService with the item, the playlist folder and the type; each failure shows a
     * long toast instead.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;

                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // getRingtoneTypeName throws IllegalArgumentException for types other than
                        // the three RingtoneManager constants, which are the only values callers
                        // pass here.
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));

                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!isPhoneDevice() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev691213.app840548.SetRingtoneService.AUDIO_ITEM", audioItem);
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
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));

            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE means the device has no
     * telephony.
     */
    private boolean isPhoneDevice() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) ? true : false;
    }

    private SharedPreferences getPrefs() {
        // Opened in private mode under SHARED_PREFS_KEY. Within the process, the same name returns
        // the same preferences instance.
        return getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE);
    }

    private void setTotalTime(String time) {
        // The view is looked up on first use and cached. onStop does not clear this one.
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Moves the playlist cursor, hands the playlist to the service and sends the play action for
     * the position. Nothing is sent unless the adapter has an item at that position and the
     * service is connected. recyclerView must already be set, as it is after onCreate.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // Update list to reflect new selected position
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

        AudioItem audioItem = (adapter != null) ? adapter.getItem(position) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            // restartCount is reset and resume is turned off before the play request, as in the
            // other places that hand over a playlist.
            audioService.restartCount = 0;
            audioService.setShouldResume(false);

            // Start playing the selected track
            final Intent playerIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playerIntent.putExtra("com.mivorio.dev691213.app840548.extra.TRACK_INDEX", position);
            startService(playerIntent);

            // Forgetting the cached title view makes the title check in refreshPlayback pass, so
            // the new track's now-playing text replaces the old title.
            trackTitleView = null;

            // When already bound, the controls refresh now. Otherwise the bind uses the play
            // intent, and onServiceConnected refreshes once it runs.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayback();
            }
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private static String getEventName() {
        // The lowercased constant always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to display strings; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resID;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resID = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resID = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resID = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resID);
    }

    /**
     * True only when the service and the playlist both exist and isSamePlaylist matches them.
     * Prev, next, the seek bar and the broadcast receiver all behave differently when this is
     * false.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlaying = false;

        if (audioService != null) {
            if (playlist != null) {
                isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
            }
        }

        return isPlaying;
    }

    /**
     * statusText is updated even when the view is absent, so the text still reaches the saved
     * state.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Publishes a playlist built without fromResources through
     * Audio556382_PlaylistManager.setCurrentPlaylist, carrying the path, creation mode, stored
     * shuffle and repeat modes, and owner class. It then sends the four track resource arrays and
     * the JSON file name with save-after-expanding set. The result arrives as PLAYLIST_EXPANDED,
     * or as ERROR with ERROR_EXPANDING, and both stop the refresh animation started at the end.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev691213.app840548.Audio556382.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio556382_PlaylistManager.class);

        // Create the playlist from res ids for creating the mediaFileList
        // and save the playlist to file as the final result of expanding playlist
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio556382/playlist_840548_691213_556382";
        expander.creationMode = Playlist.PlaylistCreationMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();

        Audio556382_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev691213.app840548.PlaylistManager.extra.FILES_RES_ID", R.array.Audio556382_track_files);
        intent.putExtra("com.mivorio.dev691213.app840548.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio556382_track_titles);
        intent.putExtra("com.mivorio.dev691213.app840548.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio556382_track_descriptions);
        intent.putExtra("com.mivorio.dev691213.app840548.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio556382_track_types);

        // Set the output filename to expand playlist to
        intent.putExtra("com.mivorio.dev691213.app840548.PlaylistManager.extra.FILENAME", "Audio556382_playlist.json");

        intent.putExtra("com.mivorio.dev691213.app840548.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist. It then
     * scrolls to the "listIndex" saved by savePreferences and handles auto-play. Auto-play never
     * interrupts anything: it starts only when the service is stopped, or is paused on a different
     * playlist. Without a service nothing plays, and the auto-play fields are kept for
     * onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) return;

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio556382);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter audioAdapter = (AudioListAdapter)adapter;
            if (audioAdapter != null) {
                audioAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // Example: autoPlayTrack 2 while the service plays another playlist is neither stopped
            // nor paused, so nothing plays, and the index still becomes -1. Falling through,
            // autoPlayFirst is cleared too. The else branch returns, so neither flag changes when
            // neither is set.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && (isSamePlaylist == false)))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && (isSamePlaylist == false)))
                {
                    playTrack(0);
                }
            } else {
                return;
            }

            autoPlayFirst = false;
        }
    }

    /**
     * Reads the stored constant name, defaulting to SEQUENTIAL. valueOf throws
     * IllegalArgumentException on a stored name that is not a ShuffleMode. The fallbacks to the
     * playlist, the service and then SEQUENTIAL run only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String modeText;

            modeText = prefs.getString(KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeText);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Same scheme as getShuffleMode, with OFF as the default and RepeatMode names.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String modeText;

            modeText = prefs.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeText);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Stores the first fully visible row into the activity's own preferences. When a playlist
     * exists, it also stores the player state name and the current index. playlist.playerState
     * must be non-null, because name() is called on it. Runs from onPause and before a refresh.
     */
    private void savePreferences() {
        if (layoutManager == null) return;

        int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        // Will return NO_POSITION if no item is completely shown
        // If this happens save index as zero to display the first items
        if (firstVisibleIndex == RecyclerView.NO_POSITION) {
            firstVisibleIndex = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisibleIndex);
                if (playlist != null) {
                    AudioService.PlayerState playerState = playlist.playerState;

                    editor.putString(KEY_PLAYERSTATE, playerState.name());
                    editor.putInt(KEY_CURRENTTRACK, playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    @Override
    public void onItemClick(int index) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (index < 0) return;

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Dispatches on view id. Play hands the playlist to the service and plays its current index,
     * or index 0 without a playlist. Prev and next go to the service only when it holds this
     * playlist; otherwise they just move the playlist cursor and redraw the list without playing.
     * Shuffle toggles between its two modes, and repeat cycles through three, each change with a
     * toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.restartCount = 0;

                    final Intent playerIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playerIntent.putExtra("com.mivorio.dev691213.app840548.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playerIntent.putExtra("com.mivorio.dev691213.app840548.extra.PLAYER_TYPE", 0);
                    startService(playerIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent playerIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(playerIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent playerIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(playerIntent);
                }
            } else if (id == R.id.prev) {
                // isPlayingThisPlaylist returning true guarantees that audioService is non-null
                // here.
                if (isPlayingThisPlaylist()) {
                    final Intent playerIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(playerIntent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    final Intent playerIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(playerIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceType.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Example cycle: a stored OFF becomes ONE_TRACK, then ALL_TRACKS, then OFF again.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the write-settings screen opened by checkWriteSettingsPermission. If the
        // user granted access there, the held action continues with the storage check; otherwise
        // it is dropped. Other request codes go only to the superclass.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    checkStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here: the control stub is inflated before its buttons are looked up, the
        // list is set up before refreshList may run, and theme colors are applied last, when all
        // the tinted views exist.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio556382_activity_title);

        ViewStub controlStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlStub != null) {
            // With NO_ID, the inflated root keeps the id from its own layout rather than taking
            // one from the stub.
            controlStub.setLayoutResource(R.layout.music_controls);
            controlStub.setInflatedId(View.NO_ID);
            View controlRoot = controlStub.inflate();

            // Hide the stub when no layout was inflated
            if (controlRoot == null) {
                controlStub.setVisibility(View.GONE);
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

        // The activity is the click listener for every control, and onClick tells them apart by
        // view id.
        ImageButton ib = (ImageButton)findViewById(R.id.prev);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        ib = (ImageButton)findViewById(R.id.next);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        ib = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        ib = (ImageButton)findViewById(R.id.indicator_repeat);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler. The result is used without a null check, and many
        // methods rely on recyclerView being set.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        // Assign the LayoutManager that should be used by this RecyclerView.
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppTitleHelper.getAppNameResId(this);
        }

        boolean loadingTrackInfo = false;

        // Restores the track-info state, the status text, the refresh flags and the expandable
        // flag. A saved pending item marks track info as loading, which makes the playlist load
        // below use a maximum age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                loadingTrackInfo = true;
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

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean(KEY_ISEXPANDABLE);
        }

        final Intent intent = getIntent();
        // Intent extras are read only on a fresh launch, so recreation after a configuration
        // change does not play the launch track again.
        if (intent != null && savedInstanceState == null) {
            // Track to play immediately when the activity is launched with one
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // When the manager is not already expanding, an expandable playlist is loaded from the
        // JSON file and arrives later by broadcast, while a fixed playlist is built from the
        // resource arrays and shown at once. When the manager is expanding, a recreated activity
        // keeps its restored flags and only the animation is requested.
        if (!Audio556382_PlaylistManager.isExpanding(this)){

            // Load an expandable playlist from file, otherwise build it from the resources
            boolean expand = Playlist.isExpandable(this,
                    R.array.Audio556382_track_types, R.array.Audio556382_track_files);
            playlistExpandable = expand;

            if (expand) {
                needRefreshAction = true;

                // 86400000 ms is 24 hours.
                long maxage = (showingTrackInfo || loadingTrackInfo) ? 0 : 86400000;
                startPlaylistLoad(maxage);
            } else {
                // Create the playlist from res ids
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio556382/playlist_840548_691213_556382";

                expander = expander.fromResources(this, R.array.Audio556382_track_files, R.array.Audio556382_track_titles,
                        R.array.Audio556382_track_descriptions,
                        R.array.Audio556382_track_types);
                expander.creationMode = Playlist.PlaylistCreationMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = this.getClass().getName();

                this.playlist = expander.build();

                refreshList();
            }
        } else {
            // Only a completely new activity checks the expandable flag again
            if (savedInstanceState == null) {
                boolean isExpandable = Playlist.isExpandable(this,
                        R.array.Audio556382_track_types, R.array.Audio556382_track_files);

                playlistExpandable = isExpandable;
                needRefreshAction = isExpandable;
            }

            // refreshItem does not exist yet during onCreate, so this only sets refreshAnimating,
            // and onCreateOptionsMenu starts the animation.
            if (Audio556382_PlaylistManager.isLoadingOrExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 derives the colors from the toolbar theme; onToolbarSwatchReady may replace them
        // later.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // DIALOG_SHOW_INFO inflates trackInfoView, which onPrepareDialog fills and from which
        // onSaveInstanceState reads the scroll offset. OK and cancel both clear showingTrackInfo.
        // DIALOG_WAITING_INFO is an indeterminate progress dialog whose cancel stops the fetch.
        Dialog dialog = null;

        switch (id) {
            case DIALOG_SHOW_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_WAITING_INFO:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);

                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // This acts only while a task is running. The task is cancelled with
                        // interruption, the pending item is cleared so it is not saved, and the
                        // dialog is removed so it is created afresh next time.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_WAITING_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Pins the share item, with its icon, when shareActionEnabled is set, and otherwise removes
     * it. The refresh item is kept only when needRefreshAction is set, and an animation requested
     * before the menu existed starts now. The return value comes from the superclass's
     * three-argument overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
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
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels a running fetch with interruption and stops blinking before the superclass tears
        // down the activity. audioService is dropped here rather than in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;
        blinkController.stop();

	    super.onDestroy();
    }

    @Override
    protected void setContentView() {
        // audio_main must contain the recycler view, which onCreate uses without a null check.
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles share, stop, refresh and the mode submenus. Unhandled ids fall through to the
        // superclass, and a false result there is returned as false.
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean isHandled = false;

        int id = item.getItemId();

        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

            isHandled = true;
        } else if (id == R.id.share) {
            String listeningToText = "";

            // The share text prefers the service's now-playing text unless it equals
            // R.string.no_track, and adds the URI when the current item is remote. Without a
            // loaded track, the text is built from the playlist's current item. An empty result
            // falls back to the app title.
            if (audioService != null && audioService.isTrackLoaded()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 &&
                        title.equals(getString(R.string.no_track)) == false) {
                    listeningToText = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null) {
                    if (currentItem.isRemote()) {
                        if (listeningToText.length() > 0) {
                            listeningToText = listeningToText + " ";
                        }
                        listeningToText = listeningToText + currentItem.uri;
                    }
                }
            } else if (playlist != null) {
                if (playlist.getCurrentIndex() != -1) {
                    AudioItem currentTrackInfo = playlist.getCurrentItem();
                    listeningToText = getListeningToText(currentTrackInfo);
                }
            }

            if (listeningToText.length() == 0) {
                listeningToText = getString(R.string.listening_to, AppTitleHelper.getTitle(this, appNameResId));
            }

            // Create the Intent to share media playing
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_TEXT,
                    listeningToText);
            startActivity(sharingIntent);

            isHandled = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent playerIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(playerIntent);
            }

            isHandled = true;
        } else if (id == R.id.refresh) {
            // The list position is saved first because expandPlaylist replaces the playlist, and
            // refreshList then scrolls back to the stored index.
            savePreferences();

            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();

            isHandled = true;
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                isHandled = true;
            }
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                isHandled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                isHandled = true;
            }
        } else if (id == R.id.shuffle_mode_off) {
            // The shuffle entries leave isHandled false, so the superclass also receives them and
            // decides the return value.
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
        } else if (id == R.id.shuffle_mode_on) {
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
        }

        if (! isHandled) {
            isHandled = super.onOptionsItemSelected(item);

            if (!isHandled) {
                return false;
            }
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving here keeps the list position and the track state each time the activity leaves
        // the foreground.
        savePreferences();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs each time a dialog is shown. For DIALOG_SHOW_INFO it copies the trackInfo fields
        // into the views, showing each section with its heading and divider only when its text is
        // non-empty. For DIALOG_WAITING_INFO it starts the fetch for trackInfoItem, so every
        // showDialog with that id launches a new task.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_SHOW_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        String title = "";
                        // A missing or empty title shows R.string.track_has_no_title instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }

                        tv.setText(title);
                    }
                    View artistCaption = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistCaption != null) {
                            artistCaption.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistCaption != null) {
                            artistCaption.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    View albumCaption = this.trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumCaption != null) {
                            albumCaption.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumCaption != null) {
                            albumCaption.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }

                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    View yearCaption = this.trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearCaption != null) {
                            yearCaption.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearCaption != null) {
                            yearCaption.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }

                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastCaption = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastCaption != null) {
                            shoutcastCaption.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastCaption != null) {
                            shoutcastCaption.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    View descriptionCaption = this.trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionCaption != null) {
                            descriptionCaption.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Restore the saved scroll position once the view has been laid out
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionCaption != null) {
                            descriptionCaption.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }

                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_WAITING_INFO:
                // Dispatch by item kind. A live stream with a fresh URL gets
                // LiveStreamMetadataTask, and one that failed before is shown at once with empty
                // data. An asset gets AssetTrackInfoTask on a file descriptor, and anything else
                // gets UrlTrackInfoTask on its URI.
                if (trackInfoItem != null) {
                    final AudioItem currentItem = trackInfoItem;
                    if (currentItem.type.isLiveStream()) {
                        if (isNewStreamUrl(currentItem.uri)) {
                            trackInfoItem = currentItem;

                            LiveStreamMetadataTask.ResultListener callback = new LiveStreamMetadataTask.ResultListener() {
                                @Override
                                public void onResult(final AudioData info) {
                                    // A null result means the stream sent no metadata, and the
                                    // empty data shows just the item title.
                                    if (info != null) {
                                        showTrackInfo(currentItem, info);
                                    } else  {
                                        showTrackInfo(currentItem, AudioData.empty()); // This stream does not support metadata
                                    }
                                }

                                @Override
                                public void onError(String uri, int code) {
                                    // Recording the URI makes isNewStreamUrl false for it, so the
                                    // next request for this stream skips the fetch.
                                    lastBadHtml = currentItem.uri;
                                }
                            };

                            LiveStreamMetadataTask task = new LiveStreamMetadataTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{currentItem.uri});
                        } else {
                            showTrackInfo(currentItem, AudioData.empty()); // This stream does not support metadata
                        }
                    } else {
                        trackInfoItem = currentItem;

                        TrackInfoListener callback = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(final TrackInfo info) {
                                // The result is posted to the main thread. A cancelled task means
                                // the user already cancelled the waiting dialog, so nothing is
                                // shown; in every case the pending state is cleared. A null result
                                // removes the waiting dialog without showing any info.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            boolean cancelled = false;

                                            BackgroundTask task = trackInfoTask;
                                            if (task != null && task.isCancelled()) {
                                                cancelled = true;
                                            }

                                            trackInfoTask = null;
                                            trackInfoItem = null;

                                            if (!cancelled) {
                                                removeDialog(DIALOG_WAITING_INFO);

                                                if (info != null) {
                                                    // The status title shows the item URI. Values read
                                                    // from the track take priority, and each null one
                                                    // falls back to the item's own metadata. The stream
                                                    // section is blanked so it stays hidden for these
                                                    // items.
                                                    setTrackTitle(currentItem.uri);
                                                    trackInfoTitle = (info.title != null) ? info.title : currentItem.title;
                                                    trackInfoArtist = (info.artist != null) ? info.artist : currentItem.artist;
                                                    trackInfoAlbum = (info.album != null) ? info.album : currentItem.album;
                                                    trackInfoYear = (info.year != null) ? info.year : currentItem.year;
                                                    trackInfoShoutcast = "";
                                                    trackInfoDescription = currentItem.description;
                                                    trackInfoScrollY = 0;
                                                    showingTrackInfo = true;

                                                    showDialog(DIALOG_SHOW_INFO);
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                        };

                        if (currentItem.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                            trackInfoTask = task;

                            try {
                                String filename = currentItem.uri;
                                // Example: folder "music" and URI "a.mp3" open "music/a.mp3",
                                // while a null or empty folder opens the URI as it is. openFd
                                // throws IOException for a missing or compressed asset, which is
                                // reported below.
                                if (playlist.folder != null && !"".equals(playlist.folder)) {
                                    filename = playlist.folder + "/" + filename;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException ex) {
                                ex.printStackTrace();

                                // On failure, the fetch state is cleared, and the waiting dialog
                                // is removed on the next main-thread pass. The error text gets the
                                // URI appended when the URI is non-empty.
                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(DIALOG_WAITING_INFO);

                                            String errMsg = getString(R.string.error_retrieving_track_info);
                                            if (currentItem.uri.length() > 0) {
                                                errMsg = errMsg + ": " + currentItem.uri;
                                            }
                                            showMessage(errMsg);
                                        }
                                    });
                                }
                            }
                        } else {
                            UrlTrackInfoTask task = new UrlTrackInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{currentItem.uri});
                        }
                    }
                } else  {
                    // With no pending item, the removal is posted so it runs after showDialog has
                    // shown the dialog, and an error toast follows.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(DIALOG_WAITING_INFO);

                                String errMsg = getString(R.string.error_retrieving_track_info);
                                showMessage(errMsg);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the stored shuffle and repeat modes. Repeat
        // selects the off entry for OFF and for any mode not listed.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int miID = (mode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem submenuItem = subMenu.findItem(miID);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int miID = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        miID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        miID = R.id.repeat_mode_all;
                        break;
                }

                MenuItem submenuItem = subMenu.findItem(miID);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Codes 1, 2 and 3 are the context-menu groups passed through checkStoragePermission. A
        // grant resumes the held action with pendingTrackIndex. Pending fields are cleared for
        // every code, including codes passed to the superclass.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        // For an expandable playlist, checks the manager's status on returning from the
        // background. EXPANDED starts another expansion, and SAVED starts a reload with a 24-hour
        // maximum age; other statuses change nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resumeAds();

            PlaylistStatus status = Audio556382_PlaylistManager.getStatus(Audio556382.this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity is being recreated for a configuration change; onPause clears it
        // on the next pause.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The pending item is saved only while a fetch runs. The scroll offset is read from the
        // live dialog only while it is shown; otherwise no offset is written and onCreate restores
        // 0.
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

        savedInstanceState.putBoolean(KEY_ISEXPANDABLE, playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        // Binds AudioService with the START action unless it is already bound or binding, binds
        // the cache service, registers the three receivers and refreshes the controls. Until
        // onServiceConnected runs, refreshPlayback can find no service and show the stopped state.
        super.onStart();

        // The player type is read from PodcastPreferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;

                final Intent intent = new Intent("com.mivorio.dev691213.app840548.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.mivorio.dev691213.app840548.extra.PLAYER_TYPE", 0);
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // cacheBound takes the bindService return value, which is true when the bind request was
        // accepted, so onStop unbinds even if the connection never completed.
        if (!cacheBound) cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioReceiver == null) {
            IntentFilter playerFilter = new IntentFilter("com.mivorio.dev691213.app840548.broadcast.STATE_CHANGED");
            playerFilter.addAction("com.mivorio.dev691213.app840548.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playerFilter.addAction("com.mivorio.dev691213.app840548.broadcast.POSITION_CHANGED");
            playerFilter.addAction("com.mivorio.dev691213.app840548.broadcast.TRACK_CHANGED");
            playerFilter.addAction("com.mivorio.dev691213.app840548.broadcast.ERROR");
            playerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, playerFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev691213.app840548.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev691213.app840548.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev691213.app840548.Audio556382.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev691213.app840548.Audio556382.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev691213.app840548.Audio556382.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev691213.app840548.Audio556382.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev691213.app840548.Audio556382.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        refreshPlayback();
    }

    @Override
    protected void onStop() {
        // Saves an expandable playlist unless the manager reports saving or expanding, cancels the
        // cache sync, unbinds both services and unregisters the receivers. It forgets the title
        // view and the seek bar so they are looked up again; progressUpdater stops rescheduling
        // once seekBar is null.
        super.onStop();

        if (playlistExpandable && !Audio556382_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            // A connection still in progress, or one whose service disconnected, is unbound as
            // well, so the next start binds again.
            unbindService(playerConnection);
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

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
        // A background of -1 leaves the control bar color unchanged. fgColor goes to
        // applyThemeColors, where -1 means the color is taken from the toolbar theme.
        if (bgColor != -1) {
            toolbarColor = bgColor;

            LinearLayout llButtons = (LinearLayout)findViewById(R.id.music_controls);
            if (llButtons != null) {
                llButtons.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(fgColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio556382_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void buildTrackMenu(ContextMenu menu, int position) {
        // Each entry's group id names the action, and its item id carries the track position;
        // onContextItemSelected reads both back. Info is offered only for a non-null item, and the
        // ringtone entry only on devices with telephony.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem audioItem = playlist.getItem(position);

                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);

                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);

                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled && isPhoneDevice()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position and the group id is the action; an id of -1 goes
        // straight to the superclass. Groups 1 to 3 first need the write-settings permission and
        // then the storage permission, resuming through onActivityResult or
        // onRequestPermissionsResult.
        int index = item.getItemId();
        if (index != -1) {
            int groupId = item.getGroupId();

            // Track info
            if (groupId == 6) {
                // trackInfoItem must be set before showDialog, because onPrepareDialog reads it to
                // start the fetch.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        trackInfoItem = audioItem;

                        showDialog(DIALOG_WAITING_INFO);
                    }
                }

                return true;
            }

            switch (groupId) {
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(1, index);
                        } else {
                            checkWriteSettingsPermission(1, index);
                        }
                    }
                    return true;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(2, index);
                        } else {
                            checkWriteSettingsPermission(2, index);
                        }
                    }
                    return true;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(3, index);
                        } else {
                            checkWriteSettingsPermission(3, index);
                        }
                    }
                    return true;

                case 4:
                    // Share the selected track
                    if (shareEnabled) {
                        // Builds the same kind of text as the toolbar share, from the selected
                        // item; an empty result falls back to the app title.
                        Intent sharingIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String listeningToText = getListeningToText(audioItem);

                                if (listeningToText.length() == 0) {
                                    listeningToText = getString(R.string.listening_to, AppTitleHelper.getTitle(this, appNameResId));
                                }

                                // Create the Intent to share media playing
                                sharingIntent = new Intent(Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");
                                sharingIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sharingIntent != null) {
                            startActivity(sharingIntent);
                        }
                    }
                    return true;

                case 11:
                    // Download the track to the cache and play it afterwards
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own code from RequestCodes.next, so the
                            // system does not treat the two as one. Only cacheable items that are
                            // not live streams qualify.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;

                            final Intent playerIntent = new Intent("com.mivorio.dev691213.app840548.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playerIntent.putExtra("com.mivorio.dev691213.app840548.extra.TRACK_INDEX", index);
                            playerIntent.putExtra("com.mivorio.dev691213.app840548.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playerIntent.putExtra("com.mivorio.dev691213.app840548.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playerIntent.putExtra("com.mivorio.dev691213.app840548.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio556382_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playerIntent.putExtra("com.mivorio.dev691213.app840548.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio556382_PlaylistManager.createLoadIntent(this, "Audio556382_playlist.json");
                            playerIntent.putExtra("com.mivorio.dev691213.app840548.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playerIntent, 0);
                            if (playPendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                                } else {
                                    final Intent downloadIntent = new Intent("com.mivorio.dev691213.app840548.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev691213.app840548.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev691213.app840548.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev691213.app840548.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(downloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }

                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    return true;

                case 12:
                    // Download the track to the cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri);
                            } else {
                                final Intent downloadIntent = new Intent("com.mivorio.dev691213.app840548.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev691213.app840548.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev691213.app840548.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    return true;

                case 13:
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    return true;

                case 14:
                case 15:
                    // Both ids play the selected track.
                    playTrack(index);

                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;

                case 16:
                    // Pause, and stop below, act only when the position is the current track of
                    // the playlist the service is playing. Resume is turned off first.
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (isCurrentTrack) {
                            audioService.restartCount = 0;
                            audioService.setShouldResume(false);

                            final Intent playerIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(playerIntent);
                        }
                    }
                    return true;

                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (isCurrentTrack) {
                            audioService.restartCount = 0;
                            audioService.setShouldResume(false);

                            final Intent playerIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(playerIntent);
                        }
                    }
                    return true;

                case 18:
                    // Restart from the beginning. The current track is sought to 0 and its stored
                    // cache position reset, while any other track only has its cache position
                    // reset. The list is redrawn only when something changed.
                    boolean handled = false;
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (isCurrentTrack) {
                            handled = true;

                            audioService.restartCount = 0;
                            audioService.setShouldResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setPlaybackPosition(playlist.getUri(index), 0);
                            }
                        } else if (cacheService != null) {
                            handled = true;

                            cacheService.setPlaybackPosition(playlist.getUri(index), 0);
                        }
                    }

                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    return true;

                case 19:
                    // Delete the cached copy of the track
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                final Intent deleteIntent = new Intent("com.mivorio.dev691213.app840548.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev691213.app840548.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    return true;

                default:
                    return super.onContextItemSelected(item);
            }
        }

        return super.onContextItemSelected(item);
    }

    private void savePlaylist() {
        // Create the save playlist intent
        final Intent intent = new Intent("com.mivorio.dev691213.app840548.Audio556382.PlaylistManager.action.SAVE",
                null, this, Audio556382_PlaylistManager.class);

        // Set the filename the playlist will be saved to
        intent.putExtra("com.mivorio.dev691213.app840548.PlaylistManager.extra.FILENAME", "Audio556382_playlist.json");

        // Pass the current playlist to export to file
        Audio556382_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    // Hands the given playlist to the audio service, keeping the current track position
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Does nothing without a service. If the service holds a playlist that neither matches nor
        // is the same playlist, it returns without handing over. For the same playlist, the
        // current index carries over: the service's index if its item still equals the service's
        // current item, otherwise that item's position in the loaded playlist, found by item and
        // then by URI. Example: service index 3 while the playing track sits at 5 in the loaded
        // list gives index 5.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareSync();

                // Both call sites set playlist to loadedPlaylist before calling, so matches
                // compares the service copy with the loaded one.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }

                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            currentIndex = loadedPlaylist.indexOf(currentTrack);
                            if (currentIndex == -1) {
                                currentIndex = loadedPlaylist.indexOf(currentTrack.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The player state is copied so that savePreferences stores the service's actual
                // state.
                loadedPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(loadedPlaylist);
            audioService.restartCount = 0;
        }
    }

    /**
     * Checks cache entries against the playlist off the main thread and redraws the list when
     * anything changed. It reads the activity's fields directly, so activity must be set before
     * execute, as cacheConnection does. onStop cancels it, and each loop stops at the next track
     * once cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Playlist, Void, Boolean> {
        Audio556382 activity;

        @Override
        protected final Boolean doInBackground(Playlist... playlists) {
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {

                // keepDownloads decides whether downloaded files are kept. When it is true, each
                // file must also still exist under getCachePath.
                boolean keepTracks = CachePolicy.keepDownloads();
                boolean autoDownloadQueued = CachePolicy.autoDownloadQueued();

                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For another playlist, a placeholder from AudioItem.empty() is used, and
                    // itemIsCurrentTrack is consulted only together with isPlayingThisPlaylist.
                    AudioItem currentItem = (isPlayingThisPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String filePath = audioItem.uri;
                            boolean itemIsCurrentTrack = audioItem.isSameAs(currentItem);

                            if (activity.cacheService.hasCacheEntry(filePath)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(filePath);

                                // A downloaded entry loses its flag when downloads are not kept or
                                // its file is gone. An entry in the DOWNLOADED state without the
                                // flag gets the flag back if its file exists, or is reset to NONE;
                                // either way this counts as a change.
                                if (cacheItem.downloaded) {
                                    boolean keep = keepTracks;
                                    if (keepTracks) {
                                        if (activity.cacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            // Get name of file to check if it still exists in cache folder
                                            File file = new File(activity.cacheService.getCachePath(cacheItem.fileName));
                                            keep = file.exists();
                                        } else {
                                            keep = false;
                                        }
                                    }

                                    if (!keep) {
                                        activity.cacheService.setDownloaded(filePath, false);

                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean keep = keepTracks;
                                    if (keepTracks) {
                                        if (activity.cacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            // Get name of file to check if it still exists in cache folder
                                            File file = new File(activity.cacheService.getCachePath(cacheItem.fileName));
                                            keep = file.exists();
                                        } else {
                                            keep = false;
                                        }
                                    }

                                    if (keep) {
                                        activity.cacheService.setDownloaded(filePath, true);
                                    } else {
                                        activity.cacheService.updateStatus(filePath, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are downloaded when the policy allows, skipping
                                // live and non-cacheable items. A PLAYING or STREAMING entry that
                                // is not the current track of this playlist is marked STOPPED.
                                if (autoDownloadQueued && (state == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) {
                                    if (!isPlayingThisPlaylist || !itemIsCurrentTrack) {
                                        activity.cacheService.updateStatus(filePath, CacheItem.CacheState.STOPPED);

                                        changed = true;
                                    }
                                }
                            }

                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while playing, and PAUSED while paused. Any other service state
                            // skips the update for this track.
                            if (isPlayingThisPlaylist) {
                                if (itemIsCurrentTrack) {
                                    CacheItem.CacheState state = CacheItem.CacheState.NONE;

                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            state = CacheItem.CacheState.STREAMING;
                                        } else {
                                            state = CacheItem.CacheState.PLAYING;
                                        }
                                    } else if (activity.audioService.isPaused()) {
                                        state = CacheItem.CacheState.PAUSED;
                                    } else {
                                        continue;
                                    }

                                    if (state != CacheItem.CacheState.NONE) {
                                        activity.cacheService.updateStatus(filePath, state);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the download checks run.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String filePath = audioItem.uri;

                            if (activity.cacheService.hasCacheEntry(filePath)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(filePath);

                                if (cacheItem.downloaded) {
                                    boolean keep = keepTracks;
                                    if (keepTracks) {
                                        if (activity.cacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            // Get name of file to check if it still exists in cache folder
                                            File file = new File(activity.cacheService.getCachePath(cacheItem.fileName));
                                            keep = file.exists();
                                        } else {
                                            keep = false;
                                        }
                                    }

                                    if (!keep) {
                                        activity.cacheService.setDownloaded(filePath, false);

                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean keep = keepTracks;
                                    if (keepTracks) {
                                        if (activity.cacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            // Get name of file to check if it still exists in cache folder
                                            File file = new File(activity.cacheService.getCachePath(cacheItem.fileName));
                                            keep = file.exists();
                                        } else {
                                            keep = false;
                                        }
                                    }

                                    if (keep) {
                                        activity.cacheService.setDownloaded(filePath, true);
                                    } else {
                                        activity.cacheService.updateStatus(filePath, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // A cancelled task never redraws, so a sync that finishes after onStop leaves the list
            // alone.
            if (!isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    private void refreshPlayback() {
        // Looks up the seek bar again on each call. When the service holds this playlist, the bar
        // is enabled, range and times come from the loaded track, the title is replaced when none
        // is shown, and once-a-second progress updates start while playing. A listener then seeks
        // on user drags. Otherwise everything resets to 0:00 with the no_track title, and the list
        // is redrawn.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isTrackLoaded()) {
                    // Set total duration of current track
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced when no view is cached yet, no status exists, or the
                    // status still reads no_track, so error or stream text already shown stays in
                    // place.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getCurrentPosition();
                    String posStr;
                    // -1 from the service means there is no position yet, and it is shown as 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        posStr = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        posStr = "0:00";
                    }
                    setCurrentTime(posStr);

                    pos = audioService.getDuration();
                    posStr = (pos != -1) ? TimeFormatter.format(pos) : "0:00";
                    setTotalTime(posStr);

                    // Update progress bar for current track
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Set up SeekBar progress listener
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user changes seek, and only on this playlist. While a service
                        // exists, the time label follows the thumb either way.
                        if (fromUser) {
                            if (audioService != null) {
                                // The user is playing the current playlist
                                // so move the position in the file
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                // Update the time field to reflect the user action
                                String timeText = TimeFormatter.format(progress);
                                setCurrentTime(timeText);
                            }
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                boolean isPlaying = audioService.isPlaying();
                updateControls(isPlaying);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updateControls(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void stopBlink() {
        // Acts only once currentTimeView has been looked up, and forces the label visible so
        // stopping mid-blink never leaves it hidden.
        if (blinkController != null) {
            if (currentTimeView != null) {
                blinkController.stop();

                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Reschedules itself every 1000 ms while the service plays. It stops when playback stops, when
     * the service is gone, or when onStop nulls seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    String posStr;

                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        posStr = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(pos);
                        posStr = "0:00";
                    }
                    setCurrentTime(posStr);

                    // Update progress bar for current track
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!"com.mivorio.dev691213.app840548.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev691213.app840548.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies player broadcasts to the controls and ignores every broadcast while the service is
     * not on this playlist. After a state change, the list is redrawn so rows can reflect the new
     * state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev691213.app840548.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev691213.app840548.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev691213.app840548.extra.STATE");
                intent.getIntExtra("com.mivorio.dev691213.app840548.extra.PLAYER_TYPE", 0);

                // valueOf throws on a missing or unknown state name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateStr);

                // Preparing shows the pause button and the new title and resets the position.
                // Stopped resets the position and controls and blanks a real title. Paused shows
                // play and starts blinking. Playing refreshes everything through refreshPlayback.
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updateControls(true);

                        stopBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updateControls(false);
                        stopBlink();
                        if (statusText != null &&
                                statusText.equals(getString(R.string.no_track)) == false) {
                            setTrackTitle("");
                        }
                        break;

                    case Paused:
                        updateControls(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;

                    case Playing:
                        refreshPlayback();
                        updateControls(true);
                        stopBlink();
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev691213.app840548.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("com.mivorio.dev691213.app840548.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);

                    String timeText = TimeFormatter.format(position);
                    setCurrentTime(timeText);
                }
            } else if ("com.mivorio.dev691213.app840548.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev691213.app840548.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the player is stopped and a real title is
                // showing, new text becomes an empty string, matching the blank title that the
                // Stopped state leaves.
                if (message == null || message.length() == 0) {
                    message = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlayerState.Stopped &&
                                statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            message = "";
                        }
                    }
                }

                setTrackTitle(message);
            } else if ("com.mivorio.dev691213.app840548.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev691213.app840548.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED install the new playlist with the
     * stored modes, sync it with the service and redraw the list; LOADED also saves and refreshes
     * playback. NOT_LOADED expands from resources, and an ERROR carrying ERROR_EXPANDING stops the
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev691213.app840548.Audio556382.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the loaded playlist to the service afterwards when the service
                // has no playlist or already plays the current one
                boolean playlistUpdated = true;

                // && binds tighter than ||, so playlistUpdated is false when there is no service,
                // or when the service holds a playlist different from the old one. It is decided
                // before playlist is replaced below.
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    playlistUpdated = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio556382_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Keep the current repeat and shuffle modes for the new playlist
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Saving writes the loaded playlist, with the stored modes applied, back to
                    // the JSON file.
                    savePlaylist();

                    if (playlistUpdated) {
                        // audioService is non-null here, because playlistUpdated is false without
                        // a service.
                        audioService.setPlaylist(playlist);
                        audioService.restartCount = 0;
                    }

                    refreshPlayback();

                    // Resumes blinking for a paused service on this playlist, as
                    // onServiceConnected does.
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlayerState.Paused) {
                                if (blinkController != null) {
                                    blinkController.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev691213.app840548.Audio556382.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev691213.app840548.Audio556382.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Decided against the old playlist, before it is replaced below.
                boolean playlistUpdated = true;

                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    playlistUpdated = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio556382_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Keep the current repeat and shuffle modes for the new playlist
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playlistUpdated) {
                        audioService.setPlaylist(playlist);
                        audioService.restartCount = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.mivorio.dev691213.app840548.Audio556382.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev691213.app840548.Audio556382.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev691213.app840548.PlaylistManager.extra.STATUS");
                if (stateText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(stateText);

                    // Only an expansion error stops the animation; save and load errors change
                    // nothing here.
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    private void startRefreshAnimation() {
        // If the menu item exists, its action view expands now. Otherwise refreshAnimating is set
        // so that onCreateOptionsMenu starts the animation once the item exists; the flag is also
        // saved in the Bundle.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    private void stopRefreshAnimation() {
        // Collapses the action view if the item exists and always clears the pending request, so a
        // later menu rebuild does not restart it.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshAnimating = false;
    }
}

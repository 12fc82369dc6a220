/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * reports each outcome as a local broadcast whose action starts with ACTION_PREFIX. Callers start
 * the service with an action intent, such as the one from createLoadIntent, and onHandleIntent
 * dispatches it to loadPlaylist or savePlaylist, or expands the current playlist from string-array
 * resources. The resulting playlist is kept in a static field shared by every instance. Each step
 * records its status both in a volatile field and in shared preferences, so other components can
 * poll it through readStatus and the is* helpers. Cancel requests bypass the queue in
 * onStartCommand and flag the active loader or expander.
 */
package com.mivorio.dev691213.app840548;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio556361_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name below is built from this prefix, so receivers can match any
     * message from this service by testing for the prefix that getActionPrefix returns.
     */
    public static final String ACTION_PREFIX = "com.mivorio.dev691213.app840548.Audio556361.PlaylistManager.";
    /**
     * Name of the private preferences file that holds the last status under the key "STATUS";
     * setStatus writes it and readStatus reads it.
     */
    private static final String PREFS_NAME = "com.mivorio.dev691213.app840548.Audio556361.PlaylistManager";
    private static final String EXTRA_PREFIX = "com.mivorio.dev691213.app840548.PlaylistManager.extra.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Static, so the playlist outlives a single service instance and is shared with callers of
     * getLoadedPlaylist and setLoadedPlaylist; ACTION_EXPAND and ACTION_SAVE both work on whatever
     * is stored here.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * Set by onStartCommand on the main thread and read on the worker thread, hence volatile;
     * nothing clears it, so it stays true for the rest of this instance.
     */
    private volatile boolean cancelled;

    /**
     * Each load or save creates a new loader and stores it here, so onStartCommand and onDestroy
     * can cancel the one in progress.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * In-memory copy of the last status; broadcastError and the not-loaded broadcast send its
     * name, so it must be set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if
     * the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            String statusString = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }

        return status;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        Audio556361_PlaylistManager.loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Returns true during EXPANDING as well as LOADING, and isSaving also counts EXPANDING, so one
     * expand reads as both loading and saving.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Builds an explicit intent for this service; the caller still has to pass it to startService.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent serviceIntent = new Intent(ACTION_LOAD, null, context, Audio556361_PlaylistManager.class);
        serviceIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, because that check only
        // runs when maxAge is above 0.
        serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return serviceIntent;
    }

    private LocalBroadcastManager broadcaster;

    public Audio556361_PlaylistManager() {
        super("Audio556361_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Broadcasts go through the local manager, so only receivers registered in this app's
        // process get them.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; otherwise a loader that is still running or
        // pending is marked CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents arrive here one at a time on the worker thread, in the order they were started.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A null or empty name fails at once with ERROR_LOADING, without touching storage.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Cancellation takes precedence over any result: a playlist returned just
                    // before the cancel arrived is discarded, and CANCELLED_LOADING is reported
                    // instead.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent messageBackIntent = new Intent();
                            messageBackIntent.setAction(ACTION_PLAYLIST_LOADED);
                            messageBackIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The stored playlist is replaced only on success, so a failed or
                            // stale load keeps the previous one.
                            loadedPlaylist = playlist;
                            messageBackIntent.putExtra(EXTRA_FILENAME, filename);
                            messageBackIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(messageBackIntent);
                        }
                    } else {
                        // Reached when loadPlaylist returned null for a stale, missing or
                        // unreadable file, and the status extra tells the receiver which; for
                        // example, a two-day-old file loaded with a one-day maxAge arrives here
                        // with STALE.
                        final Intent messageBackIntent = new Intent();
                        messageBackIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        messageBackIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        messageBackIntent.putExtra(EXTRA_STATUS, status.name());
                        messageBackIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(messageBackIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion reads the shared static playlist, so a load must already have
                // completed, in this instance or an earlier one; otherwise ERROR_EXPANDING is
                // reported.
                Playlist playlist = loadedPlaylist;

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = playlist.id;
                    Playlist expandedPlaylist = null;

                    // All four resource ids default to 0 when missing and are all read as string
                    // arrays below, so callers must supply every one.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then rejects it and reports
                    // ERROR_SAVING after the expanded broadcast has gone out.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    boolean cancelledExpanding = false;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();

                        if (res != null) {
                            // The expander is kept in the field so that a cancel arriving during
                            // expand can reach it.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // The source playlist's description, link, author and image are
                                // copied so that the built playlist carries them.
                                playlistExpander.description = playlist.description;
                                playlistExpander.link = playlist.link;
                                playlistExpander.author = playlist.author;
                                playlistExpander.imageUrl = playlist.imageUrl;

                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // The expander is checked rather than the cancelled flag, because cancel() can
                    // arrive while expand runs.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        cancelledExpanding = true;
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(playlist);

                        if (expandedPlaylist != null) {
                            final Intent messageBackIntent = new Intent();
                            messageBackIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            messageBackIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // On success the expanded playlist replaces the stored one, so a later
                            // ACTION_SAVE writes the expanded version.
                            loadedPlaylist = expandedPlaylist;
                            messageBackIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(messageBackIntent);
                        }

                        // The save runs inline on this same worker thread, so the status moves
                        // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING, and any
                        // PLAYLIST_SAVED broadcast follows the expanded one.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                    // The cancelled case sends its error here, after the status was already set to
                    // CANCELLED_EXPANDING.
                    if (cancelledExpanding) {
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is stored statically; if none is loaded, or the filename
                // is null or empty, savePlaylist reports ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as soon as the intent is started, before the worker thread reaches
     * it, which is why cancellation is handled here and not in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean cancelling = false;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                cancelling = true;
            }
        }

        if (cancelling) {
            // After the work is flagged, the service is asked to stop; super.onStartCommand still
            // enqueues this cancel intent, and onHandleIntent does nothing with it.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The clock is read before loading, so age measures from the start of the load
                // back to the loader's timestamp. For example, a maxAge of 86400000 and a
                // timestamp 90000000 ms earlier give an age of 90000000, which exceeds maxAge, so
                // STALE is set and null is returned; a timestamp in the future gives a negative
                // age and is also stale.
                long time = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                // If the loader was cancelled, no status is set here; the status stays LOADING
                // until onHandleIntent sees the cancellation.
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    long age = time - playlistLoader.timestamp;

                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only a fresh playlist is built and passed to AudioService; every other
                        // path returns null.
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND, not as a loading error, though both
                // lead to a null result.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Putting the saving loader in the field lets onStartCommand cancel it, while
            // onDestroy skips loaders whenever the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (playlistLoader == null) {
                return;
            } else {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent messageBackIntent = new Intent();
                    messageBackIntent.setAction(ACTION_PLAYLIST_SAVED);
                    messageBackIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    messageBackIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(messageBackIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * commit writes synchronously, so once this returns, readStatus in any component of the
     * process sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends ACTION_ERROR with the current status name; the filename and playlist id are added only
     * when non-null, so receivers must test for their presence.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent messageBackIntent = new Intent();
        messageBackIntent.setAction(ACTION_ERROR);
        messageBackIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageBackIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            messageBackIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            messageBackIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(messageBackIntent);
    }
}

/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. A load reads a file into a Playlist and can
 * reject it by age. An expand rebuilds the current playlist from four string-array resources, and
 * a save writes the current playlist to a file. A successful load or expand is stored in the
 * static currentPlaylist, which expand and save then read. Each step records a PlaylistStatus both
 * in a volatile field and in SharedPreferences, so the static readStatus helpers can query
 * progress from other components, and onStartCommand lets a cancel request reach a running job.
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

public class Audio556380_PlaylistManager extends IntentService {
    private LocalBroadcastManager broadcastManager;
    /**
     * Shared by all instances and callers. It is set after a successful load or expand, or through
     * setCurrentPlaylist, and is read as the input of expand and save.
     */
    private static Playlist currentPlaylist;

    public static final String ACTION_PREFIX = "com.mivorio.dev691213.app840548.Audio556380.PlaylistManager.";
    public static String getActionPrefix() { return ACTION_PREFIX; }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    private static final String ACTION_LOAD    = ACTION_PREFIX + "action.LOAD";
    private  static final String EXTRA_FILENAME =
        "com.mivorio.dev691213.app840548.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.mivorio.dev691213.app840548.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String ACTION_EXPAND  = ACTION_PREFIX + "action.EXPAND";
    private  static final String EXTRA_FILES_RES_ID =
        "com.mivorio.dev691213.app840548.PlaylistManager.extra.FILES_RES_ID";

    private  static final String EXTRA_TITLES_RES_ID =
        "com.mivorio.dev691213.app840548.PlaylistManager.extra.TITLES_RES_ID";

    private  static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.mivorio.dev691213.app840548.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private  static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.mivorio.dev691213.app840548.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private  static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.mivorio.dev691213.app840548.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String ACTION_SAVE    = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL    = ACTION_PREFIX + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
        ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_LOADED =
        ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED =
        ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED =
        ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_ERROR =
        ACTION_PREFIX + "broadcast.ERROR";

    public static final String EXTRA_STATUS =
        "com.mivorio.dev691213.app840548.PlaylistManager.extra.STATUS";

    @SuppressWarnings("WeakerAccess")
    public static final String PREF_FILE_NAME = "com.mivorio.dev691213.app840548.Audio556380.PlaylistManager";

    /**
     * Holds the last status written by setStatus. It is volatile because onHandleIntent writes it
     * on the worker thread while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public static final String PREF_STATUS = "STATUS";

    public static final String EXTRA_PLAYLIST_ID =
        "com.mivorio.dev691213.app840548.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile. savePlaylist reuses this field for the loader that writes the file.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel request on the main thread and polled by onHandleIntent after loading and
     * before expanding.
     */
    private volatile boolean cancelled;

    public Audio556380_PlaylistManager() {
        super("Audio556380_PlaylistManager");
    }

    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                                   Audio556380_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist. The one-day default in
        // onHandleIntent applies only when this extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader field holds the save loader created in savePlaylist, so that
        // loader is not marked cancelled; any other pending or running load is.
        if (status != PlaylistStatus.SAVING &&
            loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // the loader and expander while onHandleIntent is still busy on the worker thread.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        // The cancel intent is still passed on and queued; onHandleIntent matches no branch for it
        // and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Get the status value currently saved in SharedPreferences.
     * @return the status currently saved in SharedPreferences.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Returns UNKNOWN when no status has been stored yet. A stored name that matches no
        // PlaylistStatus constant makes valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences =
                contextWrapper.getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);

        if (sharedPreferences != null) {
            if (sharedPreferences.contains(PREF_STATUS)) {
                String statusName = sharedPreferences.getString(PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name());

                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DateUtils.DAY_IN_MILLIS);

                // A missing or empty filename fails at once with ERROR_LOADING, before any loader
                // is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAge);

                // A cancel takes priority over a result, so even a playlist that did load is
                // discarded. The expander check looks at whatever expander an earlier expand left
                // in the field.
                if (cancelled ||
                    (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        // Inform other parts of the app that the playlist has been loaded.

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);

                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only on success, so a failed load keeps the
                        // previous playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        // Send the broadcast
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Inform other parts of the app that the playlist could not be loaded.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is whatever loadPlaylist set: NOT_FOUND, STALE or
                    // ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                    // Send the broadcast
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                Playlist oldPlaylist = currentPlaylist;

                // Expanding needs a playlist that is already loaded. Without one, the request ends
                // with ERROR_EXPANDING and no playlist ID.
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                if (oldPlaylist != null) {
                    playlistId = oldPlaylist.id;
                }

                // Each ID defaults to 0 when its extra is absent. 0 is not a valid resource ID, so
                // getStringArray would throw Resources.NotFoundException; callers must supply all
                // four.
                int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Only an empty filename turns saving off here. A null filename passes this test,
                // and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist playlist = null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                } else if (oldPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The new expander copies the old playlist's ID, title, description,
                        // author, image URL and link, so only the tracks come from the resource
                        // arrays.
                        expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResID);
                            String[] titles = resources.getStringArray(titlesResID);
                            String[] descriptions = resources.getStringArray(descriptionsResID);
                            String[] trackTypes = resources.getStringArray(trackTypesResID);

                            expander.description = oldPlaylist.description;
                            expander.author = oldPlaylist.author;
                            expander.imageUrl = oldPlaylist.imageUrl;
                            expander.link = oldPlaylist.link;

                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel that reaches the expander during expand takes priority over any
                // playlist it returned.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told about the old playlist before currentPlaylist is
                    // replaced by the expanded one.
                    AudioService.onPlaylistExpanded(oldPlaylist);
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;

                        // Add required parameters to the intent
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        // Send the broadcast
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Saving runs after the EXPANDED broadcast, so the status then moves on to
                    // SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds. If nothing is loaded, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    /**
     * Load a playlist from the given filename.
     * @param filename filename of the playlist.
     * @param maxAgeMillis maximum age of the playlist, or 0 if no check is needed.
     * @return the loaded playlist, or null if loading failed.
     */
    @SuppressWarnings("ConstantConditions")
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist   playlist = null;

        // Each load gets a fresh loader, stored in the field so that onStartCommand and onDestroy
        // can cancel it mid-load.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            // FileNotFoundException is a subclass of IOException, so its catch must come first to
            // yield NOT_FOUND rather than ERROR_LOADING.
            try {
                // The clock is read before loading, so time spent reading the file does not count
                // toward the file's age.
                long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load returns null and leaves the status at LOADING; only a failed
                // load sets ERROR_LOADING.
                if (loader.isCancelled() || loader.isFailed()) {
                    if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }

                long   fileAgeMillis = currentTimeMillis - loader.timestamp;

                // A negative age means the timestamp is later than now, and it also counts as
                // stale. Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms
                // earlier, the age exceeds the limit, the status becomes STALE and null is
                // returned.
                if (maxAgeMillis > 0 &&
                    (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                // File not found.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips straight to ERROR_SAVING below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // The loader field is replaced by one wrapping the playlist, which onDestroy leaves
            // alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                // Returning here keeps a successful save from falling through to the error steps.
                // An IOException does fall through to them.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Write the current saved status to SharedPreferences.
     * @param status the new playlist status
     */
    private void setStatus(PlaylistStatus status) {
        // commit writes synchronously, so readStatus sees the new status as soon as this returns.
        // It runs on the worker thread, so the blocking write does not stall the main thread.
        this.status = status;

        SharedPreferences sharedPreferences =
                getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);

        if (sharedPreferences != null) {
            SharedPreferences.Editor spEditor = sharedPreferences.edit();

            if (spEditor != null) {
                spEditor.putString(PREF_STATUS, status.name());
                // Save the changes
                spEditor.commit();
            }
        }
    }

    /**
     * Send a broadcast with an error intent when an error occurs.
     * @param filename the filename in the intent
     * @param playlistId the playlist ID in the intent
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so callers set the error status first. The filename and
        // playlist ID are added only when non-null.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Is the playlist being expanded?
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // These helpers read the stored status rather than the field, so they work from any
        // component without a service instance. The status stays stored after the service stops.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Is the playlist being loaded or is it being expanded?
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING;
    }

    /**
     * Is the playlist being saved or is it being expanded?
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING ||
               status == PlaylistStatus.EXPANDING;
    }
}

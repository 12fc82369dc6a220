/*
 * Runs playlist load, expand, save and cancel requests on the IntentService worker thread, one
 * queued intent at a time, and reports each outcome through local broadcasts. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so the static helpers
 * such as isLoadingOrExpanding can report progress to other components. A loaded or expanded
 * playlist is kept in the static currentPlaylist, which EXPAND and SAVE then read, so a LOAD or a
 * setCurrentPlaylist call must come first. CANCEL is acted on in onStartCommand on the main
 * thread, which flags the service, cancels the active loader or expander and stops the service.
 */
package com.mivorio.dev691213.app840548;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio556358_PlaylistManager extends IntentService {
    /**
     * Action strings select the branch taken in onHandleIntent; ACTION_CANCEL is also checked
     * earlier in onStartCommand.
     */
    private static final String ACTION_EXPAND =
            "com.mivorio.dev691213.app840548.Audio556358.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.mivorio.dev691213.app840548.Audio556358.PlaylistManager.action.SAVE";
    private static final String ACTION_LOAD =
            "com.mivorio.dev691213.app840548.Audio556358.PlaylistManager.action.LOAD";
    private static final String ACTION_CANCEL =
            "com.mivorio.dev691213.app840548.Audio556358.PlaylistManager.action.CANCEL";

    /**
     * Built by calling getPackagePrefix(), which returns a constant literal, so it works here even
     * though it is declared further down.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            getPackagePrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR =
            getPackagePrefix() + "broadcast.ERROR";

    /**
     * Drops the prefix's trailing period to form the preferences file name that setStatus writes
     * and readStatus reads.
     */
    private static final String PREFS_NAME = getPackagePrefix().substring(0, getPackagePrefix().length() - 1);
    private static final String PREFS_STATUS = "STATUS";

    private static final String EXTRA_FILENAME = "com.mivorio.dev691213.app840548.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev691213.app840548.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev691213.app840548.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev691213.app840548.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev691213.app840548.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev691213.app840548.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev691213.app840548.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev691213.app840548.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = "com.mivorio.dev691213.app840548.PlaylistManager.extra.STATUS";

    /**
     * 86,400,000 ms, small enough that the int product does not overflow before widening to long;
     * used as the LOAD max age when the intent carries none.
     */
    private static final long MILLISECS_PER_DAY = 1000 * 60 * 60 * 24;

    /**
     * Volatile because the worker thread writes it while onDestroy on the main thread reads it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL in onStartCommand and stays true for the rest of this instance, so LOAD
     * and EXPAND intents still queued end as CANCELLED_LOADING or CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * Hold the active loader and expander so the main thread can cancel them from onStartCommand
     * or onDestroy.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio556358_PlaylistManager() {
        super("Audio556358_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept the saved playlist however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio556358_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns the playlist only when the load finished, was not cancelled and is young enough;
     * otherwise returns null with the status set to STALE, NOT_FOUND or ERROR_LOADING, or left at
     * LOADING after a cancel. On success it also sets FRESH and notifies AudioService.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        long startTime = 0L;
        long age;
        Playlist playlist = null;

        // Stored in the field before load() so a CANCEL on the main thread can mark it cancelled
        // mid-load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                startTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Age of the stored data at load start; a timestamp two days before startTime
                    // gives 172,800,000 ms, above the one-day default of 86,400,000, so the result
                    // is STALE.
                    age = startTime - loader.timestamp;
                    // A max age of zero or less skips the check; otherwise a negative age, from a
                    // timestamp later than startTime, also counts as stale.
                    if ((maxAgeMilliSecs <= 0L) || ((age >= 0) && (age <= maxAgeMilliSecs))) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    }
                }
                else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch(FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                playlist = null;
            }
            catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                playlist = null;
            }
        }

        return(playlist);
    }

    /**
     * Reads the status persisted by setStatus, so any component with a Context can see the
     * service's progress; UNKNOWN when nothing was stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if ((prefs != null) && prefs.contains(PREFS_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return(status);
    }

    public static String getPackagePrefix() {
        return("com.mivorio.dev691213.app840548.Audio556358.PlaylistManager.");
    }

    /**
     * Shared across service instances and other components; LOAD and EXPAND replace it, EXPAND and
     * SAVE read it.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist) {
        Audio556358_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Writes the playlist through a PlaylistLoader that wraps it; on success sets SAVED and
     * broadcasts the filename. A null playlist, a null or empty filename, or an IOException leave
     * errorSaving true, which sets ERROR_SAVING and sends the error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean errorSaving = true;

        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field means onDestroy sees this loader, which it does not
            // cancel while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(intent);
                    errorSaving = false;
                }
                catch(IOException e) {
                    // SAVING error
                    e.printStackTrace();
                }
            }
        }

        if (errorSaving) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the in-memory field first, then commits synchronously to preferences so readStatus
     * elsewhere sees the new value before the next step runs.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status; // Instance var readable by another thread

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status field, so callers set the failing status before calling this;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) { intent.putExtra(EXTRA_FILENAME, filename); }
        if (playlistId != null) { intent.putExtra(EXTRA_PLAYLIST_ID, playlistId); }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return Audio556358_PlaylistManager.currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * These helpers read the persisted status rather than the field, so they work without a
     * reference to the running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this); // Get the local broadcast manager instance
    }

    @Override
    public void onDestroy() {
        // A loader is left uncancelled while the status is SAVING; a pending or running expander
        // is cancelled regardless.
        if ((status != PlaylistStatus.SAVING) && ((loader != null) && (loader.isPending() || loader.isRunning()))) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time in arrival order.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the intent has no max age; intents from
                // createLoadIntent carry 0.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);

                // A missing or empty filename skips loading and reports ERROR_LOADING.
                if ((filename != null) && !("".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

                    // Any cancel signal (service flag, loader or expander state) turns the outcome
                    // into CANCELLED_LOADING even when a playlist was returned.
                    if (!cancelled && ((loader == null) || !loader.isCancelled())
                            && ((expander == null) || !expander.isCancelled())) {
                        if (playlist != null) {
                            // Broadcast that the playlist was loaded so interested receivers can now use it
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio556358_PlaylistManager.currentPlaylist = playlist; // Make it readable by other components
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                        else {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Tells receivers why nothing loaded: STALE, NOT_FOUND or
                            // ERROR_LOADING, the last also when the loader failed without
                            // throwing.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcast);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // Read once so the rest of this branch works on one playlist even if the static
                // field changes meanwhile.
                Playlist currentPlaylist = Audio556358_PlaylistManager.currentPlaylist;
                Resources r;
                String[] urls;
                String[] titles;
                String[] descriptions;
                String[] types;
                int filesResId;
                int titlesResId;
                int descriptionsResId;
                int typesResId;

                if (currentPlaylist != null) {
                    String playlistId = currentPlaylist.id;
                    // Each id must name a string array resource; Resources.getStringArray throws
                    // NotFoundException for one that does not, including the default 0.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion needs the flag set and a filename other than empty; a
                    // missing filename passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = ((!"".equals(filename)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else if (currentPlaylist != null){
                        r = getResources();
                        if (r != null) {
                            // The expander starts from the current playlist's id and title, copies
                            // its author, image, description and link, then builds a new playlist
                            // from the four parallel resource arrays.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (expander != null) {
                                urls = r.getStringArray(filesResId);
                                titles = r.getStringArray(titlesResId);
                                descriptions = r.getStringArray(descriptionsResId);
                                types = r.getStringArray(typesResId);
                                expander.author = currentPlaylist.author;
                                expander.imageUrl = currentPlaylist.imageUrl;
                                expander.description = currentPlaylist.description;
                                expander.link = currentPlaylist.link;
                                playlist = expander.expand(urls, titles, descriptions, types).build();
                            }
                        }
                    }

                    if ((expander != null) && expander.isCancelled()) {
                        // Expansion was cancelled, expanded playlist is probably incomplete and unusable
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Broadcast that the playlist was expanded so interested receivers can now use it
                        AudioService.onPlaylistExpanded(currentPlaylist);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio556358_PlaylistManager.currentPlaylist = playlist; // Make it readable by other components
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                        // The save runs only after the expanded playlist became current; a failure
                        // sets ERROR_SAVING after EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        // EXPANDING error
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // EXPANDING error
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // No current playlist means nothing to expand, so the error carries neither
                    // filename nor id.
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is current at this moment; savePlaylist treats a null
                // one as an error.
                Playlist playlist = Audio556358_PlaylistManager.currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here; onStartCommand() does the work
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as the intent arrives, before earlier queued intents finish, so
        // the cancel reaches work already running.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true; // Instance var readable by another thread
            if (loader != null) { loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
            if (expander != null) { expander.cancel(); }

            // Stopping the service leads to onDestroy, which cancels any loader or expander still
            // pending or running.
            stopSelf();
        }

        // The superclass still queues the cancel intent, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}

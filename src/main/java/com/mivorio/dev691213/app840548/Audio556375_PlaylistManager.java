/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus in a field
 * and in private shared preferences, so other components can poll it through readStatus and the
 * isLoading, isExpanding and isSaving helpers. A loaded or expanded playlist is kept in a static
 * field shared across the process, and both expand and save act on that field, so a load or
 * setCurrentPlaylist must come first. Cancel requests are caught in onStartCommand on the main
 * thread while onHandleIntent may be busy; it sets a volatile flag and cancels the active loader
 * or expander.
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

public class Audio556375_PlaylistManager extends IntentService {

    /**
     * Result actions are sent through LocalBroadcastManager, so only receivers registered in this
     * process get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev691213.app840548.Audio556375.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev691213.app840548.Audio556375.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev691213.app840548.Audio556375.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev691213.app840548.Audio556375.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev691213.app840548.Audio556375.PlaylistManager.broadcast.ERROR";

    /**
     * The four resource-ID extras name string arrays that the expand branch reads with
     * getStringArray.
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev691213.app840548.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.mivorio.dev691213.app840548.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev691213.app840548.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev691213.app840548.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev691213.app840548.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev691213.app840548.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev691213.app840548.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * A value of 0 or less turns off the age check in loadPlaylist; onHandleIntent uses one day
     * when this extra is absent.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev691213.app840548.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev691213.app840548.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String ACTION_LOAD = "com.mivorio.dev691213.app840548.Audio556375.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev691213.app840548.Audio556375.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev691213.app840548.Audio556375.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev691213.app840548.Audio556375.PlaylistManager.action.CANCEL";

    /**
     * Static, so the playlist outlives this service instance, which IntentService stops once its
     * queue is empty.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onHandleIntent assigns these on the worker thread while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set in onCreate; every broadcast in this class goes through it.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Mirrors the value last written to shared preferences by setStatus; broadcastError and the
     * not-loaded broadcast report this field.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only in onStartCommand; the load branch checks it after loading and the expand branch
     * checks it before expanding.
     */
    private volatile boolean cancelled;

    public Audio556375_PlaylistManager() {
        super("Audio556375_PlaylistManager");
    }

    /**
     * Creates an intent that starts this service to load the given Playlist file without checking its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component makes the intent reach this service, and ACTION_LOAD selects the
        // load branch of onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio556375_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // Set max age to 0 for files that don't expire
        return intent;
    }

    /**
     * Returns a playlist only when the load is neither cancelled nor failed and the file is fresh
     * enough; otherwise it returns null with status STALE, ERROR_LOADING or NOT_FOUND. A cancelled
     * load that did not fail changes no status, leaving the LOADING set by the caller.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMsecs) {
        Playlist playlist = null;

        // Kept in a field so onStartCommand and onDestroy can cancel it while load is running.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // Age is measured from when loading began. For example, a start of 100000 and a
                // timestamp of 40000 give an age of 60000, which passes a one-day limit. A
                // timestamp later than the start gives a negative age, which is treated as stale
                // unless the limit is 0 or less.
                long startTimeMsecs = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.isFailed()) {
                    long ageMsecs = startTimeMsecs - this.loader.timestamp;
                    if (maxAgeMsecs <= 0
                            || (ageMsecs >= 0 && ageMsecs <= maxAgeMsecs)) {

                        playlist = this.loader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sets currentPlaylist and
                        // broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (this.loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Only the action and broadcast names start with this prefix; the extra keys use a shorter
     * one.
     */
    static public String getActionPrefix() { return "com.mivorio.dev691213.app840548.Audio556375.PlaylistManager."; }

    /**
     * Returns the last status stored in the shared preferences, or UNKNOWN if none is stored.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // The file name and the "STATUS" key must match those written by setStatus.
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev691213.app840548.Audio556375.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", status.name()));
        }

        return status;
    }

    /**
     * Returns true if the Playlist is currently expanding.
     *
     * @param contextWrapper The context of the activity (or service) checking the status, used to access the shared preferences.
     * @return true if the Playlist is currently expanding.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Reads the persisted status, so any component can call it, not just the running service.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if a Playlist is currently being loaded or expanded.
     *
     * @param contextWrapper The context of the activity (or service) checking the status, used to access the shared preferences.
     * @return true if a Playlist is currently being loaded or expanded.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading here and as saving in isSaving, since an expand can also
        // save.
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if a Playlist is currently being saved or expanded.
     *
     * @param contextWrapper The context of the activity (or service) checking the status, used to access the shared preferences.
     * @return true if a Playlist is currently being saved or expanded.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns the currently loaded or expanded Playlist.
     *
     * @return The currently loaded or expanded Playlist.
     */
    static Playlist getCurrentPlaylist() {
        // Null until a load or expand succeeds or setCurrentPlaylist is called.
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Checks its inputs, writes the playlist through a loader built around it, then broadcasts
     * PLAYLIST_SAVED with the filename. Invalid input or an IOException ends in ERROR_SAVING and
     * an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        String error = null;
        if (playlist == null
                || filename == null || "".equals(filename)) {
            error = "Invalid parameters";
        }
        else {
            setStatus(PlaylistStatus.SAVING);

            // This replaces the loader field, which is why onDestroy skips cancelling the loader
            // while status is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    this.loader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);

                    intent.putExtra(EXTRA_FILENAME, filename);

                    localBroadcastManager.sendBroadcast(intent);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    error = e.toString();
                }
            }
        }

        // Both failure paths end here; only the status and filename are broadcast, not the error
        // text.
        if (error != null) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }
    }

    /**
     * The field is updated before the preferences. commit writes synchronously, so readStatus in
     * other components sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev691213.app840548.Audio556375.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Takes the status from the field, so setStatus must run first, as every caller does. The
     * filename and ID extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // IntentService calls onCreate before it handles any intent, so the manager is ready for
        // every broadcast.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any current loads or expansions
        if (this.status != PlaylistStatus.SAVING
                && this.loader != null
                && (this.loader.isPending() || this.loader.isRunning())) {
            // Marks the loader cancelled by setting its state directly.
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null
                && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handles load, expand and save requests and reports the results as local broadcasts.
     *
     * @see IntentService
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one queued intent at a time.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so pollers see activity even
                // for a request that fails at once.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMsecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMsecs);
                    // Cancellation is checked before the result, so a cancelled request reports
                    // CANCELLED_LOADING even if loadPlaylist returned a playlist.
                    if (cancelled
                            || (this.loader != null && this.loader.isCancelled())
                            || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                    }
                    else if (playlist == null) {
                        // Covers STALE, NOT_FOUND, ERROR_LOADING and an unchanged status; the
                        // status extra tells receivers which one applies.
                        Intent intentResult = new Intent();
                        intentResult.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intentResult.addCategory(Intent.CATEGORY_DEFAULT);

                        intentResult.putExtra(EXTRA_STATUS, this.status.name());
                        intentResult.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(intentResult);
                    }
                    else {
                        Intent intentResult = new Intent();
                        intentResult.setAction(BROADCAST_PLAYLIST_LOADED);
                        intentResult.addCategory(Intent.CATEGORY_DEFAULT);

                        // Set before the broadcast, so receivers that call getCurrentPlaylist get
                        // the new playlist.
                        setCurrentPlaylist(playlist);

                        intentResult.putExtra(EXTRA_FILENAME, filename);
                        intentResult.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        localBroadcastManager.sendBroadcast(intentResult);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                String playlistId = null;
                Playlist playlist = null;

                if (currentPlaylist != null) {
                    playlistId = currentPlaylist.id;
                    // Each ID must name a string array; 0, the default when an extra is absent,
                    // names no resource, and getStringArray throws Resources.NotFoundException for
                    // it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
                        titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
                        descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
                        trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Needs the flag and a non-empty filename. A null filename still passes this
                    // test, and savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                        // An early return skips the expander entirely, so no EXPANDED status or
                        // broadcast follows a cancel.
                        if (cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                            broadcastError(null, currentPlaylist.id);
                            return;
                        } else {
                            Resources res = (currentPlaylist == null ? null : getResources());
                            if (res != null) {
                                // The expander starts from the current playlist's id, title and
                                // metadata, so the expanded playlist keeps them while its tracks
                                // come from the four arrays.
                                this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                                if (this.expander != null) {
                                    String[] files = res.getStringArray(filesResId),
                                            titles = res.getStringArray(titlesResId),
                                            descriptions = res.getStringArray(descriptionsResId),
                                            trackTypes = res.getStringArray(trackTypesResId);
                                    this.expander.description = currentPlaylist.description;
                                    this.expander.link = currentPlaylist.link;
                                    this.expander.author = currentPlaylist.author;
                                    this.expander.imageUrl = currentPlaylist.imageUrl;
                                    playlist = this.expander
                                            .expand(files, titles, descriptions, trackTypes)
                                            .build();
                                }
                            }
                        }

                    // Here only the expander's own cancel state is checked, not the cancelled
                    // flag.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                    else if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                    else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // currentPlaylist still holds the playlist from before expansion at this
                        // point, because setCurrentPlaylist runs below.
                        AudioService.onPlaylistExpanded(currentPlaylist);

                        if (playlist != null) {
                            Intent intentResult = new Intent();
                            intentResult.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intentResult.addCategory(Intent.CATEGORY_DEFAULT);

                            setCurrentPlaylist(playlist);

                            intentResult.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            localBroadcastManager.sendBroadcast(intentResult);
                        }

                        // Saving runs in the same handler call, so the status goes from EXPANDED
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                }
                else {
                    // With no current playlist, the error broadcast carries neither a filename nor
                    // an ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // A null currentPlaylist or a missing filename makes savePlaylist report
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Cancels any current load or expansion. Any subsequent loads or expansions will then be ignored.
     *
     * @see IntentService
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // the worker thread is still busy.
        String action = (intent == null ? null : intent.getAction());

        if (intent != null && ACTION_CANCEL.equals(action)) {
            this.cancelled = true;

            // Cancel any current loads or expansions
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }

            // stopSelf asks the system to stop the service, and onDestroy then cancels anything
            // still pending or running.
            stopSelf();
        }

        // The superclass queues every intent, including a cancel, which then reaches the empty
        // CANCEL branch of onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}

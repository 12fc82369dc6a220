/*
 * Loads, expands and saves playlists on the IntentService worker thread, driven by LOAD, EXPAND
 * and SAVE intents, and reports each outcome as a local broadcast whose action is
 * getActionPrefix() plus a suffix. Each step records its progress through writeStatus, both in the
 * volatile status field and in a private SharedPreferences entry, so the static isLoading,
 * isSaving and isExpanding helpers can read it from other components. The static currentPlaylist
 * is the hand-off between requests: a successful load or expand stores its result there, and
 * EXPAND and SAVE read it, so they need an earlier load or a setCurrentPlaylist call. CANCEL is
 * handled in onStartCommand on the main thread, where it sets a flag and marks the active loader
 * or expander cancelled so the running job can notice.
 */
package com.mivorio.dev691213.app840548;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio556354_PlaylistManager extends IntentService {

    /**
     * Created in onCreate; every broadcast from this service goes through it, so results reach
     * only receivers registered in this app's process.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Mirrors the last value passed to writeStatus; volatile because onDestroy reads it on the
     * main thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader is replaced by each load and each save, and the expander by each expand; keeping
     * them in fields lets the main-thread cancel paths reach the one that is running.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL intent and never reset here, so once set, every later LOAD in this
     * service instance ends as CANCELLED_LOADING and every later EXPAND as CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;

    // static access to current playlist loaded by IntentService
    private static Playlist currentPlaylist;

    /**
     * Within this class only createLoadIntent builds a request intent, so senders of EXPAND, SAVE
     * or CANCEL must use these exact action and extra strings.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev691213.app840548.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String ACTION_CANCEL =
            "com.mivorio.dev691213.app840548.Audio556354.PlaylistManager.action.CANCEL";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev691213.app840548.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String ACTION_LOAD =
            "com.mivorio.dev691213.app840548.Audio556354.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.mivorio.dev691213.app840548.Audio556354.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.mivorio.dev691213.app840548.Audio556354.PlaylistManager.action.SAVE";

    // broadcast action suffixes, appended to getActionPrefix()
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_ERROR = "broadcast.ERROR";

    private static final String EXTRA_FILENAME =
            "com.mivorio.dev691213.app840548.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev691213.app840548.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            "com.mivorio.dev691213.app840548.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev691213.app840548.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev691213.app840548.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev691213.app840548.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev691213.app840548.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Used when a LOAD intent has no max-age extra: 86,400,000 ms is 24 hours; createLoadIntent
     * always passes 0 instead, which turns the age check off.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Status is stored under PREF_STATUS in this private preferences file so readStatus can see it
     * from any ContextWrapper in the app, including after the service has stopped.
     */
    private static final String PREFS_NAME =
            "com.mivorio.dev691213.app840548.Audio556354.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    // -------------------------------------
    //    OBJECT LIFECYCLE HANDLERS
    // -------------------------------------

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcaster must exist before onHandleIntent runs, since every result path sends
        // through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An unfinished load is marked cancelled, but not while the status is SAVING, because
        // savePlaylist also keeps its saver in playlistLoader; a pending or running expander is
        // cancelled in either case.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending()
                    || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending()
                || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // CANCEL is acted on here, before queuing, because onHandleIntent handles intents one
            // at a time and would only reach it after the current job ends.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Asks the service to stop; onDestroy then cancels any loader or expander that is
                // still pending or running.
                stopSelf();
            }
        }
        // Every intent, CANCEL included, still goes to IntentService for queuing; onHandleIntent
        // does nothing for CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    // -------------------------------------
    //        STATIC HELPERS
    // -------------------------------------

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts here and in isSaving, so both helpers return true while an expand runs.
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // Only the in-progress states count; SAVED and ERROR_SAVING give false.
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Null until a load or expand succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets callers supply the base playlist that EXPAND and SAVE read, without going through LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // =========================================
    //    CONSTRUCTOR & INTENT BUILDERS
    // =========================================

    public Audio556354_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio556354_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio556354_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept the stored file however old it is, overriding
        // the 24-hour default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // =========================================
    //		    PRIVATE OPERATIONS
    // =========================================

    private Playlist loadPlaylist(String name, long maxAgeMillisecs) {
        // Stored in the field before load() so a CANCEL or onDestroy on the main thread can mark
        // this loader cancelled while it reads.
        this.playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader == null)
            return null;
        Playlist playlist = null;

        try {
            long now = System.currentTimeMillis();

            // A missing file ends as NOT_FOUND and any other IOException as ERROR_LOADING;
            // cancellation and failure are read back from the loader's state once load returns.
            playlistLoader.load(this, name);

            // A cancelled loader that has not failed writes no status here, leaving LOADING until
            // onHandleIntent writes CANCELLED_LOADING.
            if (!playlistLoader.isCancelled()
                    && !playlistLoader.isFailed()) {
                // Age is measured from the time taken before load(), so time spent opening the
                // file is not counted.
                long age = now - playlistLoader.timestamp;

                // Reads as maxAge <= 0 or age within 0..maxAge: a timestamp 1,000 ms before now
                // with maxAge 86,400,000 gives age 1,000 and loads, while a timestamp ahead of now
                // gives a negative age and ends STALE unless maxAge is 0 or less.
                if (maxAgeMillisecs <= 0
                        || age >= 0
                        && age <= maxAgeMillisecs) {
                    playlist = playlistLoader.getPlaylist(this);
                    writeStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist here, before onHandleIntent stores
                    // it in currentPlaylist and broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    // The playlist stays null, so onHandleIntent sends PLAYLIST_NOT_LOADED with
                    // STALE as its status.
                    writeStatus(PlaylistStatus.STALE);
                }
            } else if (playlistLoader.isFailed()) {
                writeStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            // A missing file is not logged; receivers learn of it through NOT_FOUND in the
            // not-loaded broadcast.
            writeStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            writeStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String name) {
        // A null playlist or a null or empty name ends at once with ERROR_SAVING and an error
        // broadcast, before any loader is created.
        if (playlist == null
                || name == null
                || "".equals(name)) {
            writeStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(name, null);
            return;
        }

        // SAVING is written here as well because EXPAND also calls savePlaylist, and there the
        // status is EXPANDED at this point.
        writeStatus(PlaylistStatus.SAVING);
        // From here playlistLoader wraps the playlist being saved, which is why onDestroy leaves
        // it alone while the status is SAVING.
        this.playlistLoader = new Playlist.PlaylistLoader(playlist);

        if (playlistLoader == null)
            return;
        try {
            playlistLoader.save(this, name);
            // SAVED is committed before the broadcast, so a receiver that calls isSaving already
            // gets false.
            writeStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();
            intent.setAction(Audio556354_PlaylistManager.getActionPrefix()
                    + Audio556354_PlaylistManager.ACTION_BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The saved broadcast carries only the file name, with no playlist id.
            intent.putExtra(Audio556354_PlaylistManager.EXTRA_FILENAME, name);

            this.broadcaster.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            writeStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(name, null);
            return;
        }
    }

    // -------------------------------------
    //         PROCESS INTENT
    // -------------------------------------

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent does nothing and writes no status.
        if (intent == null) return;
        String action = intent.getAction();

        if (Audio556354_PlaylistManager.ACTION_LOAD.equals(action)) {
            // LOADING is written before the file name is checked, so a request with no name still
            // passes through LOADING on its way to ERROR_LOADING.
            writeStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra
                    (EXTRA_FILENAME);
            // A missing extra falls back to 24 hours; intents from createLoadIntent always carry
            // 0.
            long maxAgeMillisecs = intent.getLongExtra
                    (EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

            if (filename != null && !"".equals(filename)) {
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Cancellation wins over a loaded playlist: the result is not stored in
                // currentPlaylist and an error broadcast goes out instead, though AudioService was
                // already notified inside loadPlaylist. An expander cancelled during an earlier
                // EXPAND also counts here.
                if (this.cancelled
                        || this.playlistLoader != null
                        && this.playlistLoader.isCancelled()
                        || this.playlistExpander != null
                        && this.playlistExpander.isCancelled()) {
                    writeStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        // send broadcast with info on loaded playlist
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Audio556354_PlaylistManager.getActionPrefix()
                                + Audio556354_PlaylistManager.ACTION_BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is stored before the broadcast, so receivers can fetch it
                        // with getCurrentPlaylist; the broadcast itself carries only the file name
                        // and id.
                        Audio556354_PlaylistManager.currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(Audio556354_PlaylistManager.EXTRA_PLAYLIST_ID,
                                playlist.id);
                        this.broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // send broadcast with info on failed playlist load attempt
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Audio556354_PlaylistManager.getActionPrefix()
                            + Audio556354_PlaylistManager.ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status loadPlaylist wrote, such as STALE, NOT_FOUND or
                    // ERROR_LOADING, so receivers can tell why nothing was loaded.
                    broadcastIntent.putExtra(Audio556354_PlaylistManager.EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(Audio556354_PlaylistManager.EXTRA_FILENAME, filename);
                    this.broadcaster.sendBroadcast(broadcastIntent);
                }
            } else {
                // A missing or empty file name skips loading entirely.
                writeStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }

        } else if (Audio556354_PlaylistManager.ACTION_EXPAND.equals(action)) {
            // While EXPANDING, isLoading, isSaving and isExpanding all return true.
            this.writeStatus(PlaylistStatus.EXPANDING);

            // EXPAND builds on whatever the last load, expand or setCurrentPlaylist left; if there
            // is none, it fails before reading any extras.
            Playlist basePlaylist = Audio556354_PlaylistManager.currentPlaylist;
            if (basePlaylist == null) {
                this.writeStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }
            String playlistId = basePlaylist.id;
            Playlist expandedPlaylist = null;

            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra
                    (EXTRA_FILENAME);
            // Saving follows only when the save flag is set and the name is not empty; a null name
            // passes this test and then ends in savePlaylist as ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                            false);

            // A CANCEL that arrived before this job started stops it here, before any resources
            // are read.
            if (this.cancelled) {
                this.writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, basePlaylist.id);
                return;
            } else if (basePlaylist != null) {
                Resources resources = this.getResources();

                if (resources != null) {
                    // Stored in the field before expanding, so a CANCEL or onDestroy on the main
                    // thread can cancel it while expand runs.
                    playlistExpander = new Playlist.PlaylistExpander
                            (basePlaylist.id, basePlaylist.title);
                    if (playlistExpander != null) {
                        // The four arrays are passed to expand in this order: links, titles,
                        // descriptions, track types; each resource id defaults to 0 when its extra
                        // is absent.
                        String[] trackLinks = resources
                                .getStringArray(filesResId);
                        String[] titles = resources
                                .getStringArray(titlesResId);
                        String[] descriptions = resources
                                .getStringArray(descriptionsResId);
                        String[] trackTypes = resources
                                .getStringArray(trackTypesResId);
                        // The base playlist's header fields are assigned to the expander before the new
                        // entries are added with expand.
                        playlistExpander.author = basePlaylist.author;
                        playlistExpander.description = basePlaylist.description;
                        playlistExpander.imageUrl = basePlaylist.imageUrl;
                        playlistExpander.link = basePlaylist.link;
                        expandedPlaylist = playlistExpander
                                .expand(trackLinks, titles, descriptions, trackTypes)
                                .build();
                    }
                }
            }

            // A cancel during expand wins even if a playlist was built, so currentPlaylist keeps
            // the base playlist.
            if (playlistExpander != null
                    && playlistExpander.isCancelled()) {
                this.writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, playlistId);
            } else if (expandedPlaylist != null) {
                this.writeStatus(PlaylistStatus.EXPANDED);
                // AudioService is notified before currentPlaylist is replaced and the EXPANDED
                // broadcast is sent.
                AudioService.onPlaylistExpanded(basePlaylist);

                if (expandedPlaylist != null) {
                    // send broadcast with info on expanded playlist
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Audio556354_PlaylistManager.getActionPrefix()
                            + Audio556354_PlaylistManager.ACTION_BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the base one, so a later SAVE or EXPAND
                    // starts from it.
                    Audio556354_PlaylistManager.currentPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra(Audio556354_PlaylistManager.EXTRA_PLAYLIST_ID,
                            expandedPlaylist.id);
                    this.broadcaster.sendBroadcast(broadcastIntent);
                }

                // Saving runs after the EXPANDED broadcast; savePlaylist moves the status to
                // SAVING and then to SAVED or ERROR_SAVING, and sends its own broadcast.
                if (saveAfterExpanding)
                    this.savePlaylist(expandedPlaylist, filename);
            } else {
                this.writeStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, playlistId);
            }
        } else if (Audio556354_PlaylistManager.ACTION_SAVE.equals(action)) {
            // Saves the current playlist; if none has been loaded, savePlaylist reports
            // ERROR_SAVING.
            this.writeStatus(PlaylistStatus.SAVING);
            Playlist basePlaylist = Audio556354_PlaylistManager.currentPlaylist;
            String filename = intent.getStringExtra
                    (EXTRA_FILENAME);
            this.savePlaylist(basePlaylist, filename);
        } else if (Audio556354_PlaylistManager.ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Audio556354_PlaylistManager.getActionPrefix()
                + Audio556354_PlaylistManager.ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status name tells receivers which step failed or was cancelled; the file
        // name and playlist id are added only when they are not null.
        intent.putExtra(Audio556354_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(Audio556354_PlaylistManager.EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(Audio556354_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        this.broadcaster.sendBroadcast(intent);
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = contextWrapper.getSharedPreferences
                (PREFS_NAME, MODE_PRIVATE);
        // Returns UNKNOWN until a status has been written; a stored string that matches no
        // PlaylistStatus constant makes valueOf throw IllegalArgumentException.
        if (settings != null
                && settings.contains(PREF_STATUS))
            result = PlaylistStatus.valueOf(settings.getString
                    (PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    private void writeStatus(PlaylistStatus status) {
        // The field is set first so that broadcastError, which reads this.status, reports the same
        // value that is stored.
        this.status = status;

        SharedPreferences settings = this.getSharedPreferences
                (PREFS_NAME, MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                // commit() writes synchronously, so the stored status is in place before the next
                // broadcast goes out and a receiver's readStatus sees it.
                editor.commit();
            }
        }
    }

    // =========================================
    //         PUBLIC AUXILIARY HELPERS
    // =========================================

    public static String getActionPrefix() {
        // Each broadcast action is this prefix, which ends in a dot, plus a suffix such as
        // broadcast.PLAYLIST_LOADED; receivers must register for the full string.
        return "com.mivorio.dev691213.app840548.Audio556354.PlaylistManager.";
    }
}

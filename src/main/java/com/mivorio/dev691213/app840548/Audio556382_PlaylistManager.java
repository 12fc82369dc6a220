/*
 * Loads a playlist from a stored file, expands the current playlist from string-array resources,
 * and saves it, reporting each outcome as a local broadcast. Work intents are handled one at a
 * time in onHandleIntent on the IntentService worker thread. onStartCommand runs on the main
 * thread and catches the CANCEL action there, setting a flag and cancelling the active loader or
 * expander. The current playlist lives in a static field shared across service instances. A
 * successful LOAD or EXPAND replaces it. Each status change is written to shared preferences, so
 * other components can read it through getStatus and the is* helpers.
 */
package com.mivorio.dev691213.app840548;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio556382_PlaylistManager extends IntentService {

    /**
     * Set in onCreate. Every result and error is sent through this, so broadcasts stay inside the
     * app process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
     * on the worker thread. Nothing shown resets it, so once set it stays true for this instance.
     */
    private volatile boolean cancelled;

    /**
     * The last value passed to setStatus. broadcastError and the not-loaded broadcast report its
     * name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds the most recent load or save job so cancellation paths on other threads can reach it.
     * It is kept after the job ends, which is why onDestroy checks isPending or isRunning before
     * cancelling.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static so it outlives a service instance. It is read and written without synchronization.
     */
    private static Playlist currentPlaylist;

    /**
     * Every action and broadcast name is this prefix plus a suffix such as "action.LOAD" or
     * "broadcast.ERROR".
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev691213.app840548.Audio556382.PlaylistManager.";
    }

    public Audio556382_PlaylistManager() {
        super("Audio556382_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before any intent is handled, because every branch of onHandleIntent broadcasts
        // through it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while the status is SAVING. Otherwise a pending or running loader
        // is marked cancelled by setting its state directly.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        // A null intent is ignored, with no status change and no broadcast.
        if (workIntent == null) {
            return;
        }
        String action = workIntent.getAction();

        if ((Audio556382_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {

            setStatus(PlaylistStatus.LOADING);

            final String filename = workIntent.getStringExtra("com.mivorio.dev691213.app840548.PlaylistManager.extra.FILENAME");
            // When the extra is absent the limit defaults to one day. createLoadIntent passes 0,
            // which makes loadPlaylist skip the age check.
            long maxAge = workIntent.getLongExtra("com.mivorio.dev691213.app840548.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            // A missing or empty filename fails at once. When it is null, the error broadcast
            // carries no filename extra.
            if ((filename == null) || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename,null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAge);

            // Checked after loading and before anything is published, so a cancelled load never
            // replaces the current playlist. This holds even if loadPlaylist returned one. Any
            // loader or expander still held that reports cancelled counts here.
            if (cancelled || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    Intent intent = new Intent();
                    intent.setAction(Audio556382_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static playlist is replaced before the broadcast is sent, so receivers
                    // that call getCurrentPlaylist see the new one.
                    Audio556382_PlaylistManager.setCurrentPlaylist(playlist);
                    intent.putExtra("com.mivorio.dev691213.app840548.PlaylistManager.extra.FILENAME",filename);
                    intent.putExtra("com.mivorio.dev691213.app840548.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(intent);
                }
            } else {
                Intent intent = new Intent();
                intent.setAction(Audio556382_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status name lets receivers tell why nothing was returned, such as NOT_FOUND,
                // STALE or ERROR_LOADING.
                intent.putExtra("com.mivorio.dev691213.app840548.PlaylistManager.extra.STATUS", status.name());
                intent.putExtra("com.mivorio.dev691213.app840548.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(intent);
            }
        } else if ((Audio556382_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);

            Playlist expandedPlaylist = null;

            // This local shadows the static field and is read once, so later replacements of the
            // field do not affect this expansion.
            Playlist currentPlaylist = Audio556382_PlaylistManager.getCurrentPlaylist();

            if (currentPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String playlistId = currentPlaylist.id;

            // An absent extra leaves 0, which is not a valid resource id. getStringArray then
            // throws Resources.NotFoundException, and nothing here catches it.
            final int filesResId = workIntent.getIntExtra("com.mivorio.dev691213.app840548.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResId = workIntent.getIntExtra("com.mivorio.dev691213.app840548.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsResId = workIntent.getIntExtra("com.mivorio.dev691213.app840548.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResId = workIntent.getIntExtra("com.mivorio.dev691213.app840548.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String filename = workIntent.getStringExtra("com.mivorio.dev691213.app840548.PlaylistManager.extra.FILENAME");
            // An empty filename disables saving. A null filename passes this check, but
            // savePlaylist then reports ERROR_SAVING.
            final boolean saveAfterExpanding = (!"".equals(filename)) && (workIntent.getBooleanExtra("com.mivorio.dev691213.app840548.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylist.id);
                return;
            } else if (currentPlaylist != null) {

                Resources resources = getResources();
                if (resources != null) {

                    // Assigned to the field before expand runs, so onStartCommand can cancel it
                    // mid-expansion.
                    expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        expander.description = currentPlaylist.description;
                        expander.imageUrl = currentPlaylist.imageUrl;
                        expander.author = currentPlaylist.author;
                        expander.link = currentPlaylist.link;
                        expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // Tested first, so a cancelled expansion reports CANCELLED_EXPANDING even if build
            // still returned a playlist.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the pre-expansion snapshot, before the static field is
                // replaced with the expanded playlist.
                AudioService.onPlaylistExpanded(currentPlaylist);
                if (expandedPlaylist != null) {
                    Intent intent = new Intent();
                    intent.setAction(Audio556382_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    Audio556382_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                    intent.putExtra("com.mivorio.dev691213.app840548.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    broadcastManager.sendBroadcast(intent);
                }
                // Saving runs after the EXPANDED broadcast and moves the status on to SAVING, then
                // SAVED or ERROR_SAVING, so EXPANDED does not last.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if ((Audio556382_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {

            setStatus(PlaylistStatus.SAVING);

            // Saves whatever the static current playlist is. If either it or the filename is null,
            // savePlaylist reports ERROR_SAVING.
            savePlaylist(getCurrentPlaylist(), workIntent.getStringExtra("com.mivorio.dev691213.app840548.PlaylistManager.extra.FILENAME"));
        } else if ((Audio556382_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {

            // Cancellation is handled in onStartCommand().
        }
    }

    /**
     * Writes the playlist through a PlaylistLoader. On success it sets SAVED and broadcasts
     * PLAYLIST_SAVED with the filename. On invalid input or an IOException it sets ERROR_SAVING
     * and broadcasts an error instead.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field so onDestroy can see it. While the status is SAVING, onDestroy
            // does not cancel it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(Audio556382_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev691213.app840548.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename,null);
                }
            }
        }
    }

    /**
     * Returns null unless the file loads, the loader is neither cancelled nor failed, and the
     * stored timestamp is within the age limit. Every outcome also sets a status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        try {
            // Captured before load, so the age is measured against the time of the request.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled but not failed loader leaves the status at LOADING. onHandleIntent's
            // cancel check then sets CANCELLED_LOADING.
            if (loader.isCancelled() || loader.isFailed()) {
                // Playlist not loaded
                if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            } else {
                long delta = now - loader.timestamp;
                // Example: maxAge is 86,400,000 and the timestamp is 90,000,000 ms before now.
                // Then delta exceeds maxAge, giving STALE and null. A future timestamp makes delta
                // negative, which is also STALE. A maxAge of 0 or less skips the check.
                if (maxAgeMillisecs > 0 && (delta < 0 || delta > maxAgeMillisecs )) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent checks for cancellation, so it
                    // can learn of a playlist whose load is then reported as cancelled.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException ex) {
            // This catch must come before the IOException one, since FileNotFoundException is a
            // subclass of IOException.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Updates the in-memory field, then persists the name. commit writes synchronously, so
     * getStatus in another component sees the value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // Persist the status so that getStatus() can read it from other components.
        SharedPreferences sharedPreferences = super.getSharedPreferences("com.mivorio.dev691213.app840548.Audio556382.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            if (sharedPreferencesEditor != null) {
                sharedPreferencesEditor.putString("STATUS", status.name());
                sharedPreferencesEditor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN if no status was ever stored. valueOf throws IllegalArgumentException if the
     * stored name matches no PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev691213.app840548.Audio556382.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                String name = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                playlistStatus = PlaylistStatus.valueOf(name);
            }
        }
        return playlistStatus;
    }

    /**
     * Like the helpers below, this reads the persisted status rather than the field. It therefore
     * works without a service instance and still reflects the last status after the service is
     * destroyed.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Always carries the current status name. The filename and playlist id extras are added only
     * when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Audio556382_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev691213.app840548.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev691213.app840548.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev691213.app840548.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent aimed at this service class, to be passed to startService.
        Intent intent = new Intent(Audio556382_PlaylistManager.getActionPrefix() + "action.LOAD", null, context, Audio556382_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev691213.app840548.PlaylistManager.extra.FILENAME", filename);
        // zero: no maximum age, the stored playlist is loaded regardless of how old it is.
        intent.putExtra("com.mivorio.dev691213.app840548.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued. So CANCEL takes
            // effect while an earlier intent is still inside onHandleIntent, and the CANCEL intent
            // still reaches its empty branch later.
            if ((Audio556382_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Requests that the service stop, which leads to onDestroy once the system acts on
                // it.
                this.stopSelf();
            }
        }
        // Every intent, CANCEL included, is still passed to the superclass so it is queued for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Static access with no synchronization. The worker thread writes the field, and other
     * components may read it from other threads.
     */
    static Playlist getCurrentPlaylist() {
        return Audio556382_PlaylistManager.currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio556382_PlaylistManager.currentPlaylist = currentPlaylist;
    }

}

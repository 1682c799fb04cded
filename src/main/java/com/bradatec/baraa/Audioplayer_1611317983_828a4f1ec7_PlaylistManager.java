/*
 * Runs playlist jobs (load from a file, expand with tracks from string-array resources, save to a
 * file) one queued intent at a time on the IntentService worker thread. A single static playlist
 * ties the jobs together: a successful LOAD or EXPAND stores it, EXPAND and SAVE read it, so
 * EXPAND only succeeds after a load or after setCurrentPlaylist. Each step records a status both
 * in a field and in private SharedPreferences, where the static readStatus helpers can see it
 * without reaching the service. Outcomes go out as local broadcasts carrying the filename,
 * playlist id or status name. CANCEL is acted on in onStartCommand, on the main thread, by
 * flagging the loader and expander that the worker thread is using.
 */
package com.bradatec.baraa;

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

public class Audioplayer_1611317983_828a4f1ec7_PlaylistManager extends IntentService {

    private static final String PREFS_NAME = "com.bradatec.baraa.Audioplayer_1611317983_828a4f1ec7.PlaylistManager";

    private static final String ACTION_LOAD = "com.bradatec.baraa.Audioplayer_1611317983_828a4f1ec7.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.bradatec.baraa.Audioplayer_1611317983_828a4f1ec7.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.bradatec.baraa.Audioplayer_1611317983_828a4f1ec7.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.bradatec.baraa.Audioplayer_1611317983_828a4f1ec7.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.bradatec.baraa.Audioplayer_1611317983_828a4f1ec7.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.bradatec.baraa.Audioplayer_1611317983_828a4f1ec7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.bradatec.baraa.Audioplayer_1611317983_828a4f1ec7.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED = "com.bradatec.baraa.Audioplayer_1611317983_828a4f1ec7.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_ERROR = "com.bradatec.baraa.Audioplayer_1611317983_828a4f1ec7.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.bradatec.baraa.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_STATUS = "com.bradatec.baraa.PlaylistManager.extra.STATUS";

    private static final String EXTRA_PLAYLIST_ID = "com.bradatec.baraa.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_MAX_AGE_MILLISECS = "com.bradatec.baraa.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID = "com.bradatec.baraa.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.bradatec.baraa.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bradatec.baraa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.bradatec.baraa.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bradatec.baraa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives any one service instance and is shared with the static accessors; it
     * changes only on a successful load or expansion or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and mark these objects
     * cancelled while the worker thread is still using them.
     */
    private volatile Playlist.PlaylistFile fileLoader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set by a CANCEL intent and never cleared in this class, so it affects every later LOAD and
     * EXPAND handled by the same instance.
     */
    private volatile boolean cancelled;

    /**
     * Last status set by setStatus; broadcasts report its name, so it must be set before
     * broadcastError is called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * A max age of 0 disables the staleness test in loadPlaylist, which only applies when the age
     * limit is above zero.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent startIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1611317983_828a4f1ec7_PlaylistManager.class);
        startIntent.putExtra(EXTRA_FILENAME, filename);
        startIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // always force a load
        return startIntent;
    }

    /**
     * Reads the "STATUS" key written by saveStatus and gives UNKNOWN when nothing has been stored
     * yet. PlaylistStatus.valueOf throws IllegalArgumentException if the stored text is not a
     * constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as saving here and as loading in isLoading, so either question is true
     * while an expansion runs.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    public Audioplayer_1611317983_828a4f1ec7_PlaylistManager() {
        super("Audioplayer_1611317983_828a4f1ec7_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast goes through this manager, and onCreate runs before any intent is
        // handled.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A file being saved is left alone, so shutdown cannot mark a save in progress as cancelled.
     * Only pending or running jobs are flagged; finished ones keep their state.
     */
    @Override
    public void onDestroy() {

        // set the file loader to cancelled
        if (this.status != PlaylistStatus.SAVING && this.fileLoader != null &&
            (this.fileLoader.state == Playlist.PlaylistFile.FileState.PENDING ||
             this.fileLoader.state == Playlist.PlaylistFile.FileState.RUNNING)) {

            this.fileLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }

        // set the file expander to cancelled
        if (this.expander != null &&
           (this.expander.state == Playlist.PlaylistExpander.ExpansionState.PENDING ||
            this.expander.state == Playlist.PlaylistExpander.ExpansionState.RUNNING)) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * This runs on the main thread before the intent is queued, so CANCEL takes effect at once
     * even while the worker is busy. The CANCEL intent is still passed to super, which queues it,
     * and onHandleIntent then ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;

                // set the file loader to cancelled
                if (this.fileLoader != null) {
                    this.fileLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }

                // set the file expander to cancelled
                if (this.expander != null) {
                    this.expander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a file older than one day counts as stale; createLoadIntent
                // always passes 0 instead.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A null or empty name fails at once, and the error broadcast carries
                // ERROR_LOADING.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Cancellation is checked after loading and wins over a loaded playlist, which is
                // then dropped and the shared playlist keeps its old value.
                if (this.cancelled || (this.fileLoader != null && this.fileLoader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);

                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // The shared playlist is replaced only when a load succeeds.
                        currentPlaylist = playlist;

                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // Reached when loading gave no playlist without a cancel; the status sent is
                    // whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or still
                    // LOADING if the loader ended in FAILED without throwing.
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(broadcast);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;

                // Takes a local copy of the shared playlist so the rest of this branch works on
                // one object even if the static field is replaced meanwhile.
                Playlist inputPlaylist = currentPlaylist;
                if (inputPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String inputPlaylistId = inputPlaylist.id;

                // All four ids must be supplied; Resources.getStringArray throws
                // Resources.NotFoundException for a missing id such as the default 0.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // A null filename passes this test, so with the flag set savePlaylist runs and
                // ends in ERROR_SAVING. An empty name skips saving.
                boolean saveAfterExpanding = !"".equals(filename) &&
                                             intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, inputPlaylist.id);
                    return;

                } else {
                    if (inputPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Kept in a field so a CANCEL arriving on the main thread can reach
                            // it; the title, description, artwork and author of the input are
                            // copied over before the tracks are added and the playlist is built.
                            this.expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.name);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.title = inputPlaylist.title;
                                expander.description = inputPlaylist.description;
                                expander.artwork = inputPlaylist.artwork;
                                expander.author = inputPlaylist.author;

                                playlist = expander.addTracks(files, titles, descriptions, trackTypes)
                                                   .build();
                            }
                        }
                    }
                }

                // As with loading, a cancel seen after building discards the expanded playlist.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, inputPlaylistId);

                } else if (playlist != null) {
                    // The optional save below changes the status again to SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);

                        // inform the audio service that the input playlist was expanded
                        AudioService.onPlaylistExpanded(inputPlaylist);

                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded playlist replaces the input, so a later SAVE writes the
                            // expanded version.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(broadcast);
                        }

                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, inputPlaylistId);
                }

            } else if (ACTION_SAVE.equals(action)) {

                // savePlaylist sets SAVING again on success or ERROR_SAVING when the playlist or
                // name is missing.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // ignore the CANCEL action when handling this intent
            }
        }
    }

    public static String getPrefix() {
        return PREFS_NAME + ".";
    }

    /**
     * Static accessors let other components read or replace the playlist that EXPAND and SAVE work
     * on.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns a playlist only when the file loads, is neither cancelled nor FAILED, and is fresh
     * enough; otherwise it returns null and leaves the reason in the status. The age is measured
     * from a time taken before reading. Example: with a one-day limit (86,400,000 ms) and a file
     * stamped two days earlier, the age is 172,800,000, so the result is STALE and null. A
     * timestamp in the future gives a negative age and is also stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        Playlist playlist = null;

        this.fileLoader = new Playlist.PlaylistFile();
        if (this.fileLoader == null) {
            return null;
        }

        try {
            final long now = System.currentTimeMillis();

            this.fileLoader.load(this, filename);

            if (!this.fileLoader.isCancelled() &&
                !(this.fileLoader.state == Playlist.PlaylistFile.FileState.FAILED)) {

                long playlistAge = now - fileLoader.timestamp;
                if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {

                    // requested playlist is stale
                    setStatus(PlaylistStatus.STALE);

                } else {
                    // Only a fresh playlist is built and passed to AudioService; a stale one is
                    // never handed on.
                    playlist = new Playlist(fileLoader, this);

                    // requested playlist is fresh
                    setStatus(PlaylistStatus.FRESH);

                    // inform the audio service of the newly loaded playlist
                    AudioService.onPlaylistLoaded(playlist);
                }
            }

        } catch (FileNotFoundException fnfe) {
            // FileNotFoundException is a subclass of IOException, so this handler must come before
            // the general one to report NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);

        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Fails with ERROR_SAVING when either the playlist or the name is missing. Otherwise it wraps
     * the playlist in a new file object stored in fileLoader, so onDestroy can see it; the SAVING
     * status keeps onDestroy from cancelling it.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        boolean errorSaving = (playlist == null) ||
                              (filename == null || "".equals(filename));
        if (errorSaving) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

        } else {
            setStatus(PlaylistStatus.SAVING);

            fileLoader = new Playlist.PlaylistFile(playlist);
            if (fileLoader != null) {
                try {
                    fileLoader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);

                } catch (IOException ioe) {
                    ioe.printStackTrace();

                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Updates both copies: the field feeds the broadcasts, and the preference lets other
     * components read the status through readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before the broadcast
                // that follows. A receiver that calls readStatus then sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * The status name is always included; the filename and playlist id only when non-null, so
     * receivers must handle either extra being absent.
     */
    private void broadcastError(String filename, String playlistid) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistid != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistid);
        }

        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }
}

/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step moves a PlaylistStatus that is kept in a field and also committed to private shared
 * preferences, so the static isExpanding-style checks can read it from any context. Each outcome
 * is announced with a LocalBroadcastManager intent. The static currentPlaylist links the actions:
 * a successful load sets it, expand reads and replaces it, and save writes it, so expand and save
 * depend on an earlier load or setCurrentPlaylist. Cancel requests are handled in onStartCommand
 * on the main thread, where they mark the active loader or expander as cancelled while worker work
 * is still running.
 */
package com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving playlists in the background.
 */
public class Audio608077_PlaylistManager extends IntentService {

    /**
     * Action strings select the branch in onHandleIntent; CANCEL is acted on in onStartCommand
     * instead.
     */
    public static final String ACTION_LOAD = "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.Audio608077.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.Audio608077.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.Audio608077.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.Audio608077.PlaylistManager.action.CANCEL";
    /**
     * Broadcast actions sent through the local broadcaster; error and not-loaded broadcasts carry
     * the status name in EXTRA_STATUS.
     */
    public static final String BROADCAST_ERROR = "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.Audio608077.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.Audio608077.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.Audio608077.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.Audio608077.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.Audio608077.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String EXTRA_FILENAME = "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Exposed through getPreferenceKeyPrefix; the status itself is stored under PREFERENCE_STATUS
     * in the preferences file named by PREFERENCES_NAME.
     */
    private static final String PREFERENCE_PREFIX = "com.example.Tiger.Shroff.Jai.Jai.Shivshankar.Audio608077.PlaylistManager.";
    private static final String PREFERENCES_NAME = "com.example.Tiger.Shroff.Jai.Jai.Shivshankar.Audio608077.PlaylistManager";
    private static final String PREFERENCE_STATUS = "STATUS";

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them and change their state on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL request and never cleared in this class, so after a cancel, later LOAD and
     * EXPAND requests handled by the same instance report cancellation.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Shared by all instances and read by the static getter, so it survives between service runs
     * while the process lives.
     */
    private static Playlist currentPlaylist;
    
    private LocalBroadcastManager broadcaster;

    /**
     * Creates an {@link IntentService} named {@code Audio608077_PlaylistManager}.
     */
    public Audio608077_PlaylistManager() {
        super("Audio608077_PlaylistManager");
    }
    
    /**
     * Helper method for creating an {@link Intent} that loads a playlist in the background.
     *
     * @param context the context
     * 
     * @param filename the name of the file to load
     * 
     * @return the created intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the staleness check in loadPlaylist, which only tests positive
        // ages; an intent without this extra gets the one-day default in onHandleIntent instead.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio608077_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return intent;
    }
    
	/**
	 * Creates the playlist loader and loads the playlist against the current context.
	 * If the maximum age is given and the load was successful, checks the age of the playlist.
	 * If age more than the maximum, the status is given as {@link PlaylistStatus#STALE}. 
	 *
	 * @param filename the name of the file to load
	 * 
	 * @param maxAgeMillisecs the maximum allowable age in milliseconds
	 * 
	 * @return the loaded playlist, or null if it was not loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// The time is taken just before load, so age is measured from the start of the load to the
		// stored timestamp.
		long now = 0L;
		long age = 0L;
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
	            now = System.currentTimeMillis();
	            loader.load(this, filename);
	            
	            // If the load was cancelled or ended FAILED without throwing, no status is set
	            // here and null is returned, so the status stays as the caller left it.
	            if (!loader.isCancelled() && (loader.state != Playlist.PlaylistLoader.LoadState.FAILED)) {
	                age = now - loader.timestamp;
	            	
	                // Example: timestamp 1,000, now 5,000 and max 3,600 give age 4,000, which is
	                // STALE. A timestamp later than now gives a negative age and is also treated
	                // as STALE. A stale playlist is discarded and null is returned.
	                if ((maxAgeMillisecs > 0L) && ((age < 0L) || ((age > maxAgeMillisecs)))) {
		            	setStatus(PlaylistStatus.STALE);
	            	}
	            	else {
	                    playlist = new Playlist(loader, this);
	            	    setStatus(PlaylistStatus.FRESH);
	            	    // AudioService is told about the fresh playlist before onHandleIntent
	            	    // broadcasts it.
	            	    AudioService.onPlaylistLoaded(playlist);
	            	}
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
     * Reads the status preference.
     *
     * @param context the context
     * 
     * @return the status that corresponds with the status preference
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // With no stored value the result is UNKNOWN; stored values are enum names written by
        // putStatusPreference, so valueOf reads them back.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        
        if ((preferences != null) && preferences.contains(PREFERENCE_STATUS)) { 
            String s = preferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(s);
        }
        
        return status;
    }
    
    /**
     * Gets the preference prefix.
     *
     * @return the preference prefix
     */
    static public String getPreferenceKeyPrefix() {
        return PREFERENCE_PREFIX;
    }
    
    /**
     * Sets the current playlist.
     *
     * @param playlist the new current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Lets code outside the service supply the playlist that EXPAND and SAVE will use.
        Audio608077_PlaylistManager.currentPlaylist = playlist;
    }
    
    /**
     * Saves a playlist to the given file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Starts as an error, so a null playlist, a null or empty filename and an IOException all
        // end in ERROR_SAVING plus an error broadcast.
        boolean error = true;
        
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the load loader with one that wraps the playlist; onDestroy leaves it
            // running because it skips cancelling while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            
            if (loader == null) {
                return;
            }
            
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                error = false;
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
            }            
        }
        
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);            
        }
    }    
    
    /**
     * Helper method for setting status and persisting value. 
     *
     * @param status the status
     */
    private void setStatus(PlaylistStatus status) {
        // Each change is persisted at once, so readStatus from another component sees it.
        this.status = status;
        putStatusPreference(PREFERENCE_STATUS, status);
    }
    
    /**
     * Broadcasts that the playlist was saved to the given file.
     *
     * @param filename the filename
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();        
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);        
    }
    
    /**
     * Helper method for putting a status preference.
     * 
     * @param key the preference key
     * 
     * @param status the status value
     * 
     */
    private void putStatusPreference(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the stored status is
                // current before any broadcast that follows.
                editor.commit();
            }
        }    
    }    
    
    /**
     * Broadcast the error with its current status.
     *
     * @param filename the name of the file that was attempted to be loaded
     * 
     * @param playlistId the current playlist ID
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();        
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status, so callers set the failing status before calling this.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
        broadcaster.sendBroadcast(broadcastIntent);        
    }
    
    /**
     * Gets the current playlist.
     *
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Checks if a playlist is expanding.
     * 
     * @param context the context
     *
     * @return true, if a playlist is expanding
     */
    static boolean isExpanding(ContextWrapper context) { 
        // Reads the persisted value rather than the instance field, so it works without a running
        // service instance.
        return (Audio608077_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING); 
    }
    
    /**
     * Checks if a playlist is loading or expanding.
     * 
     * @param context the context
     *
     * @return true, if a playlist is loading or expanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) { 
        PlaylistStatus status = Audio608077_PlaylistManager.readStatus(context);
        
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING); 
    } 
    
    /**
     * Checks if a playlist is saving or expanding.
     * 
     * @param context the context
     *
     * @return true, if a playlist is saving or expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper context) { 
        PlaylistStatus status = Audio608077_PlaylistManager.readStatus(context);
        
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING); 
    } 
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any broadcast; IntentService calls onCreate before delivering intents to
        // onHandleIntent.
        broadcaster = LocalBroadcastManager.getInstance(this); 
    }    
    
    @Override
    public void onDestroy() {
        // Stops only a loader that is still pending or running and leaves a save in progress to
        // finish.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && 
                ((loader.state == Playlist.PlaylistLoader.LoadState.PENDING) || (loader.state == Playlist.PlaylistLoader.LoadState.RUNNING))) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        
        if ((expander != null) && ((expander.state == Playlist.PlaylistExpander.ExpandState.PENDING) || (expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING))) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) { 
        if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
                long maxAgeMillisecs = 0L;
                Playlist playlist;
                
                // LOADING is stored first and stays in place if loadPlaylist returns null without
                // setting a new status.
                setStatus(PlaylistStatus.LOADING);
                
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                
                if ((filename != null) && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    
                    // Cancellation is checked after the load returns, so a cancel during the load
                    // yields CANCELLED_LOADING even if a playlist was produced.
                    if (cancelled || 
                            ((loader != null) && loader.isCancelled()) || 
                            ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);  
                    }
                    else {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();        
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast, so receivers that call
                            // getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);                        
                        }
                        else {
                            Intent broadcastIntent = new Intent();        
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why nothing was loaded, e.g. STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcastIntent);                    
                        }
                    }
                }
                else {
                    // A missing or empty filename is reported as a load error without touching the
                    // loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } 
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                // EXPAND works on the playlist left by an earlier load or by setCurrentPlaylist;
                // without one it fails at once.
                Playlist playlist = currentPlaylist;
                
                String playlistId = null;

            	if (playlist != null) {
                    playlistId = playlist.id;
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            	
                // The four IDs default to 0, so callers must supply all four array resource IDs,
                // because getStringArray throws Resources.NotFoundException for an ID that does
                // not exist.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns off the follow-up save; a null filename does not, and
                // then savePlaylist reports ERROR_SAVING.
                final boolean saveAfterExpanding = (("".equals(filename) ? false :
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));

                Playlist expanded;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if (playlist != null) {
                    Resources resources = getResources();
                    String[] filesInResources = null;
                    String[] titlesInResources = null;
                    String[] descriptionsInResources = null;
                    String[] trackTypesInResources = null;
            
                    if (resources != null) {
                        // The new expander copies the source playlist's ID, name and metadata
                        // fields, so the expanded playlist keeps the same identity.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        
                        if (expander != null) {
                            filesInResources = resources.getStringArray(filesResId);
                            titlesInResources = resources.getStringArray(titlesResId);
                            descriptionsInResources = resources.getStringArray(descriptionsResId);
                            trackTypesInResources = resources.getStringArray(trackTypesResId);
                            expander.description = playlist.description;
                            expander.author = playlist.author;
                            expander.category = playlist.category;
                            expander.version = playlist.version;
                            expanded = expander.expand(filesInResources, titlesInResources, descriptionsInResources, trackTypesInResources).build();
                        }
                        else {
                            expanded = null;
                        }
                    }
                    else {
                        expanded = null;
                    }
                }
                else {
                    expanded = null;
                }
                
                // A cancel during expand wins over a built result, and in that case
                // currentPlaylist keeps the unexpanded playlist.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);                     
                }
                else if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the playlist as it was before expanding, and only after
                    // that is currentPlaylist switched to the expanded copy and its ID broadcast.
                    AudioService.onPlaylistExpanded(playlist);
                    
                    Intent broadcastIntent = new Intent();        
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expanded;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                    broadcaster.sendBroadcast(broadcastIntent);                        
                    
                    if (saveAfterExpanding) {
                        // The save runs on the same worker pass, so the status moves from EXPANDED
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        savePlaylist(expanded, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } 
            else if (ACTION_SAVE.equals(action)) {    
                setStatus(PlaylistStatus.SAVING);
                
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                
                // Saves whatever currentPlaylist holds at this point; a null playlist or filename
                // ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } 
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }  
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction(); 
            
            if (ACTION_CANCEL.equals(action)) {
                // Runs on the main thread as soon as the request arrives, instead of waiting in
                // the worker queue behind the load or expand that it has to interrupt.
                cancelled = true;
                
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                
                if (expander != null) {
                    expander.cancel();
                }
                
                // Calls stopSelf, which ends the service and so reaches onDestroy, where a
                // still-running loader or expander is cancelled again.
                stopSelf();
            } 
        }
        
        // The CANCEL intent is still passed to IntentService, so it is queued and later reaches
        // onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}

/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a stored playlist file, EXPAND
 * builds a larger playlist from the current one plus string-array resources, and SAVE writes the
 * current playlist to a private file. Each step records a PlaylistStatus in a field and in
 * SharedPreferences, so the static helpers can report progress from any context, and results go
 * out as local broadcasts. The static current playlist is the state the actions share: LOAD and
 * EXPAND replace it on success, and EXPAND and SAVE read it, so those two need an earlier
 * successful LOAD or EXPAND. CANCEL is caught in onStartCommand, which can run while a queued
 * intent is still being handled, and it flags the running store or expander.
 */
package com.talveno.fntrimani;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio466822_PlaylistManager extends IntentService
{
	/**
	 * Shared by every instance of the service for the life of the process; it is replaced only
	 * after a successful LOAD or EXPAND, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Set from onStartCommand on the main thread and read by onHandleIntent on the worker thread,
	 * hence volatile; nothing in this class sets it back to false.
	 */
	private volatile boolean cancelled;
    /**
     * Holds the store of the most recent load or save, so that onDestroy and a CANCEL can change
     * its state while the worker is still using it.
     */
    private volatile Playlist.PlaylistStore appPlaylistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast read
     * it, so the status must be set before they are sent.
     */
    private volatile PlaylistStatus status;
    private LocalBroadcastManager broadcastManager;

    /**
     * A max age of 0 makes loadPlaylist accept a stored playlist however old it is, unlike an
     * intent with no max-age extra, which onHandleIntent gives a one-day limit.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.talveno.fntrimani.Audio466822.PlaylistManager.action.LOAD", null, context, Audio466822_PlaylistManager.class);
        intent.putExtra("com.talveno.fntrimani.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.talveno.fntrimani.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the store loads, is neither cancelled nor FAILED, and passes
     * the age check; a stale file, a missing file or a read error each return null with the
     * matching status. A cancelled or FAILED store also returns null but sets no status here, so
     * the stored status stays LOADING.
     */
    private Playlist loadPlaylist(String playlistStoreFilename, long maxAgeMillis)
    {
        Playlist playlist = null;
        appPlaylistStore = new Playlist.PlaylistStore();
        
        PlaylistStatus failedStatus;
        try
        {
            long systemTimeMillis = System.currentTimeMillis();
            appPlaylistStore.load(this, playlistStoreFilename);
            if(!appPlaylistStore.isCancelled() && appPlaylistStore.state != Playlist.PlaylistStore.State.FAILED)
            {
                // With maxAgeMillis of 86,400,000, a file written 90,000,000 ms ago gives STALE,
                // and a stored timestamp later than the clock gives a negative delta, which is
                // also STALE.
                long delta = systemTimeMillis - appPlaylistStore.timestamp;

                // a non-positive maximum age accepts a playlist of any age
                if(maxAgeMillis <= 0L || (delta >= 0L && delta <= maxAgeMillis))
                {
	                playlist = new Playlist(appPlaylistStore, this);
	                setStatus(PlaylistStatus.FRESH);
	                // AudioService is told before onHandleIntent makes this the current playlist
	                // and sends the LOADED broadcast.
	                AudioService.onPlaylistLoaded(playlist);
                } else
                {
	                setStatus(PlaylistStatus.STALE);
                }
            }
            return playlist;
        }
        catch(FileNotFoundException e)
        {
            failedStatus = PlaylistStatus.NOT_FOUND;
        }
        catch(IOException e)
        {
        	e.printStackTrace();
            failedStatus = PlaylistStatus.ERROR_LOADING;
        }
        // Reached only from one of the catch blocks, since the try block returns.
        setStatus(failedStatus);

        return playlist;
    }

    /**
     * Reads the status that setStatus committed, so it works from any context in the process, and
     * yields UNKNOWN when nothing is stored yet. valueOf throws IllegalArgumentException for a
     * string that is not a constant name, which setStatus never writes.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.talveno.fntrimani.Audio466822.PlaylistManager", MODE_PRIVATE);
        if(prefs != null && prefs.contains("STATUS"))
            storedStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return storedStatus;
    }

    public static String getActionPrefix()
    {
        return "com.talveno.fntrimani.Audio466822.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Writes through a new store, moves the status from SAVING to SAVED or ERROR_SAVING, and
     * broadcasts either PLAYLIST_SAVED or an error with the filename. A null playlist, as with
     * SAVE before any load, is rejected up front.
     */
    private void savePlaylist(Playlist playlist, String playlistStoreFilename)
    {
        if(playlist == null || playlistStoreFilename == null || "".equals(playlistStoreFilename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistStoreFilename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        appPlaylistStore = new Playlist.PlaylistStore(playlist);
    	DataOutputStream dataoutputstream = null;
        
        try
        {
        	appPlaylistStore.state = Playlist.PlaylistStore.State.WRITING;
        	
            try
            {
				// MODE_PRIVATE replaces an existing file of that name.
				dataoutputstream = new DataOutputStream(new BufferedOutputStream(openFileOutput(playlistStoreFilename, MODE_PRIVATE)));
                
                appPlaylistStore.write(dataoutputstream);
        		
        		appPlaylistStore.state = Playlist.PlaylistStore.State.DONE;
			}
			catch(IOException e)
			{
				appPlaylistStore.state = Playlist.PlaylistStore.State.FAILED;
				throw e;
			}
			finally
			{
				// Flush runs before close, and close still runs if flush throws; an IOException
				// from either reaches the outer catch, so the save reports ERROR_SAVING even after
				// the store reached DONE.
				if (dataoutputstream != null)
				{
					try
					{
						dataoutputstream.flush();
					}
					finally
					{
						dataoutputstream.close();
					}
				}
			}
            

            // Reached only when writing, flushing and closing all succeeded.
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.talveno.fntrimani.Audio466822.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.talveno.fntrimani.PlaylistManager.extra.FILENAME", playlistStoreFilename);
            broadcastManager.sendBroadcast(intent);
        }
        catch(IOException e)
        {
        	e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistStoreFilename, null);
        }
    }

    /**
     * Updates the field first, then persists the name under STATUS so that the static readers see
     * it.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.talveno.fntrimani.Audio466822.PlaylistManager", MODE_PRIVATE);
        if(prefs != null)
        {
        	SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously on the calling thread, so the value is stored before
                // the next step or broadcast.
                editor.commit();
            }
        }
    }

    /**
     * STATUS carries the current status name, so callers set the error status first; FILENAME and
     * PLAYLIST_ID are added only when not null.
     */
    private void broadcastError(String playlistStoreFilename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.talveno.fntrimani.Audio466822.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.talveno.fntrimani.PlaylistManager.extra.STATUS", status.name());
        if(playlistStoreFilename != null)
            intent.putExtra("com.talveno.fntrimani.PlaylistManager.extra.FILENAME", playlistStoreFilename);
        if(playlistId != null)
            intent.putExtra("com.talveno.fntrimani.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus storedStatus = readStatus(context);
        return storedStatus == PlaylistStatus.LOADING || storedStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * These checks read only the persisted status, which keeps its last value after the service
     * stops, so a run that ends without a final status, such as a load whose store FAILED, keeps
     * reporting LOADING.
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus storedStatus = readStatus(context);
        return storedStatus == PlaylistStatus.SAVING || storedStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * The name is used for the IntentService worker thread; the fields start empty and UNKNOWN in
     * memory only, and the persisted status is left as it was.
     */
    public Audio466822_PlaylistManager()
    {
        super("Audio466822_PlaylistManager");
        appPlaylistStore = null;
        playlistExpander = null;
        cancelled = false;
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created here because the service's context is attached only by the time onCreate runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A store being read or written is marked CANCELLED when the service is destroyed, except
        // while the status is SAVING, so an unfinished save keeps its WRITING state.
        if(status != PlaylistStatus.SAVING && appPlaylistStore != null && (appPlaylistStore.state == Playlist.PlaylistStore.State.READING || appPlaylistStore.state == Playlist.PlaylistStore.State.WRITING))
            appPlaylistStore.state = Playlist.PlaylistStore.State.CANCELLED;
        
        // Only a pending or running expander is cancelled; a finished one is left as it is.
        if(playlistExpander != null && (playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.PENDING || playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING))
            playlistExpander.cancel();
        
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        Playlist playlist = null;
        
        if(intent == null) return;
        
        String action = intent.getAction();
        
        if("com.talveno.fntrimani.Audio466822.PlaylistManager.action.LOAD".equals(action))
        {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.talveno.fntrimani.PlaylistManager.extra.FILENAME");
            
            // With no max-age extra the limit is 24 × 60 × 60000 = 86,400,000 ms, one day.
            long maxAgeMillis = intent.getLongExtra("com.talveno.fntrimani.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60000L);

            if(filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            
            playlist = loadPlaylist(filename, maxAgeMillis);
            
            // Checked after the load, so a CANCEL that arrives mid-load wins even when a playlist
            // came back, and the current playlist is left unchanged.
            if(cancelled || (appPlaylistStore != null && appPlaylistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // STATUS here is what loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
            // when the store FAILED.
            if(playlist == null) 
            {
                Intent broadcast = new Intent();
                broadcast.setAction("com.talveno.fntrimani.Audio466822.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.talveno.fntrimani.PlaylistManager.extra.STATUS", status.name());
                broadcast.putExtra("com.talveno.fntrimani.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcast);
            }
            else
            {
	            Intent broadcast = new Intent();
	            broadcast.setAction("com.talveno.fntrimani.Audio466822.PlaylistManager.broadcast.PLAYLIST_LOADED");
	            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	            // Becomes the seed for a later EXPAND and the source for SAVE.
	            currentPlaylist = playlist;
	            broadcast.putExtra("com.talveno.fntrimani.PlaylistManager.extra.FILENAME", filename);
	            broadcast.putExtra("com.talveno.fntrimani.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	            broadcastManager.sendBroadcast(broadcast);	
            }
            
            return;
        }
        
        if("com.talveno.fntrimani.Audio466822.PlaylistManager.action.EXPAND".equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            
            // EXPAND grows the current playlist, so without an earlier successful LOAD or EXPAND
            // it fails at once.
            Playlist seed = currentPlaylist;
            if(seed == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            
            String playlistId = seed.id;
            // Each array ID defaults to 0, which names no resource, so the caller must supply all
            // four for getStringArray to find them.
            int filesResId = intent.getIntExtra("com.talveno.fntrimani.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.talveno.fntrimani.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.talveno.fntrimani.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.talveno.fntrimani.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String saveFilename = intent.getStringExtra("com.talveno.fntrimani.PlaylistManager.extra.FILENAME");
            // A missing filename is null, which is not equal to "", so hasFilename is true. Saving
            // then depends on SAVE_AFTER_EXPANDING, and savePlaylist rejects the null name with
            // ERROR_SAVING.
            boolean hasFilename = !"".equals(saveFilename);
            boolean saveAfterExpanding = hasFilename && intent.getBooleanExtra("com.talveno.fntrimani.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            if(cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, seed.id);
                return;
            }
            else
            {
	            Resources resources = getResources();
	            
	            // If getResources returns null no expansion happens, playlist stays null and the
	            // intent ends in ERROR_EXPANDING.
	            if(resources != null)
	            {
	                // The expander starts from the seed's id and name and copies its source, start
	                // count and index range.
	                playlistExpander = new Playlist.PlaylistExpander(seed.id, seed.name);
	
	                playlistExpander.source = seed.source;
	                playlistExpander.startCount = seed.startCount;
	                playlistExpander.startIndex = seed.startIndex;
	                playlistExpander.endIndex = seed.endIndex;

	                String[] files = resources.getStringArray(filesResId);
	                String[] titles = resources.getStringArray(titlesResId);
	                String[] descriptions = resources.getStringArray(descriptionsResId);
	                String[] trackTypes = resources.getStringArray(trackTypesResId);

	                // A CANCEL during expand calls cancel on this expander from onStartCommand,
	                // which the isCancelled check below then reports.
	                playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).toPlaylist();
	            }
            }
            
            if(playlistExpander != null && playlistExpander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                
                return;
            }
            
            if(playlist != null)
            {
	            setStatus(PlaylistStatus.EXPANDED);
	            // AudioService receives the seed, the playlist before expansion, while the
	            // broadcast carries the id of the expanded playlist, which replaces the current
	            // one.
	            AudioService.onPlaylistExpanded(seed);
	            Intent broadcast = new Intent();
	            broadcast.setAction("com.talveno.fntrimani.Audio466822.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	            currentPlaylist = playlist;
	            broadcast.putExtra("com.talveno.fntrimani.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	            broadcastManager.sendBroadcast(broadcast);
	            
	            // The save runs after the EXPANDED broadcast, so listeners see EXPANDED before the
	            // status moves to SAVING and then SAVED or ERROR_SAVING.
	            if(saveAfterExpanding)
	                savePlaylist(playlist, saveFilename);
	            
	            return;
            } 
            else
            {
	            setStatus(PlaylistStatus.ERROR_EXPANDING);
	            broadcastError(null, playlistId);
            }
            
            return;
        }
        
        if("com.talveno.fntrimani.Audio466822.PlaylistManager.action.SAVE".equals(action))
        {
            // savePlaylist sets SAVING again, or ERROR_SAVING at once when there is no current
            // playlist or no filename.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra("com.talveno.fntrimani.PlaylistManager.extra.FILENAME"));
            return;
        }
        
        // cancelling is handled in onStartCommand
        if("com.talveno.fntrimani.Audio466822.PlaylistManager.action.CANCEL".equals(action))
        {
        	return;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread rather than waiting behind the intent in progress, so it can
        // flag the running store and expander while they work.
        if(intent != null && "com.talveno.fntrimani.Audio466822.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if(appPlaylistStore!= null)
                appPlaylistStore.state = Playlist.PlaylistStore.State.CANCELLED;
            if(playlistExpander != null)
                playlistExpander.cancel();
            // stopSelf without a start id asks for the stop regardless of intents still queued,
            // which leads to onDestroy.
            stopSelf();
        }
        // Every intent, CANCEL included, still goes to IntentService, which queues it for
        // onHandleIntent, where CANCEL does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}

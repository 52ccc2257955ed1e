/*
 * Loads, expands and saves a playlist on an IntentService worker thread, picking the job from the
 * action string of each incoming intent and reporting the outcome as local broadcasts. A load
 * reads a file through Playlist.PlaylistLoader and checks its age. An expand builds a new playlist
 * from resource string arrays, seeded by the current one. A save writes the current playlist back
 * to a file. Progress goes into the status field and into SharedPreferences so the static helpers
 * can read it from any ContextWrapper, and the static currentPlaylist is the shared state that
 * load and expand replace and save reads. Cancel intents are caught in onStartCommand on the main
 * thread, which flags the loader and builder that the worker thread checks.
 */
package com.dralerio.sholawathabib;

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
 * IntentService runs queued intents one at a time, so a cancel queued behind a running job would
 * only reach onHandleIntent after that job ends; this is why cancellation is done in
 * onStartCommand instead.
 */
public class Audio593145_PlaylistManager extends IntentService
{
   	/**
   	 * Status is stored in this preferences file as the enum constant's name under the STATUS key.
   	 */
   	private static final String PREFS_NAME = "com.example.sholawathabib.Audio593145.PlaylistManager";
   	
   	private static final String STATUS = "STATUS";
   	
	private static final String ACTION_PREFIX = "com.example.sholawathabib.Audio593145.PlaylistManager.";
   	public static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
   	public static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
   	public static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
   	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
   	
   	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
   	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
   	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
   	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
   	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
   	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
   	
   	private static final String EXTRA_PREFIX = "com.example.sholawathabib.PlaylistManager.extra.";
   	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
   	public static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
   	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";    	
   	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
   	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
   	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID"; 
   	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID"; 
   	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING"; 
   	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
   	/**
   	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
   	 */
   	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   	private LocalBroadcastManager broadcastManager;
   	/**
   	 * Static, so the playlist outlives a stopped service instance for as long as the process
   	 * lives, and every instance shares it.
   	 */
   	private static Playlist currentPlaylist;
   	/**
   	 * Loader and builder are kept in fields so onStartCommand and onDestroy, running on the main
   	 * thread, can cancel the job in progress on the worker thread.
   	 */
   	private volatile Playlist.PlaylistLoader loader;
   	private volatile Playlist.PlaylistBuilder expander;
   	private volatile boolean cancelled;
   	
   	/**
   	 * Convenience methods for creating intents to control playlist management and creation    	
   	 */
   	
   	static Intent createLoadIntent(Context c,
		 String filename)
   	{
   		Intent i = new Intent(ACTION_LOAD_PLAYLIST, null, c, Audio593145_PlaylistManager.class);
   		i.putExtra(EXTRA_FILENAME, filename);
   		// A max age of 0 turns off the staleness check, because loadPlaylist compares ages only
   		// when maxAge is greater than 0.
   		i.putExtra(EXTRA_MAX_AGE, 0L); // never stale

   		return i;
   	}  

   	static PlaylistStatus getStatus(ContextWrapper c)
   	{
   		PlaylistStatus status = PlaylistStatus.UNKNOWN;   		
   		SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
   		
	    // Returns UNKNOWN until some status has been written; valueOf throws
	    // IllegalArgumentException if the stored string is not a PlaylistStatus name.
	    if (prefs != null && prefs.contains(STATUS)) 
	    	status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
	    
	    return status;   		
	}    	  	
   
   	static boolean isLoadingOrExpanding(ContextWrapper c)
   	{
   		PlaylistStatus status = getStatus(c);
   		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
   	} 
   	    	   	   	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	static boolean isExpanding(ContextWrapper c)
   	{
   		PlaylistStatus status = getStatus(c);
   		return status == PlaylistStatus.EXPANDING; 
   	} 
   	    	
   	static boolean isSavingOrExpanding(ContextWrapper c)
   	{
   		PlaylistStatus status = getStatus(c);
   		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; 
   	} 
   	    	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist)
	{
		Audio593145_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	/******************************************** 
	 * 
	 * Private members and methods
	 * 
	 ********************************************/
		
    public Audio593145_PlaylistManager() 
    {
    	super("Audio593145_PlaylistManager");
    } 
    
	/**
	 * Loads the playlist stored in the given file.
	 * 
	 * @return the new playlist, or null if it is stale or could not be loaded
	 */
   	private Playlist loadPlaylist(String filename, long maxAge)
   	{   		
		Playlist p = null;
		// Stored in the field, not a local, so a cancel arriving on the main thread can mark this
		// loader CANCELLED while load runs.
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null)
		{
			try 
			{
				// The time is taken before loading, so the age is measured from the start of the
				// load.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				
				if (!loader.isCancelled() && !loader.hasError())
				{					
					long age = now - loader.timestamp;
					
					// A timestamp in the future gives a negative age and counts as stale. With
					// maxAge 86,400,000 (one day), a file stamped 90,000,000 ms ago gives age >
					// maxAge, so the result is STALE and null.
					if (maxAge > 0 && (age < 0 || age > maxAge))
					{
						setStatus(PlaylistStatus.STALE);
						return null;
					}
										
					p = loader.getPlaylist(this);					
					setStatus(PlaylistStatus.FRESH);
					
					// AudioService is told about the playlist here, before onHandleIntent replaces
					// currentPlaylist and broadcasts. If the loader reports cancellation or an
					// error without throwing, p stays null and no status is set.
					AudioService.onPlaylistLoaded(p);
				}
			}
			catch (FileNotFoundException e) 
			{
				// This catch must come before the IOException catch, since FileNotFoundException
				// is a subclass and would otherwise never reach it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) 
			{
				e.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}						
		}
		
		return p;
   	}  	
   	
   	private void savePlaylist(Playlist p, String filename)
   	{  						
   		// A null playlist, or a null or empty filename, skips the write and falls through to
   		// ERROR_SAVING.
   		if (p != null && filename != null && !"".equals(filename))
   		{
   			setStatus(PlaylistStatus.SAVING);   		
   			// This replaces the loader field with one wrapping the playlist. While status is
   			// SAVING, onDestroy leaves it uncancelled.
   			loader = new Playlist.PlaylistLoader(p);
   		
			if (loader == null)
			{
				return;
			}
			
			try 
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e) 
			{
				e.printStackTrace();
			}				
		}
		
		// Reached both on invalid input and after an IOException from save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
   	}
   	
    private void setStatus(PlaylistStatus status)
    {
    	this.status = status;
    	// The field serves this instance; the preferences copy serves the static helpers.
    	putStatus(STATUS, status);
    }
   	
	private void putStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
	    if (prefs != null) 
	    {
	    	SharedPreferences.Editor editor = prefs.edit();

	    	if (editor != null)
	    	{
	    		editor.putString(key, status.name());
	    		// commit writes synchronously, so a getStatus call made right after sees the new
	    		// value.
	    		editor.commit(); 
	    	}
	    	
		}
	}	
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent i = new Intent();

		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(i);
	}
	
	private void broadcastError(String filename, String id)
	{
		Intent i = new Intent();

		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so every caller sets the failure status first.
		i.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
		{
			i.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (id != null)
		{
			i.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		
		broadcastManager.sendBroadcast(i);
	}
   	
	/******************************************** 
	 * 
	 * Overrides
	 * 
	 ********************************************/
	
    @Override
	public void onCreate() 
	{
	    super.onCreate();
	    // Created here, before any intent is handled, because every broadcast method uses it.
	    broadcastManager = LocalBroadcastManager.getInstance(this);	    
	}	
   	
    @Override
   	public void onDestroy() 
   	{
   		// A save in progress is left alone; otherwise a loader that is pending or running is
   		// marked CANCELLED so the worker thread can stop.
   		if (status != PlaylistStatus.SAVING)
    	{
    		if (loader != null && (loader.isPending() || loader.isRunning()))
    		{
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    	}
   		   		   		   		
    	if (expander != null)
    	{
    		if (expander.isPending() || expander.isRunning())
    		{
    			expander.cancel();
    		}
    	}
   		   		   		
   		super.onDestroy();
   	}
    
    @Override
    protected void onHandleIntent(Intent intent) 
    {    	
    	if (intent != null) 
    	{
    		String action = intent.getAction();    			
    		
    		if (ACTION_LOAD_PLAYLIST.equals(action)) 
    		{
    			// LOADING is set before the filename is checked, so an empty name briefly shows
    			// LOADING and then ERROR_LOADING.
    			setStatus(PlaylistStatus.LOADING);
    			String filename = intent.getStringExtra(EXTRA_FILENAME);
    			// defaults to one day
    			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
    			// With no MAX_AGE extra the limit is one day; createLoadIntent always passes 0.
    			Playlist p = null;
    			
    			if (filename != null && !"".equals(filename))
    			{
    				p = loadPlaylist(filename, maxAge);
    			}
    			else
    			{
    				setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(filename, null);
    				return;
    			}
    			
    			// The check also fires if the builder left over from an earlier expand was
    			// cancelled, or if a cancel has already set the instance-wide flag.
    			if (cancelled || 
    					(loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
    			{
    				setStatus(PlaylistStatus.CANCELLED_LOADING);
    				broadcastError(filename, null);
    				return;
    			}
    			    			
    			if (p != null)
    			{            				            				
    				if (p != null)
    				{
    					// do direct update of local playlist
    					Intent i = new Intent();

    					i.setAction(BROADCAST_PLAYLIST_LOADED);
    					i.addCategory(Intent.CATEGORY_DEFAULT);
    					
    					// update caches
    					currentPlaylist = p;
    					
    					i.putExtra(EXTRA_FILENAME, filename);        						
    					i.putExtra(EXTRA_PLAYLIST_ID, p.id);
    
    					broadcastManager.sendBroadcast(i);	                							
    				}
    			}
    			else
    			{
    				Intent i = new Intent();

    				i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    				i.addCategory(Intent.CATEGORY_DEFAULT);
    				// The status tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or still
    				// LOADING when the loader reported an error without throwing.
    				i.putExtra(EXTRA_STATUS, status.name());
    				i.putExtra(EXTRA_FILENAME, filename);
    				
    				broadcastManager.sendBroadcast(i);	                				
    			}
    		}
    		else if (ACTION_EXPAND_PLAYLIST.equals(action)) 
    		{
    			setStatus(PlaylistStatus.EXPANDING);    			
    			// Expanding needs a current playlist, from an earlier load or from
    			// setCurrentPlaylist; without one it goes to ERROR_EXPANDING with no id.
    			Playlist seedPlaylist = currentPlaylist;    			
    			Playlist expandedPlaylist = null;
    			
    			if (seedPlaylist != null)
    			{
    				String id = seedPlaylist.id;
    				/* Intent extras                                                        */
    				
    				/* These are R.array IDs of the files to include in the playlist        */
    				int fileListId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

    				/* These are R.array IDs of the titles, descriptions and track types
    				 * of the files, in the same order as the files                         */ 
    				int titleListId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    				int descriptionListId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    				int trackTypeListId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    				String filename = intent.getStringExtra(EXTRA_FILENAME);
    				// A null filename gives true here, since "".equals(null) is false. If
    				// SAVE_AFTER_EXPANDING is set, savePlaylist then rejects the null name and
    				// reports ERROR_SAVING.
    				boolean save = !"".equals(filename);
    				
    				save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && save;

    				if (cancelled)
    				{
    					setStatus(PlaylistStatus.CANCELLED_EXPANDING);    			
    					broadcastError(null, seedPlaylist.id);
    					return;
    				}    				
    				else if (seedPlaylist != null)
    				{
    					Resources r = getResources();
    					
    					if (r != null)
    					{
    						// Kept in the field so a cancel during build can reach it through
    						// onStartCommand or onDestroy.
    						this.expander = new Playlist.PlaylistBuilder(seedPlaylist.id, seedPlaylist.title);
    					
	    					if (this.expander != null)
	    					{
	    						String[] fileList = r.getStringArray(fileListId);
	    						String[] titleList = r.getStringArray(titleListId);
	    						String[] descriptionList = r.getStringArray(descriptionListId);
	    						String[] trackTypeList = r.getStringArray(trackTypeListId);
	    						
	    						// The expanded playlist keeps the artist, year, album, artwork and asset folder of
	    						// the current one.
	    						expander.artist = seedPlaylist.artist;
	    						expander.year = seedPlaylist.year;
	    						expander.album = seedPlaylist.album;
	    						expander.artwork = seedPlaylist.artwork;
	    						expander.assetFolder = seedPlaylist.assetFolder;
	    						
	    						expandedPlaylist = expander.addTracks(fileList, titleList, descriptionList, trackTypeList).build();
	    					}
    					}
    				}

    				// A cancel during build drops expandedPlaylist and leaves currentPlaylist unchanged.
    				if (expander != null && expander.isCancelled())
    				{
    					setStatus(PlaylistStatus.CANCELLED_EXPANDING);    			
    					broadcastError(null, id);
    					return;
    				}
    				    				            				            				
    				if (expandedPlaylist != null)
    				{
    					// Order matters: status first, then AudioService, then currentPlaylist and
    					// the broadcast, and the optional save last, which changes status to
    					// SAVING and then SAVED or ERROR_SAVING.
    					setStatus(PlaylistStatus.EXPANDED);
    					AudioService.onPlaylistExpanded(expandedPlaylist);
    					
    					if (expandedPlaylist != null)
    					{
    						// do direct update of local playlist
    						Intent i = new Intent();

    						i.setAction(BROADCAST_PLAYLIST_EXPANDED);
    						i.addCategory(Intent.CATEGORY_DEFAULT);
    						
    						currentPlaylist = expandedPlaylist;
    						i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
    						broadcastManager.sendBroadcast(i);	                							
    					}
    					        					
					    if (save)
					    {
					    	savePlaylist(expandedPlaylist, filename);
					    }
    				}
    				else
    				{
    					setStatus(PlaylistStatus.ERROR_EXPANDING);    			
    					broadcastError(null, id);
    				}    				
    			}
    			else
    			{   
    				setStatus(PlaylistStatus.ERROR_EXPANDING);    			
    				broadcastError(null, null);
    			}    				    			    		
    		}
    		else if (ACTION_SAVE_PLAYLIST.equals(action)) 
    		{
    			// Set here as well as in savePlaylist, so status is SAVING even when the input
    			// checks fail and ERROR_SAVING follows.
    			setStatus(PlaylistStatus.SAVING);    			
    			String filename = intent.getStringExtra(EXTRA_FILENAME);
    			savePlaylist(currentPlaylist, filename);        			
    		} 
    		else if (ACTION_CANCEL.equals(action)) 
    		{
    			// handled in onStartCommand
    		}
    	}   	
    }
    @Override
    public int onStartCommand(Intent theIntent, int theFlags, int theStartId)
    {
      if (theIntent != null)
      {        
      	String action = theIntent.getAction();
    	
      	if (ACTION_CANCEL.equals(action)) 
      	{
      		// This flag is never reset, so every later load or expand handled by this service
      		// instance reports itself as cancelled.
      		cancelled = true;
      		
      		if (loader != null)
      		{
      			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      		}
      		
      		if (expander != null)
      		{
      			expander.cancel();
      		}
      		
      		// stopSelf with no start id asks the service to stop; onDestroy then cancels whatever
      		// job is still pending or running.
      		stopSelf();
      	}
        	
      	// The cancel intent still goes to the superclass and is queued, and it does nothing when
      	// it reaches onHandleIntent.
      	return super.onStartCommand(theIntent, theFlags, theStartId);
      }
      else                         
      {
        return super.onStartCommand(theIntent, theFlags, theStartId);
      }
    }
    
    
}

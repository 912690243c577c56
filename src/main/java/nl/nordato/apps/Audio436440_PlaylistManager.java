/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome as a local broadcast that carries the
 * filename, playlist id or status name. Progress is kept in a volatile status field and also
 * written to private shared preferences, so the static helpers can read it from any
 * ContextWrapper. A successfully loaded or expanded playlist becomes the static currentPlaylist,
 * which EXPAND and SAVE read, so a load normally comes first. A CANCEL intent is handled on the
 * main thread in onStartCommand, which flags the active loader or expander so the worker stops
 * early.
 */
package nl.nordato.apps;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio436440_PlaylistManager extends IntentService{

	/**
	 * Static, so it outlives a single service instance; only successful load or expand, or
	 * setCurrentPlaylist, replace it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * The extra keys below use a different prefix; only action and broadcast names are built from
	 * this one.
	 */
	public static String getActionPrefix()
	{
		return "nl.nordato.apps.Audio436440.PlaylistManager.";
	}
	
	public static final String PLAYLIST_ID=
		"nl.nordato.apps.PlaylistManager.extra.PLAYLIST_ID";
	public static final String FILENAME = "nl.nordato.apps.PlaylistManager.extra.FILENAME";
	public static final String STATUS = "nl.nordato.apps.PlaylistManager.extra.STATUS";
	public static final String MAX_AGE_MILLISECS =
		"nl.nordato.apps.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	public static final String DESCRIPTIONS_RES_ID =
		"nl.nordato.apps.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String FILES_RES_ID =
		"nl.nordato.apps.PlaylistManager.extra.FILES_RES_ID";
	public static final String TITLES_RES_ID =
		"nl.nordato.apps.PlaylistManager.extra.TITLES_RES_ID";
	public static final String TRACK_TYPES_RES_ID =
		"nl.nordato.apps.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String SAVE_AFTER_EXPANDING =
		"nl.nordato.apps.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String LOAD_ACTION =
		getActionPrefix() + "action.LOAD";
	
	/**
	 * Passing 0 turns off the staleness check, because loadPlaylist only applies maxAge when it is
	 * above 0; without this extra, onHandleIntent would use the one-day default.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(Audio436440_PlaylistManager.LOAD_ACTION,
				null, context, Audio436440_PlaylistManager.class);
		intent.putExtra(FILENAME, filename);
		intent.putExtra(MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	public static final String EXPAND_ACTION =
		getActionPrefix() + "action.EXPAND";
	public static final String SAVE_ACTION =
		getActionPrefix() + "action.SAVE";
	public static final String CANCEL_ACTION =
		getActionPrefix() + "action.CANCEL";
	
	public static final String PLAYLIST_LOADED_ACTION =
		getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED_ACTION =
		getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED_ACTION =
		getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED_ACTION =
		getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String ERROR_ACTION =
		getActionPrefix() + "broadcast.ERROR";
	
	static final String PREFERENCES_KEY =
		"nl.nordato.apps.Audio436440.PlaylistManager";
	
	private static final String PREFERENCES_STATUS_KEY = "STATUS";
	
	/**
	 * Written on the main thread by a CANCEL intent and read on the worker thread, so it must be
	 * volatile.
	 */
	private volatile boolean cancelled;
	
	/**
	 * The status name sent by sendError and PLAYLIST_NOT_LOADED comes from this field, so set it
	 * before sending either.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcastManager;
	
	public Audio436440_PlaylistManager() {
        super("Audio436440_PlaylistManager");
    }
	
	// load playlist
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Returns null on cancel, failure, staleness, a missing file or an I/O error, and the status
	 * field tells which one happened. The loader is stored in a field so that onStartCommand and
	 * onDestroy can cancel it while open or read runs.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if(loader != null)
		{
			try
			{
				// Taken before open, so age is measured from when the request began.
				long now = System.currentTimeMillis();
				
				loader.open(this, filename);
				// Returns null; a failed loader sets ERROR_LOADING, and the caller tells a cancel
				// apart itself.
				if(loader.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if(loader.isCancelled() || loader.isFailed())
					// cancelled or error
					return playlist;
				
				// Example: maxAge 86,400,000 and a timestamp 25 hours old give age 90,000,000,
				// which is above maxAge, so the status is STALE. A timestamp later than now gives
				// a negative age, which is also STALE.
				long age = now - loader.timestamp;
				if(maxAge > 0 && (age < 0 || age > maxAge))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				// FRESH is set only after read returns; currentPlaylist is set by the caller, not
				// here.
				playlist = loader.read(this);
				setStatus(PlaylistStatus.FRESH);

				// set in audioservice
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	// expand playlist
	private volatile Playlist.PlaylistExpander expander;
	
	// save playlist
	private void savePlaylist(Playlist playlist, String filename)
	{
		// An empty or missing filename or playlist is reported as ERROR_SAVING with no attempt to
		// write.
		if(playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// Reuses the loader field. onDestroy skips cancelling the loader while the status is
		// SAVING, so the save is left to finish.
		loader = new Playlist.PlaylistLoader(playlist);
		if(loader == null)
			return;
		
		try
		{
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_SAVED_ACTION);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
		}
	}
	
	/**
	 * Sends the current status name, so every caller sets the failure status before calling this.
	 */
	private void sendError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(ERROR_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS, status.name());
		if(filename != null)
			intent.putExtra(FILENAME, filename);
		if(playlistId != null)
			intent.putExtra(PLAYLIST_ID, playlistId);
		
		broadcastManager.sendBroadcast(intent);		
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet. Enum valueOf throws
	 * IllegalArgumentException if the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = contextWrapper.getSharedPreferences(
				PREFERENCES_KEY, Context.MODE_PRIVATE);
	
		if(sp == null || !sp.contains(PREFERENCES_STATUS_KEY))
			return status;
		
		status = PlaylistStatus.valueOf(
				sp.getString(PREFERENCES_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
	
		return status;
	}
	
	/**
	 * commit writes synchronously, so once it returns, a readStatus from another component sees
	 * the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		SharedPreferences sp = getSharedPreferences(PREFERENCES_KEY,
				Context.MODE_PRIVATE);
		if(sp == null)
			return;
			
		SharedPreferences.Editor editor = sp.edit();
		if(editor == null)
			return;

		editor.putString(PREFERENCES_STATUS_KEY, status.name());
		editor.commit();
	}

	static Playlist getCurrentPlaylist() {
		return Audio436440_PlaylistManager.currentPlaylist;
	}

	/**
	 * These helpers read the persisted status, not the instance field, so callers need no
	 * reference to the running service.
	 */
	static boolean isExpanding(android.content.ContextWrapper contextWrapper)
	{
		PlaylistStatus status = Audio436440_PlaylistManager.readStatus(contextWrapper);
		if(status == PlaylistStatus.EXPANDING)
			return true;
		
		return false;
	}
	static boolean isLoadingOrExpanding(android.content.ContextWrapper contextWrapper)
	{
		PlaylistStatus status = Audio436440_PlaylistManager.readStatus(contextWrapper);
		if(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
			return true;
		
		return false;
	}
	static boolean isSavingOrExpanding(android.content.ContextWrapper contextWrapper)
	{
		PlaylistStatus status = Audio436440_PlaylistManager.readStatus(contextWrapper);
		if(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
			return true;
		
		return false;
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio436440_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// This status test guards only the loader block. The expander check below runs whatever
		// the status is.
		if(status != PlaylistStatus.SAVING)
		if(loader != null && (loader.isRunning() || loader.isPending()))
		{
			// loading - cancel
			loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
		}
		
		if(expander != null && (expander.isRunning() || expander.isPending()))
		{
			// expanding - cancel
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect during the
		// current job and does not wait behind it.
		if(intent != null
				&& CANCEL_ACTION.equals(intent.getAction()))
		{
			// received a cancel intent	
			this.cancelled = true;
			if(loader != null)
			{
				// loading - cancel
				loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
			}
			
			if(expander != null)
			{
				// expanding - cancel
				expander.cancel();
			}
			
			// we may no longer be needed
			stopSelf();
		}
		// The CANCEL intent is still queued by super and later reaches onHandleIntent, which
		// ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null)
			return;
		
		final String action = intent.getAction();
		if (LOAD_ACTION.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(FILENAME);
			// The default is 24*60*60*1000 = 86,400,000 ms and applies only when the extra is
			// absent.
			long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS, 24*60*60*1000);
			
			if(filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				sendError(filename, null);
				return;
			}
			
			Playlist result = loadPlaylist(filename, maxAge);
			
			// Checked after loading even when a playlist came back, so a cancel that arrives
			// during read discards the result. A cancelled expander left from an earlier EXPAND
			// also counts here.
			if(cancelled ||
					(loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				sendError(filename, null);
				return;				
			}
			
			// The status already holds NOT_FOUND, STALE or ERROR_LOADING from loadPlaylist.
			if(result == null)
			{
				Intent intent2 = new Intent();
				intent2.setAction(PLAYLIST_NOT_LOADED_ACTION);
				intent2.addCategory(Intent.CATEGORY_DEFAULT);
				intent2.putExtra(STATUS, status.name());
				intent2.putExtra(FILENAME, filename);
				broadcastManager.sendBroadcast(intent2);				
			}
			else
			{
				if(result != null)
				{
					Intent intent2 = new Intent();
					intent2.setAction(PLAYLIST_LOADED_ACTION);
					intent2.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Set before the broadcast, so receivers that call getCurrentPlaylist see the
					// new playlist.
					currentPlaylist = result;
					intent2.putExtra(FILENAME, filename);
					intent2.putExtra(PLAYLIST_ID, result.id);
					
					broadcastManager.sendBroadcast(intent2);
				}
			}
			return;
		}

		// Expands whatever currentPlaylist holds, so it fails with ERROR_EXPANDING until a load or
		// setCurrentPlaylist has supplied one.
		if (EXPAND_ACTION.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
	
			boolean abort=false;
			Playlist playlist = null, expandedPlaylist = null;
			playlist = currentPlaylist;
			if(playlist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendError(null, null);
				return;
			}
			String playlistId = playlist.id;
			
			// A missing resource id extra arrives as 0.
			int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
			int descResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
			String saveAsFilename = intent.getStringExtra(FILENAME);
			// A missing FILENAME (null) passes this test; savePlaylist then rejects it with
			// ERROR_SAVING.
			boolean saveAfterExpanding = 
				!("".equals(saveAsFilename))
				&& intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
			
			if(!abort)
			{
				// An early cancel sets abort, which also stops the later ERROR_EXPANDING report
				// for this request.
				if(cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendError(null, playlist.id);
					abort = true;
				}
			}
			
			if(!abort && playlist != null)
			{
				Resources resources = getResources();
				if(resources != null)
				{
					// Stored in the field so a CANCEL or onDestroy can reach it while expand runs.
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					if(expander != null)
					{
						String[] filesArray = resources.getStringArray(filesResId);
						String[] titlesArray = resources.getStringArray(titlesResId);
						String[] descArray =
							resources.getStringArray(descResId);
						String[] trackTypesArray =
							resources.getStringArray(trackTypesResId);

						// copy playlist details to expander
						expander.creator = playlist.creator;
						expander.image = playlist.image;
						expander.annotation = playlist.annotation;
						expander.info = playlist.info;
						
						expandedPlaylist = expander.expand(
								filesArray,
								titlesArray,
								descArray,
								trackTypesArray).build();
					}
				}
			}
			
			// A cancelled expander wins over any result, so a playlist built before the cancel is
			// dropped.
			if(expander != null && 
				expander.isCancelled())
			{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendError(null, playlistId);
			}
			else
			{
				if(expandedPlaylist != null)
				{
					// Order: status EXPANDED, AudioService notified, currentPlaylist switched,
					// broadcast sent, then an optional save that moves the status to SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService gets the expanded playlist, before currentPlaylist is switched
					// to it.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					if(expandedPlaylist != null)
					{
						Intent intent2 = new Intent();
						intent2.setAction(PLAYLIST_EXPANDED_ACTION);
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						
						currentPlaylist = expandedPlaylist;
						intent2.putExtra(PLAYLIST_ID, expandedPlaylist.id);
						
						broadcastManager.sendBroadcast(intent2);
					}

					if(saveAfterExpanding)
						// switch to saving
						savePlaylist(expandedPlaylist, saveAsFilename);
				}
				else if(!abort)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, playlistId);
				}
			}
			
			return;
		}
		
		if(SAVE_ACTION.equals(action))
		{
			// savePlaylist may replace SAVING straight away with ERROR_SAVING when there is no
			// current playlist or filename.
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(FILENAME);
			savePlaylist(currentPlaylist, filename);
			return;
		}

		// Cancellation was already applied in onStartCommand before this queued intent arrived.
		if(CANCEL_ACTION.equals(action))
		{
			// handle in onStartCommand
		}
	}
}

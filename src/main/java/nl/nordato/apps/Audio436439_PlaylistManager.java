/*
 * Background service that loads, expands and saves a playlist on the IntentService worker thread,
 * one queued intent at a time, while CANCEL is acted on as soon as it arrives. Each step records a
 * PlaylistStatus both in a volatile field and in shared preferences, so the static isLoading,
 * isSaving and isExpanding helpers can answer from any context. The current playlist lives in a
 * static field: LOAD sets it, EXPAND reads it and replaces it with the expanded version, and SAVE
 * writes it to a file. Outcomes go out as local broadcasts carrying the filename, playlist id or
 * status name.
 */
package nl.nordato.apps;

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

public class Audio436439_PlaylistManager extends IntentService {
   /**
    * Static, so it outlives each service instance; callers can also read or replace it through
    * getLoadedPlaylist and setLoadedPlaylist, and EXPAND and SAVE work on whatever it holds.
    */
   private static Playlist loadedPlaylist;
   private LocalBroadcastManager broadcastManager;
   /**
    * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread,
    * hence volatile; nothing shown resets it, so it stays true for the rest of this instance's
    * life.
    */
   private volatile boolean cancelled;
   /**
    * Loader and expander are kept in fields so that onStartCommand and onDestroy can cancel the
    * work in progress; a field may still hold the object from an earlier intent.
    */
   private volatile Playlist.PlaylistExpander expander;
   private volatile Playlist.PlaylistLoader loader;
   /**
    * Starts as UNKNOWN for each new instance, even though the preferences may still hold a status
    * from an earlier run.
    */
   private volatile PlaylistStatus status;

   public Audio436439_PlaylistManager() {
      super("Audio436439_PlaylistManager");
      this.status = PlaylistStatus.UNKNOWN;
   }

   /**
    * Passes a max age of 0, so loads started with this intent never get the one-day default that
    * onHandleIntent uses when the extra is absent.
    */
   static Intent createLoadIntent(Context context, String filename) {
      Intent intent = new Intent("nl.nordato.apps.Audio436439.PlaylistManager.action.LOAD", null, context, Audio436439_PlaylistManager.class);
      intent.putExtra("nl.nordato.apps.PlaylistManager.extra.FILENAME", filename);
      intent.putExtra("nl.nordato.apps.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   /**
    * Action and broadcast names start with this prefix, but the extra keys do not, because they
    * begin with "nl.nordato.apps.PlaylistManager.".
    */
   public static String getActionPrefix() {
      return "nl.nordato.apps.Audio436439.PlaylistManager.";
   }

   /**
    * Returns null on cancel, failure, stale file or error. A loader failure sets ERROR_LOADING;
    * a cancel returns without changing the status, and the caller sets CANCELLED_LOADING.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMilliSeconds) {
      Playlist playlist = null;
      this.loader = new Playlist.PlaylistLoader();
      if(this.loader != null) {
         try {
            // The time is taken before open, so time spent opening the file does not count toward
            // the playlist's age.
            long startTime = System.currentTimeMillis();
            this.loader.open(this, filename);
            // A cancel leaves the status at LOADING; onHandleIntent then sees the cancelled loader
            // and sets CANCELLED_LOADING.
            if(this.loader.isCancelled()) {
               return playlist;
            }

            if(this.loader.isFailed()) {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               return playlist;
            }

            // Example: with a max age of 86,400,000 ms and a file timestamp two hours before
            // startTime, age is 7,200,000, so the playlist is read; a timestamp later than
            // startTime gives a negative age and counts as STALE.
            long age = startTime - this.loader.timestamp;
            // a max age of zero or less disables the staleness check
            if(maxAgeMilliSeconds <= 0L || age >= 0L && age <= maxAgeMilliSeconds) {
               // FRESH is set and AudioService is told before onHandleIntent stores the playlist
               // and broadcasts PLAYLIST_LOADED.
               playlist = this.loader.read(this);
               this.setStatus(PlaylistStatus.FRESH);
               AudioService.onPlaylistLoaded(playlist);
            } else {
               this.setStatus(PlaylistStatus.STALE);
               return null;
            }
         } catch (FileNotFoundException e) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }

   static PlaylistStatus readStatus(ContextWrapper context) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      // The same file setStatus writes; with no stored status the result is UNKNOWN.
      SharedPreferences prefs = context.getSharedPreferences("nl.nordato.apps.Audio436439.PlaylistManager", Context.MODE_PRIVATE);
      if(prefs != null && prefs.contains("STATUS")) {
         // A stored name that matches no PlaylistStatus constant makes valueOf throw
         // IllegalArgumentException.
         status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }

      return status;
   }

   /**
    * The broadcast carries the current status name, so setStatus must be called first; filename
    * and playlist id are added only when non-null.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent intent = new Intent();
      intent.setAction("nl.nordato.apps.Audio436439.PlaylistManager.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("nl.nordato.apps.PlaylistManager.extra.STATUS", this.status.name());
      if(filename != null) {
         intent.putExtra("nl.nordato.apps.PlaylistManager.extra.FILENAME", filename);
      }

      if(playlistId != null) {
         intent.putExtra("nl.nordato.apps.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      // LocalBroadcastManager delivers only to receivers registered in this app's process.
      this.broadcastManager.sendBroadcast(intent);
   }

   /**
    * Lets other code supply the playlist that a later EXPAND or SAVE intent will use without a
    * LOAD first.
    */
   static void setLoadedPlaylist(Playlist thePlaylist) {
      loadedPlaylist = thePlaylist;
   }

   private void savePlaylist(Playlist theLoadedPlaylist, String filename) {
      // A null playlist, a null filename or an empty filename skips the save and goes straight to
      // ERROR_SAVING below.
      if(theLoadedPlaylist != null && filename != null && !"".equals(filename)) {
         this.setStatus(PlaylistStatus.SAVING);
         this.loader = new Playlist.PlaylistLoader(theLoadedPlaylist);
         if(this.loader == null) {
            return;
         }

         try {
            this.loader.save(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            Intent broadcast = new Intent();
            broadcast.setAction("nl.nordato.apps.Audio436439.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("nl.nordato.apps.PlaylistManager.extra.FILENAME", filename);
            this.broadcastManager.sendBroadcast(broadcast);
            // Returning here keeps a successful save out of the error path below.
            return;
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      // Reached after invalid input or an IOException during save; the error broadcast carries the
      // filename but no playlist id.
      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(filename, null);
   }

   /**
    * Updates the field and the preferences together; commit writes synchronously, so the static
    * readers see the new status as soon as this returns.
    */
   private void setStatus(PlaylistStatus theStatus) {
      this.status = theStatus;
      SharedPreferences prefs = this.getSharedPreferences("nl.nordato.apps.Audio436439.PlaylistManager", Context.MODE_PRIVATE);
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString("STATUS", theStatus.name());
            editor.commit();
         }
      }

   }

   static Playlist getLoadedPlaylist() {
      return loadedPlaylist;
   }

   /**
    * True only for EXPANDING; the state is read from preferences, so it reflects the last status
    * any instance wrote.
    */
   static boolean isExpanding(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      boolean expanding = false;
      if(status == PlaylistStatus.EXPANDING) {
         expanding = true;
      }

      return expanding;
   }

   static boolean isLoading(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      boolean loading = false;
      // EXPANDING also counts as loading.
      if(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
         loading = true;
      }

      return loading;
   }

   static boolean isSaving(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      boolean saving = false;
      // EXPANDING also counts as saving, so during an expansion isLoading, isSaving and
      // isExpanding all return true.
      if(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
         saving = true;
      }

      return saving;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // Every broadcast in this class goes through this manager, so it must be set before any
      // intent is handled.
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // While the status is SAVING the loader is not marked cancelled, so a save in progress
      // continues.
      if(this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
         this.loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
      }

      if(this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
         this.expander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         String action = intent.getAction();
         if("nl.nordato.apps.Audio436439.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is written before the filename is checked, so even a request without a
            // filename passes through LOADING before ERROR_LOADING.
            this.setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("nl.nordato.apps.PlaylistManager.extra.FILENAME");
            // Without the extra the max age is one day.
            long maxAge = intent.getLongExtra("nl.nordato.apps.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if(filename != null && !"".equals(filename)) {
               Playlist playlist = this.loadPlaylist(filename, maxAge);
               // A cancel from any source wins over the load result: the cancelled flag, a
               // cancelled loader or a cancelled expander all lead to CANCELLED_LOADING.
               if(!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                  if(playlist != null) {
                     if(playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("nl.nordato.apps.Audio436439.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced only when loading succeeds; a failed or
                        // cancelled load leaves the previous one in place.
                        loadedPlaylist = playlist;
                        broadcast.putExtra("nl.nordato.apps.PlaylistManager.extra.FILENAME", filename);
                        broadcast.putExtra("nl.nordato.apps.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(broadcast);
                     }
                  } else {
                     // STATUS tells why nothing was loaded: NOT_FOUND, STALE or ERROR_LOADING.
                     Intent broadcast = new Intent();
                     broadcast.setAction("nl.nordato.apps.Audio436439.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                     broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                     broadcast.putExtra("nl.nordato.apps.PlaylistManager.extra.STATUS", this.status.name());
                     broadcast.putExtra("nl.nordato.apps.PlaylistManager.extra.FILENAME", filename);
                     this.broadcastManager.sendBroadcast(broadcast);
                  }
               } else {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.broadcastError(filename, null);
               }
            } else {
               // A null or empty filename extra ends here without trying to load.
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.broadcastError(filename, null);
            }
         } else if("nl.nordato.apps.Audio436439.PlaylistManager.action.EXPAND".equals(action)) {
            // EXPANDING is written before checking for a playlist, so a missing playlist briefly
            // reports as loading, saving and expanding.
            this.setStatus(PlaylistStatus.EXPANDING);
            Playlist currentPlaylist = loadedPlaylist;
            if(currentPlaylist == null) {
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, null);
            } else {
               // Captured now so later broadcasts name the playlist that was expanded, even after
               // loadedPlaylist changes.
               String playlistId = currentPlaylist.id;
               // Each id defaults to 0 when the extra is absent; all four must name string-array
               // resources, and the arrays go to expand in this order: files, titles,
               // descriptions, track types.
               int filesResId = intent.getIntExtra("nl.nordato.apps.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResId = intent.getIntExtra("nl.nordato.apps.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResId = intent.getIntExtra("nl.nordato.apps.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesResId = intent.getIntExtra("nl.nordato.apps.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String filename = intent.getStringExtra("nl.nordato.apps.PlaylistManager.extra.FILENAME");
               boolean saveAfterExpanding = false;
               // A null filename still reads the flag; savePlaylist then finds no filename and
               // reports ERROR_SAVING.
               if(!"".equals(filename)) {
                  saveAfterExpanding = intent.getBooleanExtra("nl.nordato.apps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
               }

               Playlist expandedPlaylist = null;
               // A cancel received before expansion starts skips the expander entirely.
               if(this.cancelled) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, currentPlaylist.id);
               } else if(currentPlaylist != null) {
                  Resources resources = this.getResources();
                  if(resources != null) {
                     // The new expander keeps the id and title of the current playlist, and the
                     // lines below copy its creator, info, annotation and image.
                     this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                     if(this.expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        Playlist.PlaylistExpander expander = this.expander;
                        expander.creator = currentPlaylist.creator;
                        expander.info = currentPlaylist.info;
                        expander.annotation = currentPlaylist.annotation;
                        expander.image = currentPlaylist.image;
                        expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                     }
                  }
               }

               Intent broadcast;
               // A cancel during expansion reports CANCELLED_EXPANDING even if expand returned a
               // playlist, which is then thrown away.
               if(this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlistId);
               } else if(expandedPlaylist != null) {
                  // EXPANDED is written and AudioService is told before the broadcast, so
                  // receivers of PLAYLIST_EXPANDED can already see the new status.
                  this.setStatus(PlaylistStatus.EXPANDED);
                  // AudioService receives the expanded playlist; loadedPlaylist switches to it
                  // below.
                  AudioService.onPlaylistExpanded(expandedPlaylist);
                  if(expandedPlaylist != null) {
                     broadcast = new Intent();
                     broadcast.setAction("nl.nordato.apps.Audio436439.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                     loadedPlaylist = expandedPlaylist;
                     broadcast.putExtra("nl.nordato.apps.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                     this.broadcastManager.sendBroadcast(broadcast);
                  }

                  // Saving afterwards moves the status on to SAVING and then SAVED or
                  // ERROR_SAVING.
                  if(saveAfterExpanding) {
                     this.savePlaylist(expandedPlaylist, filename);
                  }
               } else if(!this.cancelled) {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError(null, playlistId);
               }
            }
         } else if("nl.nordato.apps.Audio436439.PlaylistManager.action.SAVE".equals(action)) {
            // SAVE uses whatever playlist is stored statically; if there is none, savePlaylist
            // reports ERROR_SAVING.
            this.setStatus(PlaylistStatus.SAVING);
            Playlist playlist = loadedPlaylist;
            String filename = intent.getStringExtra("nl.nordato.apps.PlaylistManager.extra.FILENAME");
            this.savePlaylist(playlist, filename);
         } else if("nl.nordato.apps.Audio436439.PlaylistManager.action.CANCEL".equals(action)) {
            // cancelling is handled in onStartCommand
         }
      }

   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if(intent != null) {
         String action = intent.getAction();
         if("nl.nordato.apps.Audio436439.PlaylistManager.action.CANCEL".equals(action)) {
            this.cancelled = true;
            if(this.loader != null) {
               this.loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
            }

            if(this.expander != null) {
               this.expander.cancel();
            }

            // After stopSelf the CANCEL intent is still handed to super below and queued like any
            // other intent.
            this.stopSelf();
         }
      }

      return super.onStartCommand(intent, flags, startId);
   }
}

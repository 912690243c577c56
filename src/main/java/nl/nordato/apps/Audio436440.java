package nl.nordato.apps;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is the listener for its own control buttons and is passed twice to PlaylistAdapter
 * in refreshPlaylistView, once as the click listener and once as the context-menu listener for
 * rows.
 */
public class Audio436440 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemContextListener, PlaylistAdapter.ItemClickListener {
	/**
	 * Background pass over the playlist that corrects cache records. It returns a Boolean saying
	 * whether any record changed, and only then does onPostExecute redraw the list. syncCache sets
	 * activity before execute; every step reads the activity's fields through that reference.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio436440 activity;

		/**
		 * There are two branches. With a playback service bound, the pass also mirrors the
		 * player's state onto the current track, stops stale playing or streaming marks and starts
		 * queued downloads. Without one, it only checks that downloaded files still exist.
		 */
		@Override
		protected final Object doInBackground(Object[] notused) {
			boolean synced = false;
			// With no playlist or no bound cache service nothing is examined and the result is
			// false, so the list is not redrawn.
			if (activity.playlist != null && activity.audioCacheService != null) {
				// Both policy flags are read once per run, so a policy change during the loop
				// takes effect on the next sync.
				boolean cacheReadable = CachePolicy.isCacheReadable();
				boolean autoDownloadAllowed = CachePolicy.isAutoDownloadAllowed();
				AudioItem current = null;
				boolean isPlaylistPlaying = false;
				if (activity.audioService != null) {
					isPlaylistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service is playing some other playlist, current becomes a
					// placeholder. isCurrentTrack is only ever read together with
					// isPlaylistPlaying, so in that case no item here counts as current.
					if (isPlaylistPlaying)
						current = activity.audioService.getCurrentItem();
					else
						current = AudioItem.empty();
					// Cancellation is checked before each track, so syncCache replacing this task,
					// or onStop cancelling it, stops the pass part-way.
					int count = activity.playlist.getCount();
					for (int i = 0; i < count; i++) {
						if (isCancelled())
							break;
						AudioItem t = activity.playlist.getItem(i);
						if (t == null)
							continue;
						String uri = t.uri;
						boolean isCurrentTrack = t.isSame(current);
						// Only tracked URIs get the file checks, the auto-download and the stop
						// reset. The current-track status update further down runs for untracked
						// URIs as well.
						if (activity.audioCacheService.isTracked(uri)) {
							CacheItem cache = activity.audioCacheService.getItem(uri);
							// A persistent record keeps its flag only if the file can be found.
							// When the cache is not readable, or the record has no file name,
							// downloadExists stays false and the flag is cleared even if a file is
							// present.
							if (cache.downloaded) { // persistent cache item
								boolean downloadExists = false;
								if (cacheReadable && activity.audioCacheService != null && cache.fileName != null
										&& cache.fileName.length() > 0) {
									File download = new File(
											activity.audioCacheService.getFilePath(cache.fileName));
									downloadExists = download.exists();
								}
								if (!downloadExists) {
									activity.audioCacheService.setDownloaded(uri, false);
									synced = true;
								}
							} else { // normal cache item
								// A record marked DOWNLOADED becomes persistent when its file is
								// found and falls back to NONE when it is not. Both outcomes count
								// as a change.
								if (cache.status == CacheItem.Status.DOWNLOADED) {
									boolean downloadExists = false;
									if (cacheReadable && activity.audioCacheService != null && cache.fileName != null
											&& cache.fileName.length() > 0) {
										File download = new File(
												activity.audioCacheService.getFilePath(cache.fileName));
										downloadExists = download.exists();
									}
									if (downloadExists) {
										activity.audioCacheService.setDownloaded(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
									}
									synced = true;
								}
							}
							CacheItem.Status status = cache.status;
							// QUEUED tracks are downloaded only when policy allows it, and only
							// when they are remote and not live streams. A PLAYING or STREAMING
							// mark is reset to STOPPED on every track except the one the service
							// is playing from this same playlist.
							if (autoDownloadAllowed && status == CacheItem.Status.QUEUED) {
								if (t.isRemote() && !t.type.isLiveStream()) {
									activity.audioCacheService.download(t.uri);
								}
							} else
							if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
									&& (!isPlaylistPlaying || !isCurrentTrack)) {
								activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
								synced = true;
							}
						}
						// The current track's status copies the player: playing and streaming
						// gives STREAMING, playing otherwise gives PLAYING, and paused gives
						// PAUSED. In any other state the continue leaves the record alone and does
						// not count as a change.
						if (isPlaylistPlaying && isCurrentTrack) {
							CacheItem.Status status;
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									status = CacheItem.Status.STREAMING;
								} else {
									status = CacheItem.Status.PLAYING;
								}
							} else if (activity.audioService.isPaused()) {
								status = CacheItem.Status.PAUSED;
							} else {
								continue;
							}
							activity.audioCacheService.setStatus(uri, status);
							synced = true;
						}
					}
				} else {
					// No playback service: tracks whose persistent file still exists, and records
					// not marked DOWNLOADED, are skipped by continue. Only a real correction sets
					// synced.
					int count = activity.playlist.getCount();
					for (int i = 0; i < count; i++) {
						if (isCancelled())
							break;
						AudioItem t = activity.playlist.getItem(i);
						if (t == null)
							continue;
						String uri = t.uri;
						if (!activity.audioCacheService.isTracked(uri))
							continue;
						CacheItem cache = activity.audioCacheService.getItem(uri);
						if (cache.downloaded) { // persistent cache item
							boolean downloadExists = false;
							if (cacheReadable && activity.audioCacheService != null && cache.fileName != null
									&& cache.fileName.length() > 0) {
								File download = new File(activity.audioCacheService.getFilePath(cache.fileName));
								downloadExists = download.exists();
							}
							if (downloadExists) {
								continue;
							}
							activity.audioCacheService.setDownloaded(uri, false);
						} else { // normal cache item
							if (cache.status == CacheItem.Status.DOWNLOADED) {
								boolean downloadExists = false;
								if (cacheReadable && activity.audioCacheService != null && cache.fileName != null
										&& cache.fileName.length() > 0) {
									File download = new File(activity.audioCacheService.getFilePath(cache.fileName));
									downloadExists = download.exists();
								}
								if (downloadExists) {
									activity.audioCacheService.setDownloaded(uri, true);
								} else {
									activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
								}
							} else {
								continue;
							}
						}
						synced = true;
					}
				}
			}
			// The result is boxed because the raw AsyncTask passes an Object to onPostExecute,
			// which casts it back.
			return new Boolean(synced);
		}

		/**
		 * Nothing happens on cancel, so a cancelled pass never redraws the list even if it already
		 * changed records.
		 */
		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The redraw needs all three: a pass that was not cancelled, at least one change, and
			// a RecyclerView that still exists.
			Boolean synced = (Boolean) result;
			if (!isCancelled() && synced && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Updates the player controls from AudioService broadcasts.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored unless the service holds a playlist that isSameAs this
			// screen's, so one screen's controls never show another playlist's playback.
			if (!isCurrentPlaylistPlaying())
				return;
			if ("nl.nordato.apps.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("nl.nordato.apps.extra.STATE");
				intent.getIntExtra("nl.nordato.apps.extra.PLAYER_TYPE", 0);
				// valueOf needs the extra to hold the exact name of a PlaybackState constant; any
				// other string throws.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					// A new track is being prepared: the title takes the service's now-playing
					// text, the pause button appears and the position goes back to 0:00.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					// While paused the blinker flashes the elapsed time; Playing, Preparing and
					// Stopped all stop it again.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null)
							blinker.start();
						break;
					case Stopped:
						// onStop clears seekBar, so a Stopped broadcast after a restart looks the
						// view up again before resetting it.
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// The title is blanked unless it already reads as the no-track text, so
						// that text survives a stop.
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					default:
						break;
				}
				// Every state change redraws the rows so their per-track state follows the player.
				// recyclerView is set in onCreate and is not checked here.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("nl.nordato.apps.broadcast.POSITION_CHANGED".equals(action)) {
				// The position uses the same units as the seek bar's maximum, which
				// refreshPlaybackUi takes from the service's duration, so it can be set directly
				// and formatted by TimeFormatter.
				if (seekBar != null) {
					int pos = intent.getIntExtra("nl.nordato.apps.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
			} else if ("nl.nordato.apps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Missing or empty text becomes the no-track string. Non-empty text is replaced by
				// an empty title when the service is stopped and the title shows anything other
				// than the no-track string; if the title already reads no-track, the new text is
				// shown.
				String nowPlaying = intent.getStringExtra("nl.nordato.apps.extra.NOW_PLAYING_TEXT");
				if (nowPlaying != null && nowPlaying.length() != 0) {
					if (audioService != null) {
						if (audioService.getState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null
									&& !statusText.equals(getString(R.string.no_track)))
								nowPlaying = "";
						}
					}
				} else
					nowPlaying = getString(R.string.no_track);
				setTrackTitle(nowPlaying);
			} else if ("nl.nordato.apps.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("nl.nordato.apps.broadcast.ERROR".equals(action)) {
				// An error message takes the place of the track title; a broadcast without a
				// message changes nothing.
				String message = intent.getStringExtra("nl.nordato.apps.extra.ERROR_MESSAGE");
				if (message != null)
					setTrackTitle(message);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	/**
	 * Applies playlists that Audio436440_PlaylistManager has loaded or expanded. The manager puts
	 * the playlist in its static current-playlist holder and the broadcast only says which step
	 * finished.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if ("nl.nordato.apps.Audio436440.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is swapped. It is true when a service is bound and
				// holds either no playlist or one isSameAs the old playlist; then the service is
				// given the new object. A null service gives false, which also guards the
				// setPlaylist call.
				boolean current_playlist = !(audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSameAs(playlist));
				// The stored shuffle and repeat modes are read first and written onto the loaded
				// playlist, so the user's current choice wins over whatever the file held.
				Playlist.RepeatMode savedRepeat = getRepeatMode();
				Playlist.ShuffleMode savedShuffle = getShuffleMode();
				Playlist loaded_playlist = Audio436440_PlaylistManager.getCurrentPlaylist();
				if (loaded_playlist != null) {
					playlist = loaded_playlist;
					playlist.repeatMode = savedRepeat;
					playlist.shuffleMode = savedShuffle;
					// applyLoadedPlaylist moves the service's current position onto the new
					// object. After that the list, indicators and stored file are brought up to
					// date.
					applyLoadedPlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded playlist is written straight back through the manager.
					// savePlaylistFile first puts it into the manager's static holder.
					savePlaylistFile();
					if (current_playlist) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					refreshPlaybackUi();
					if (audioService != null && isCurrentPlaylistPlaying()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinker != null)
								blinker.start();
						}
					}
				}
			} else if ("nl.nordato.apps.Audio436440.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable file was loaded, so the playlist is rebuilt from resources;
				// expandPlaylist asks the manager to save afterwards.
				expandPlaylist();
			} else if ("nl.nordato.apps.Audio436440.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean current_playlist = !(audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode savedRepeat = getRepeatMode();
				Playlist.ShuffleMode savedShuffle = getShuffleMode();
				Playlist p = Audio436440_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = savedRepeat;
					playlist.shuffleMode = savedShuffle;
					applyLoadedPlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (current_playlist) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				// The refresh spinner stops whether or not expansion produced a playlist.
				hideRefreshAction();
			} else if ("nl.nordato.apps.Audio436440.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("nl.nordato.apps.Audio436440.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an expansion error needs handling here, to stop the spinner; load and save
				// errors leave the screen as it is.
				String statusString = intent.getStringExtra("nl.nordato.apps.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if (!"nl.nordato.apps.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"nl.nordato.apps.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Builds the share text for a track. With a title, album, artist and year follow in brackets,
	 * joined by commas. Title "Song", no album, artist "Band", year "1999" gives "Song (Band,
	 * 1999)". When sharesUrl holds, the URI is added after a space. With no title the URI alone is
	 * used.
	 */
	private String buildTrackLabel(final AudioItem t) {
		String msg = "";
		if (t != null) {
			String title = t.title;
			if (title != null && title.length() > 0) {
				String album = t.album;
				String artist = t.artist;
				String year = t.year;
				boolean
				haveAlbum = album != null && album.length() > 0,
				haveArtist = artist != null && artist.length() > 0,
				haveYear = year != null && year.length() > 0;
				msg = title;
				if (haveAlbum || haveArtist || haveYear) {
					msg += " (";
					if (haveAlbum) {
						msg += album;
						if (haveArtist)
							msg += ", " + artist;
						if (haveYear)
							msg += ", " + year;
					} else if (haveArtist) {
						msg += artist;
						if (haveYear)
							msg += ", " + year;
					} else if (haveYear)
						msg += year;
					msg += ")";
				}
				if (t.sharesUrl()) {
					if (msg.length() > 0)
						msg += " ";
					msg += t.uri;
				}
			} else {
				String uri = t.uri;
				if (uri != null && uri.length() > 0)
					msg = t.uri;
			}
		}
		// The label always goes through the listening_to format, even when it is empty.
		return getString(R.string.listening_to, msg);
	}

	/**
	 * Holds the text last shown as the track title, even when the view was missing. It is saved
	 * across restarts and compared with the no-track string to decide whether the title may be
	 * overwritten.
	 */
	private String statusText;
	int colorScheme = -1;

	/**
	 * Ids for the two managed dialogs built in onCreateDialog and filled in onPrepareDialog.
	 */
	private final int DIALOG_TRACK_INFO = 2;
	private final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Request code for the system write-settings screen, answered in onActivityResult. The storage
	 * permission requests use codes 1 to 3, which onRequestPermissionsResult handles.
	 */
	private final int REQUEST_WRITE_SETTINGS = 50;

	private LocalBroadcastManager broadcastManager;

	/**
	 * While a sound request is in flight, pendingRequestCode holds the sound kind (1 ringtone, 2
	 * notification, 3 alarm) and pendingItemIndex holds the track index. -1 in either means
	 * nothing is pending.
	 */
	private int pendingRequestCode = -1, pendingItemIndex = -1, controlsBackgroundColor;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * A single Toast is kept and its text replaced, so quick repeated mode changes update one
	 * message instead of queueing several.
	 */
	private Toast toast = null;

	private int accentColor = -536870913, toolbarIconColor = -536870913;

	/**
	 * bindRequested is set as soon as a bind is issued and serviceBound once the connection
	 * arrives. Together they keep onStart and playTrackAt from binding the audio service twice;
	 * onStop clears both.
	 */
	private boolean
	serviceBound = false,
	bindRequested = false,
	ringtoneMenuEnabled = true,
	notificationMenuEnabled = true,
	alarmMenuEnabled = true,
	shareMenuEnabled = true,
	shareActionEnabled = true,
	blinkVisible = false;
	private static boolean autoStartEnabled = true;
	/**
	 * Created on the thread that builds the activity. Task callbacks post dialog changes through
	 * it.
	 */
	private final Handler uiHandler = new Handler();

	private int displayRotation = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private SeekBar seekBar;
	private TextView currentTimeView, totalTimeView, trackTitleView;
	private ImageButton playButton, pauseButton;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;

	private AudioCacheService audioCacheService;

	private SetRingtoneReceiver ringtoneReceiver;

	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * refreshSpinning remembers a spinner request made before the refresh menu item existed.
	 * needRefreshAction decides whether the refresh item stays in the menu. playlistExpandable
	 * selects file-based loading and the reload in onRestart.
	 */
	private boolean retainingInstance, playlistExpandable, pendingAutoPlay, refreshSpinning, needRefreshAction;

	private Playlist playlist;

	private AudioCacheController pendingServiceOp;

	private boolean cacheBound;

	/**
	 * True while the track-info dialog is shown. It is saved so a recreated screen knows a dialog
	 * is being restored, and the dialog's OK and cancel clear it.
	 */
	boolean showingTrackInfo;

	/**
	 * The binder carries a reference to the service instance. On connect the cache selects its
	 * main file, merges this screen's own cache file into it, and a sync runs at once.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(final ComponentName className, final IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio436440_cache.dat");
			syncCache();
		}

		@Override
		public void onServiceDisconnected(final ComponentName className) {
			cacheBound = false;
			pendingServiceOp = null;
		}
	};

	/**
	 * On connect the UI is refreshed, the blinker restarts if playback of this playlist is paused,
	 * the playlist is handed over or adopted, and any pending start request is carried out.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(final ComponentName className, final IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			refreshPlaybackUi();
			if (audioService != null && isCurrentPlaylistPlaying()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinker != null)
						blinker.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist audio_playlist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, is given this screen's. When it
				// holds a playlist that isSameAs this one, this screen switches to the service's
				// instance so both share one current index. A service holding some other playlist
				// is left alone.
				if (audio_playlist == null || audio_playlist.getCount() == 0) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setResumePending(false);
				} else if (playlist.isSameAs(audio_playlist)) {
					// the service still holds this playlist, so continue with its instance
					playlist = audio_playlist;
					audioService.retryCount = 0;
					audioService.setResumePending(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(audio_playlist);
				}
				// The index from the launching intent plays as soon as the service connects,
				// whatever the player is doing. refreshPlaylistView applies stricter conditions to
				// the same request. Either way it is cleared after one use.
				if (pendingPlayIndex >= 0) {
					playTrackAt(pendingPlayIndex);
					pendingPlayIndex = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrackAt(0);
					pendingAutoPlay = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(final ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Each run flips the elapsed-time view between visible and invisible, which makes it blink
	 * while paused. stopBlinking stops it and leaves the view visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE
						: View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private int pendingPlayIndex = -1;

	/**
	 * The track whose info is being fetched. onPrepareDialog reads it to start the fetch, and it
	 * is saved as a Parcelable so a recreated screen can fetch again.
	 */
	AudioItem pendingTrackInfoItem;

	/**
	 * The running info fetch, kept so the progress dialog's cancel and onDestroy can cancel it.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * URI of the last live stream whose station info could not be read. isDifferentBadHtml uses it
	 * to skip fetching that stream again.
	 */
	volatile String lastBadHtml;

	/**
	 * Moves the seek bar and elapsed time forward once a second. It schedules itself again only
	 * while the service reports playing, so it stops by itself after a pause or stop.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService == null)
				return;
			if (seekBar == null)
				return;
			int currentPosition = audioService.getCurrentPosition();
			// A position of -1 sets the bar to -1 and the text to 0:00 rather than formatting a
			// negative time.
			if (currentPosition != -1) {
				seekBar.setProgress(currentPosition);
				setCurrentTimeText(TimeFormatter.format(currentPosition));
			} else {
				seekBar.setProgress(currentPosition);
				setCurrentTimeText("0:00");
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(this, 1000);
			}
		}
	};

	/**
	 * At most one sync runs at a time: syncCache cancels the old task before starting a new one,
	 * and onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;

	private View trackInfoView;

	/**
	 * Values shown in the track-info dialog, kept in fields and saved with the instance state so
	 * the dialog can be rebuilt after a configuration change.
	 */
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;

	private MenuItem refreshMenuItem;

	private static AndromoActivity.AdPolicy adGate = new AndromoActivity.AdPolicy();

	/**
	 * Whether ads show is decided by the shared static AdPolicy, with "none" passed as its second
	 * argument.
	 */
	@Override
	protected final boolean shouldShowAds() {
		return adGate.isAdEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void onAdsLoaded() {
		super.onAdsLoaded();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio436440_activity_title);
	}

	@Override
	public final String[] getActivityClassNames() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * A background of -1 leaves the controls' background as it is. The foreground color goes to
	 * applyThemeColors, where -1 means the color is taken from the toolbar theme.
	 */
	@Override
	protected final void applyColors(final int backgroundColor, final int color) {
		if (backgroundColor != -1) {
			controlsBackgroundColor = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(controlsBackgroundColor);
		}
		applyThemeColors(color);
	}

	/**
	 * Each entry's item id is the track index and its group id picks the action;
	 * onContextItemSelected decodes both. Groups 1 to 4 and 6 are added here. Groups 11 to 19,
	 * handled in onContextItemSelected, are not added here.
	 */
	@Override
	public final void onCreateItemMenu(final ContextMenu menu, final int trackIndex) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem t = playlist.getItem(trackIndex);
			if (t != null) {
				menu.setHeaderTitle(t.title);
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			} else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			// Ringtones are only offered where TelephonyManager reports a phone type;
			// hasCellularRadio also says yes when that service is missing.
			if (ringtoneMenuEnabled && hasCellularRadio())
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			if (notificationMenuEnabled)
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			if (alarmMenuEnabled)
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			if (shareMenuEnabled)
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			addCacheControls(menu, trackIndex, t, audioCacheService, audioService, playlist);
		}
	}

	/**
	 * A negative index is ignored; otherwise the tapped row is played.
	 */
	@Override
	public final void onItemClick(final int trackIndex) {
		if (trackIndex < 0)
			return;
		playTrackAt(trackIndex);
		String event = getEventName();
		String name = getString(R.string.Audio436440_activity_title);
	}

	/**
	 * Returns from the system write-settings page. If writing is now allowed and a sound request
	 * is pending, the flow goes on to the storage permission. If not, the pending pair is dropped.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingItemIndex != -1) {
						requestSoundPermission(pendingRequestCode, pendingItemIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(final View target) {
		if (target == null) {
			return;
		}
		int id = target.getId();
		// Play hands this playlist to the service and starts it at the playlist's current index,
		// or 0 when there is no playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				Intent intent =
						new Intent(audioService.getPlayAction(),
								null,
								this,
								audioService.getClass());
				int trackIndex = 0;
				if (playlist != null)
					trackIndex = playlist.getCurrentIndex();
				intent.putExtra("nl.nordato.apps.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("nl.nordato.apps.extra.PLAYER_TYPE", 0);
				startService(intent);
				String event = getEventName();
				String name = getString(R.string.Audio436440_activity_title);
			}
		} else if (id == R.id.pause) {
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(),
						null,
						this,
						audioService.getClass()));
		} else if (id == R.id.stop) {
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(),
						null,
						this,
						audioService.getClass()));
		} else if (id == R.id.prev) {
			// Previous and next go to the service only while it plays this playlist. Otherwise
			// they just move the playlist's own index and redraw the rows, without starting
			// playback.
			if (isCurrentPlaylistPlaying()) {
				startService(new Intent(audioService.getPreviousAction(),
						null,
						this,
						audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
		} else if (id == R.id.next) {
			if (isCurrentPlaylistPlaying()) {
				startService(new Intent(audioService.getNextAction(),
						null,
						this,
						audioService.getClass()));
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
		} else if (id == R.id.indicator_shuffle) {
			// The shuffle button toggles between the two modes. The repeat button cycles OFF to
			// ONE_TRACK to ALL_TRACKS and back to OFF; each change shows a toast.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeat = getRepeatMode();
			switch (repeat) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Decodes the group id and item id written by onCreateItemMenu. A disabled sound or share
	 * entry breaks out of the switch and still returns true.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// Item id -1 is not a track entry from onCreateItemMenu, so it goes to the base
		// class.
		int trackIndex = item.getItemId();
		if (trackIndex == -1)
			return super.onContextItemSelected(item);
		int groupId = item.getGroupId();
		boolean actionPerformed = false;
		AudioItem t;
		Intent intent;
		switch (groupId) {
			// Groups 1 to 3 are the sound kinds. When settings can be written, the flow moves to
			// the storage permission; otherwise the user is first sent to grant write-settings.
			// Both paths record the kind and the track in the pending pair.
			case 1:
				if (!ringtoneMenuEnabled)
					break;
				if (canWriteSettings())
					requestSoundPermission(1, trackIndex);
				else
					requestWriteSettingsPermission(1, trackIndex);
				return true;
			case 2:
				if (!notificationMenuEnabled)
					break;
				if (canWriteSettings())
					requestSoundPermission(2, trackIndex);
				else
					requestWriteSettingsPermission(2, trackIndex);
				return true;
			case 3:
				if (!alarmMenuEnabled)
					break;
				if (canWriteSettings())
					requestSoundPermission(3, trackIndex);
				else
					requestWriteSettingsPermission(3, trackIndex);
				return true;
			// Share sends plain text built by buildTrackLabel. Empty text falls back to the app
			// name inside the listening_to format.
			case 4:
				if (!shareMenuEnabled)
					break;
				if (playlist == null) {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					break;
				}
				t = playlist.getItem(trackIndex);
				if (t == null) {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					break;
				}
				String msg = buildTrackLabel(t);
				if (msg.length() == 0)
					msg = getString(R.string.listening_to, AppUtils.getAppName(this, colorScheme));
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
				startActivity(shareIntent);
				return true;
			// pendingTrackInfoItem must be set before showDialog, because onPrepareDialog reads it
			// to start the fetch behind the progress dialog.
			case 6:
				if (playlist == null)
					break;
				t = playlist.getItem(trackIndex);
				if (t != null) {
					t.type.isLiveStream();
					pendingTrackInfoItem = t;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
				break;
			// Download, then play. Remote, non-live tracks only.
			case 11:
				if (playlist == null)
					break;
				t = playlist.getItem(trackIndex);
				if (t == null || !t.isRemote() || t.type.isLiveStream())
					break;
				// Every PendingIntent gets a fresh request code from RequestCodeGenerator, so the
				// play intent and the load intent do not match and replace each other or earlier
				// ones.
				int requestCode = RequestCodeGenerator.next();
				String playlist_id = playlist.id;
				String itemName = t.title;
				intent = new Intent("nl.nordato.apps.audio.action.PLAY", null, this, AudioService.class);
				intent.putExtra("nl.nordato.apps.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("nl.nordato.apps.extra.PLAYER_TYPE", 0);
				if (playlist != null) {
					intent.putExtra("nl.nordato.apps.extra.PLAYLIST_ID", playlist_id);
				}
				intent.putExtra("nl.nordato.apps.extra.PLAYLIST_MANAGER_PREFIX",
						Audio436440_PlaylistManager.getActionPrefix());
				if (itemName != null && !itemName.isEmpty()) {
					intent.putExtra("nl.nordato.apps.extra.TITLE", itemName);
				}
				// Alongside the play intent goes a pending LOAD intent for the stored playlist
				// file, plus the playlist id and the manager's action prefix.
				Intent loadIntent = Audio436440_PlaylistManager.createLoadIntent(this, "Audio436440_playlist.json");
				intent.putExtra("nl.nordato.apps.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
				PendingIntent play =
						PendingIntent.getService(this, requestCode, intent, 0);
				// With the cache service bound, the download starts directly. Otherwise a DOWNLOAD
				// intent with the autoplay intent starts the service. A null PendingIntent ends in
				// an error toast.
				if (play != null) {
					if (audioCacheService != null) {
						audioCacheService.startDownload(t.uri, false, true, play);
					} else {
						intent =
								new Intent("nl.nordato.apps.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
										AudioCacheService.class);
						intent.putExtra("nl.nordato.apps.extra.FROM_URI", t.uri);
						intent.putExtra("nl.nordato.apps.extra.AUTOPLAY", true);
						intent.putExtra("nl.nordato.apps.extra.AUTOPLAY_INTENT", play);
						startService(intent);
					}
					actionPerformed = true;
					break;
				}
				Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				return true;
			// Download without autoplay, through the bound service or a DOWNLOAD intent. Live
			// streams and local tracks are skipped.
			case 12:
				if (playlist == null)
					break;
				t = playlist.getItem(trackIndex);
				if (t == null || !t.isRemote() || t.type.isLiveStream())
					break;
				if (audioCacheService != null) {
					audioCacheService.download(t.uri);
					return true;
				}
				intent =
						new Intent("nl.nordato.apps.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
								AudioCacheService.class);
				intent.putExtra("nl.nordato.apps.extra.FROM_URI", t.uri);
				intent.putExtra("nl.nordato.apps.extra.AUTOPLAY", false);
				startService(intent);
				return true;
			// Cancelling needs the bound cache service; without it nothing happens.
			case 13:
				if (playlist == null)
					break;
				if (audioCacheService == null)
					break;
				t = playlist.getItem(trackIndex);
				if (t == null)
					break;
				audioCacheService.cancelDownload(t.uri);
				return true;
			case 14:
			case 15:
				playTrackAt(trackIndex);
				actionPerformed = true;
				break;
			// Pause and stop act only when the service is playing this playlist and the chosen row
			// is its current track. Otherwise they do nothing.
			case 16:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.retryCount = 0;
					audioService.setResumePending(false);
					intent =
							new Intent(audioService.getPauseAction(),
									null,
									this,
									audioService.getClass());
					startService(intent);
					return true;
				}
				break;
			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.retryCount = 0;
					audioService.setResumePending(false);
					intent =
							new Intent(audioService.getStopAction(),
									null,
									this,
									audioService.getClass());
					startService(intent);
					return true;
				}
				break;
			// Resets a track's stored progress to 0 through its track key. If the track is the one
			// playing, the service also seeks to 0. The rows are redrawn only when a reset really
			// happened.
			case 18:
				if (audioService == null || playlist == null)
					break;
				boolean progressReset = false;
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.retryCount = 0;
					audioService.setResumePending(false);
					audioService.seekTo(0);
					if (audioCacheService != null)
						audioCacheService.setProgress(playlist.getTrackKey(trackIndex), 0);
					progressReset = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getTrackKey(trackIndex), 0);
					progressReset = true;
				}
				if (progressReset) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				break;
			case 19:
				if (playlist == null)
					break;
				t = playlist.getItem(trackIndex);
				if (t == null)
					break;
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(t.uri);
					return true;
				}
				intent =
						new Intent("nl.nordato.apps.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("nl.nordato.apps.extra.FROM_URI", t.uri);
				startService(intent);
				return true;
			default:
				return super.onContextItemSelected(item);
		}
		// actionPerformed is set only by download-and-play and by play; every other handled path
		// has already returned or broke out with it false.
		if (actionPerformed) {
			String event = getEventName();
			String name = getString(R.string.Audio436440_activity_title);
		}
		return true;
	}

	/**
	 * Builds the controls, restores saved state and obtains the playlist, either directly from
	 * resources or by asking the playlist manager. The service binding waits for onStart.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		boolean trackInfoRequested = false;
		setToolbarTitle(R.string.Audio436440_activity_title);
		// The controls come from a ViewStub. NO_ID leaves the inflated layout's own id in place,
		// and if nothing was inflated the stub is hidden.
		ViewStub controlsHolder = (ViewStub) findViewById(R.id.music_controls);
		if (controlsHolder != null) {
			controlsHolder.setLayoutResource(R.layout.music_controls);
			controlsHolder.setInflatedId(View.NO_ID);
			if (controlsHolder.inflate() == null)
				controlsHolder.setVisibility(View.GONE);
		}
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null)
			prev.setOnClickListener(this);
		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null)
			next.setOnClickListener(this);
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
			shuffle.setOnClickListener(this);
		ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeat != null)
			repeat.setOnClickListener(this);
		// recyclerView is used without null checks in many places, so the layout must provide this
		// id.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (colorScheme == -1)
			colorScheme = AppUtils.getDefaultScheme(this);
		// Restores the track-info dialog state, the title and the refresh flags saved in
		// onSaveInstanceState; the keys must match that method's.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoRequested = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				trackInfoRequested = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// pendingPlayIndex is -1 unless the launching intent names a track to autoplay.
		Intent intent = getIntent();
		if (intent != null) {
			pendingPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		pendingAutoPlay = false;
		// Unless the manager is already loading or expanding, an expandable playlist comes from the
		// saved file, while a fixed one is built from resources right here.
		if (!Audio436440_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable =
					Playlist.isExpandable(this,
							R.array.Audio436440_track_types,
							R.array.Audio436440_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A max age of 0 is passed instead when a track-info dialog is being restored.
				loadPlaylistFile(!showingTrackInfo && !trackInfoRequested ? android.text.format.DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// The fixed playlist is built from the resource arrays and the asset folder, with
				// the stored modes and this class's name as owner, and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.assetPath = "Audio436440/playlist_861588_266178_436440";
				Playlist.PlaylistExpander expanderWithTracks = expander.withTracks(this, R.array.Audio436440_track_files, R.array.Audio436440_track_titles, R.array.Audio436440_track_descriptions, R.array.Audio436440_track_types);
				expanderWithTracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expanderWithTracks.shuffleMode = getShuffleMode();
				expanderWithTracks.repeatMode = getRepeatMode();
				expanderWithTracks.ownerClassName = this.getClass().getName();
				playlist = expanderWithTracks.build();
				refreshPlaylistView();
			}
		} else {
			// The manager is busy, so its broadcast will bring the playlist. Expandability is only
			// worked out again on a fresh start; a restore keeps the saved flag.
			if (savedInstanceState == null) {
				playlistExpandable =
						Playlist.isExpandable(this,
								R.array.Audio436440_track_types,
								R.array.Audio436440_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio436440_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		if (wm != null) {
			Display display = wm.getDefaultDisplay();
			if (display != null) {
				displayRotation = display.getRotation();
			}
		}
		applyThemeColors(-1);
	}

	/**
	 * Builds the two managed dialogs; their content is filled in onPrepareDialog each time they
	 * are shown.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
			case DIALOG_GETTING_TRACK_INFO:
				final ProgressDialog trackInfoProgress = new ProgressDialog(this);
				trackInfoProgress.setMessage(getString(R.string.getting_track_info));
				trackInfoProgress.setIndeterminate(true);
				trackInfoProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						// Cancelling the progress dialog cancels the running fetch and removes the
						// dialog, so the next request builds a new one.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return trackInfoProgress;
			// The inflated view is kept in a field so onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll position.
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
				.setCancelable(true)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();
		}
		return super.onCreateDialog(id);
	}

	/**
	 * The refresh item is kept only for expandable playlists. A spin requested before the menu
	 * existed, shown by refreshSpinning, starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
			menu.removeItem(R.id.share);
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning)
				showRefreshAction();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Cancels any info fetch and drops the service reference; unbinding has already happened in
	 * onStop.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		int itemId = item.getItemId();
		boolean retval = false;
		Intent intent;
		switch (itemId) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				retval = true;
				break;
			// Saves the list's scroll position first, then rebuilds the playlist through the
			// manager with the spinner showing.
			case R.id.refresh:
				savePlaylistPosition();
				expandPlaylist();
				String event = getEventName();
				String name = getString(R.string.Audio436440_activity_title);
				retval = true;
				break;
			// While the service has a prepared track, its now-playing text is shared, plus the URI
			// if sharesUrl holds. Otherwise the playlist's current item is labelled. Empty text
			// falls back to the app name.
			case R.id.share:
				String msg = "";
				if (audioService != null && audioService.isPrepared()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
						msg = getString(R.string.listening_to, nowPlaying);
					AudioItem t = audioService.getCurrentItem();
					if (t != null && t.sharesUrl()) {
						if (msg.length() > 0)
							msg += " ";
						msg += t.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem t = playlist.getCurrentItem();
					msg = buildTrackLabel(t);
				}
				if (msg.length() == 0)
					msg = getString(R.string.listening_to, AppUtils.getAppName(this, colorScheme));
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, msg);
				startActivity(intent);
				retval = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				retval = true;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					retval = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					retval = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					retval = true;
				}
				break;
			// The shuffle items leave retval false, so they are passed on to the base class as
			// well.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
		}
		if (!retval) {
			if (super.onOptionsItemSelected(item))
				retval = true;
		}
		return retval;
	}

	/**
	 * The scroll position and the current track are stored every time the screen leaves the
	 * foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistPosition();
		retainingInstance = false;
	}

	/**
	 * Fills the track-info dialog, or starts the fetch that leads to it, each time one of them is
	 * shown.
	 */
	@Override
	protected void onPrepareDialog(final int dialogId, final Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		switch (dialogId) {
			case DIALOG_TRACK_INFO:
				if (!showingTrackInfo || trackInfoView == null)
					return;
				TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (title != null) {
					title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Artist, album, year, station info and description each have a heading, a line
				// and a text. All three show when the value is non-empty and are gone otherwise.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll position is applied after a post, once the newly filled text
						// has been laid out.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
				break;
			// Starts the fetch for the pending item. Results come back on task callbacks and are
			// handed to the main thread through uiHandler.
			case DIALOG_GETTING_TRACK_INFO:
				final AudioItem item = pendingTrackInfoItem;
				// With no pending item there is nothing to fetch, so the dialog is removed in a
				// posted step after this prepare call returns.
				if (item == null) {
					if (uiHandler != null)
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
					return;
				}
				// A live stream whose URI failed last time is not fetched again and shows the
				// empty result. A new failure records the URI and still shows the dialog.
				if (item.type.isLiveStream()) {
					if (isDifferentBadHtml(item.uri)) {
						pendingTrackInfoItem = item;
						ShoutcastTask task = new ShoutcastTask(new PlaylistResultCallback() {
							@Override
							public void onSuccess(final Object result) {
								showShoutcastInfo(item, (PlaylistResult) result);
							}
							@Override
							public void onFail(int errorCode, Object errorDetail) {
								lastBadHtml = item.uri;
								showShoutcastInfo(item, PlaylistResult.empty());
							}
						});
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					} else
						showShoutcastInfo(item, PlaylistResult.empty());
					return;
				}
				pendingTrackInfoItem = item;
				// onFail calls onSuccess(null), so a failed fetch still opens the dialog with the
				// playlist's title and description and no album, artist or year.
				PlaylistResultCallback listener = new PlaylistResultCallback() {
					@Override
					public void onSuccess(final Object result) {
						final TrackMetadata metadata = (TrackMetadata) result;
						final String infoTitle = metadata != null ? metadata.getTitle() : null;
						final String infoAlbum = metadata != null ? metadata.getAlbum() : null;
						final String infoArtist = metadata != null ? metadata.getArtist() : null;
						final String infoYear = metadata != null ? metadata.getYear() : null;
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						if (uiHandler != null)
							uiHandler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO);
									// Metadata without a title keeps the playlist title.
									trackInfoTitle = infoTitle != null && infoTitle.length() > 0 ? infoTitle : item.title;
									trackInfoAlbum = infoAlbum;
									trackInfoArtist = infoArtist;
									trackInfoYear = infoYear;
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							});
					}
					@Override
					public void onFail(int errorCode, Object errorDetail) {
						onSuccess(null);
					}
				};
				// Asset tracks are read through an AssetFileDescriptor. If the asset cannot be
				// opened, the progress dialog is removed and no info dialog follows.
				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(listener);
					trackInfoTask = task;
					try {
						String uri = item.uri;
						// Asset paths are prefixed with the playlist folder. Folder "music" and
						// URI "a.mp3" give "music/a.mp3". Until a restarted screen's playlist has
						// loaded, the screen's own folder is used.
						String folder = playlist != null ? playlist.folder
								: "Audio436440/playlist_861588_266178_436440";
						if (folder != null && !"".equals(folder))
							uri = folder + "/" + uri;
						task.execute(new android.content.res.AssetFileDescriptor[]{getAssets().openFd(uri)});
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						if (uiHandler != null)
							uiHandler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO);
								}
							});
					}
				} else {
					// Any track that is not an asset is fetched over HTTP by its URI.
					HttpTrackInfoTask task = new HttpTrackInfoTask(listener);
					trackInfoTask = task;
					task.execute(new String[]{item.uri});
				}
				break;
			default:
				return;
		}
	}

	/**
	 * Ticks the menu items that match the stored shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				shuffleItem =
						subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleItem != null)
					shuffleItem.setChecked(true);
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeat = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeat) {
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					default:
						break;
				}
				repeatItem = subMenu.findItem(id);
				if (repeatItem != null)
					repeatItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 are the sound kinds passed by requestSoundPermission. On a grant the stored
	 * track index is used. The pending pair is cleared afterwards for every code, granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * For expandable playlists the manager's stored status is read again: after an expansion the
	 * playlist is expanded anew, and after a save the file is loaded with a one-day maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio436440_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFile(android.text.format.DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the instance is being retained for a configuration change; onPause clears the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		if (pendingTrackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll position is only read while it is showing; otherwise the last saved
		// value is written again.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Reads the player type, binds the audio service once, binds the cache service, registers the
	 * three local receivers and refreshes the controls.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// The bind uses the START action with player type 0. bindRequested is set before the
		// connection arrives, so a second onStart does not bind again.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent =
					new Intent("nl.nordato.apps.audio.action.START", null, this, AudioService.class);
			intent.putExtra("nl.nordato.apps.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// Downloads go through the cache service while the screen is started.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		// Receivers go through LocalBroadcastManager, so only broadcasts sent inside this process
		// reach them.
		if (audioServiceReceiver == null) {
			IntentFilter filter =
					new IntentFilter("nl.nordato.apps.broadcast.STATE_CHANGED");
			filter.addAction("nl.nordato.apps.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("nl.nordato.apps.broadcast.POSITION_CHANGED");
			filter.addAction("nl.nordato.apps.broadcast.TRACK_CHANGED");
			filter.addAction("nl.nordato.apps.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter =
					new IntentFilter("nl.nordato.apps.SetRingtoneService.RINGTONE_SET");
			filter.addAction("nl.nordato.apps.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistReceiver == null) {
			IntentFilter filter =
					new IntentFilter("nl.nordato.apps.Audio436440.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("nl.nordato.apps.Audio436440.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("nl.nordato.apps.Audio436440.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("nl.nordato.apps.Audio436440.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("nl.nordato.apps.Audio436440.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}
		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The playlist file is not saved while the manager is saving or expanding.
		if (playlistExpandable && !Audio436440_PlaylistManager.isSavingOrExpanding(this))
			savePlaylistFile();
		// Undoes everything onStart set up. A running sync is cancelled first because it uses
		// audioCacheService, which is cleared here.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding clears both flags, so the next onStart binds again. A bind still connecting, or
		// one whose service disconnected, is released too.
		if (serviceBound || bindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		unbindService(cacheConnection);
		cacheBound = false;
		audioCacheService = null;
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cached views are dropped so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	private void showToast(final String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Fills the dialog fields for a live stream. With info, the song title goes below the item
	 * title after a blank line, so "Station" and "Tune" give "Station", an empty line, "Tune". The
	 * station block follows, with status online when status is non-zero. Artist, album and year
	 * are cleared.
	 */
	private void setShoutcastTrackInfo(final AudioItem item, final PlaylistResult info) {
		String shoutcast;
		// The empty result is detected by identity, so it must be the object
		// PlaylistResult.empty() returns.
		if (info != null && info != PlaylistResult.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
			shoutcast = new StringBuilder()
					.append(getString(info.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
					.toString();
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the fetch state at once, then swaps the progress dialog for the info dialog on the
	 * main thread.
	 */
	void showShoutcastInfo(final AudioItem item, final PlaylistResult info) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setShoutcastTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isDifferentBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Hands a new playlist object to the service while keeping its place. If the service holds an
	 * unrelated playlist, it is left alone. If it holds another object isSameAs the new one, the
	 * position moves over. If the service has no playlist, the new one is simply set.
	 */
	private void applyLoadedPlaylist(final Playlist playlist) {
		if (audioService != null) {
			if (playlist != null) {
				Playlist current = audioService.getPlaylist();
				if (current != null) {
					Playlist.checkConsistency();
					// this.playlist is the field, which callers set to the new playlist before
					// this call, so the check asks whether the service already holds that exact
					// object. Nothing needs carrying over then.
					if (!current.isSameInstance(this.playlist)) {
						if (!current.isSameAs(playlist))
							return;
						// The service playlist's index is trusted only if its item matches the
						// service's current item. Otherwise the current item is looked up in the
						// new playlist, first as an item and then by URI. For example, a track at
						// index 4 that moved to 6 gets index 6.
						int pos = current.getCurrentIndex();
						boolean foundCurrent = false;
						if (pos != -1) {
							AudioItem currentPlaylistItem = current.getItem(pos);
							if (AudioItem.areSame(currentPlaylistItem, audioService.getCurrentItem())) {
								foundCurrent = true;
							}
						}
						if (!foundCurrent) {
							AudioItem currentItem = audioService.getCurrentItem();
							if (currentItem != null) {
								pos = playlist.indexOf(currentItem);
								if (pos == -1) {
									pos = playlist.indexOfUri(currentItem.uri);
								}
							} else {
								pos = -1;
							}
						}
						if (playlist.isValidIndex(pos))
							playlist.setCurrentIndex(pos);
					}
					// The new playlist takes the service's playback state whenever the service
					// already held some playlist.
					playlist.playbackState = audioService.getState();
				}
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
			}
		}
	}

	private void setCurrentTimeText(final String text) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Stores the request as pending, then asks for confirmation. OK opens the system
	 * write-settings page for this package, and the answer comes back in onActivityResult. Cancel
	 * or back drops the pending pair.
	 */
	private void requestWriteSettingsPermission(final int soundType, final int trackIndex) {
		pendingRequestCode = soundType;
		pendingItemIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:nl.nordato.apps"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;
							default:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
	}

	private void setTotalTimeText(final String text) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * statusText is recorded even when the view is missing, so the title can be restored later.
	 */
	private void setTrackTitle(final String title) {
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * A color of -1 takes the accent from the toolbar theme's primary text color. Shuffle and
	 * repeat use a secondary color derived from the accent; the other controls use the accent
	 * itself.
	 */
	private void applyThemeColors(final int color) {
		if (color == -1) {
			int resId = ThemeHelper.resolveThemeId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				accentColor = ThemeHelper.primaryTextColor(ThemeHelper.themedContext(this, resId));
			}
		} else
			accentColor = color;
		toolbarIconColor = accentColor;
		int resId = ThemeHelper.resolveThemeId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			toolbarIconColor = ThemeHelper.secondaryTextColor(ThemeHelper.themedContext(this, resId), accentColor);
		}
		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(accentColor);
		}
		text = (TextView) findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(accentColor);
		}
		view = (ImageView) findViewById(R.id.prev);
		if (view != null) {
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.next);
		if (view != null) {
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.indicator_shuffle);
		if (view != null) {
			view.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			view.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}
		text = (TextView) findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(accentColor);
		}
	}

	/**
	 * The pause button shows only when playing is true and this playlist is the service's; exactly
	 * one of the two buttons is visible.
	 */
	private void updatePlayPauseButtons(final boolean playing) {
		boolean showPause = playing && isCurrentPlaylistPlaying();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
	}

	/**
	 * Looks the seek bar up again every time because onStop clears it. When the service plays
	 * another playlist, or none is bound, everything is reset to the idle look with the no-track
	 * title.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null)
			return;
		if (audioService != null && isCurrentPlaylistPlaying()) {
			seekBar.setEnabled(true);
			if (audioService.isPrepared()) {
				seekBar.setMax(audioService.getDuration());
				// The service's title replaces the current one only when no title is shown or it
				// reads no-track, so messages such as errors stay visible.
				if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					setTrackTitle(audioService.getNowPlayingText());
				int currentPosition = audioService.getCurrentPosition();
				String currentText;
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					currentText = TimeFormatter.format(currentPosition);
				} else {
					seekBar.setProgress(0);
					currentText = "0:00";
				}
				setCurrentTimeText(currentText);
				int duration = audioService.getDuration();
				setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
				// Per-second updates start one second later and only while playing;
				// progressRunnable then keeps itself going.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressRunnable, 1000L);
			} else
				seekBar.setProgress(0);
			// Dragging the bar seeks only while this playlist is the service's; otherwise only the
			// elapsed text follows the thumb.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(final SeekBar bar, final int progress, final boolean fromUser) {
					if (fromUser && audioService != null) {
						if (isCurrentPlaylistPlaying())
							audioService.seekTo(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(final SeekBar bar) {
				}

				@Override
				public void onStopTrackingTouch(final SeekBar bar) {
				}
			});
			updatePlayPauseButtons(audioService.isPlaying());
			return;
		}
		seekBar.setEnabled(false);
		seekBar.setProgress(0);
		updatePlayPauseButtons(false);
		setCurrentTimeText("0:00");
		setTotalTimeText("0:00");
		setTrackTitle(getString(R.string.no_track));
		stopBlinking();
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	/**
	 * Blinking is stopped only when the elapsed-time view has already been looked up, and the view
	 * is left visible.
	 */
	private void stopBlinking() {
		if (blinker != null) {
			if (currentTimeView != null) {
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * The playlist index is set first, so even when nothing can play the selection moves. Nothing
	 * starts without an adapter item at that index or without a bound service.
	 */
	private void playTrackAt(final int trackIndex) {
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
			item = adapter.getItem(trackIndex);
		if (item == null) {
			return;
		}
		if (audioService == null)
			return;
		audioService.setPlaylist(playlist);
		audioService.retryCount = 0;
		audioService.setResumePending(false);
		Intent intent =
				new Intent(audioService.getPlayAction(),
						null,
						this,
						audioService.getClass());
		intent.putExtra("nl.nordato.apps.extra.TRACK_INDEX", trackIndex);
		startService(intent);
		// Dropping the title view makes refreshPlaybackUi look it up again. If the service is not
		// yet connected, a bind is issued with the play intent and onServiceConnected refreshes
		// later.
		trackTitleView = null;
		if (serviceBound)
			refreshPlaybackUi(); // status text changed
		else {
			bindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Only the three RingtoneManager types are valid; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(final int soundType) {
		int id;
		switch (soundType) {
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: "
						+ soundType);
		}
		return getString(id);
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Puts a playlist built from only the asset folder, modes and owner into the manager's static
	 * holder, then starts EXPAND with the four resource array ids and the file name, asking for a
	 * save afterwards. The spinner stays until PLAYLIST_EXPANDED or an expansion error arrives.
	 */
	private void expandPlaylist() {
		Intent intent =
				new Intent("nl.nordato.apps.Audio436440.PlaylistManager.action.EXPAND",
						null,
						getApplicationContext(),
						Audio436440_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.assetPath = "Audio436440/playlist_861588_266178_436440";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		Audio436440_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("nl.nordato.apps.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio436440_track_files);
		intent.putExtra("nl.nordato.apps.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio436440_track_titles);
		intent.putExtra("nl.nordato.apps.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio436440_track_descriptions);
		intent.putExtra("nl.nordato.apps.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio436440_track_types);
		intent.putExtra("nl.nordato.apps.PlaylistManager.extra.FILENAME", "Audio436440_playlist.json");
		intent.putExtra("nl.nordato.apps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Brings the cache records of this playlist's tracks into line with their files and the
	 * player, in the background, once the cache service is bound and a playlist is shown.
	 */
	private void syncCache() {
		if (audioCacheService != null && playlist != null) {
			if (cacheSyncTask != null)
				cacheSyncTask.cancel(true);
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}

	/**
	 * Creates the adapter once and later only swaps its playlist. It then starts a cache sync and
	 * scrolls back to the row stored by savePlaylistPosition.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio436440));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		syncCache();
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int topPosition = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(topPosition);
		}
		// A pending autoplay starts only if the service is stopped, or paused on a different
		// playlist, so it never interrupts this playlist's own playback. The request is cleared
		// either way.
		if (playlist != null && audioService != null) {
			if (pendingPlayIndex >= 0) {
				boolean currentPlaylist = playlist.isSameAs(audioService
						.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() &&
						!currentPlaylist)) {
					playTrackAt(pendingPlayIndex);
				}
				pendingPlayIndex = -1;
				pendingAutoPlay = false;
			} else if (pendingAutoPlay) {
				boolean currentPlaylist = playlist.isSameAs(audioService
						.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() &&
						!currentPlaylist)) {
					playTrackAt(0);
				}
				pendingAutoPlay = false;
			}
		}
	}

	/**
	 * Shuffle and repeat live in this named preferences file; the list position uses the
	 * activity's own preferences.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("nl.nordato.apps.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The stored name defaults to OFF. valueOf throws on an unknown name. The playlist and service
	 * fallbacks only apply when no preferences are returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			String s = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(s);
		}
		if (mode == null) {
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			String s = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(s);
		}
		if (mode == null) {
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Stores the first fully visible row, or 0 when there is none, plus the playlist's playback
	 * state and current index. commit writes synchronously.
	 */
	private void savePlaylistPosition() {
		if (layoutManager != null) {
			int top = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (top == -1)
				top = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor e = prefs.edit();
				if (e != null) {
					e.putInt("listIndex", top);
					if (playlist != null) {
						e.putString("playerState", playlist.playbackState.name());
						e.putInt("currentTrack", playlist.getCurrentIndex());
					}
					e.commit();
				}
			}
		}
	}

	/**
	 * True whenever the service holds a playlist isSameAs this one, whether it is playing, paused
	 * or stopped.
	 */
	private boolean isCurrentPlaylistPlaying() {
		if (audioService == null)
			return false;
		if (playlist == null)
			return false;
		return playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Write-settings access is a runtime grant from API 23 on; earlier versions always allow it.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return android.provider.Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * A missing TelephonyManager counts as having a radio.
	 */
	private boolean hasCellularRadio() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null)
			return (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return true;
	}

	/**
	 * With no refresh item yet, the request is kept in refreshSpinning so onCreateOptionsMenu can
	 * expand the item later; once expanded, the flag goes back to false.
	 */
	private void showRefreshAction() {
		boolean progress = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progress = false;
		}
		refreshSpinning = progress;
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		refreshSpinning = false;
	}

	/**
	 * The manager reads the playlist from its static holder, so it is set just before SAVE starts.
	 */
	private void savePlaylistFile() {
		Intent intent =
				new Intent("nl.nordato.apps.Audio436440.PlaylistManager.action.SAVE", null, this, Audio436440_PlaylistManager.class);
		intent.putExtra("nl.nordato.apps.PlaylistManager.extra.FILENAME", "Audio436440_playlist.json");
		Audio436440_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The age is passed through unchanged: onCreate passes one day, or 0 while a track-info dialog
	 * is being restored, and onRestart passes one day.
	 */
	private void loadPlaylistFile(long maxAgeMillisecs) {
		Intent intent =
				new Intent("nl.nordato.apps.Audio436440.PlaylistManager.action.LOAD", null, this,
						Audio436440_PlaylistManager.class);
		intent.putExtra("nl.nordato.apps.PlaylistManager.extra.FILENAME", "Audio436440_playlist.json");
		intent.putExtra("nl.nordato.apps.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * The screen's playlist is reshuffled whenever shuffle is turned on. The service's playlist is
	 * reshuffled only when its order differs from the screen's, so a shared instance is not
	 * shuffled twice. The mode is then shown and stored.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, final String toastMsg) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist audioPlaylist = null;
		if (audioService != null)
			audioPlaylist = audioService.getPlaylist();
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					if (!audioPlaylist.hasSameOrder(playlist))
						audioPlaylist.shuffle();
				} else
					audioPlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMsg != null && toastMsg.length() > 0)
			showToast(toastMsg);
	}

	/**
	 * The mode goes to the service, the playlist, the indicator and the preferences, so a
	 * recreated screen starts with it.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, final String toastMsg) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMsg != null && toastMsg.length() > 0)
			showToast(toastMsg);
	}

	/**
	 * OFF shows the plain repeat icon in the toolbar icon color. ONE_TRACK shows the repeat-one
	 * icon and ALL_TRACKS the plain icon, both in the accent color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat == null)
			return;
		int color;
		switch (mode) {
			case OFF:
				repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = toolbarIconColor;
				break;
			case ONE_TRACK:
				repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = accentColor;
				break;
			case ALL_TRACKS:
				repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeat.setColorFilter(ThemeHelper.resolveColor(this, R.attr.colorPrimary));
				color = accentColor;
				break;
			default:
				repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeat.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
				return;
		}
		repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Shuffle on keeps the current icon and turns it to the accent color; off sets the plain icon
	 * in the toolbar icon color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		int color;
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle == null)
			return;
		switch (mode) {
			case SEQUENTIAL:
				shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = toolbarIconColor;
				break;
			case SHUFFLE:
				color = accentColor;
				break;
			default:
				shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffle.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
				return;
		}
		shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * A null URI counts as not different, so nothing is fetched for it.
	 */
	private boolean isDifferentBadHtml(final String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * The same listener serves OK and Cancel; callers tell them apart with the which value.
	 */
	private void showConfirmDialog(final String message,
			final DialogInterface.OnClickListener listener,
			final DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}

	/**
	 * Stores the kind and track before asking for storage permission. When a rationale is due, a
	 * confirmation comes first and its OK passes pendingRequestCode as the request code, so the
	 * result lands in cases 1 to 3 of onRequestPermissionsResult. The early returns keep the
	 * pending pair for that callback.
	 */
	private void requestSoundPermission(final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio436440.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
										break;
									default:
										pendingRequestCode = -1;
										pendingItemIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(final DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingItemIndex = -1;
							}
						});
				return;
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
				return;
			}
		} else {
			switch (requestCode) {
				case 1:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
		}
		// Reached only when the permission was already granted and the sound has been set, so
		// nothing stays pending.
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Checks run in order and each failure shows a toast: mounted external storage, a playlist, a
	 * valid item, not a live stream, and a phone radio for ringtones. SetRingtoneService then gets
	 * the item, the playlist folder and the sound type.
	 */
	private void setTrackAsSound(final int trackIndex, final int soundType) {
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(soundType)),
					Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem t = null;
		if (playlist != null) {
			if (playlist.isValidIndex(trackIndex))
				t = playlist.getItem(trackIndex);
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		if (t == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (t.type.isLiveStream()) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_live_stream,
							getSoundTypeName(soundType)),
					Toast.LENGTH_LONG).show();
			return; // Can't use a live stream
		}
		if (!hasCellularRadio() && soundType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("nl.nordato.apps.SetRingtoneService.AUDIO_ITEM", t);
		intent.putExtra("nl.nordato.apps.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("nl.nordato.apps.SetRingtoneService.RINGTONE_TYPE", soundType);
		startService(intent);
	}
}

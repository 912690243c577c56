/*
 * Keeps an in-memory AudioCacheMap for the selected cache file and a static table of maps keyed by
 * file name. Downloading, saving, loading and per-file updates are handed to FileDownloader,
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater by intent. Their replies come back as
 * local broadcasts to four inner receivers registered in onCreate. The receivers update item
 * status, the pending-key set and the download counter, then report to clients under this
 * service's own broadcast actions. startDownload raises activeDownloads and enters the foreground;
 * downloadEnded lowers it and, at zero, saves unsaved changes and leaves the foreground. Comparing
 * lastChangeTime with lastSaveTime decides whether there are unsaved changes.
 */
package nl.nordato.apps;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController {
	/**
	 * Actions dispatched by onStartCommand, which compares them with equals, so a sender must use
	 * these exact strings.
	 */
	private static final String ACTION_START = "nl.nordato.apps.AudioCache.action.START";
	private static final String ACTION_SAVE_CACHE = "nl.nordato.apps.AudioCache.action.SAVE_CACHE";
	private static final String ACTION_LOAD_CACHE = "nl.nordato.apps.AudioCache.action.LOAD_CACHE";

	private static final String ACTION_SET_ITEM = "nl.nordato.apps.AudioCache.action.SET_ITEM";
	private static final String ACTION_DOWNLOAD = "nl.nordato.apps.AudioCache.action.DOWNLOAD";
	private static final String ACTION_DELETE = "nl.nordato.apps.AudioCache.action.DELETE";

	/**
	 * Actions of the local broadcasts this service sends through broadcastManager; they are public
	 * so clients can build matching filters.
	 */
	public static final String ACTION_DOWNLOADING = "nl.nordato.apps.AudioCache.broadcast.DOWNLOADING";
	public static final String ACTION_DOWNLOADED = "nl.nordato.apps.AudioCache.broadcast.DOWNLOADED";
	public static final String ACTION_ALREADY_IN_CACHE = "nl.nordato.apps.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String ACTION_STATUS_CHANGE = "nl.nordato.apps.AudioCache.broadcast.STATUS_CHANGE";
	public static final String ACTION_DELETED = "nl.nordato.apps.AudioCache.broadcast.DELETED";
	public static final String ACTION_LOADED = "nl.nordato.apps.AudioCache.broadcast.LOADED";
	public static final String ACTION_SAVED = "nl.nordato.apps.AudioCache.broadcast.SAVED";
	public static final String ACTION_CANCELLED = "nl.nordato.apps.AudioCache.broadcast.CANCELLED";
	public static final String ACTION_ERROR = "nl.nordato.apps.AudioCache.broadcast.ERROR";

	public static final String EXTRA_STATUS = "nl.nordato.apps.extra.STATUS";
	public static final String EXTRA_FILE = "nl.nordato.apps.extra.FILE";
	/**
	 * The key of an item travels under EXTRA_FROM_URI and its local target path under
	 * EXTRA_TO_PATH, both in requests to the downloader and in its replies.
	 */
	private static final String EXTRA_FROM_URI = "nl.nordato.apps.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "nl.nordato.apps.extra.TO_PATH";
	private static final String EXTRA_ERROR_MESSAGE = "nl.nordato.apps.extra.ERROR_MESSAGE";

	private static final String EXTRA_FILENAME = "nl.nordato.apps.extra.FILENAME";
	private static final String EXTRA_AUTOPLAY = "nl.nordato.apps.extra.AUTOPLAY";
	private static final String EXTRA_AUTOPLAY_INTENT = "nl.nordato.apps.extra.AUTOPLAY_INTENT";
	private static final String EXTRA_OVERWRITE = "nl.nordato.apps.extra.OVERWRITE";
	private static final String EXTRA_MERGE_AND_DELETE = "nl.nordato.apps.extra.MERGE_AND_DELETE";
	private static final String EXTRA_ONLY_IF_CHANGED = "nl.nordato.apps.extra.ONLY_IF_CHANGED";

	/**
	 * A download is tagged with the cache file that was current when it began, so its replies can
	 * be matched against currentFilename.
	 */
	private static final String EXTRA_AUDIO_CACHE_FILENAME = "nl.nordato.apps.extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_TIMESTAMP = "nl.nordato.apps.extra.TIMESTAMP";
	private static final String EXTRA_ACCEPT_HEADER = "nl.nordato.apps.extra.ACCEPT_HEADER";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "nl.nordato.apps.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_KEY = "nl.nordato.apps.extra.KEY";
	private static final String EXTRA_PATH = "nl.nordato.apps.extra.PATH";
	private static final String EXTRA_PROGRESS_BYTES = "nl.nordato.apps.extra.PROGRESS_BYTES";
	private static final String EXTRA_TOTAL_BYTES = "nl.nordato.apps.extra.TOTAL_BYTES";

	/**
	 * Every download request sends an Accept header asking for audio and lists text/html as a MIME
	 * type not to accept.
	 */
	private static final String UNACCEPTABLE_MIME_TYPE_TEXT_HTML = "text/html";
	private static final String ACCEPT_HEADER_FOR_AUDIO = "audio/*";

	/**
	 * Prefixed to a cache file name to form a boolean SharedPreferences key; loadAndMerge skips
	 * files that carry this flag.
	 */
	private static final String PREF_NOTFOUND_PREFIX = "notfound_";

	/**
	 * Used both to create the channel on API 26 and up and by the notification builder, so the two
	 * must match.
	 */
	private static final String AUDIO_CACHE_NOTIFICATION_CHANNEL_ID = "audio_cache";

	/**
	 * Handles saver replies. Only a reply naming savingFilename counts, so stale replies are
	 * ignored. Every outcome frees the save slot and starts the queued load, if one is set.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("nl.nordato.apps.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFilename)) {
					// lastSaveTime is compared with lastChangeTime in hasUnsavedChanges. It is the
					// time the save started, so changes made while it ran still count as unsaved.
					lastSaveTime = saveStartTime;
					broadcastSaved(filename);
					// startSaver refuses a file equal to savingFilename, so clearing it here lets
					// the next save of this file start.
					savingFilename = "";
					if (queuedFilename != null && queuedFilename.length() > 0) {
						startLoader(queuedFilename);
						queuedFilename = "";
					}
				}
			} else if ("nl.nordato.apps.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFilename)) {
					// Unlike SAVED, a cancel leaves lastSaveTime alone, so hasUnsavedChanges still
					// reports the changes that were not written.
					broadcastCancelled(filename);
					savingFilename = "";
					if (queuedFilename != null && queuedFilename.length() > 0) {
						startLoader(queuedFilename);
						queuedFilename = "";
					}
				}
			} else if ("nl.nordato.apps.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";
					if (queuedFilename != null && queuedFilename.length() > 0) {
						startLoader(queuedFilename);
						queuedFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles loader replies for two kinds of load: plain loads started by startLoader for the
	 * current file, and merge-and-delete loads started by loadAndMerge for another file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("nl.nordato.apps.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				if (filename != null && filename.length() > 0) {
					// In the merge path, the map loaded for another file is merged with the
					// current map and adopted as current. The other file is then deleted, flagged
					// not found and dropped from caches.
					final boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
					boolean merged = false;
					if (mergeAndDelete) {
						if (filename != null && filename.length() > 0) {
							if (!filename.equals(currentFilename)) {
								// The merge only runs when a map for filename is already held in
								// caches; without one, merged stays false and no broadcast is
								// sent.
								AudioCacheMap cache = getCache(filename);
								if (cache != null) {
									if (cache != null) {
										cache.deleteListener = mapDeleteListener;
										cache.statusListener = statusListener;
										// Merges the current in-memory map into the loaded one;
										// this is skipped when both are the same object, so a map
										// is never merged into itself.
										if (cache != AudioCacheService.this.cache && AudioCacheService.this.cache != null) {
											cache.merge(AudioCacheService.this.cache);
										}
										AudioCacheService.this.cache = cache;
										// Registers the merged map under the current file's name,
										// so a later save of the current file writes the combined
										// items.
										putCache(currentFilename, AudioCacheService.this.cache);
									}

									// getFileStreamPath resolves the name inside the app's private
									// files directory. The delete runs as a background task, and
									// its result is ignored.
									File waste = getFileStreamPath(filename);
									final String wastePath = waste.getAbsolutePath();
									if (waste.exists()) {
										(new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
											@Override
											public final void onComplete(boolean result) {}
										})).execute(wastePath);
									}

									// Once flagged, this file is skipped by any later loadAndMerge
									// call, so it is not merged twice.
									markNotFound(AudioCacheService.this, filename);

									if (filename != null && filename.length() > 0 && caches != null) {
										caches.remove(filename);
									}

									merged = true;
								}
							}
						}
					}
					// Raising lastChangeTime makes hasUnsavedChanges true, so the next saveChanges
					// writes the merged map. A plain LOADED for a file that is no longer current
					// is dropped without a broadcast.
					if (merged) {
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
					} else if (!mergeAndDelete && filename.equals(currentFilename)) {
						// mergePrevious=true makes setCurrentFile merge the in-memory map into the freshly
						// loaded one, so changes made while loading are kept.
						setCurrentFile(filename, true);
						// Clearing the queued name stops the saver receiver from loading this file
						// again after the next save finishes.
						if (filename.equals(queuedFilename)) {
							queuedFilename = "";
						}
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						// startLoader refuses a name equal to loadingFilename, so this frees the
						// file for another load.
						loadingFilename = "";
					}
				}
			} else if ("nl.nordato.apps.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			} else if ("nl.nordato.apps.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing file in a merge load is only flagged in preferences, with no
				// broadcast. A missing file in a plain load is reported as an error, and only when
				// it is the load in progress.
				final boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, filename);
				} else if (filename != null && filename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
			} else if ("nl.nordato.apps.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				final boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
				// Errors from merge-and-delete loads are not reported; only the plain load in
				// progress is reported and cleared.
				if (!mergeAndDelete) {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles replies from AudioCacheUpdater, which FileDownloaderReceiver starts to record
	 * downloads that belong to a cache file other than the current one.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("nl.nordato.apps.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra(EXTRA_KEY);

				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra(EXTRA_PATH);

					// A PendingIntent that was cancelled is skipped by ignoring CanceledException;
					// the rest of the reply is still handled.
					if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
						PendingIntent pIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if (pIntent != null) {
							try {
								pIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}

					// Only a key still pending lowers the download counter, so each counted
					// download is ended once. Clients are told about the download either way.
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							// An empty pending set goes back to null; isPending and addPending
							// both accept null, so the two states mean the same.
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(key, path);

						downloadEnded();
					} else {
						broadcastDownloaded(key, path);
					}
				}
			} else if ("nl.nordato.apps.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra(EXTRA_KEY);

				if (key != null && key.length() > 0 && isPending(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}

					downloadEnded();
				}
			} else if ("nl.nordato.apps.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra(EXTRA_KEY);

				if (key != null && key.length() > 0 && isPending(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}

					downloadEnded();
				}
			}
		}
	}

	/**
	 * Handles downloader replies. Each reply is handled when it belongs to the current file, or
	 * when its key is also tracked in the current map.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			final String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);

			// True when the download was started while the same cache file was current, per the
			// filename tag set in startDownload.
			final boolean isCurrent = (filename != null && filename.equals(currentFilename));

			if ("nl.nordato.apps.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String key = intent.getStringExtra(EXTRA_FROM_URI);
				if (key != null && key.length() > 0 && (isCurrent || cache.contains(key))) {
					String path = intent.getStringExtra(EXTRA_TO_PATH);
					cache.setStatus(key, CacheItem.Status.DOWNLOADING);
					// Only marks the key pending; startDownload has already raised activeDownloads
					// for this request.
					addPending(key);
					broadcastDownloading(key, path);
				}
			}

			if ("nl.nordato.apps.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String key = intent.getStringExtra(EXTRA_FROM_URI);
				if (key != null && key.length() > 0) {
					if (isCurrent || cache.contains(key)) {
						String path = intent.getStringExtra(EXTRA_TO_PATH);
						// Records the finished download in the current map. Setting the status
						// also fires statusListener, which raises lastChangeTime.
						cache.setDownloaded(key, true);
						cache.setStatus(key, CacheItem.Status.DOWNLOADED);

						if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
							PendingIntent pIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
							if (pIntent != null) {
								try {
									pIntent.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}

						// Read before the key is removed below, because removal would make
						// isPending false.
						final boolean pending = (isCurrent || isPending(key));
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(key, path);

						if (pending) {
							downloadEnded();
						}
					}

					// A download tagged with another cache file is passed to the updater service
					// so that file records it. This runs even when the current map also tracks the
					// key.
					if (!isCurrent) {
						String path = intent.getStringExtra(EXTRA_TO_PATH);

						if (filename == null || filename.isEmpty() || key == null || key.isEmpty() || path == null || path.isEmpty()) {
							// cannot set downloads for a cache with this information
						} else {
							// let the updater record the download in the cache file it belongs to
							Intent updaterIntent = new Intent("nl.nordato.apps.AudioCacheUpdater.action.SET_DOWNLOADED", null,
									getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								// All original extras, the autoplay ones included, are copied
								// first; the three puts below then set the file name, key and
								// path.
								updaterIntent.putExtras(intent.getExtras());
							}
							updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
							updaterIntent.putExtra(EXTRA_KEY, key);
							updaterIntent.putExtra(EXTRA_PATH, path);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			} else if ("nl.nordato.apps.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String key = intent.getStringExtra(EXTRA_FROM_URI);
				if (!(key == null || key.length() == 0) && (isCurrent || cache.contains(key))) {
					// Both byte counts default to 0 when absent.
					long fileBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
					long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);

					String path = intent.getStringExtra(EXTRA_TO_PATH);
					// Shows only the last path segment. For example, "/data/audio/song.mp3"
					// becomes "song.mp3"; a backslash is searched for only when the path has no
					// '/'.
					String filepath = "";
					if (path != null) {
						filepath = path;
						int pos = filepath.lastIndexOf('/');
						if (pos < 0) {
							pos = filepath.lastIndexOf('\\');
						}
						if (pos >= 0) {
							filepath = filepath.substring(pos + 1);
						}
					}

					// The shared builder is changed in place, so this text and progress stay in it
					// for later build calls.
					Notification notification = getNotificationBuilder()
							.setContentText(filepath)
							.setProgress((int) totalBytes, (int) fileBytes, false)
							.build();
					// Uses the same id as startForeground, so this replaces the foreground
					// notification instead of adding another.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			} else if ("nl.nordato.apps.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra(EXTRA_FROM_URI);
				if (!(key == null || key.length() == 0) && (isCurrent || cache.contains(key))) {
					// A cancel only sets the status, whose listener broadcasts STATUS_CHANGE; no
					// separate cancel broadcast is sent.
					cache.setStatus(key, CacheItem.Status.CANCELLED);

					if (isCurrent || isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						downloadEnded();
					}
				}
			} else if ("nl.nordato.apps.FileDownloader.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra(EXTRA_FROM_URI);
				if (!(key == null || key.length() == 0) && (isCurrent || cache.contains(key))) {
					cache.setStatus(key, CacheItem.Status.ERROR);

					String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
					// A message from the downloader is passed on with the item key; without one,
					// the generic error goes out with an empty EXTRA_FILE.
					if (message == null || message.length() == 0) {
						broadcastError();
					} else {
						Intent errorIntent = new Intent();
						errorIntent.setAction(ACTION_ERROR);
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
						errorIntent.putExtra(EXTRA_FILE, key);
						broadcastManager.sendBroadcast(errorIntent);
					}

					if (isCurrent || isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						downloadEnded();
					}
				}
			}
		}
	}

	/**
	 * Maps held per cache file name. The table is static, so it outlives any one service instance;
	 * putCache creates it on first use.
	 */
	private static Map<String, AudioCacheMap> caches = null;

	/**
	 * An empty or null key is ignored, and a null map removes the entry. ConcurrentHashMap does
	 * not accept null values.
	 */
	public static void putCache(String key, AudioCacheMap cache) {
		if (!(key == null || key.length() == 0)) {
			if (caches == null) {
				caches = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if (caches != null) {
				if (cache != null) {
					caches.put(key, cache);
				} else {
					caches.remove(key);
				}
			}
		}
	}

	/**
	 * Returns null for an empty key, before any map has been stored, or when no map is held for
	 * the key.
	 */
	public static AudioCacheMap getCache(String key) {
		if (!(key == null || key.length() == 0) && caches != null) {
			return caches.get(key);
		}
		return null;
	}

	/**
	 * Each broadcast helper adds CATEGORY_DEFAULT, so a receiver's filter must include that
	 * category for the intent to match.
	 */
	final void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloading(String from, String to) {
		Intent intent = new Intent();
		intent.setAction(ACTION_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, from);
		intent.putExtra(EXTRA_TO_PATH, to);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String from, String to) {
		Intent intent = new Intent();
		intent.setAction(ACTION_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, from);
		intent.putExtra(EXTRA_TO_PATH, to);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastAlreadyInCache(String from, String to) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ALREADY_IN_CACHE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, from);
		intent.putExtra(EXTRA_TO_PATH, to);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String from, String to) {
		Intent intent = new Intent();
		intent.setAction(ACTION_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, from);
		intent.putExtra(EXTRA_TO_PATH, to);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Reports an error without naming an item; EXTRA_FILE is sent but left empty.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, "");
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Same action as broadcastError, but carries a message and the item it concerns.
	 */
	final void broadcastErrorFor(String filename, String message) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		intent.putExtra(EXTRA_FILE, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Saves the map that belongs to filename: the in-memory map for the selected file, else the
	 * one held for filename, if any.
	 */
	private void saveCache(String filename) {
		// When no map is held for a file that is not current, startSaver gets null and does
		// nothing.
		startSaver(filename, currentFilename.equals(filename) ? cache : getCache(filename));
	}

	private void saveChanges() {
		// Saves only the current file, and only when a change is newer than the last save start.
		if (hasUnsavedChanges()) {
			startSaver(currentFilename, cache);
		}
	}

	private static void markNotFound(final Context context, final String filename) {
		if (filename != null && filename.length() > 0) {
			// Flags live in the private preferences file "AudioCacheService". apply() commits in
			// memory at once and writes to disk in the background.
			SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor preferencesEditor = preferences.edit();
				if (preferencesEditor != null) {
					preferencesEditor.putBoolean(PREF_NOTFOUND_PREFIX + filename, true);
					preferencesEditor.apply();
				}
			}
		}
	}

	private void startSaver(final String filename, final AudioCacheMap cache) {
		// One save per file at a time: a second request for the file in savingFilename is dropped,
		// not queued.
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename)) {
			Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
			// The map is registered in caches before the saver starts, since the saver is sent
			// only the file name.
			AudioCacheService.putCache(filename, cache);
			intent.putExtra(EXTRA_FILENAME, filename);

			savingFilename = filename;
			// Recorded before the save starts; a SAVED reply copies it into lastSaveTime.
			saveStartTime = System.currentTimeMillis();
			// ContextCompat calls startForegroundService on API 26 and up and startService below
			// that.
			ContextCompat.startForegroundService(AudioCacheService.this, intent);
		}
	}

	final void startLoader(final String filename) {
		// One load per file at a time; a request for the file in loadingFilename is dropped.
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
			Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
			intent.putExtra(EXTRA_FILENAME, filename);

			loadingFilename = filename;
			AudioCacheService.this.startService(intent);
			if (filename.equals(queuedFilename)) {
				queuedFilename = "";
			}
		}
	}

	/**
	 * An empty currentFilename means no file is selected. savingFilename and loadingFilename are
	 * null until onCreate and empty when idle.
	 */
	private String currentFilename = "";
	private String queuedFilename = "";
	private String savingFilename;
	private String loadingFilename;
	private long lastSaveTime;
	private long saveStartTime;
	/**
	 * Both times are System.currentTimeMillis values. statusListener and the loader receiver raise
	 * lastChangeTime; the saver receiver sets lastSaveTime.
	 */
	private long lastChangeTime;
	/**
	 * Keys of downloads this service still waits on; null when none are pending.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Downloads under way; the service stays in the foreground while this is above 0.
	 */
	private int activeDownloads;

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	LocalBroadcastManager broadcastManager;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Turns AudioCacheMap delete results into a DELETED broadcast or an error broadcast with a
	 * message.
	 */
	private AudioCacheMap.MapDeleteListener mapDeleteListener = new AudioCacheMap.MapDeleteListener() {
		@Override
		public final void onDeleted(String filename, String originalPath, boolean success) {
			if (success) {
				broadcastDeleted(filename, originalPath);
			} else {
				broadcastErrorFor(filename, getString(R.string.unable_to_delete_file, originalPath));
			}
		}
	};
	/**
	 * The status listener is attached in onCreate, not here.
	 */
	AudioCacheMap cache = new AudioCacheMap(mapDeleteListener);
	private AudioCacheController.StatusListener statusListener = new AudioCacheController.StatusListener() {
		@Override
		public final void onStatusChanged(String filename, CacheItem.Status newStatus) {
			// Every status change counts as an unsaved change, so the next saveChanges writes the
			// map.
			lastChangeTime = System.currentTimeMillis();

			Intent intent = new Intent();
			intent.setAction(ACTION_STATUS_CHANGE);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_STATUS, newStatus.name());
			intent.putExtra(EXTRA_FILE, filename);
			broadcastManager.sendBroadcast(intent);

			// The extra listener is called only when it is set; otherwise the broadcast alone
			// reports the change.
			if (listener != null) {
				listener.onStatusChanged(filename, newStatus);
			}
		}
	};

	public AudioCacheService() {
	}

	/**
	 * If no map is held for filename, an empty one becomes current at once and a load is started;
	 * the loader's LOADED reply then fills it in. If a map is held, it is adopted, and with
	 * mergePrevious=true the previous map is merged into it.
	 */
	private void setCurrentFile(final String filename, boolean mergePrevious) {
		AudioCacheMap current = getCache(filename);
		if (current == null) {
			cache = new AudioCacheMap(mapDeleteListener);
			cache.statusListener = statusListener;
			putCache(filename, cache);
			startLoader(filename);
		} else {
			// Checked first so that adopting the map that is already current does not merge it
			// with itself.
			boolean same = (current == cache);
			current.deleteListener = mapDeleteListener;
			current.statusListener = statusListener;
			if (mergePrevious && cache != null && !same) {
				current.merge(cache);
			}
			cache = current;
		}
		currentFilename = filename;
	}

	public final void selectFile(final String filename) {
		// A null filename is not accepted: length() is called on it directly.
		if (filename.length() <= 0) {
			// ignore bad filename
		} else if (cache == null) {
			// With no map in memory there is nothing to merge, so the file is adopted as is.
			setCurrentFile(filename, false);
		} else if (filename.equals(currentFilename)) {
			// same file already selected
		} else if (currentFilename == null || currentFilename.length() <= 0) {
			// When no file was selected yet, items tracked so far are merged into the file's map
			// instead of being lost.
			setCurrentFile(filename, true);
		} else {
			// The outgoing map is kept under its name before switching, so it can still be found
			// after cache points elsewhere.
			putCache(currentFilename, cache);
			saveCache(currentFilename);
			setCurrentFile(filename, false);
		}
	}

	public final void loadAndMerge(String filename) {
		if (filename.length() <= 0) {
			// ignore bad filename
		} else {
			boolean notFound = false;
			if (filename.length() > 0) {
				// Files flagged by markNotFound are skipped without starting the loader.
				SharedPreferences preferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
				if (preferences != null) {
					notFound = preferences.getBoolean(PREF_NOTFOUND_PREFIX + filename, false);
				}
			}

			if (notFound) {
				// no point trying, we know it will fail
			} else if (filename.equals(currentFilename)) {
				// shouldn't be used for current file
			} else {
				// The loader runs with the merge flag, and loadingFilename is not set, so several
				// merge loads can run at once; AudioCacheLoaderReceiver handles the reply.
				Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
				intent.putExtra(EXTRA_FILENAME, filename);
				intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
				AudioCacheService.this.startService(intent);
			}
		}
	}

	/**
	 * This accessor and the ones below forward to the current map. When cache is null, as after
	 * onDestroy, they do nothing or return an empty item, false or an empty path.
	 */
	public final void setStatus(final String filename, final CacheItem.Status status) {
		if (cache != null) {
			cache.setStatus(filename, status);
		}
	}

	public final void setDownloaded(final String filename, final boolean downloaded) {
		if (cache != null) {
			cache.setDownloaded(filename, downloaded);
		}
	}

	public final void setProgress(final String filename, final int progress) {
		if (cache != null) {
			cache.setProgress(filename, progress);
		}
	}

	public final CacheItem getItem(final String filename) {
		if (cache != null) {
			return cache.getItem(filename);
		} else {
			return CacheItem.empty();
		}
	}

	public final boolean isTracked(final String filename) {
		if (cache != null) {
			return cache.contains(filename);
		}
		return false;
	}

	public final boolean isCached(final String filename) {
		if (cache != null) {
			return cache.isCached(filename);
		}
		return false;
	}

	public final String getFilePath(final String filename) {
		if (cache != null) {
			return cache.getLocalPath(filename);
		}
		return "";
	}

	public final boolean download(final String fromPath) {
		// Never overwrites a cached copy and never autoplays.
		return startDownload(fromPath, false, false, null);
	}

	private boolean hasUnsavedChanges() {
		// For example, a save starts at 1000 and a change comes at 1005: after SAVED, lastSaveTime
		// is 1000, which is less than 1005, so changes are still unsaved.
		return (lastChangeTime > lastSaveTime);
	}

	private NotificationCompat.Builder getNotificationBuilder() {
		// Built once and reused, so the title, icon and ongoing flag are set only here.
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), AUDIO_CACHE_NOTIFICATION_CHANNEL_ID)
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * A key that is already pending returns true and starts nothing new. Otherwise the counter is
	 * raised and the service goes to the foreground before any check below; a request that starts
	 * no download lowers it again.
	 */
	public final boolean startDownload(final String key, final boolean overwrite, final boolean autoplay, final PendingIntent intent) {
		if (isPending(key)) {
			return true;
		} else {
			Notification notification = getNotificationBuilder()
					.setContentText("")
					.build();
			// Raised before startForeground so that every path below, including the failures, can
			// balance it with downloadEnded.
			activeDownloads++;
			startForeground(R.id.audio_download_notification, notification);

			if (cache != null && key != null && key.length() > 0) {
				// A copy already cached whose file still exists is reported at once and ends the
				// request. If the file is gone, the code falls through and downloads it again.
				if (!overwrite && cache.isCached(key)) {
					String path = cache.getLocalPath(key);
					if ((new File(path)).exists()) {
						cache.setStatus(key, CacheItem.Status.READY);
						broadcastAlreadyInCache(key, path);
						downloadEnded();
						return true;
					}
				}

				if (CachePolicy.isStorageAvailable()) {
					cache.setStatus(key, CacheItem.Status.QUEUED);
					(new File(cache.getDirectory())).mkdirs();

					// The local file name is stored before getLocalPath is read for the request
					// below.
					String localFilename = cache.createLocalFilename(key);
					cache.setLocalFilename(key, localFilename);

					Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
					downloadIntent.putExtra(EXTRA_FROM_URI, key);
					downloadIntent.putExtra(EXTRA_TO_PATH, cache.getLocalPath(key));
					downloadIntent.putExtra(EXTRA_ACCEPT_HEADER, ACCEPT_HEADER_FOR_AUDIO);

					downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
					// Replies carry this name back, so FileDownloaderReceiver can tell whether the
					// download still belongs to the current file.
					downloadIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
					downloadIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
					if (intent != null) {
						downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, intent);
					}

					// The overwrite argument only decides whether the cached-copy check above
					// runs; the downloader is always sent false.
					downloadIntent.putExtra(EXTRA_OVERWRITE, false);
					ArrayList<String> unacceptableTypes = new ArrayList<String>();
					unacceptableTypes.add(UNACCEPTABLE_MIME_TYPE_TEXT_HTML);
					downloadIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableTypes);

					startService(downloadIntent);

					// The counter stays raised until a DOWNLOADED, CANCELLED or ERROR reply ends
					// this key.
					addPending(key);
					return true;
				}
			}
			// Reached when cache is null, the key is empty or storage is not available; the
			// counter raised above is lowered again.
			downloadEnded();
		}
		return false;
	}

	public final void cancelDownload(final String key) {
		if (cache != null && key != null && key.length() > 0) {
			CacheItem.Status status = cache.getStatus(key);
			// Only queued or downloading items are cancelled. The outcome comes back as a
			// FileDownloader CANCELLED broadcast.
			if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
				Intent cancelIntent = new Intent("nl.nordato.apps.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				cancelIntent.putExtra(EXTRA_FROM_URI, key);
				cancelIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
				cancelIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
				startService(cancelIntent);
			}
		}
	}

	/**
	 * Returns true for any item marked cached, even when its file is already gone; in that case
	 * the item is reset at once with no broadcast. An actual delete runs in the background and is
	 * reported on completion.
	 */
	public final boolean deleteCachedFile(final String fromPath) {
		if (cache != null && fromPath != null && fromPath.length() > 0) {
			if (CachePolicy.isStorageAvailable()) {
				if (cache.isCached(fromPath)) {
					final String filepath = cache.getLocalPath(fromPath);
					if (filepath != null && filepath.length() > 0) {
						if ((new File(filepath)).exists()) {
							final FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
								@Override
								public final void onComplete(boolean result) {
									if (result) {
										cache.setDownloaded(fromPath, false);
										cache.setStatus(fromPath, CacheItem.Status.READY);
										broadcastDeleted(fromPath, filepath);
									} else {
										broadcastErrorFor(fromPath, getString(R.string.unable_to_delete_file, filepath));
									}
								}
							});
							task.execute(filepath);
							return true;
						} else {
							cache.setDownloaded(fromPath, false);
							cache.setStatus(fromPath, CacheItem.Status.READY);
						}
					}
					// Also reached when the stored path is empty; true is returned, and nothing is
					// deleted or reset.
					return true;
				}
			}
		}
		return false;
	}

	final boolean isPending(String key) {
		// Accepts a null set or a null key and returns false for either.
		return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
	}

	/**
	 * Lowers the count of downloads under way; at 0 the changes are saved and the service leaves
	 * the foreground.
	 */
	private void downloadEnded() {
		activeDownloads--;
		// Clamped at 0 so extra calls cannot make it negative. With two downloads the count goes
		// 2, 1, 0; only at 0 are changes saved and the notification removed.
		if (activeDownloads <= 0) {
			activeDownloads = 0;
			saveChanges();
			stopForeground(true);
		}
	}

	private void addPending(String key) {
		if (pendingDownloads == null) {
			// An ArraySet holds each key once, so adding a key twice has no effect.
			pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add(key);
	}

	private AudioCacheController.StatusListener listener;

	@Override
	public IBinder onBind(Intent intent) {
		// The binder carries this instance, so bound clients call its public methods directly.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes Android call onRebind when a client binds again.
		return true;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Must be set before the receivers are registered and before any broadcast helper runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Notification channels exist only on API 26 and up. This one is low importance and has no
		// lights, vibration, badge or lock-screen display.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(AUDIO_CACHE_NOTIFICATION_CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);

			notificationManager.createNotificationChannel(channel);
		}

		// Replaces a missing map or the EMPTY map with a fresh one, so the receivers always have a
		// map to write to.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(mapDeleteListener);
		}
		cache.statusListener = statusListener;

		// Each receiver is registered once. For the saver and loader receivers, their busy-name
		// fields are reset to empty so the equals checks work.
		if (downloaderReceiver == null) {
			IntentFilter receiverFilter = new IntentFilter("nl.nordato.apps.FileDownloader.broadcast.DOWNLOADED");
			receiverFilter.addAction("nl.nordato.apps.FileDownloader.broadcast.DOWNLOADING");
			receiverFilter.addAction("nl.nordato.apps.FileDownloader.broadcast.PROGRESS");
			receiverFilter.addAction("nl.nordato.apps.FileDownloader.broadcast.CANCELLED");
			receiverFilter.addAction("nl.nordato.apps.FileDownloader.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, receiverFilter);
			}
		}

		if (saverReceiver == null) {
			IntentFilter receiverFilter = new IntentFilter("nl.nordato.apps.AudioCacheSaver.broadcast.SAVED");
			receiverFilter.addAction("nl.nordato.apps.AudioCacheSaver.broadcast.CANCELLED");
			receiverFilter.addAction("nl.nordato.apps.AudioCacheSaver.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, receiverFilter);
				savingFilename = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter receiverFilter = new IntentFilter("nl.nordato.apps.AudioCacheLoader.broadcast.LOADED");
			receiverFilter.addAction("nl.nordato.apps.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			receiverFilter.addAction("nl.nordato.apps.AudioCacheLoader.broadcast.CANCELLED");
			receiverFilter.addAction("nl.nordato.apps.AudioCacheLoader.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, receiverFilter);
				loadingFilename = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter receiverFilter = new IntentFilter("nl.nordato.apps.AudioCacheUpdater.broadcast.SAVED");
			receiverFilter.addAction("nl.nordato.apps.AudioCacheUpdater.broadcast.CANCELLED");
			receiverFilter.addAction("nl.nordato.apps.AudioCacheUpdater.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, receiverFilter);
			}
		}
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered first, so no reply changes state while the service shuts
		// down.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}

		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}

		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Any save started here sets savingFilename, but its reply is not received, since the
		// saver receiver is already unregistered.
		saveChanges();

		if (cache != null) {
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		// With cache null, later accessor calls return neutral values instead of using a detached
		// map.
		cache = null;

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();

		if (action.equals(ACTION_START)) {
			// nothing to do
		} else if (action.equals(ACTION_SAVE_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty or missing file name falls back to the current file.
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			// With ONLY_IF_CHANGED, the save is skipped unless a change is newer than the last
			// save start.
			if (intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) == false || hasUnsavedChanges()) {
				saveCache(filename);
			} else {
				// no need to save
			}
		} else if (action.equals(ACTION_LOAD_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			startLoader(filename);
		} else if (action.equals(ACTION_SET_ITEM)) {
			// not handled
		} else if (action.equals(ACTION_DOWNLOAD)) {
			final String key = intent.getStringExtra(EXTRA_FROM_URI);
			final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);

			final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			final PendingIntent pIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

			startDownload(key, overwrite, autoplay, pIntent);
		} else if (action.equals(ACTION_DELETE)) {
			String key = intent.getStringExtra(EXTRA_FROM_URI);
			deleteCachedFile(key);
		}


		// START_NOT_STICKY means Android does not recreate the service after it is killed unless a
		// new start request arrives.
		return START_NOT_STICKY;
	}
}

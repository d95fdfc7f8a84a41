package net.talnevik.soundtrackofpes2011;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import net.talnevik.soundtrackofpes2011.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;

/**
 * Service that manages all the cache-related functions.
 * 
 * It indexes all the media files already cached, downloads
 * files uri and deletes files.
 */
public class AudioCacheService extends Service implements AudioCacheStore
{
    /**
     * Listener notified of the cache status changes.
     */
    private AudioCacheStore.StatusListener statusListener;
    
	/**
	 * Path of the recently loaded file with the current
	 * cache.
	 */
	String loadedFile = "";
	
	/**
	 * This file loading event is postponed.
	 */
	String pendingLoadFile = "";
	
	/**
	 * Reference to the AudioCacheMap containing the cache.
	 */
	AudioCacheStore cache = new AudioCacheMap();
	
	/**
	 * Reference to the file saver receiver instance.
	 */
	private AudioCacheSaverReceiver saverReceiver;
	
	/**
	 * Reference to the file loader receiver instance.
	 */
	private AudioCacheLoaderReceiver loaderReceiver;
	
	/**
	 * Reference to the file downloader receiver instance.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	
	/**
	 * Status flag to check if the current cache map is being saved.
	 */
	private boolean saving;

	/**
	 * Status flag to check if the current cache map is being loaded.
	 */
	private boolean loading;
	
	/**
	 * Name of the cache file currently being loaded, or empty when no load is in flight. Loader
	 * replies are acted on only when their FILENAME matches it, and loadCache will not start a
	 * second load of the same name.
	 */
	private String loadingFile;
	
	/**
	 * Name of the cache file currently being saved, or empty when no save is in flight. Saver
	 * replies are acted on only when their FILENAME matches it, so a reply from an earlier save
	 * that has since been superseded is ignored.
	 */
	private String savingFile;
	
	private final Handler handler = new Handler(); 
	
	/**
	 * Reference to the StatusListener to forward all the status change
	 * broadcasts received from the AudioCacheMap.
	 */
	private AudioCacheStore.StatusListener statusRelay;
	
	/**
	 * AudioCacheService's broadcast receiver that
	 * receives the broadcasts sent from FileDownloader
	 * service.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		/**
		 * Handle the broadcast received.
		 *
		 * @param context	execution context.
		 * @param intent	intent with the action ant the data.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			final String from = intent.getStringExtra("net.talnevik.soundtrackofpes2011.extra.FROM_URI");
			final String to = intent.getStringExtra("net.talnevik.soundtrackofpes2011.extra.TO_PATH");
			// check the intent action
			if("net.talnevik.soundtrackofpes2011.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				// Downloader events for URIs that are not in the cache, or that have no URI, are
				// dropped without a broadcast.
				if(from != null && from.length() > 0 && cache.contains(from)) {
					cache.setStatus(from, Status.DOWNLOADING);
					// broadcast that the file is already downloading
					broadcastDownloading(from, to);
				}
			}
			if("net.talnevik.soundtrackofpes2011.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				if(from != null && from.length() > 0 && cache.contains(from)) {
					// Finished is set before the status so that a listener called from setStatus
					// already sees the item as finished.
					cache.setFinished(from, true);
					cache.setStatus(from, Status.DOWNLOADED);
					final boolean play = intent.getBooleanExtra("net.talnevik.soundtrackofpes2011.extra.AUTOPLAY", false);
					// broadcast that the file was already downloaded
					broadcastDownloaded(from, to, play);
				}
			} else
			if("net.talnevik.soundtrackofpes2011.FileDownloader.broadcast.CANCELLED".equals(action)) {
				if(from != null && from.length() > 0 && cache.contains(from)) {
					cache.setStatus(from, Status.CANCELLED);
				}
			} else
			if("net.talnevik.soundtrackofpes2011.FileDownloader.broadcast.ERROR".equals(action)) {
				if(from != null && from.length() > 0 && cache.contains(from)) {
					cache.setStatus(from, Status.ERROR);
					// Unlike broadcastError(file, message), this sends the message text under the
					// FILE extra, so ERROR receivers read it from there.
					final String message = intent.getStringExtra("net.talnevik.soundtrackofpes2011.extra.ERROR_MESSAGE");
					if(message != null && message.length() > 0) {
						// the error message is sent as the file extra
						final Intent errorIntent = new Intent();
						errorIntent.setAction("net.talnevik.soundtrackofpes2011.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("net.talnevik.soundtrackofpes2011.extra.FILE", message);
						sendBroadcast(errorIntent);
					} else {
						// With no message, the error is still reported, but with an empty FILE
						// extra.
						broadcastError();
					}
				}
			}
		}
	}
	
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			if("net.talnevik.soundtrackofpes2011.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String file = intent.getStringExtra("net.talnevik.soundtrackofpes2011.extra.FILENAME");
				// A deferred load waits for the running save to end, whatever the outcome; saved,
				// cancelled and error all clear the save state and then start it.
				if(file != null && file.equals(savingFile)) {
					// broadcast that the cache map was saved fine
					broadcastCacheSaved(file);
					saving = false;
					savingFile = "";
					// look for pending load events
					if(pendingLoadFile != null && pendingLoadFile.length() > 0) {
						// pendingLoadFile is cleared even when loadCache skips the request because
						// that file is already loading.
						loadCache(pendingLoadFile);
						pendingLoadFile = "";
					}
				}
			} else
			if("net.talnevik.soundtrackofpes2011.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String file = intent.getStringExtra("net.talnevik.soundtrackofpes2011.extra.FILENAME");
				if(file != null && file.equals(savingFile)) {
					// broadcast that the cache map was cancelled
					broadcastCancelled(file);
					saving = false;
					savingFile = "";
					// look for pending load events
					if(pendingLoadFile != null && pendingLoadFile.length() > 0) {
						loadCache(pendingLoadFile);
						pendingLoadFile = "";
					}
				}
			} else
			if("net.talnevik.soundtrackofpes2011.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String file = intent.getStringExtra("net.talnevik.soundtrackofpes2011.extra.FILENAME");
				if(file != null && file.equals(savingFile)) {
					// broadcast the error after saving
					broadcastError();
					saving = false;
					savingFile = "";
					// look for pending load events
					if(pendingLoadFile != null && pendingLoadFile.length() > 0) {
						loadCache(pendingLoadFile);
						pendingLoadFile = "";
					}
				}
			}
		}
	}

	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			if("net.talnevik.soundtrackofpes2011.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String file = intent.getStringExtra("net.talnevik.soundtrackofpes2011.extra.FILENAME");
				if(file != null && file.equals(loadingFile)) {
					loadedFile = file;
					final AudioCacheMap loadedCache = intent.getParcelableExtra("net.talnevik.soundtrackofpes2011.extra.AUDIO_CACHE");
					// The loaded map replaces the whole cache, so every item state held by the
					// previous map is discarded. The new instance carries no listener, so it is
					// reconnected below; without that, status changes would stop being broadcast.
					cache = loadedCache;
					// loadCache already clears a matching pending request when it starts; this
					// covers a request for the same file that was queued while the load was
					// running.
					if(file.equals(pendingLoadFile)) {
						pendingLoadFile = "";
					}
					// connect the status listener to receive the status changes
					cache.setStatusListener(statusRelay);
					// broadcast that the cache map file was loaded
					broadcastCacheLoaded(file);
					loading = false;
					loadingFile = "";
				}
			} else
			if("net.talnevik.soundtrackofpes2011.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String file = intent.getStringExtra("net.talnevik.soundtrackofpes2011.extra.FILENAME");
				if(file != null && file.equals(loadingFile)) {
					// broadcast that the cache map was cancelled
					broadcastCancelled(file);
					loading = false;
					loadingFile = "";
				}
			}else
			if("net.talnevik.soundtrackofpes2011.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String file = intent.getStringExtra("net.talnevik.soundtrackofpes2011.extra.FILENAME");
				if(file != null && file.equals(loadingFile)) {
					// broadcast the error after loading
					broadcastError();
					loading = false;
					loadingFile = "";
				}
			}
		}
	}
	
	/**
	 * Broadcasts this message on cache saver error.
	 */
	final void broadcastError()
	{
		// An empty FILE extra means the file is unknown. Receivers cannot tell which file failed.
		final Intent intent = new Intent();
		// set action
		intent.setAction("net.talnevik.soundtrackofpes2011.AudioCache.broadcast.ERROR");
		// set type and category
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// set file unknown
		intent.putExtra("net.talnevik.soundtrackofpes2011.extra.FILE", "");
		// send the broadcast
		sendBroadcast(intent);
	}
	
	/**
	 * Broadcasts the error message on file error.
	 * 
	 * @param file	unique resource path.
	 * @param message	error message.
	 */
	void broadcastError(final String file, final String message)
	{
		// deleteCachedFile passes the URI here, so FILE carries a URI rather than a local path.
		final Intent intent = new Intent();
		// set action
		intent.setAction("net.talnevik.soundtrackofpes2011.AudioCache.broadcast.ERROR");
		// set type and category
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// set file
		intent.putExtra("net.talnevik.soundtrackofpes2011.extra.ERROR_MESSAGE", message);
		intent.putExtra("net.talnevik.soundtrackofpes2011.extra.FILE", file);
		// send the broadcast
		sendBroadcast(intent);
	}
	
	/**
	 * Broadcasts the status on file path.
	 * @param file	cache file path.
	 * @param status	cache item status.
	 */
	final void broadcastStatusChange(final String file, final Status status)
	{
		final Intent intent = new Intent();
		// set action
		intent.setAction("net.talnevik.soundtrackofpes2011.AudioCache.broadcast.STATUS_CHANGE");
		// set type and category
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// set status and file
		intent.putExtra("net.talnevik.soundtrackofpes2011.extra.STATUS", status.name());
		// The status is sent as its enum name. Receivers can restore it with Status.valueOf.
		intent.putExtra("net.talnevik.soundtrackofpes2011.extra.FILE", file);
		// send the broadcast
		sendBroadcast(intent);
	}
	
	/**
	 * Broadcasts that the cache map was loaded.
	 * @param file	cache file path.
	 */
	void broadcastCacheLoaded(final String file)
	{
		final Intent intent = new Intent();
		// set action
		intent.setAction("net.talnevik.soundtrackofpes2011.AudioCache.broadcast.LOADED");
		// set type and category
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// set file
		intent.putExtra("net.talnevik.soundtrackofpes2011.extra.FILENAME", file);
		// send the broadcast
		sendBroadcast(intent);

	}
	
	/**
	 * Broadcasts that the cache map was saved.
	 * @param file	cache file path.
	 */
	void broadcastCacheSaved(final String file)
	{
		final Intent intent = new Intent();
		// set action
		intent.setAction("net.talnevik.soundtrackofpes2011.AudioCache.broadcast.SAVED");
		// set type and category
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// set file
		intent.putExtra("net.talnevik.soundtrackofpes2011.extra.FILENAME", file);
		// send the broadcast
		sendBroadcast(intent);
	}
	
	/**
	 * Broadcasts that the file is already downloading.
	 * 
	 * @param from	source path.
	 * @param to	static path in the device (can be null).
	 */
	void broadcastDownloading(final String from, final String to)
	{
		final Intent intent = new Intent();
		// set action
		intent.setAction("net.talnevik.soundtrackofpes2011.AudioCache.broadcast.DOWNLOADING");
		// set type and category
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// the file info
		intent.putExtra("net.talnevik.soundtrackofpes2011.extra.FROM_URI", from);
		intent.putExtra("net.talnevik.soundtrackofpes2011.extra.TO_PATH", to);
		// send the broadcast
		sendBroadcast(intent);
	}
	
	/**
	 * Broadcast that the file was already downloaded.
	 * 
	 * @param from	source path.
	 * @param to	static path in the device.
	 * @param play	true if the file should be played when downloaded
	 */
	void broadcastDownloaded(final String from, final String to, final boolean play)
	{
		final Intent intent = new Intent();
		// set action
		intent.setAction("net.talnevik.soundtrackofpes2011.AudioCache.broadcast.DOWNLOADED");
		// set type and category
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// the file info
		intent.putExtra("net.talnevik.soundtrackofpes2011.extra.FROM_URI", from);
		intent.putExtra("net.talnevik.soundtrackofpes2011.extra.TO_PATH", to);
		// send the autoplay message
		intent.putExtra("net.talnevik.soundtrackofpes2011.extra.AUTOPLAY", play);
		// send the broadcast
		sendBroadcast(intent);
	}	
	
	/**
	 * Broadcast that the file is already cached.
	 * 
	 * @param uri	unique resource identifier.
	 * @param path	cached file path.
	 * @param autoplay	true if the file should be played when downloaded
	 */
	void broadcastCached(final String uri, final String path, final boolean autoplay)
	{
		final Intent intent = new Intent();
		// set action
		intent.setAction("net.talnevik.soundtrackofpes2011.AudioCache.broadcast.ALREADY_IN_CACHE");
		// set type and category
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// the file info
		intent.putExtra("net.talnevik.soundtrackofpes2011.extra.FROM_URI", uri);
		intent.putExtra("net.talnevik.soundtrackofpes2011.extra.TO_PATH", path);
		// the autoplay flag
		intent.putExtra("net.talnevik.soundtrackofpes2011.extra.AUTOPLAY", autoplay);
		// send the broadcast
		sendBroadcast(intent);
	}
	
	/**
	 * Save the current audio cache on a file.
	 * 
	 * @param filename	file path to save the map to.
	 */
	final void saveCache(final String filename)
	{
		// A save of the file already being saved is skipped. A save to a different name replaces
		// savingFile, so only the newer save's reply is handled. The cast holds because every
		// value this class assigns to cache is an AudioCacheMap.
		if(filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFile)) {
			final Intent serviceIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
			// the cache is the intent extra
			serviceIntent.putExtra("net.talnevik.soundtrackofpes2011.extra.AUDIO_CACHE", (AudioCacheMap)cache);
			// the filename
			serviceIntent.putExtra("net.talnevik.soundtrackofpes2011.extra.FILENAME", filename);
			// The in-flight state is recorded before the saver starts so that its reply can be
			// matched against savingFile.
			saving = true;
			savingFile = filename;
			// start the service
			startService(serviceIntent);
		}
	}
	
	/**
	 * Loads the current audio cache from a file.
	 * 
	 * @param filename	file path to load the map from.
	 */
	final void loadCache(final String filename)
	{
		// No load starts once onDestroy has cleared cache. A repeated request for the file already
		// loading is ignored. While a save runs, the load is deferred; the saver's reply starts it.
		if(filename != null && filename.length() > 0 && cache != null && !filename.equals(loadingFile)) {
			if(saving) {
				pendingLoadFile = filename;
				return;
			}
			final Intent serviceIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
			// specify the filename
			serviceIntent.putExtra("net.talnevik.soundtrackofpes2011.extra.FILENAME", filename);
			loading = true;
			loadingFile = filename;
			// start the service
			startService(serviceIntent);
			// A deferred request for this same file is used up once the load starts.
			if(filename.equals(pendingLoadFile)) {
				pendingLoadFile = "";
			}
		}
	}
	
	// Implementation of the AudioCacheStore interface
	// Forwards the calls to the internal cache map instance.
	
	/**
	 * Returns the cache folder fully qualified path.
	 */
	@Override
	public final String getCacheDirectory()
	{
		// Every forwarder below returns a neutral default (empty string, false, NONE or an empty
		// item) when cache is null, which is the case after onDestroy.
		return cache != null ? cache.getCacheDirectory() : "";
	}
	
	/**
	 * Retrieves a copy of the item from the cache.
	 * 
	 * @param uri	unique resource identifier.
	 */
	@Override
	public final CacheItem getItem(final String uri)
	{
		return cache != null ? cache.getItem(uri) : CacheItem.empty();
	}
	
	/**
	 * Set the cache item progress.
	 * @param uri	unique resource identifier.
	 * @param progress	cache item progress.
	 */
	@Override
	public final void setProgress(final String uri, final int progress)
	{
		if(cache != null) {
			cache.setProgress(uri, progress);
		}
	}
	
	@Override
	public final void setProgressAndStatus(final String uri, final int progress, final Status status)
	{
		if(cache != null) {
			cache.setProgressAndStatus(uri, progress, status);
		}
	}
	
	/**
	 * Set the new cached file path.
	 * @param uri	unique resource identifier.
	 * @param path	new cached file path.
	 */
	@Override
	public final void setFilePath(final String uri, final String path)
	{
		if(cache != null) {
			cache.setFilePath(uri, path);
		}
	}
	
	/**
	 * Change the cached status.
	 * @param uri	unique resource identifier.
	 * @param status	new status for the file.
	 */
	@Override
	public final void setStatus(final String uri, final Status status)
	{
		if(cache != null) {
			cache.setStatus(uri, status);
		}
	}
	
	/**
	 * Mark the end of the download.
	 * @param uri	unique resource identifier.
	 * @param finished	flag to set.
	 */
	@Override
	public final void setFinished(final String uri, final boolean finished)
	{
		if(cache != null) {
			cache.setFinished(uri, finished);
		}
	}
	
	/**
	 * Sets the listener notified of the cache status changes.
	 *
	 * @param statusListener	StatusListener reference.
	 */
	@Override
	public final void setStatusListener(final AudioCacheStore.StatusListener statusListener)
	{
		// The listener is kept on the service, not on the map. statusRelay relays to it, so it
		// stays connected when a loaded map replaces the cache.
		this.statusListener = statusListener;
	}
	
	/**
	 * Check if an item is in the cache.
	 * @param uri	unique resource identifier.
	 * @return	true, if so.
	 */
	@Override
	public final boolean contains(final String uri)
	{
		return (cache != null) ? cache.contains(uri) : false;
	}
	
	/**
	 * Check if the resource is cached.
	 * @param uri	unique resource identifier.
	 * @return	true, if so.
	 */
	@Override
	public final boolean isCached(final String uri)
	{
		return (cache != null) ? cache.isCached(uri) : false;
	}
	
	/**
	 * Retrieves the status of the cached file.
	 * @param uri	unique resource identifier.
	 * @return	status of the item.
	 */
	@Override
	public final Status getStatus(final String uri)
	{
		return (cache != null) ? cache.getStatus(uri) : Status.NONE;
	}
	
	/**
	 * Retrieves the complete cached file path associated with this resource.
	 * @param uri	unique resource identifier.
	 * @return	cached file path.
	 */
	@Override
	public final String getFilePath(final String uri)
	{
		return (cache != null) ? cache.getFilePath(uri) : "";
	}
	/**
	 * Retrieves just the name and the extension of the file
	 * associated with this uri.
	 * @param uri	unique resource identifier.
	 * @return name and extension of the cached file.
	 */
	@Override
	public final String getFileName(final String uri)
	{
		return (cache != null) ? cache.getFileName(uri) : "";
	}
	/**
	 * Retrieves the complete cached temporary file path associated with this resource.
	 * @param uri	unique resource identifier.
	 * @return	cached temporary file path.
	 */
	@Override
	public final String getTempPath(final String uri)
	{
		return (cache != null) ? cache.getTempPath(uri) : "";
	}
	
	/**
	 * Starts the download of the resource, unless it is already cached
	 * and no download is forced.
	 * 
	 * @param uri	unique resource identifier.
	 * 
	 * @return	true if the file is already cached or the download was started.
	 */
	public final boolean startDownload(final String uri, final boolean forceDownload, final boolean autoplay)
	{
		boolean started = false;
		// Returns false and changes nothing for a null or empty URI or when there is no cache.
		if(cache != null && uri != null && uri.length() > 0) {
			// check for cache (only if not forcing a download)
			if(forceDownload == false && cache.isCached(uri)) {
				final String filePath = cache.getFilePath(uri);
				final File file = new File(filePath);
				if(file.exists()) {
					// The item becomes READY and the cached broadcast replaces any download, so
					// true is returned without starting the downloader.
					cache.setStatus(uri, Status.READY);
					// broadcast the result
					broadcastCached(uri, filePath, autoplay);
					return true;
				}
			}
			// When offline nothing is queued and the item's status is left as it was; false is
			// returned.
			if(ConnectivityChecker.isAvailable()) {
				// no matter what the status was immediately marks the item as queued
				cache.setStatus(uri, Status.QUEUED);
				final File cacheDir = new File(cache.getCacheDirectory());
				// The result of mkdirs is ignored; it is also false when the folder already
				// exists.
				cacheDir.mkdirs();
				final String file = cache.getTempPath(uri);
				// The item's path becomes the temporary path before the download starts. TO_PATH
				// is read back from the map so that the downloader and the map agree on it.
				cache.setFilePath(uri, file);
				// create the intent and specify the parameters as extra
				final Intent serviceIntent = new Intent(AudioCacheService.this, FileDownloader.class);
				serviceIntent.putExtra("net.talnevik.soundtrackofpes2011.extra.FROM_URI", uri);
				serviceIntent.putExtra("net.talnevik.soundtrackofpes2011.extra.TO_PATH", cache.getFilePath(uri));
				// request only audio files
				serviceIntent.putExtra("net.talnevik.soundtrackofpes2011.extra.ACCEPT_HEADER", "audio/*");
				serviceIntent.putExtra("net.talnevik.soundtrackofpes2011.extra.AUTOPLAY", autoplay);
				serviceIntent.putExtra("net.talnevik.soundtrackofpes2011.extra.OVERWRITE", false);
				// do not accept html files
				final ArrayList<String> unacceptableMimes = new ArrayList<String>();
				unacceptableMimes.add("text/html");
				serviceIntent.putStringArrayListExtra("net.talnevik.soundtrackofpes2011.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimes);
				// start the service
				startService(serviceIntent);
				started = true;
			}
		}
		return started;
	}
	
	/**
	 * Deletes the cached file of the resource.
	 * @param uri	unique resource identifier.
	 * @return	true if the resource is cached and the deletion was handled.
	 */
	public final boolean deleteCachedFile(final String uri)
	{
		boolean handled = false;
		// Returns false without touching anything for an empty URI, or when there is no cache.
		if(cache != null && uri != null && uri.length() > 0) {
			if(cache.isCached(uri)) {
				// True as soon as the item is cached, even if it has no path and nothing is
				// deleted.
				handled = true;
				final String path = cache.getFilePath(uri);
				if(path != null && path.length() > 0) {
					final File file = new File(path);
					if(file.exists()) {
						// Deletion runs in the background; the item state and the broadcasts are
						// updated only in the callback.
						final FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() { 
							// create a separate inner-class to handle just the
							// result of the file deletion

							@Override
							public final void onResult(final boolean deleted) {
								// The service may have been destroyed while the file was deleted.
								if(cache == null) {
									return;
								}
								if(deleted) {
									// After a deletion the item is unfinished but READY, the same
									// state a missing file leaves below.
									cache.setFinished(uri, false);
									cache.setStatus(uri, Status.READY);
									// broadcast the result
									broadcastDeleted(uri, path);
								} else {
									// The error carries the URI as FILE and the local path only
									// inside the message.
									final String message = getString(R.string.unable_to_delete_file, path);
									broadcastError(uri, message);
								}
							}
						});
						// delete the file in the background
						deleteTask.execute(path);
					} else {
						// if the file does not exist, deletion is considered successful
						cache.setFinished(uri, false);
						// A file that is already gone is treated as deleted, but no DELETED
						// broadcast is sent.
						cache.setStatus(uri, Status.READY);
					}
				}
			}
		}
		return handled;
	}
	
	/**
	 * Broadcasts the status on file cancellation.
	 * @param path	cache file path.
	 */
	final void broadcastCancelled(final String path)
	{
		final Intent intent = new Intent();
		// set action
		intent.setAction("net.talnevik.soundtrackofpes2011.AudioCache.broadcast.CANCELLED");
		// set type and category
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// set file
		intent.putExtra("net.talnevik.soundtrackofpes2011.extra.FILENAME", path);
		// send the broadcast
		sendBroadcast(intent);
	}
	
	/**
	 * Broadcasts the status on file deletion.
	 * @param uri	unique resource identifier.
	 * @param path	file path to broadcast.
	 */
	void broadcastDeleted(final String uri, final String path)
	{
		final Intent intent = new Intent();
		// set action
		intent.setAction("net.talnevik.soundtrackofpes2011.AudioCache.broadcast.DELETED");
		// set type and category
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// set status and file
		intent.putExtra("net.talnevik.soundtrackofpes2011.extra.FROM_URI", uri);
		intent.putExtra("net.talnevik.soundtrackofpes2011.extra.TO_PATH", path);
		// send the broadcast
		sendBroadcast(intent);
	}
	
	// Implementation of the Service class interface.
	
	/**
	 * Implements the Service method to create a client binder
	 */
	@Override
	public IBinder onBind(final Intent intent) {
		// Each bind gets its own binder wrapping this service.
		return new LocalBinder<>(this);
	}
	
	/**
	 * Implements the Service method to unbind a client binder
	 */
	@Override
	public boolean onUnbind(final Intent intent) {
		// Returning true makes the system call onRebind for clients that bind again later.
		return true;
	}
	
	/**
	 * Initializes the cache map and registers the receivers.
	 */
	@Override
	public void onCreate()
	{		
		ConnectivityChecker.init(this);
		// A null or EMPTY cache is replaced with a fresh map, so the forwarders always have a real
		// map after creation.
		if(cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}
		
		// The relay must exist before it is attached to the cache below. It broadcasts every
		// status change and then passes it on to the listener set through setStatusListener.
		this.statusRelay = new AudioCacheStore.StatusListener() {
			@Override
			public final void onStatusChanged(final String uri, final Status status) {
				// broadcast that the cache status has changed
				broadcastStatusChange(uri, status);
				// propagate this event to potentially connected listener
				if(statusListener != null) {
					statusListener.onStatusChanged(uri, status);
				}
			}
		};
		
		// connect the status listener to receive the status changes
		cache.setStatusListener(statusRelay);
		
		// create the FileDownloaderReceiver and the intent filter if not present
		if(downloaderReceiver == null) {
			// register to receive the download completion
			final IntentFilter downloaderFilter = new IntentFilter("net.talnevik.soundtrackofpes2011.FileDownloader.broadcast.DOWNLOADED");
			// register to receive the downloading status
			downloaderFilter.addAction("net.talnevik.soundtrackofpes2011.FileDownloader.broadcast.DOWNLOADING");
			// register to receive the cancelled status
			downloaderFilter.addAction("net.talnevik.soundtrackofpes2011.FileDownloader.broadcast.CANCELLED");
			// register to receive the error status
			downloaderFilter.addAction("net.talnevik.soundtrackofpes2011.FileDownloader.broadcast.ERROR");
			// added the category
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			// instantiate the receiver
			downloaderReceiver = new FileDownloaderReceiver();
			// make sure the receiver was built fine
			if(downloaderReceiver != null) {
				// Each receiver is registered only once; the null checks keep a repeated onCreate
				// from registering it twice.
				registerAppReceiver(downloaderReceiver, downloaderFilter);
			}
		}
		// create the AudioCacheSaverReceiver and the intent filter if not present
		if(saverReceiver == null) {
			// register to receive the save process result
			final IntentFilter saverFilter = new IntentFilter("net.talnevik.soundtrackofpes2011.AudioCacheSaver.broadcast.SAVED");
			// register to receive the cancellation status
			saverFilter.addAction("net.talnevik.soundtrackofpes2011.AudioCacheSaver.broadcast.CANCELLED");
			// register to receive the error code
			saverFilter.addAction("net.talnevik.soundtrackofpes2011.AudioCacheSaver.broadcast.ERROR");
			// added the category
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			// instantiate the receiver
			saverReceiver = new AudioCacheSaverReceiver();
			// make sure the receiver was built fine
			if(saverReceiver != null) {
				registerAppReceiver(saverReceiver, saverFilter);
				// The save state is reset only when the receiver is newly registered, so no stale
				// savingFile blocks a new save.
				saving = false;
				savingFile = "";
			}
		}
		// create the AudioCacheLoaderReceiver and the intent filter if not present
		if(loaderReceiver == null) {
			// register to receive the load process result
			final IntentFilter loaderFilter = new IntentFilter("net.talnevik.soundtrackofpes2011.AudioCacheLoader.broadcast.LOADED");
			// register to receive the cancellation status
			loaderFilter.addAction("net.talnevik.soundtrackofpes2011.AudioCacheLoader.broadcast.CANCELLED");
			// register to receive the error code
			loaderFilter.addAction("net.talnevik.soundtrackofpes2011.AudioCacheLoader.broadcast.ERROR");
			// added the category
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			// instantiate the receiver
			loaderReceiver = new AudioCacheLoaderReceiver();
			// make sure the receiver was built fine
			if(loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, loaderFilter);
				// The load state is reset for the same reason, so no stale loadingFile blocks a
				// new load.
				loading = false;
				loadingFile = "";
			}
		}
	}
	
	/**
	 * Registers a receiver that only accepts broadcasts sent from this application.
	 *
	 * @param receiver	receiver to register.
	 * @param filter	intent filter of the receiver.
	 */
	private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter)
	{
		// From Android 13, a receiver registered at runtime must declare whether it is exported.
		// NOT_EXPORTED keeps other apps from sending to these receivers.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}
	
	/**
	 * Unregisters the receivers and saves the cache map.
	 */
	@Override
	public void onDestroy()
	{
		// unregister the AudioCacheService downloader receiver
		if(downloaderReceiver != null) {
			// Receivers are unregistered before the final save, so the saver's reply to it is
			// never handled by this instance.
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		// unregister the AudioCacheService saver receiver
		if(saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			// Clearing savingFile first keeps saveCache from skipping loadedFile as a duplicate.
			// If no cache file was ever loaded, loadedFile is empty and nothing is saved.
			savingFile = "";
		}
		// unregister the AudioCacheService loader receiver
		if(loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}
		// on destruction, save the cache map
		saveCache(loadedFile);
		// disconnect the status listener
		if(cache != null) {
			// The listener is detached before the map is released so that later changes on the map
			// do not broadcast through a destroyed service.
			cache.setStatusListener(null);
		}
		// release the cache
		cache = null;
	}
	
	/**
	 * Override service-start to handle the incoming intent of downloading a file.
	 * 
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) 
	{
		// Start intents are expected to carry one of the actions below; any other action is
		// ignored.
		final String action = intent.getAction();
		if(action.equals("net.talnevik.soundtrackofpes2011.AudioCache.action.START")) {
			// nothing to do
		} else if(action.equals("net.talnevik.soundtrackofpes2011.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("net.talnevik.soundtrackofpes2011.extra.FILENAME");
			if(filename == null || filename.length() == 0) {
				// Save and load fall back to the same default name, so a save and a load without
				// FILENAME use the same file.
				filename = "net.talnevik.soundtrackofpes2011_cache.dat";
			}
			saveCache(filename);
		} else if(action.equals("net.talnevik.soundtrackofpes2011.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("net.talnevik.soundtrackofpes2011.extra.FILENAME");
			if(filename == null || filename.length() == 0) {
				filename = "net.talnevik.soundtrackofpes2011_cache.dat";
			}
			loadCache(filename);
		} else if(action.equals("net.talnevik.soundtrackofpes2011.AudioCache.action.SET_ITEM")) {
			// nothing to do
		} else if(action.equals("net.talnevik.soundtrackofpes2011.AudioCache.action.DOWNLOAD")) {
			final String uri = intent.getStringExtra("net.talnevik.soundtrackofpes2011.extra.FROM_URI");
			// The OVERWRITE extra of this command controls whether a cached copy is bypassed.
			final boolean forceDownload = intent.getBooleanExtra("net.talnevik.soundtrackofpes2011.extra.OVERWRITE", false);
			final boolean autoplay = intent.getBooleanExtra("net.talnevik.soundtrackofpes2011.extra.AUTOPLAY", false);
			// start the download and in case broadcast that
			// the file is already cached and should be ready to play
			startDownload(uri, forceDownload, autoplay);
		} else if(action.equals("net.talnevik.soundtrackofpes2011.AudioCache.action.DELETE")) {
			final String uri = intent.getStringExtra("net.talnevik.soundtrackofpes2011.extra.FROM_URI");
			// The result is ignored; an unhandled delete produces no broadcast.
			deleteCachedFile(uri);
		}
		
		// do not restart the service if it gets killed
		return START_NOT_STICKY;
	}
}

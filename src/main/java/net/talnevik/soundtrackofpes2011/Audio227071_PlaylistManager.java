/*
 * Runs playlist jobs on a background worker: LOAD reads a saved playlist file, EXPAND builds a
 * full playlist from the last one plus string-array resources, and SAVE writes the last playlist
 * to a private file. Each job reports its outcome by broadcast. Every status change goes both to a
 * volatile field and to shared preferences, so the static helpers can report progress from any
 * context. The static lastPlaylist passes a result from one job to the next: LOAD or EXPAND sets
 * it, and EXPAND and SAVE read it. CANCEL is caught in onStartCommand on the main thread, so it
 * reaches a job that is already running on the worker.
 */
package net.talnevik.soundtrackofpes2011;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import net.talnevik.soundtrackofpes2011.Playlist.PlaylistExpander;
import net.talnevik.soundtrackofpes2011.Playlist.PlaylistFile;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio227071_PlaylistManager extends IntentService
{
	/**
	 * Shared by every instance of the service. A successful LOAD or EXPAND replaces it, and EXPAND
	 * and SAVE use whatever it holds when they start.
	 */
	static private Playlist lastPlaylist;

	/**
	 * Mirrors the last value passed to setStatus. Error broadcasts and onDestroy read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL in onStartCommand on the main thread and read on the worker thread,
	 * which is why it is volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the file and the expander of the current job so that onStartCommand and onDestroy can
	 * cancel them.
	 */
	private volatile PlaylistFile playlistFile;
	private volatile PlaylistExpander playlistExpander;

	public Audio227071_PlaylistManager()
	{
		super("Audio227071_PlaylistManager");
	}

	static Playlist getLastPlaylist()
	{
		return lastPlaylist;
	}

	/**
	 * Returns a playlist only when the read neither finishes early nor fails and the file is
	 * recent enough. For example, with maxAge 86400000 and a file modified 90000000 ms ago, age
	 * exceeds maxAge, so the status becomes STALE and the method returns null. A maxAge of zero or
	 * less turns off the age check.
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxAge)
	{
		Playlist playlist = null;

		// Read file
		playlistFile = new PlaylistFile();
		if (playlistFile != null)
		{
			try
			{
				// Taken before the read, so time spent reading does not count toward the file's
				// age.
				long now = System.currentTimeMillis();

				playlistFile.read(this, playlistFileName);

				// In this case the status stays LOADING, as the caller set it, and the method
				// returns null.
				if (playlistFile.isFinished() ||
					playlistFile.state == PlaylistFile.FileState.FAILED)
				{
					playlist = null;
				}
				else
				{
					long age = now - playlistFile.lastModified;
					// A negative age, meaning a modification time in the future, is also treated
					// as stale.
					if (maxAge > 0 && (age < 0 || age > maxAge))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = new Playlist(playlistFile, this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// Caught before IOException because FileNotFoundException is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the persisted status, so callers can check progress without a reference to the
	 * service. Returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPreferences =
			context.getSharedPreferences("net.talnevik.soundtrackofpes2011.Audio227071.PlaylistManager",
										 Context.MODE_PRIVATE);
		if (sharedPreferences != null &&
			sharedPreferences.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(
				sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * The error broadcast always carries the current status name. The file name and playlist id
	 * are added only when they are non-null.
	 */
	private void sendErrorBroadcast(String playlistFileName, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("net.talnevik.soundtrackofpes2011.Audio227071.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("net.talnevik.soundtrackofpes2011.PlaylistManager.extra.STATUS", status.name());
		if (playlistFileName != null)
		{
			broadcastIntent.putExtra("net.talnevik.soundtrackofpes2011.PlaylistManager.extra.FILENAME", playlistFileName);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra("net.talnevik.soundtrackofpes2011.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

	static void setLastPlaylist(Playlist playlist)
	{
		lastPlaylist = playlist;
	}

	/**
	 * Fails at once with ERROR_SAVING when the playlist is null or the file name is null or empty.
	 * Otherwise it writes through openFileOutput in private mode and broadcasts PLAYLIST_SAVED
	 * only after the stream has been flushed and closed.
	 */
	private void savePlaylist(Playlist playlist, String playlistFileName)
	{
		if (playlist == null ||
			playlistFileName == null || "".equals(playlistFileName))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(playlistFileName, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);

			playlistFile = new PlaylistFile(playlist);

			try
			{
				if (playlistFile != null)
				{
					playlistFile.state = PlaylistFile.FileState.SAVING;

					DataOutputStream dos = null;

					try
					{
						dos = new DataOutputStream(
							new BufferedOutputStream(
								openFileOutput(playlistFileName, MODE_PRIVATE)));

						playlistFile.write(dos);

						playlistFile.state = PlaylistFile.FileState.SAVED;
					}
					catch (IOException e)
					{
						// The file is marked FAILED and the exception rethrown, so the outer catch
						// sets ERROR_SAVING and sends the error broadcast.
						playlistFile.state = PlaylistFile.FileState.FAILED;
						throw e;
					}
					finally
					{
						if (dos != null)
						{
							// Flush and close failures also reach the outer catch and count as a
							// failed save; the stream is closed even when the flush fails.
							try
							{
								dos.flush();
							}
							finally
							{
								dos.close();
							}
						}
					}

					// OK
					setStatus(PlaylistStatus.SAVED);

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("net.talnevik.soundtrackofpes2011.Audio227071.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("net.talnevik.soundtrackofpes2011.PlaylistManager.extra.FILENAME", playlistFileName);
					sendBroadcast(broadcastIntent);
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				sendErrorBroadcast(playlistFileName, null);
			}
		}
	}

	/**
	 * commit() writes synchronously, so readStatus sees the new value as soon as this method
	 * returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences sharedPreferences =
			getSharedPreferences("net.talnevik.soundtrackofpes2011.Audio227071.PlaylistManager",
									  MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING ||
			   status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING ||
			   status == PlaylistStatus.EXPANDING;
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Only run if we receive an Intent object.
		if (intent != null)
		{
			// Get the Intent action.
			String action = intent.getAction();

			// LOAD sets the status to LOADING before it validates anything, so
			// isLoadingOrExpanding reports true right away.
			if ("net.talnevik.soundtrackofpes2011.Audio227071.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				String playlistFileName =
					intent.getStringExtra("net.talnevik.soundtrackofpes2011.PlaylistManager.extra.FILENAME");
				// When the extra is absent, the default is one day (86400000 ms).
				long maxAge =
					intent.getLongExtra("net.talnevik.soundtrackofpes2011.PlaylistManager.extra.MAX_AGE_MILLISECS",
										86400000L);

				if (playlistFileName == null || "".equals(playlistFileName))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(playlistFileName, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(playlistFileName, maxAge);

					// && binds tighter than ||, so any one of three things counts as a cancel: the
					// flag, a finished file, or a cancelled expander. The expander may be left
					// over from an earlier EXPAND in this same instance.
					if (cancelled ||
						playlistFile != null &&
						playlistFile.isFinished() ||
						playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(playlistFileName, null);
					}
					else if (playlist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("net.talnevik.soundtrackofpes2011.Audio227071.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Stored before the broadcast, so receivers can call getLastPlaylist as
						// soon as they get it.
						setLastPlaylist(playlist);
						broadcastIntent.putExtra("net.talnevik.soundtrackofpes2011.PlaylistManager.extra.FILENAME", playlistFileName);

						sendBroadcast(broadcastIntent);
					}
					else
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("net.talnevik.soundtrackofpes2011.Audio227071.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Carries the reason, such as STALE, NOT_FOUND or ERROR_LOADING, or
						// LOADING when the file failed or finished early.
						broadcastIntent.putExtra("net.talnevik.soundtrackofpes2011.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("net.talnevik.soundtrackofpes2011.PlaylistManager.extra.FILENAME", playlistFileName);

						sendBroadcast(broadcastIntent);
					}
				}
			}
			else if ("net.talnevik.soundtrackofpes2011.Audio227071.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				String encodedPlaylistId = null;
				// Copied to a local so that a LOAD that replaces the static field cannot change
				// the input in the middle of this run.
				Playlist encodedPlaylist = lastPlaylist;
				if (encodedPlaylist != null)
				{
					encodedPlaylistId = encodedPlaylist.playlistId;

					int fileNamesId =
						intent.getIntExtra("net.talnevik.soundtrackofpes2011.PlaylistManager.extra.FILES_RES_ID", 0);
					int trackNamesId =
						intent.getIntExtra("net.talnevik.soundtrackofpes2011.PlaylistManager.extra.TITLES_RES_ID", 0);
					int trackDescriptionsId =
						intent.getIntExtra("net.talnevik.soundtrackofpes2011.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesId =
						intent.getIntExtra("net.talnevik.soundtrackofpes2011.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					String playlistFileName =
						intent.getStringExtra("net.talnevik.soundtrackofpes2011.PlaylistManager.extra.FILENAME");

					// A null file name passes this test. If the flag is set, the later
					// savePlaylist call then rejects it with ERROR_SAVING and an error broadcast.
					boolean saveAfterExpanding =
						!"".equals(playlistFileName) && (
							intent.getBooleanExtra("net.talnevik.soundtrackofpes2011.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
												   false));

					Playlist playlist = null;

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// The expander is cleared so the cancel check below cannot send a second
						// cancel broadcast.
						sendErrorBroadcast(null, encodedPlaylist.playlistId);
						// An earlier run's expander, cancelled too, must not report it again below.
						playlistExpander = null;
					}
					else if (encodedPlaylist == null)
					{
						// !See above
					}
					else
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// Replaces any earlier expander, so a CANCEL arriving now reaches this
							// one.
							playlistExpander = new PlaylistExpander(encodedPlaylist.playlistId,
																	encodedPlaylist.title);
							if (playlistExpander != null)
							{
								// Load the string arrays from resources
								String[] fileNames = resources.getStringArray(fileNamesId);
								String[] trackNames = resources.getStringArray(trackNamesId);
								String[] trackDescriptions =
									resources.getStringArray(trackDescriptionsId);
								String[] trackTypes = resources.getStringArray(trackTypesId);

								// Expand encoded Playlist data and build working string data
								playlistExpander.folder = encodedPlaylist.folder;
								playlistExpander.titlesSpec = encodedPlaylist.titlesSpec;
								playlistExpander.filesSpec = encodedPlaylist.filesSpec;
								playlistExpander.typesSpec = encodedPlaylist.typesSpec;
								// The encoded specs must be copied onto the expander before expand
								// runs, and build then produces the finished playlist.
								playlist =
									playlistExpander.
										expand(fileNames, trackNames,
											   trackDescriptions, trackTypes).
										build();
							}
						}
					}

					// Checked before the result, so a cancelled expansion is reported as cancelled
					// even if build returned a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, encodedPlaylistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.
								setAction("net.talnevik.soundtrackofpes2011.Audio227071.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							setLastPlaylist(playlist);
							broadcastIntent.
								putExtra("net.talnevik.soundtrackofpes2011.PlaylistManager.extra.PLAYLIST_ID",
										 playlist.playlistId);

							sendBroadcast(broadcastIntent);
						}

						// The save happens after the EXPANDED broadcast, so that broadcast is sent
						// before any saved or error broadcast from the save.
						if (saveAfterExpanding)
						{
							savePlaylist(playlist, playlistFileName);
						}
					}
					else if (!cancelled)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, encodedPlaylistId);
					}
				}
				else
				{
					// With no playlist to expand, the error broadcast carries neither a file name
					// nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			}
			else if ("net.talnevik.soundtrackofpes2011.Audio227071.PlaylistManager.action.SAVE".equals(action))
			{
				// Saves whatever lastPlaylist holds. A null playlist leads to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(lastPlaylist,
							 intent.getStringExtra("net.talnevik.soundtrackofpes2011.PlaylistManager.extra.FILENAME"));
			}
			else if ("net.talnevik.soundtrackofpes2011.Audio227071.PlaylistManager.action.CANCEL".equals(action))
			{
				// Handled in: onStartCommand()
			}
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

	}

	/**
	 * Called when the service is no longer used and is being destroyed.
	 */
	@Override
	public void onDestroy()
	{
		// Request cancel file I/O
		if (status != PlaylistStatus.SAVING &&
			playlistFile != null &&
			(playlistFile.state == PlaylistFile.FileState.LOADING ||
			 playlistFile.state == PlaylistFile.FileState.SAVING))
		{
			// This is skipped while the status is SAVING, so a save that is in progress is not
			// marked cancelled at teardown.
			playlistFile.state = PlaylistFile.FileState.CANCELLED;
		}

		// Cancel expansion
		if (playlistExpander != null &&
			(playlistExpander.expanderState == PlaylistExpander.ExpanderState.PENDING ||
			 playlistExpander.expanderState == PlaylistExpander.ExpanderState.RUNNING))
		{
			// Cancelled only while the expander is PENDING or RUNNING, so a completed expansion is
			// left alone.
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Runs on the main thread for each start request before the intent is queued, which lets
	 * CANCEL act on the job the worker is running now.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if ("net.talnevik.soundtrackofpes2011.Audio227071.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;

				if (playlistFile != null)
				{
					playlistFile.state = PlaylistFile.FileState.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}

				stopSelf();
			}
		}

		// The CANCEL intent is still queued, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}

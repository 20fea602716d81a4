/*
 * Loads, expands and saves playlists one request at a time on the IntentService worker thread, and
 * the action of each queued intent chooses the branch in onHandleIntent. Each step records a
 * LoadStatus both in a volatile field and in private SharedPreferences, so other components can
 * poll progress through the static status helpers without binding to the service. Results go out
 * as local broadcasts carrying the file name, the playlist id or the status name. The loaded or
 * expanded playlist is kept in a static field, and expanding or saving works on whatever playlist
 * an earlier load or setCurrentPlaylist left there. Cancel requests skip the queue in
 * onStartCommand and flag the running loader or expander directly.
 */
package com.solmevio.matty;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1590740263_b20d49e8dd_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance; a successful load or expansion and
	 * setCurrentPlaylist write it, and expand and save read it.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread, and both sides read and write them.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	/**
	 * Nothing in this class resets this flag, so after a cancel request it stays true for the rest
	 * of this service instance.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Also names the SharedPreferences file that holds the status, so getStatus and putStatus
	 * share this one name.
	 */
	private static final String PLAYLISTMANAGER_IDENTIFIER = "com.solmevio.matty.Audioplayer_1590740263_b20d49e8dd.PlaylistManager";
	private static final String ACTION_PREFIX = PLAYLISTMANAGER_IDENTIFIER + ".";
	private static final String BROADCAST_PREFIX = PLAYLISTMANAGER_IDENTIFIER + ".broadcast.";

	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String STATUS_TAG = "STATUS";
	
	private static final String EXTRA_PREFIX = "com.solmevio.matty.PlaylistManager.extra.";
	
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	
	public Audioplayer_1590740263_b20d49e8dd_PlaylistManager() {
		super("Audioplayer_1590740263_b20d49e8dd_PlaylistManager");
	}

	/**
	 * Passing the returned intent to startService queues a load of the named file, and
	 * onHandleIntent reads both extras back.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1590740263_b20d49e8dd_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A maximum age of 0 accepts the loaded data whatever its age
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * 
	 * @param fileName - name of the playlist file
	 * @param maxAgeMillisecs - maximum accepted age of the loaded data, 0 or less accepts any age
	 * @return the loaded playlist, or null
	 */
	private Playlist load(String fileName, long maxAgeMillisecs) {
		
		// The loader is kept in the field so that onStartCommand and onDestroy can send it a
		// CANCEL command from the main thread while this read blocks the worker thread.
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				long start = System.currentTimeMillis();
		
				loader.load(this, fileName);
				// A cancelled read leaves status at LOADING and returns null, and onHandleIntent
				// then counts it as a cancellation. A read that failed sets ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Age runs from when the file was saved to when this read began, and a
					// negative difference (saved time after the start) also counts as stale.
					// Example: with a maximum of 86400000 and a save 90000000 ms before the start,
					// diff exceeds the maximum, so status becomes STALE and null is returned.
					long diff = start - loader.savedTimeMillis;
					if (maxAgeMillisecs > 0) {
						if ((diff < 0) || (diff > maxAgeMillisecs)) {
							setStatus(LoadStatus.STALE);
							return playlist;
						}
					}
					playlist = loader.getPlaylist(this);
					setStatus(LoadStatus.FRESH);
					// AudioService receives the playlist before onHandleIntent stores it in
					// currentPlaylist and broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
				} else if (loader.hasFailed()) {
					setStatus(LoadStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// A null result with NOT_FOUND, STALE or ERROR_LOADING makes onHandleIntent send
				// PLAYLIST_NOT_LOADED carrying that status.
				setStatus(LoadStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Reads the last status that setStatus persisted, so it works from any component's context
	 * even when the service isn't running; if no status was ever stored it returns UNKNOWN.
	 */
	static LoadStatus getStatus(ContextWrapper contextWrapper) {
		LoadStatus status = LoadStatus.UNKNOWN;
		SharedPreferences sp = contextWrapper.getSharedPreferences(PLAYLISTMANAGER_IDENTIFIER, MODE_PRIVATE);

		if (sp != null) {
			if (sp.contains(STATUS_TAG)) {
				status = LoadStatus.valueOf(sp.getString(STATUS_TAG, LoadStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * Builds the same string as ACTION_PREFIX.
	 */
	public static String getActionPrefix() {
		return PLAYLISTMANAGER_IDENTIFIER + ".";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void save(Playlist playlist, String filename) {
		
		// A null playlist or a null or empty name fails at once with ERROR_SAVING and an error
		// broadcast; otherwise the status moves from SAVING to SAVED or ERROR_SAVING.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(LoadStatus.SAVING);
		
		// The save loader replaces any load loader in the field, and while status is SAVING,
		// onDestroy leaves it running.
		loader = new Playlist.PlaylistLoader(playlist);
		
		if (loader == null) {
			return;
		}

		try {
			loader.save(this, filename);
			setStatus(LoadStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(filename, null);			
		}
	}
	
	private void setStatus(LoadStatus status) {
		// The field and the stored value are updated together; broadcastError reads the field, so
		// callers set the failure status before they broadcast.
		this.status = status;
		putStatus(STATUS_TAG, status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void putStatus(String tag, LoadStatus status) {
		SharedPreferences sp = getSharedPreferences(PLAYLISTMANAGER_IDENTIFIER, MODE_PRIVATE);
		if (sp == null) {
			return;
		}
		SharedPreferences.Editor spe = sp.edit();
		if (spe == null) {
			return;
		}
		spe.putString(tag, status.name());
		// commit writes synchronously on the calling thread, so the new status is stored before
		// any broadcast that follows.
		spe.commit();
	}
	
	private void broadcastError(String filename, String playlist_id) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlist_id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		LoadStatus status = getStatus(contextWrapper);
		return status == LoadStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		LoadStatus status = getStatus(contextWrapper);
		return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		LoadStatus status = getStatus(contextWrapper);
		return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Without this check, destroying the service would send CANCEL to a save that is still in
		// progress.
		if (status != LoadStatus.SAVING) { //Don't cancel loader if playlist is being saved
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.command = Playlist.PlaylistLoader.LoaderCommand.CANCEL;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel the currently executing load or expansion
		// All other commands should get processed
		// IntentService onStartCommand() adds intent to queue for processing in background thread
		if (intent != null) {
			String action = intent.getAction();
			// Cancel is handled here on the main thread because the worker thread only takes the
			// next queued intent once the current one ends. The intent is still passed to super
			// and queued, and it reaches the empty branch at the end of onHandleIntent.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.command = Playlist.PlaylistLoader.LoaderCommand.CANCEL;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf without a start id stops the service even when start requests are still
				// queued, and onDestroy then cancels whatever is still running.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the read starts, so isLoadingOrExpanding reports it
				// while the file is being read.
				status = LoadStatus.LOADING;
				setStatus(status);
				
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (fileName != null) {
					if (!"".equals(fileName)) {
						Playlist playlist = load(fileName, maxAgeMillisecs);
						// Cancellation is checked first, so a read that was stopped part way never
						// sends PLAYLIST_LOADED.
						if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
							status = LoadStatus.CANCELLED_LOADING;
							setStatus(status);
							broadcastError(fileName, null);
						} else if (playlist != null) {
							if (playlist != null) {									
								// Notify receivers that the playlist is available
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static field is set before the broadcast, so receivers that
								// call getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							// Notify receivers that the playlist was not loaded
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Here status holds whatever load left behind: STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						status = LoadStatus.ERROR_LOADING;
						setStatus(status);
						broadcastError(fileName, null);
					}
				} else {
					status = LoadStatus.ERROR_LOADING;
					setStatus(status);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				Playlist expandedPlaylist = null;
				
				status = LoadStatus.EXPANDING;
				setStatus(status);
				// This local copy shadows the static field, so a setCurrentPlaylist call during
				// the expansion doesn't change which playlist gets expanded.
				Playlist currentPlaylist = Audioplayer_1590740263_b20d49e8dd_PlaylistManager.currentPlaylist;
				if (currentPlaylist == null) {
					status = LoadStatus.ERROR_EXPANDING;
					setStatus(status);
					broadcastError(null, null);
					return;
				}

				String playlist_id = currentPlaylist.id;
				
				int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = false;
				// A null name also passes this check, because "".equals(null) is false; save then
				// rejects it with ERROR_SAVING after the expansion has been broadcast.
				if (!"".equals(fileName)) {
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}

				// A cancel that arrived before this point skips the expander, so no playlist is
				// built.
				if (cancelled) {
					status = LoadStatus.CANCELLED_EXPANDING;
					setStatus(status);
					broadcastError(null, playlist_id);
				} else if (currentPlaylist != null){
					Resources r = getResources();
					if (r != null) {
						// The expander takes the current playlist's id and title, and the lines
						// below copy its other fields. The tracks passed to it come from the four
						// string-array resources named in the intent.
						expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
						if (expander != null) {
							String[] files = r.getStringArray(files_res_id);
							String[] titles = r.getStringArray(titles_res_id);
							String[] descriptions = r.getStringArray(descriptions_res_id);
							String[] track_types = r.getStringArray(track_types_res_id);
							expander.author = currentPlaylist.author;
							expander.category = currentPlaylist.category;
							expander.description = currentPlaylist.description;
							expander.artwork = currentPlaylist.artwork;
							expandedPlaylist = expander.addTracks(files, titles, descriptions, track_types).build();
						}
					}
				}
				// cancel() can arrive from the main thread even after build returns; in that case
				// the built playlist is dropped and CANCELLED_EXPANDING is reported.
				if (expander != null && expander.isCancelled()) {
					status = LoadStatus.CANCELLED_EXPANDING;
					setStatus(status);
					broadcastError(null, playlist_id);
				} else if (expandedPlaylist != null) {
					status = LoadStatus.EXPANDED;
					setStatus(status);

					AudioService.onPlaylistExpanded(expandedPlaylist);

					if (expandedPlaylist != null) {
						// Notify receivers that the expanded playlist is available
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is replaced only after AudioService has been
						// notified with the expanded one.
						Audioplayer_1590740263_b20d49e8dd_PlaylistManager.currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// Saving runs after the expansion broadcast, so receivers get
					// PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an error, and the stored
					// status goes EXPANDED, SAVING, then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						//Save expanded playlist!
						save(expandedPlaylist, fileName);
					}
				} else {
					status = LoadStatus.ERROR_EXPANDING;
					setStatus(status);
					broadcastError(null, playlist_id);
				}
			} else if (ACTION_SAVE.equals(action)) {
				status = LoadStatus.SAVING;
				setStatus(status);
				// Saves whatever playlist the static field holds; if it is null, save reports
				// ERROR_SAVING.
				Playlist playlist = Audioplayer_1590740263_b20d49e8dd_PlaylistManager.currentPlaylist;
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				save(playlist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
}

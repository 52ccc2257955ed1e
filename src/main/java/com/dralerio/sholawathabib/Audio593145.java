package com.dralerio.sholawathabib;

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
import android.content.res.AssetFileDescriptor;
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
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

public class Audio593145
	extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.OnRowClickListener, PlaylistAdapter.OnRowContextMenuListener
	{
	/**
	 * The ringtone request codes name the sound type, both as permission request codes and as
	 * pending actions; the write-settings screen answers under its own code.
	 */
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_SET_ALARM_SOUND = 3;
	private static final int REQUEST_WRITE_SETTINGS_SET_RINGTONE = 50;

	/**
	 * Group ids select the action in onContextItemSelected. The item id of each entry carries the
	 * row.
	 */
	private static final int MENU_GROUP_SET_RINGTONE = 1;
	private static final int MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_SET_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_CACHE_DOWNLOAD = 11;
	private static final int MENU_GROUP_CACHE_QUEUE_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_PLAY_NO_SELECT = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_RESTART = 18;
	private static final int MENU_GROUP_CACHE_DELETE = 19;

	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	private static boolean verbose = true;

	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

	// Settings flags and values
	private boolean canSetRingtone = true;

	private boolean canSetNotification = true;

	private boolean canSetAlarm = true;

	private boolean canShare = true;

	private boolean showShareAction = true;

	// Items to keep for pending request operations
	private int pendingRequestCode = -1;

	/**
	 * Both are -1 when nothing is pending. The code is 1, 2 or 3 and the index is the playlist
	 * row; they survive the permission dialogs and the settings screen.
	 */
	private int pendingTrackIndex = -1;

	// Colors
	private int toolbarColor;

	private int primaryColor = 0xDFFFFFFF;

	private int accentColor = 0xDFFFFFFF;

	/**
	 * -1 until onCreate reads it; it selects the app name used in share text.
	 */
	int appNameId = -1;

	// Recycler view
	protected RecyclerView trackRecycler;

	protected LinearLayoutManager layoutManager;

	// Player
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Non-null while dialog 3 is fetching info for this item; saved under "GettingTrackInfo".
	 */
	AudioItem pendingTrackItem;

	private boolean blinkVisible = false;

	/**
	 * Created on first use and then reused by showToast.
	 */
	private Toast statusToast = null;

	// Listeners
	private AudioServiceReceiver audioServiceReceiver;

	private SetRingtoneReceiver ringtoneReceiver;

	private LocalBroadcastManager broadcastManager;

	private PlaylistManagerReceiver playlistReceiver;

	// Playlist stuff
	private Playlist playlist;

	/**
	 * The last text given to setTrackTitle, saved across recreation and compared with the "no
	 * track" string.
	 */
	private String statusText;

	private AudioCacheService audioCacheService;

	private boolean cacheBound;

	private AudioCacheApi cacheApi;

	private AudioService audioService;

	private boolean serviceBound = false;

	/**
	 * True from bindService until onStop clears it, so onStart does not bind twice.
	 */
	private boolean serviceBinding = false;

	private final Handler mainHandler = new Handler();

	/**
	 * From the "AutoPlayTrack" extra; -1 means none. It is used once, in onServiceConnected or
	 * refreshPlaylistView.
	 */
	private int autoPlayTrackIndex = -1;

	// Configuration change fields
	private int lastRotation = -1;

	/**
	 * True when the track resources must be expanded by the playlist manager, which loads and
	 * saves the list asynchronously.
	 */
	private boolean playlistExpandable;

	private boolean autoPlayPending;

	private boolean retainedForConfigChange;

	/**
	 * Null before the menu exists or when refresh was removed.
	 */
	private MenuItem refreshMenuItem;

	// Synchronizes the cache state of the playlist items with the file system
	private CacheSyncTask cacheSyncTask;

	// Views
	private TextView titleView;

	private SeekBar seekBar;

	private TextView currentTimeView;

	private TextView totalTimeView;

	private ImageButton playButton;

	private ImageButton pauseButton;

	// Track info dialog fields
	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	private boolean needsRefresh;

	/**
	 * Saved as "StartProgressWhenActionReady" and used by onCreateOptionsMenu to start a deferred
	 * spinner.
	 */
	private boolean progressPending;

	/**
	 * True while dialog 2 is open; OK or cancel clears it.
	 */
	boolean trackInfoShowing;

	/**
	 * Captured on save and re-applied after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;

	private View trackInfoView;

	/**
	 * The running info fetch, cancelled by the progress dialog's cancel or by onDestroy.
	 */
	TrackInfoTask infoTask;

	/**
	 * Saved under "LastBad7Html"; volatile makes writes visible across threads.
	 */
	volatile String lastFailedUrl;

	private ServiceConnection audioServiceConnection = new ServiceConnection()
		{
		@Override
		public final void onServiceConnected( ComponentName name, IBinder binder )
			{
			// The reference can be null; the checks below skip the playlist sync in that case.
			audioService = ( AudioService )( ( ServiceBinder )binder ).serviceRef.get();
			serviceBound = true;

			refreshPlaybackUi();

			// When reconnecting to a paused player on this playlist, the current time starts
			// blinking again.
			if ( ( audioService != null ) && isPlayingCurrentPlaylist() && ( audioService.getState() == AudioService.PlaybackState.Paused ) )
				{
				// start status animator for activity
				startBlinking();
				}

			// Make sure the playlist is current
			if ( ( playlist != null ) && ( audioService != null ) )
				{
				Playlist servicePlaylist = audioService.getPlaylist();

				if ( ( servicePlaylist != null ) && ( servicePlaylist.size() != 0 ) )
					{
					// When both hold the same playlist, the activity adopts the service's instance
					// so both work on one object.
					if ( playlist.isSamePlaylist( servicePlaylist ) )
						{
						// The activity and service have the same playlist; make sure the activity uses
						// the instance in the service.
						playlist = servicePlaylist;

						// The service is not playing; make sure it starts at the beginning
						audioService.resumePosition = 0;
						audioService.setContinuePlayback( false );

						// Update the recycler-view
						PlaylistAdapter adapter = ( PlaylistAdapter )trackRecycler.getAdapter();

						if ( adapter != null )
							{
							adapter.setPlaylist( servicePlaylist );
							}
						}
					}
				else
					{
					// There is no playlist in the service; give it the activity playlist
					audioService.setPlaylist( playlist );
					// The service is not playing; make sure it starts at the beginning
					audioService.resumePosition = 0;
					audioService.setContinuePlayback( false );
					}

				// See if request is to auto-play a selected track
				if ( autoPlayTrackIndex >= 0 )
					{
					// Play requested track
					playTrack( autoPlayTrackIndex );
					// Both one-shot requests are cleared so they fire at most once. An explicit
					// auto-play index wins over the pending auto-play of the first track.
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
					}
				else if ( autoPlayPending )
					{
					// Auto-play the first track
					playTrack( 0 );
					autoPlayPending = false;
					}
				}

			// The modes are read again because, with no saved preference, they now fall back to
			// the service's values.
			updateShuffleIndicator( getShuffleMode() );
			updateRepeatIndicator( getRepeatMode() );
			}

		@Override
		public final void onServiceDisconnected( ComponentName name )
			{
			serviceBound = false;
			}
		};

	private ServiceConnection audioCacheConnection = new ServiceConnection()
		{
		@Override
		public final void onServiceConnected( ComponentName name, IBinder binder )
			{
			audioCacheService = ( AudioCacheService )( ( ServiceBinder )binder ).serviceRef.get();
			cacheBound = true;

			// Select the playlist file to use
			audioCacheService.selectFile( "audio_cache.dat" );

			// Migrate old playlist state file (if any)
			audioCacheService.mergeAndDelete( "Audio593145_cache.dat" );

			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio593145.this;
			cacheSyncTask.execute();
			}

		@Override
		public final void onServiceDisconnected( ComponentName name )
			{
			cacheBound = false;
			cacheApi = null;
			}
		};

	// Timer to blink the current time at time of pause
	private BlinkRunner blinker = new BlinkRunner( new Runnable()
		{
		@Override
		public final void run()
			{
			if ( currentTimeView != null )
				{
				currentTimeView.setVisibility( blinkVisible ? View.VISIBLE : View.INVISIBLE );
				blinkVisible = !blinkVisible;
				}
			}
		} );

	// Handler to update position of progress bar
	private Runnable progressUpdater = new Runnable()
		{
		@Override
		public final void run()
			{
			if ( audioService != null )
				{
				if ( seekBar != null )
					{
					// Get the current position from the player and set the progress bar and
					// current time text to it
					int position = audioService.getCurrentPosition();

					// A position of -1 means the player has no position yet, so the time text
					// shows "0:00".
					if ( position != -1 )
						{
						seekBar.setProgress( position );
						setCurrentTimeText( TimeFormat.format( position ) );
						}
					else
						{
						// The current position is in the initial state
						seekBar.setProgress( position );
						setCurrentTimeText( "0:00" );
						}

					// The updater reschedules itself every 1000 ms only while the player is
					// playing. A pause or stop ends the loop, and refreshPlaybackUi starts it
					// again.
					if ( audioService.isPlaying() )
						{
						// The player is playing; loop back and update progress again after a
						// short pause
						seekBar.postDelayed( progressUpdater, 1000L );
						}
					}
				}
			}
		};

	@Override
	protected boolean isToolbarEnabled()
		{
		return true;
		}

	@Override
	protected String getActivityTypeForAnalytics()
		{
		return "Audio";
		}

	@Override
	protected String getActivityTitleForAnalytics()
		{
		return getString( R.string.Audio593145_activity_title );
		}

	@Override
	protected boolean getHandleCustomWindowColor()
		{
		return false;
		}

	@Override
	public String[] getParentClassNamesArray()
		{
		return getResources().getStringArray( R.array.activity_000_classes );
		}

	private static boolean isExternalStorageMounted()
		{
		// Get the external storage state and return a value indicating if it's mounted
		String state = Environment.getExternalStorageState();

		return Environment.MEDIA_MOUNTED.equals( state );
		}

	/**
	 * When the menu item does not exist yet, only the flag is set, and onCreateOptionsMenu starts
	 * the spinner later. progressPending is true only while the start is deferred.
	 */
	private void startRefreshSpinner()
		{
		// Set flags and start the refresh progress spinner
		progressPending = ( refreshMenuItem == null );

		if ( refreshMenuItem != null )
			{
			MenuItemCompat.expandActionView( refreshMenuItem );
			}
		}

	private void stopRefreshSpinner()
		{
		// Stop the progress spinner (if it's active) and clear its flag
		if ( refreshMenuItem != null )
			{
			MenuItemCompat.collapseActionView( refreshMenuItem );
			}

		progressPending = false;
		}

	/**
	 * The playlist travels through the manager's static slot, not the intent, so it is set before
	 * the service starts.
	 */
	private void savePlaylist()
		{
		// Save the current playlist
		Intent intent = new Intent( "com.example.sholawathabib.Audio593145.PlaylistManager.action.SAVE", null, this, Audio593145_PlaylistManager.class );
		intent.putExtra( "com.example.sholawathabib.PlaylistManager.extra.FILENAME", "Audio593145_playlist.json" );
		Audio593145_PlaylistManager.setCurrentPlaylist( playlist );
		startService( intent );
		}

	/**
	 * A load older than maxAgeMillis is not used. The result arrives as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist( long maxAgeMillis )
		{
		// Load the playlist
		Intent intent = new Intent( "com.example.sholawathabib.Audio593145.PlaylistManager.action.LOAD", null, this, Audio593145_PlaylistManager.class );
		intent.putExtra( "com.example.sholawathabib.PlaylistManager.extra.FILENAME", "Audio593145_playlist.json" );
		intent.putExtra( "com.example.sholawathabib.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis );
		startService( intent );
		}

	/**
	 * Seeds the manager with an empty playlist carrying the folder and modes. The resource arrays
	 * supply the tracks, and the expanded list is saved afterwards. The outcome arrives as
	 * PLAYLIST_EXPANDED or ERROR, and both stop the spinner.
	 */
	private void expandPlaylist()
		{
		// Expand the playlist
		Intent intent = new Intent( "com.example.sholawathabib.Audio593145.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio593145_PlaylistManager.class );
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
		builder.assetFolder = "Audio593145/playlist_1";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio593145_PlaylistManager.setCurrentPlaylist( builder.build() );

		intent.putExtra( "com.example.sholawathabib.PlaylistManager.extra.FILES_RES_ID", R.array.Audio593145_track_files );
		intent.putExtra( "com.example.sholawathabib.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio593145_track_titles );
		intent.putExtra( "com.example.sholawathabib.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio593145_track_descriptions );
		intent.putExtra( "com.example.sholawathabib.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio593145_track_types );
		intent.putExtra( "com.example.sholawathabib.PlaylistManager.extra.FILENAME", "Audio593145_playlist.json" );
		intent.putExtra( "com.example.sholawathabib.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
		startService( intent );
		startRefreshSpinner();
		}

	@Override
	protected void onRestoreInstanceState( Bundle savedState )
		{
		super.onRestoreInstanceState( savedState );
		}

	/**
	 * The scroll position is stored only while the track info dialog is showing; otherwise restore
	 * reads the default 0.
	 */
	@Override
	public void onSaveInstanceState( Bundle outState )
		{
		super.onSaveInstanceState( outState );
		// Save activity state
		if ( pendingTrackItem != null )
			{
			outState.putParcelable( "GettingTrackInfo", pendingTrackItem );
			}

		outState.putString( "LastBad7Html", lastFailedUrl );

		outState.putBoolean( "ShowingTrackInfo", trackInfoShowing );

		if ( trackInfoShowing && ( trackInfoView != null ) )
			{
			View scrollView = trackInfoView.findViewById( R.id.scrollview );

			if ( scrollView != null )
				{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
				}
			}

		outState.putString( "TrackInfoTitle", trackInfoTitle );
		outState.putString( "TrackInfoAlbum", trackInfoAlbum );
		outState.putString( "TrackInfoArtist", trackInfoArtist );
		outState.putString( "TrackInfoYear", trackInfoYear );
		outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
		outState.putString( "TrackInfoDescription", trackInfoDescription );

		outState.putBoolean( "StartProgressWhenActionReady", progressPending );
		outState.putBoolean( "NeedRefreshAction", needsRefresh );
		outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );

		outState.putString( "StatusText", statusText );
		}

	@Override
	protected boolean isDetailActivity()
		{
		return false;
		}

	@Override
	protected boolean isParentReachable()
		{
		// Return true if the parent activity is reachable
		return navigationHelper.isReachable( this, "material" );
		}

	/**
	 * Order matters: the control stub is inflated before the buttons are looked up, because they
	 * live in the inflated layout.
	 */
	@Override
	public void onCreate( Bundle savedInstanceState )
		{
		super.onCreate( savedInstanceState );
		// Initialize activity
		broadcastManager = LocalBroadcastManager.getInstance( this );
		setToolbarTitle( R.string.Audio593145_activity_title );

		// Inflate the music controls
		ViewStub stub = ( ViewStub )findViewById( R.id.music_controls );

		if ( stub != null )
			{
			stub.setLayoutResource( R.layout.music_controls );
			// NO_ID keeps the id that the inflated layout gives its own root instead of overriding
			// it.
			stub.setInflatedId( View.NO_ID );

			if ( stub.inflate() == null )
				{
				stub.setVisibility( View.GONE );
				}
			}

		// Listen for clicks on the playback controls
		if ( playButton == null )
			{
			playButton = ( ImageButton )findViewById( R.id.play );
			}

		if ( playButton != null )
			{
			playButton.setOnClickListener( this );
			}

		if ( pauseButton == null )
			{
			pauseButton = ( ImageButton )findViewById( R.id.pause );
			}

		if ( pauseButton != null )
			{
			pauseButton.setOnClickListener( this );
			}

		ImageButton prev = ( ImageButton )findViewById( R.id.prev );

		if ( prev != null )
			{
			prev.setOnClickListener( this );
			}

		ImageButton next = ( ImageButton )findViewById( R.id.next );

		if ( next != null )
			{
			next.setOnClickListener( this );
			}

		ImageButton shuffle = ( ImageButton )findViewById( R.id.indicator_shuffle );

		if ( shuffle != null )
			{
			shuffle.setOnClickListener( this );
			}

		ImageButton repeat = ( ImageButton )findViewById( R.id.indicator_repeat );

		if ( repeat != null )
			{
			repeat.setOnClickListener( this );
			}

		// Set up the recycler view
		trackRecycler = ( RecyclerView )findViewById( R.id.recycler );
		// Several methods call trackRecycler.getAdapter() without a null check, so the layout must
		// contain R.id.recycler.
		trackRecycler.setHasFixedSize( true );
		layoutManager = new LinearLayoutManager( this );
		trackRecycler.setLayoutManager( layoutManager );

		if ( appNameId == -1 )
			{
			appNameId = AppInfo.getAppNameId( this );
			}

		// Restore activity state
		boolean showingOrGettingTrackInfo;

		// Restores the fields written by onSaveInstanceState. The keys must match those used
		// there.
		if ( savedInstanceState != null )
			{
			showingOrGettingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
			trackInfoShowing = showingOrGettingTrackInfo;
			lastFailedUrl = savedInstanceState.getString( "LastBad7Html" );
			pendingTrackItem = ( AudioItem )savedInstanceState.getParcelable( "GettingTrackInfo" );

			// A pending fetch counts the same as a showing dialog when choosing the playlist age
			// below.
			if ( pendingTrackItem != null )
				{
				showingOrGettingTrackInfo = true;
				}

			trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
			trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
			trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
			trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
			trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
			trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
			statusText = savedInstanceState.getString( "StatusText" );

			if ( statusText != null )
				{
				setTrackTitle( statusText );
				}

			progressPending = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
			needsRefresh = savedInstanceState.getBoolean( "NeedRefreshAction" );
			playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
			}
		else
			{
			showingOrGettingTrackInfo = false;
			}

		// Get intent (if any)
		Intent intent = getIntent();

		if ( intent != null )
			{
			autoPlayTrackIndex = intent.getIntExtra( "AutoPlayTrack", -1 );
			intent.getBooleanExtra( "fromNotification", false );
			}

		autoPlayPending = false;

		// A playlist the manager has already loaded is reused. Otherwise an expandable list loads
		// asynchronously, and the rest are built directly from the track resources.
		if ( !Audio593145_PlaylistManager.isLoadingOrExpanding( this ) )
			{
			playlistExpandable = Playlist.isExpandable( this, R.array.Audio593145_track_types, R.array.Audio593145_track_files );

			if ( playlistExpandable )
				{
				// Load the saved playlist; a fresh start accepts a playlist up to a day old
				needsRefresh = true;
				loadPlaylist( ( !trackInfoShowing && !showingOrGettingTrackInfo ) ? DateUtils.DAY_IN_MILLIS : 0L );
				}
			else
				{
				// Create the playlist from the track resources
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
				builder.assetFolder = "Audio593145/playlist_1";
				Playlist.PlaylistBuilder tracksBuilder = builder.addTracks( this, R.array.Audio593145_track_files, R.array.Audio593145_track_titles,
						R.array.Audio593145_track_descriptions, R.array.Audio593145_track_types );
				tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.ownerClassName = getClass().getName();
				playlist = tracksBuilder.build();
				refreshPlaylistView();
				}
			}
		else
			{
			if ( savedInstanceState == null )
				{
				// On a fresh start both flags take the same result. After recreation the restored
				// values are kept.
				needsRefresh = playlistExpandable = Playlist.isExpandable( this, R.array.Audio593145_track_types, R.array.Audio593145_track_files );
				}

			// If an expansion is still running, the spinner is shown again.
			if ( Audio593145_PlaylistManager.isExpanding( this ) )
				{
				startRefreshSpinner();
				}
			}

		// The hardware volume keys adjust the music stream while this activity has focus.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );

		AdHelper.loadBanner( this, ( LinearLayout )findViewById( R.id.contentAdLayout ) );

		Display display = ( ( WindowManager )getSystemService( Context.WINDOW_SERVICE ) ).getDefaultDisplay();

		if ( display != null )
			{
			lastRotation = display.getRotation();
			}

		// -1 means no swatch colour is known yet, so colours come from the toolbar theme.
		applyThemeColors( -1 );
		}

	/**
	 * Returns "audio_event": "Audio" lowercased plus "_event".
	 */
	private static String getAnalyticsEventName()
		{
		return "Audio".toLowerCase() + "_event";
		}

	/**
	 * Request codes 1, 2 and 3 mean ringtone, notification and alarm, the same numbers as the
	 * context-menu groups. The code and index are saved first because the rationale dialog and the
	 * permission result arrive later and read the saved values.
	 */
	private void setAsSoundWithPermission( int requestCode, int which )
		{
		// Save pending request parameters
		pendingRequestCode = requestCode;
		pendingTrackIndex = which;

		// See if the WRITE_EXTERNAL_STORAGE permission has been granted
		if ( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED )
			{
			// The permission was not granted

			if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
				{
				// Show an additional rationale to the user; we'll request the permission after they dismiss the dialog
				showConfirmDialog(
						getString( R.string.file_save_permission_request ),

						new DialogInterface.OnClickListener()
						{
						@Override
						public final void onClick( DialogInterface dialog, int button )
							{
							switch ( button )
								{
								case DialogInterface.BUTTON_POSITIVE:
									{
									// Request the permission; the result is sent to onRequestPermissionsResult()
									ActivityCompat.requestPermissions( Audio593145.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode );
									break;
									}

								// The negative button shares this listener, so any button other
								// than OK drops the pending request.
								default:
									{
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									}
								}
							}
						},

						new DialogInterface.OnCancelListener()
						{
						@Override
						public final void onCancel( DialogInterface dialog )
							{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							}
						}
				);
				}
			else
				{
				// No explanation needed, we can request the permission now; the result is sent to
				// onRequestPermissionsResult()
				ActivityCompat.requestPermissions( this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode );
				}
			}
		else
			{
			// The permission has been granted
			switch ( requestCode )
				{
				case REQUEST_SET_RINGTONE:
					setTrackAsSound( which, RingtoneManager.TYPE_RINGTONE );
					break;

				case REQUEST_SET_NOTIFICATION_SOUND:
					setTrackAsSound( which, RingtoneManager.TYPE_NOTIFICATION );
					break;

				case REQUEST_SET_ALARM_SOUND:
					setTrackAsSound( which, RingtoneManager.TYPE_ALARM );
					break;

				default:
					break;
				}

			// Once the sound is set, or the request code is unknown, nothing stays pending.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
			}
		}

	/**
	 * A missing TelephonyManager counts as having telephony, so the ringtone option stays
	 * available.
	 */
	private boolean hasTelephony()
		{
		// Assume telephony unless the device reports no phone type
		TelephonyManager manager = ( TelephonyManager )getSystemService( TELEPHONY_SERVICE );

		return ( manager == null ) || ( manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE );
		}

	/**
	 * Accepts only the three RingtoneManager types used here; any other value throws.
	 */
	private String getSoundTypeName( int soundType )
		{
		int resId;

		switch ( soundType )
			{
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException( "Invalid type: " + soundType );
			}

		return getString( resId );
		}

	/**
	 * Checks run in order: storage mounted, playlist present, valid index, not a live stream, and
	 * telephony for ringtones. Each failure shows a toast and sets nothing. An index of -1 gives
	 * the "could not get selected item" toast.
	 */
	private void setTrackAsSound( int which, int type )
		{
		// Get a flag indicating if writing to external storage is possible
		if ( isExternalStorageMounted() )
			{
			// Storage is mounted

			// Make sure we have a playlist
			if ( playlist != null )
				{
				// Get the selected item to set as the preferred sound
				AudioItem item = ( playlist.isValidIndex( which ) ? playlist.getItem( which ) : null );

				if ( item != null )
					{
					if ( item.type.isLiveStream() )
						{
						// Can't set a live stream as a sound; inform the user and return
						Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getSoundTypeName( type ) ), Toast.LENGTH_LONG ).show();
						return;
						}
					else if ( !hasTelephony() && ( type == RingtoneManager.TYPE_RINGTONE ) )
						{
						// Device does not support telephony; can't set a ringtone
						Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
						return;
						}

					// Start a service to set the selected item as the sound
					Intent i = new Intent( this, SetRingtoneService.class );
					i.putExtra( "com.example.sholawathabib.SetRingtoneService.AUDIO_ITEM", item );
					i.putExtra( "com.example.sholawathabib.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder );
					i.putExtra( "com.example.sholawathabib.SetRingtoneService.RINGTONE_TYPE", type );
					startService( i );
					}
				else
					{
					// There is no selected item; show a toast
					Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
					}
				}
			else
				{
				// There is no playlist; show a toast
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
				}
			}
		else
			{
			// Storage is not mounted; show a toast
			Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getSoundTypeName( type ) ), Toast.LENGTH_LONG ).show();
			}
		}

	@Override
	protected void onToolbarSwatchReady( int toolbarPrimaryColor, int toolbarSecondaryColor )
		{
		// Handle toolbar swatch change
		if ( toolbarPrimaryColor != -1 )
			{
			toolbarColor = toolbarPrimaryColor;

			// Set the main media layout color as well
			LinearLayout layout = ( LinearLayout )findViewById( R.id.music_controls );

			if ( layout != null )
				{
				layout.setBackgroundColor( toolbarColor );
				}
			}

		applyThemeColors( toolbarSecondaryColor );
		}

	/**
	 * Changes the activity's playlist and the service's, updates the indicator and stores the mode
	 * under "PLAYLIST_MODE". A null or empty toast message shows nothing.
	 */
	private void setShuffleMode( Playlist.ShuffleMode shuffleMode, String toastMessage )
		{
		// Update the main playlist
		if ( playlist != null )
			{
			playlist.shuffleMode = shuffleMode;

			// If requested mode is shuffle, also shuffle the tracks
			if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
				{
				playlist.shuffle();
				}
			}

		// Check if audio service is active
		Playlist servicePlaylist = ( ( audioService != null ) ? audioService.getPlaylist() : null );

		// The service's list is shuffled only when its content differs from the activity's. If
		// they match, the tracks were already shuffled above, and shuffling again would reorder
		// them twice.
		if ( servicePlaylist != null )
			{
			servicePlaylist.shuffleMode = shuffleMode;

			// If requested mode is shuffle and the service's playlist doesn't have the activity's contents,
			// its contents must be shuffled as well
			if ( ( shuffleMode == Playlist.ShuffleMode.SHUFFLE ) && ( ( playlist != null ) ? !servicePlaylist.hasSameOrder( playlist ) : true ) )
				{
				servicePlaylist.shuffle();
				}
			}

		// Update the indicator button
		updateShuffleIndicator( shuffleMode );

		// Save the new shuffle mode to the app preferences
		SharedPreferences prefs = getPrefs();

		if ( prefs != null )
			{
			SharedPreferences.Editor editor = prefs.edit();

			if ( editor != null )
				{
				editor.putString( "PLAYLIST_MODE", shuffleMode.name() );
				// commit writes synchronously, so the stored mode is on disk before this method
				// returns.
				editor.commit();
				}
			}

		// Show the toast (if any)
		if ( ( toastMessage != null ) && ( toastMessage.length() > 0 ) )
			{
			showToast( toastMessage );
			}
		}

	/**
	 * Changes the service, the playlist and the indicator, and stores the mode under
	 * "REPEAT_MODE". That value is used for any playlist the service gets later.
	 */
	private void setRepeatMode( Playlist.RepeatMode repeatMode, String toastMessage )
		{
		// Set mode in audio service (if active), in the activity, and on the indicator
		if ( audioService != null )
			{
			audioService.setRepeatMode( repeatMode );
			}

		if ( playlist != null )
			{
			playlist.repeatMode = repeatMode;
			}

		updateRepeatIndicator( repeatMode );

		// Save mode in case service gets a new playlist
		SharedPreferences prefs = getPrefs();

		if ( prefs != null )
			{
			SharedPreferences.Editor editor = prefs.edit();

			if ( editor != null )
				{
				editor.putString( "REPEAT_MODE", repeatMode.name() );
				editor.commit();
				}
			}

		// Show the toast (if any)
		if ( ( toastMessage != null ) && ( toastMessage.length() > 0 ) )
			{
			showToast( toastMessage );
			}
		}

	/**
	 * Exactly one of Play and Pause is visible. Pause shows only when ready is true and the
	 * service holds this playlist.
	 */
	private void updatePlayPauseButtons( boolean ready )
		{
		// If ready is true and the current playlist is playing, hide the Play button; otherwise, show it
		boolean show = ready && isPlayingCurrentPlaylist();

		if ( playButton == null )
			{
			playButton = ( ImageButton )findViewById( R.id.play );
			}

		if ( playButton != null )
			{
			if ( show )
				{
				playButton.setVisibility( View.GONE );
				}
			else
				{
				playButton.setVisibility( View.VISIBLE );
				}
			}

		// If ready is true and the current playlist is playing, show the Pause button; otherwise, hide it
		if ( pauseButton == null )
			{
			pauseButton = ( ImageButton )findViewById( R.id.pause );
			}

		if ( pauseButton != null )
			{
			if ( show )
				{
				pauseButton.setVisibility( View.VISIBLE );
				}
			else
				{
				pauseButton.setVisibility( View.GONE );
				}
			}
		}

	private void updateShuffleIndicator( Playlist.ShuffleMode shuffleMode )
		{
		ImageButton shuffleButton = ( ImageButton )findViewById( R.id.indicator_shuffle );

		if ( shuffleButton != null )
			{
			// Show the shuffle icon and tint to represent the shuffle mode: off or on
			switch ( shuffleMode )
				{
				case SEQUENTIAL:
					shuffleButton.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
					shuffleButton.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
					break;

				// In shuffle mode the current drawable is kept and only the tint changes.
				case SHUFFLE:
					shuffleButton.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
					break;

				default:
					shuffleButton.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
					shuffleButton.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
					break;
				}
			}
		}

	private void updateRepeatIndicator( Playlist.RepeatMode repeatMode )
		{
		ImageView repeatButton = ( ImageView )findViewById( R.id.indicator_repeat );

		if ( repeatButton != null )
			{
			// Show the appropriate repeat icon: off, current track, or all tracks
			switch ( repeatMode )
				{
				case OFF:
					repeatButton.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					repeatButton.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
					break;

				case ONE_TRACK:
					repeatButton.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
					repeatButton.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
					break;

				case ALL_TRACKS:
					repeatButton.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					repeatButton.setColorFilter( ThemeAttributes.getColor( this, R.attr.colorPrimary ) );
					repeatButton.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
					break;

				default:
					repeatButton.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					repeatButton.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
					break;
				}
			}
		}

	/**
	 * A null URL is never new, and the URL recorded in lastFailedUrl is not new, so its metadata
	 * fetch is skipped.
	 */
	private boolean isNewUrl( String url )
		{
		return ( url != null ) && !url.equals( lastFailedUrl );
		}

	/**
	 * False unless the cache service is bound and the name is non-empty. Otherwise it checks the
	 * file on disk, so callers should stay off the main thread.
	 */
	private boolean cachedFileExists( String cachedFile )
		{
		// Return true if the cache service has the given file on disk
		return ( audioCacheService != null ) && ( cachedFile != null ) && ( cachedFile.length() > 0 ) &&
				new File( audioCacheService.getFilePath( cachedFile ) ).exists();
		}

	/**
	 * Called when a track info lookup ends: the task and the pending item are cleared.
	 */
	void dismissTrackInfoLoading()
		{
		infoTask = null;
		pendingTrackItem = null;
		}

	/**
	 * A new track info dialog starts scrolled to the top.
	 */
	void prepareTrackInfoDialog()
		{
		trackInfoScrollY = 0;
		}

	void showTrackInfo( final AudioItem item, final ShoutcastMetadata metadata )
		{
		// The fetch is finished, so the task and the pending item are cleared before the dialog is
		// shown.
		dismissTrackInfoLoading();

		// Update the dialog on the UI thread
		if ( mainHandler != null )
			{
			// Posting keeps the dialog work on the handler's thread, whatever thread the metadata
			// callback arrives on.
			mainHandler.post( new Runnable()
			{
			@Override
			public final void run()
				{
				// Remove the status (spinning) dialog
				removeDialog( DIALOG_GETTING_TRACK_INFO );

				String description;

				// The metadata is compared with ShoutcastMetadata.empty() by reference, not by
				// content.
				if ( ( metadata != null ) && ( metadata != ShoutcastMetadata.empty() ) )
					{
					// Example: item title "A" and stream title "B" give "A", a blank line, then
					// "B", joined with the platform line separator. With an empty stream title,
					// only "A" is used.
					String newLineChar = System.getProperty( "line.separator" );

					// Update the info title
					trackInfoTitle = ( ( metadata.getSongTitle().length() > 0 ) ? item.title + newLineChar + newLineChar + metadata.getSongTitle() : item.title );

					// Build description
					description = getString(
							( metadata.serverStatus != 0 ) ? R.string.metadata_status_online : R.string.metadata_status_offline ) + newLineChar +
							getString( R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners ) + newLineChar +
							getString( R.string.metadata_peak_listeners, metadata.peakListeners ) + newLineChar +
							getString( R.string.metadata_max_listeners, metadata.maxListeners ) + newLineChar +
							getString( R.string.metadata_bitrate, metadata.bitrate );
					}
				else
					{
					// No metadata: reset track info to default (title only, no description)
					trackInfoTitle = item.title;
					description = "";
					}

				// Clear other fields
				trackInfoShoutcast = description;
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				prepareTrackInfoDialog();

				// Show the dialog and set its state.
				trackInfoShowing = true;
				showDialog( DIALOG_TRACK_INFO );

				isNewUrl( item.uri );
				}
			}
			);
			}
		}

	private void syncServicePlaylist( Playlist newPlaylist )
		{
		// Give the audio service the new playlist, carrying over the service's current track and state
		if ( ( audioService != null ) && ( newPlaylist != null ) )
			{
			Playlist servicePlaylist = audioService.getPlaylist();

			if ( servicePlaylist != null )
				{
				Playlist.clearCompareCache();

				// Both callers assign the field playlist to the new list before calling, so here
				// playlist and newPlaylist are the same object. The index carry-over runs only
				// when the service holds a different instance of the same playlist.
				if ( !servicePlaylist.isIdenticalTo( playlist ) )
					{
					// If the service is playing some other playlist, leave it alone and do not
					// hand it this one.
					if ( !servicePlaylist.isSamePlaylist( newPlaylist ) )
						{
						return;
						}

					int currentIndex = servicePlaylist.getCurrentIndex();

					// The index is recomputed when the service's list has no current index, or
					// when its current row no longer holds the item the player is on. The item is
					// looked up first, then by URL.
					if ( ( currentIndex == -1 ) || !AudioItem.areSame( servicePlaylist.getItem( currentIndex ), audioService.getCurrentItem() ) )
						{
						// The service's current index is invalid; look up the new playlist index by the service's current item
						AudioItem activeItem = audioService.getCurrentItem();

						if ( activeItem != null )
							{
							currentIndex = newPlaylist.indexOf( activeItem );

							if ( currentIndex == -1 )
								{
								currentIndex = newPlaylist.indexOf( activeItem.uri );
								}
							}
						else
							{
							currentIndex = -1;
							}
						}

					// An index that is not found (-1) is not applied, so the new playlist keeps
					// its own current index.
					if ( newPlaylist.isValidIndex( currentIndex ) )
						{
						newPlaylist.setCurrentIndex( currentIndex );
						}
					}

				// Make sure the new playlist's state matches the player state
				newPlaylist.playerState = audioService.getState();
				}

			// This line is reached whenever the service is bound and newPlaylist is non-null,
			// including when the service had no playlist. In that case the list is handed over
			// without any state copied onto it.
			audioService.setPlaylist( newPlaylist );
			audioService.resumePosition = 0;
			}
		}

	/**
	 * The selection is set on the activity's playlist even when playback cannot start. Playback
	 * needs a non-null adapter row at which and a bound service.
	 */
	private void playTrack( int which )
		{
		// Make the selected track current in the playlist
		if ( playlist != null )
			{
			playlist.setCurrentIndex( which );
			}

		PlaylistAdapter adapter = ( PlaylistAdapter )trackRecycler.getAdapter();

		// The row must exist in the adapter, so an index past the end starts nothing.
		if ( ( ( adapter != null ) ? adapter.getItem( which ) : null ) != null && ( audioService != null ) )
			{
			// Make sure the audio service is using the current playlist
			audioService.setPlaylist( playlist );

			// Make sure the service starts at the beginning
			audioService.resumePosition = 0;

			// Play the selected track
			audioService.setContinuePlayback( false );
			Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
			intent.putExtra( "com.example.sholawathabib.extra.TRACK_INDEX", which );
			startService( intent );

			// Clearing titleView makes refreshPlaybackUi take the title from the service. It only
			// overwrites the title when titleView is null or "no track" is showing.
			titleView = null;

			// If the service is not bound yet, binding starts it. onServiceConnected then
			// refreshes the UI, so the refresh below is skipped.
			if ( !serviceBound )
				{
				// Bind to the service that is starting playback
				serviceBinding = true;
				bindService( intent, audioServiceConnection, BIND_AUTO_CREATE );
				return;
				}

			refreshPlaybackUi();
			}
		}

	/**
	 * The group id encodes the action and the item id carries the row index; onContextItemSelected
	 * dispatches on both.
	 */
	@Override
	public final void onRowContextMenu( ContextMenu menu, int which )
		{
		if ( ( playlist != null ) && playlist.isValidIndex( which ) )
			{
			// Titles come from strings.xml to facilitate translation.
			AudioItem item = playlist.getItem( which );

			if ( item != null )
				{
				menu.setHeaderTitle( item.title );
				menu.add( MENU_GROUP_TRACK_INFO, which, 0, R.string.audio_context_menu_track_info );
				}
			else
				{
				menu.setHeaderTitle( R.string.audio_context_menu_title );
				}

			// The ringtone entry needs telephony as well as the flag.
			if ( canSetRingtone && hasTelephony() )
				{
				menu.add( MENU_GROUP_SET_RINGTONE, which, 0, R.string.audio_context_menu_ringtone );
				}

			if ( canSetNotification )
				{
				menu.add( MENU_GROUP_SET_NOTIFICATION_SOUND, which, 0, R.string.audio_context_menu_notification_sound );
				}

			if ( canSetAlarm )
				{
				menu.add( MENU_GROUP_SET_ALARM_SOUND, which, 0, R.string.audio_context_menu_alarm_sound );
				}

			if ( canShare )
				{
				menu.add( MENU_GROUP_SHARE, which, 0, R.string.audio_context_menu_share );
				}

			if ( item != null )
				{
				addPlaybackAndCacheEntries( menu, which, item );
				}
			}
		}

	/**
	 * The playback and cache entries whose handlers act on this row: pause and stop on the
	 * service's current track of this list, the cache entries on a downloadable track that is not
	 * a live stream, cancel on a queued or running download, remove on a cached file.
	 */
	private void addPlaybackAndCacheEntries( ContextMenu menu, int which, AudioItem item )
		{
		menu.add( MENU_GROUP_PLAY, which, 0, R.string.audio_context_menu_play );
		boolean current = ( audioService != null ) && playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( which );

		if ( current && audioService.isPlaying() )
			{
			menu.add( MENU_GROUP_PAUSE, which, 0, R.string.audio_context_menu_pause );
			}

		if ( current && !audioService.isStopped() )
			{
			menu.add( MENU_GROUP_STOP, which, 0, R.string.audio_context_menu_stop );
			}

		if ( item.isCacheable() && !item.type.isLiveStream() )
			{
			if ( audioService != null )
				{
				menu.add( MENU_GROUP_RESTART, which, 0, R.string.audio_context_menu_restart );
				}

			CacheItem.CacheState state = ( audioCacheService != null ) ? audioCacheService.getItem( item.uri ).state : null;

			if ( ( state == CacheItem.CacheState.QUEUED ) || ( state == CacheItem.CacheState.DOWNLOADING ) )
				{
				menu.add( MENU_GROUP_CANCEL_DOWNLOAD, which, 0, R.string.audio_context_menu_cancel_download );
				}
			else if ( ( audioCacheService != null ) && audioCacheService.isCached( item.uri ) )
				{
				menu.add( MENU_GROUP_CACHE_DELETE, which, 0, R.string.audio_context_menu_remove_from_cache );
				}
			else
				{
				menu.add( MENU_GROUP_CACHE_DOWNLOAD, which, 0, R.string.audio_context_menu_download_and_play );
				menu.add( MENU_GROUP_CACHE_QUEUE_DOWNLOAD, which, 0, R.string.audio_context_menu_download );
				}
			}
		}

	@Override
	public boolean onContextItemSelected( MenuItem item )
		{
		boolean handled;
		// The item id is the row index; -1 is passed on to the base class.
		int index = item.getItemId();

		if ( index != -1 )
			{
			Intent i = null;
			handled = true;

			switch ( item.getGroupId() )
				{
				case MENU_GROUP_SET_RINGTONE: // set as ringtone
					{
					if ( canSetRingtone )
						{
						// Write-settings access is checked first; the storage permission is
						// requested only after it is granted.
						if ( canWriteSettings() )
							{
							setAsSoundWithPermission( REQUEST_SET_RINGTONE, index );
							}
						else
							{
							requestWriteSettingsPermission( REQUEST_SET_RINGTONE, index );
							}
						}

					break;
					}

				case MENU_GROUP_SET_NOTIFICATION_SOUND: // set as notification sound
					{
					if ( canSetNotification )
						{
						if ( canWriteSettings() )
							{
							setAsSoundWithPermission( REQUEST_SET_NOTIFICATION_SOUND, index );
							}
						else
							{
							requestWriteSettingsPermission( REQUEST_SET_NOTIFICATION_SOUND, index );
							}
						}

					break;
					}

				case MENU_GROUP_SET_ALARM_SOUND: // set as alarm sound
					{
					if ( canSetAlarm )
						{
						if ( canWriteSettings() )
							{
							setAsSoundWithPermission( REQUEST_SET_ALARM_SOUND, index );
							}
						else
							{
							requestWriteSettingsPermission( REQUEST_SET_ALARM_SOUND, index );
							}
						}

					break;
					}

				case MENU_GROUP_SHARE: // share
					{
					if ( canShare )
						{
						int errorResId = 0;

						if ( playlist != null )
							{
							AudioItem selectedItem = playlist.getItem( index );

							if ( selectedItem != null )
								{
								String text = getNowPlayingText( selectedItem );

								if ( text.length() == 0 )
									{
									// Add the app name to "Listening to..."
									text = getString( R.string.listening_to, AppInfo.getAppName( this, appNameId ) );
									}

								// Create a share intent with the selected item's Now Playing text
								i = new Intent( Intent.ACTION_SEND );
								i.setType( "text/plain" );
								i.putExtra( Intent.EXTRA_TEXT, text );
								}
							else
								{
								errorResId = R.string.error_could_not_get_selected_item;
								}
							}
						else
							{
							errorResId = R.string.error_no_playlist;
							}

						if ( errorResId != 0 )
							{
							// Show a toast with the error message
							Toast.makeText( this, errorResId, Toast.LENGTH_LONG ).show();
							}

						if ( i != null )
							{
							startActivity( i );
							}
						}

					break;
					}

				case MENU_GROUP_TRACK_INFO: // track info
					{
					if ( playlist != null )
						{
						AudioItem selectedItem = playlist.getItem( index );

						if ( selectedItem != null )
							{
							// Get track info
							pendingTrackItem = selectedItem;
							showDialog( DIALOG_GETTING_TRACK_INFO );
							}
						}

					break;
					}

				case MENU_GROUP_CACHE_DOWNLOAD: // download and play
					{
					// Make sure there is a valid playlist
					if ( playlist != null )
						{
						// Get the selected item (if any)
						AudioItem selectedItem = playlist.getItem( index );

						if ( ( selectedItem != null ) && selectedItem.isCacheable() && !selectedItem.type.isLiveStream() )
							{
							// The item can be downloaded and is not a stream
							// Generate a request-ID for the cache service
							int requestId = RequestIdGenerator.next();

							// An explicit player type of 0 is passed, the same value used
							// elsewhere for the default player.
							Playlist p = playlist;
							String title = selectedItem.title;

							// Construct an on-complete intent
							Intent onCompleteIntent = new Intent( "com.example.sholawathabib.audio.action.PLAY", null, this, AudioService.class );
							onCompleteIntent.putExtra( "com.example.sholawathabib.extra.TRACK_INDEX", index );
							onCompleteIntent.putExtra( "com.example.sholawathabib.extra.PLAYER_TYPE", 0 );

							if ( p != null )
								{
								onCompleteIntent.putExtra( "com.example.sholawathabib.extra.PLAYLIST_ID", p.id );
								}

							onCompleteIntent.putExtra( "com.example.sholawathabib.extra.PLAYLIST_MANAGER_PREFIX", Audio593145_PlaylistManager.getActionPrefix() );

							if ( ( title != null ) && !title.isEmpty() )
								{
								// Use the selected track's title until the playing title is known
								onCompleteIntent.putExtra( "com.example.sholawathabib.extra.TITLE", title );
								}

							// Construct a load-playlist intent
							Intent loadPlaylistIntent = Audio593145_PlaylistManager.createLoadIntent( this, "Audio593145_playlist.json" );

							// A separate request code from the generator keeps this PendingIntent
							// distinct from the on-complete one.
							onCompleteIntent.putExtra( "com.example.sholawathabib.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(
									this, RequestIdGenerator.next(), loadPlaylistIntent, 0 ) );

							PendingIntent onComplete = PendingIntent.getService( this, requestId, onCompleteIntent, 0 );

							if ( onComplete != null )
								{
								// When the cache service is bound it is called directly. Otherwise
								// it is started with an intent carrying the same URL and
								// on-complete intent.
								if ( audioCacheService != null )
									{
									// Direct call to the cache service
									audioCacheService.startDownload( selectedItem.uri, false, true, onComplete );
									}
								else
									{
									// Service is shut down; ask the cache service to start and perform the download
									i = new Intent( "com.example.sholawathabib.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
									i.putExtra( "com.example.sholawathabib.extra.FROM_URI", selectedItem.uri );
									i.putExtra( "com.example.sholawathabib.extra.AUTOPLAY", true );
									i.putExtra( "com.example.sholawathabib.extra.AUTOPLAY_INTENT", onComplete );
									startService( i );
									}

								// About to start playback; capture analytics.
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
								}
							else
								{
								// Could not make an on-complete intent for some reason; show a toast
								Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
								}
							}
						}

					break;
					}

				case MENU_GROUP_CACHE_QUEUE_DOWNLOAD: // download to cache
					{
					// Make sure there is a valid playlist
					if ( playlist != null )
						{
						// Get the selected item (if any)
						AudioItem selectedItem = playlist.getItem( index );

						if ( ( selectedItem != null ) && selectedItem.isCacheable() && !selectedItem.type.isLiveStream() )
							{
							if ( audioCacheService == null )
								{
								// Service is shut down; ask the cache service to start and perform the download
								i = new Intent( "com.example.sholawathabib.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
								i.putExtra( "com.example.sholawathabib.extra.FROM_URI", selectedItem.uri );
								i.putExtra( "com.example.sholawathabib.extra.AUTOPLAY", false );
								startService( i );
								}
							else
								{
								// Send the download request directly
								audioCacheService.download( selectedItem.uri );
								}
							}
						}

					break;
					}

				case MENU_GROUP_CANCEL_DOWNLOAD: // cancel download
					{
					// Cancel the item's download request
					if ( ( playlist != null ) && ( audioCacheService != null ) )
						{
						// Get the selected item (if any)
						AudioItem selectedItem = playlist.getItem( index );

						if ( selectedItem != null )
							{
							audioCacheService.cancelDownload( selectedItem.uri );
							}
						}

					break;
					}

				// Groups 14 and 15 both play the row.
				case MENU_GROUP_PLAY: // play
				case MENU_GROUP_PLAY_NO_SELECT:
					{
					playTrack( index );
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
					}

				case MENU_GROUP_PAUSE: // pause
					{
					if ( ( audioService != null ) && ( playlist != null ) )
						{
						// Pause and stop act only when the service holds this playlist and the row
						// is the current track.
						if ( playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( index ) )
							{
							audioService.resumePosition = 0;
							audioService.setContinuePlayback( false );
							i = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
							startService( i );
							}
						}

					break;
					}

				case MENU_GROUP_STOP: // stop
					{
					if ( ( audioService != null ) && ( playlist != null ) )
						{
						if ( playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( index ) )
							{
							audioService.resumePosition = 0;
							audioService.setContinuePlayback( false );
							i = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
							startService( i );
							}
						}

					break;
					}

				case MENU_GROUP_RESTART: // restart from the beginning
					{
					if ( ( audioService != null ) && ( playlist != null ) )
						{
						boolean changed = false;

						// If the row belongs to the service's playlist, the player rewinds too. In
						// both cases the stored cache position for the row's file is reset to 0.
						if ( playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( index ) )
							{
							// The track is current in the player; rewind it
							audioService.resumePosition = 0;
							audioService.setContinuePlayback( false );
							audioService.seekTo( 0 );

							if ( audioCacheService != null )
								{
								audioCacheService.setPlaybackPosition( playlist.getUri( index ), 0 );
								}

							changed = true;
							}
						else if ( audioCacheService != null )
							{
							audioCacheService.setPlaybackPosition( playlist.getUri( index ), 0 );
							changed = true;
							}

						// The list is redrawn so the row shows the reset position.
						if ( changed )
							{
							RecyclerView.Adapter adapter = trackRecycler.getAdapter();

							if ( adapter != null )
								{
								adapter.notifyDataSetChanged();
								}
							}
						}

					break;
					}

				case MENU_GROUP_CACHE_DELETE: // remove from cache
					{
					if ( playlist != null )
						{
						// Get the selected item (if any)
						AudioItem selectedItem = playlist.getItem( index );

						if ( selectedItem != null )
							{
							if ( audioCacheService == null )
								{
								// Start the cache service and let it delete the item from cache
								i = new Intent( "com.example.sholawathabib.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
								i.putExtra( "com.example.sholawathabib.extra.FROM_URI", selectedItem.uri );
								startService( i );
								}
							else
								{
								// Tell the cache service to delete the item from cache
								audioCacheService.deleteFile( selectedItem.uri );
								}
							}
						}

					break;
					}

				default:
					{
					handled = super.onContextItemSelected( item );
					break;
					}
				}
			}
		else
			{
			handled = super.onContextItemSelected( item );
			}

		return handled;
		}

	@Override
	public void onClick( View view )
		{
		if ( view != null )
			{
			Intent i;
			int viewId = view.getId();

			if ( viewId == R.id.play )
				{
				if ( audioService != null )
					{
					// Make sure the audio service is using the current playlist
					audioService.setPlaylist( playlist );

					// Make sure the service starts at the beginning
					audioService.resumePosition = 0;

					// Tell the service to play the current track using the default player
					i = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
					// With no playlist, index 0 is requested.
					i.putExtra( "com.example.sholawathabib.extra.TRACK_INDEX", ( playlist != null ) ? playlist.getCurrentIndex() : 0 );
					i.putExtra( "com.example.sholawathabib.extra.PLAYER_TYPE", 0 );
					startService( i );

					// We're starting playback; record analytics
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					}
				}
			else if ( viewId == R.id.pause )
				{
				if ( audioService != null )
					{
					i = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
					startService( i );
					}
				}
			else if ( viewId == R.id.stop )
				{
				if ( audioService != null )
					{
					i = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
					startService( i );
					}
				}
			else if ( viewId == R.id.prev )
				{
				// isPlayingCurrentPlaylist guarantees audioService is non-null here. Without that,
				// prev and next only move the local selection and redraw.
				if ( isPlayingCurrentPlaylist() )
					{
					// Send a prev request to the current service
					i = new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() );
					startService( i );
					}
				else if ( playlist != null )
					{
					// Just select the previous track in the playlist
					playlist.previous();

					RecyclerView.Adapter adapter = trackRecycler.getAdapter();

					if ( adapter != null )
						{
						adapter.notifyDataSetChanged();
						}
					}
				else
					{
					// No playlist; show a toast
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
					}
				}
			else if ( viewId == R.id.next )
				{
				if ( isPlayingCurrentPlaylist() )
					{
					// Send a next request to the current service
					i = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
					startService( i );
					}
				else if ( playlist != null )
					{
					// Just select the next track in the playlist
					playlist.next( Playlist.AdvanceType.MANUAL );

					RecyclerView.Adapter adapter = trackRecycler.getAdapter();

					if ( adapter != null )
						{
						adapter.notifyDataSetChanged();
						}
					}
				else
					{
					// No playlist; show a toast
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
					}
				}
			else if ( viewId == R.id.indicator_shuffle )
				{
				// Set the desired shuffle mode opposite to the current mode with an appropriate toast message
				if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL )
					{
					setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
					}
				else
					{
					setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
					}
				}
			else if ( viewId == R.id.indicator_repeat )
				{
				// Set the mode and show an associated toast; the mode goes from OFF to ONE_TRACK
				// to ALL_TRACKS and then back to the start
				Playlist.RepeatMode repeatMode = getRepeatMode();

				switch ( repeatMode )
					{
					case OFF:
						setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
						break;

					case ONE_TRACK:
						setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
						break;

					case ALL_TRACKS:
						setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
						break;

					default:
						break;
					}
				}
			}
		}

	/**
	 * Managed dialogs: this runs once per id until removeDialog drops the dialog. Per-show content
	 * is therefore set in onPrepareDialog. Id 3 is the "getting info" progress dialog and id 2 is
	 * the track info dialog.
	 */
	@Override
	protected Dialog onCreateDialog( int dialogId )
		{
		Dialog dialog;

		switch ( dialogId )
			{
			case DIALOG_GETTING_TRACK_INFO:
				{
				ProgressDialog statusDialog = new ProgressDialog( this );
				dialog = statusDialog;
				statusDialog.setMessage( getString( R.string.getting_track_info ) );
				statusDialog.setIndeterminate( true );

				statusDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener()
						{
						@Override
						public final void onCancel( DialogInterface dialog )
							{
							// Canceling the progress dialog cancels the fetch and removes dialog
							// 3, so the next request builds a fresh one.
							if ( infoTask != null )
								{
								// Cancel the async task, if possible
								infoTask.cancel( true );

								infoTask = null;
								pendingTrackItem = null;
								removeDialog( DIALOG_GETTING_TRACK_INFO );
								}
							}
						}
				);

				break;
				}

			case DIALOG_TRACK_INFO:
				{
				// The inflated view is kept in a field because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll position.
				trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );

				// Create a dialog that displays track information.
				dialog = new AlertDialog.Builder( this )
						.setTitle( R.string.track_info_dialog_title )
						.setView( trackInfoView )

						.setPositiveButton( android.R.string.ok,
								new DialogInterface.OnClickListener()
								{
								@Override
								public final void onClick( DialogInterface dialog, int which )
									{
									trackInfoShowing = false;
									}
								} )
						.setOnCancelListener( new DialogInterface.OnCancelListener()
							{
							@Override
							public final void onCancel( DialogInterface dialog )
								{
								trackInfoShowing = false;
								}
							} )
						.create();

				break;
				}

			default:
				{
				dialog = super.onCreateDialog( dialogId );
				break;
				}
			}

		return dialog;
		}

	/**
	 * Fills the track info dialog from the trackInfo fields while it is showing. Each section
	 * (heading, divider, text) is shown only when its field is non-empty. The title is always
	 * shown, falling back to the "no title" text.
	 */
	void updateTrackInfoViews()
		{
		if ( trackInfoShowing && ( trackInfoView != null ) )
			{
			TextView textView;

			// The dialog is showing: conditionally display the track info requested by the user
			View heading;
			View divider;

			// Set the title text; the title text view will always be visible
			textView = ( TextView )trackInfoView.findViewById( R.id.title_text );

			if ( textView != null )
				{
				textView.setText( ( ( trackInfoTitle != null ) && ( trackInfoTitle.length() > 0 ) ) ?
						trackInfoTitle : getString( R.string.track_has_no_title ) );
				}

			// Enable and initialize the artist views
			heading = trackInfoView.findViewById( R.id.artist_heading );
			divider = trackInfoView.findViewById( R.id.artist_line );
			textView = ( TextView )trackInfoView.findViewById( R.id.artist_text );

			if ( ( trackInfoArtist != null ) && ( trackInfoArtist.length() > 0 ) )
				{
				// There is artist info
				if ( heading != null )
					{
					heading.setVisibility( View.VISIBLE );
					}

				if ( divider != null )
					{
					divider.setVisibility( View.VISIBLE );
					}

				if ( textView != null )
					{
					textView.setText( trackInfoArtist );
					textView.setVisibility( View.VISIBLE );
					}
				}
			else
				{
				// There is no artist info
				if ( heading != null )
					{
					heading.setVisibility( View.GONE );
					}

				if ( divider != null )
					{
					divider.setVisibility( View.GONE );
					}

				if ( textView != null )
					{
					textView.setVisibility( View.GONE );
					}
				}

			// Enable and initialize the album views
			heading = trackInfoView.findViewById( R.id.album_heading );
			divider = trackInfoView.findViewById( R.id.album_line );
			textView = ( TextView )trackInfoView.findViewById( R.id.album_text );

			if ( ( trackInfoAlbum != null ) && ( trackInfoAlbum.length() > 0 ) )
				{
				// There is album info
				if ( heading != null )
					{
					heading.setVisibility( View.VISIBLE );
					}

				if ( divider != null )
					{
					divider.setVisibility( View.VISIBLE );
					}

				if ( textView != null )
					{
					textView.setText( trackInfoAlbum );
					textView.setVisibility( View.VISIBLE );
					}
				}
			else
				{
				// There is no album info
				if ( heading != null )
					{
					heading.setVisibility( View.GONE );
					}

				if ( divider != null )
					{
					divider.setVisibility( View.GONE );
					}

				if ( textView != null )
					{
					textView.setVisibility( View.GONE );
					}
				}

			// Enable and initialize the year views
			heading = trackInfoView.findViewById( R.id.year_heading );
			divider = trackInfoView.findViewById( R.id.year_line );
			textView = ( TextView )trackInfoView.findViewById( R.id.year_text );

			if ( ( trackInfoYear != null ) && ( trackInfoYear.length() > 0 ) )
				{
				// There is year info
				if ( heading != null )
					{
					heading.setVisibility( View.VISIBLE );
					}

				if ( divider != null )
					{
					divider.setVisibility( View.VISIBLE );
					}

				if ( textView != null )
					{
					textView.setText( trackInfoYear );
					textView.setVisibility( View.VISIBLE );
					}
				}
			else
				{
				// There is no year info
				if ( heading != null )
					{
					heading.setVisibility( View.GONE );
					}

				if ( divider != null )
					{
					divider.setVisibility( View.GONE );
					}

				if ( textView != null )
					{
					textView.setVisibility( View.GONE );
					}
				}

			// Enable and initialize the Shoutcast stats views
			heading = trackInfoView.findViewById( R.id.shoutcast_heading );
			divider = trackInfoView.findViewById( R.id.shoutcast_line );
			textView = ( TextView )trackInfoView.findViewById( R.id.shoutcast_text );

			if ( ( trackInfoShoutcast != null ) && ( trackInfoShoutcast.length() > 0 ) )
				{
				// There is Shoutcast stats info
				if ( heading != null )
					{
					heading.setVisibility( View.VISIBLE );
					}

				if ( divider != null )
					{
					divider.setVisibility( View.VISIBLE );
					}

				if ( textView != null )
					{
					textView.setText( trackInfoShoutcast );
					textView.setVisibility( View.VISIBLE );
					}
				}
			else
				{
				// There is no Shoutcast stats info
				if ( heading != null )
					{
					heading.setVisibility( View.GONE );
					}

				if ( divider != null )
					{
					divider.setVisibility( View.GONE );
					}

				if ( textView != null )
					{
					textView.setVisibility( View.GONE );
					}
				}

			// Enable and initialize the description views
			heading = trackInfoView.findViewById( R.id.description_heading );
			divider = trackInfoView.findViewById( R.id.description_line );
			textView = ( TextView )trackInfoView.findViewById( R.id.description_text );

			if ( ( trackInfoDescription != null ) && ( trackInfoDescription.length() > 0 ) )
				{
				// There is a description
				if ( heading != null )
					{
					heading.setVisibility( View.VISIBLE );
					}

				if ( divider != null )
					{
					divider.setVisibility( View.VISIBLE );
					}

				if ( textView != null )
					{
					textView.setText( trackInfoDescription );
					textView.setVisibility( View.VISIBLE );

					// Restore the scroll position once the view has been laid out
					final ScrollView scrollView = ( ScrollView )trackInfoView.findViewById( R.id.scrollview );

					// The scroll is posted so it runs after the text has been laid out.
					// Scrolling earlier would be clamped to the old content height.
					if ( scrollView != null )
						{
						scrollView.post( new Runnable()
						{
						@Override
						public final void run()
							{
							scrollView.scrollTo( 0, trackInfoScrollY );
							}
						} );
						}
					}
				}
			else
				{
				// There is no description
				if ( heading != null )
					{
					heading.setVisibility( View.GONE );
					}

				if ( divider != null )
					{
					divider.setVisibility( View.GONE );
					}

				if ( textView != null )
					{
					textView.setVisibility( View.GONE );
					}
				}
			}
		}

	/**
	 * Runs on every showDialog. For dialog 2 it fills the sections from the trackInfo fields. For
	 * dialog 3 it starts the fetch whose result later shows dialog 2.
	 */
	@Override
	protected void onPrepareDialog( int dialogId, Dialog dialog )
		{
		super.onPrepareDialog( dialogId, dialog );

		// Each section (heading, divider, text) is shown only when its field is non-empty. The
		// title is always shown, falling back to the "no title" text.
		if ( dialogId == DIALOG_TRACK_INFO )
			{
			updateTrackInfoViews();
			}
		else if ( dialogId == DIALOG_GETTING_TRACK_INFO )
			{
			// The item is copied to a final local because the listeners below use it after the
			// field is cleared.
			final AudioItem item = pendingTrackItem;

			if ( item != null )
				{
				// Live streams get Shoutcast metadata, but only if their URL is not the one
				// recorded as lastFailedUrl. Otherwise the dialog shows the title with no stats.
				if ( item.type.isLiveStream() )
					{
					// The item is a stream: get its Shoutcast metadata unless its URL failed before
					if ( isNewUrl( item.uri ) )
						{
						pendingTrackItem = item;

						ShoutcastFetchTask fetchTask = new ShoutcastFetchTask( new ShoutcastFetchCallback( this, item ) );
						infoTask = fetchTask;
						fetchTask.execute( new String[] { item.uri } );
						return;
						}

					// Show track info for a stream without metadata
					mainHandler.post( new ShowTrackInfoFallback( this, item ) );
					return;
					}

				pendingTrackItem = item;

				TrackInfoListener listener = new TrackInfoLoadedListener( this, item );

				// Asset items are read through a file descriptor, and all other items by URL
				// through CacheInfoTask.
				if ( item.isAsset() )
					{
					AssetInfoTask assetTask = new AssetInfoTask( listener );
					infoTask = assetTask;

					try
						{
						// Create a file descriptor for the asset item
						String assetPath = item.uri;
						String folder = playlist.assetFolder;

						// Asset path example: folder "Audio593145/playlist_1" and url "track.mp3"
						// give "Audio593145/playlist_1/track.mp3". With a null or empty folder,
						// the url is used as is.
						if ( ( folder != null ) && !"".equals( folder ) )
							{
							assetPath = folder + "/" + assetPath;
							}

						// Execute the asset info task
						assetTask.execute( new AssetFileDescriptor[] { getAssets().openFd( assetPath ) } );
						return;
						}
					catch ( IOException e )
						{
						e.printStackTrace();
						infoTask = null;
						pendingTrackItem = null;

						// The removal and the toast are posted because dialog 3 is still being
						// shown while onPrepareDialog runs.
						if ( mainHandler != null )
							{
							mainHandler.post( new ShowTrackInfoErrorToast( this ) );
							}

						return;
						}
					}

				CacheInfoTask cacheTask = new CacheInfoTask( listener );
				infoTask = cacheTask;
				cacheTask.execute( new String[] { item.uri } );
				return;
				}

			// Nothing to get info for; remove the status dialog
			if ( mainHandler != null )
				{
				mainHandler.post( new Runnable()
					{
					@Override
					public void run()
						{
						removeDialog( DIALOG_GETTING_TRACK_INFO );
						}
					} );
				}
			}
		}

	/**
	 * Binds to the audio service unless already bound or binding, and registers the three local
	 * receivers once. The final refresh covers a service that is already bound.
	 */
	@Override
	public void onStart()
		{
		super.onStart();
		// Get the player preference
		playerType = PodcastPreferences.getPlayerType( this );

		// Bind to the audio service unless it is already bound or binding
		if ( !serviceBound && !serviceBinding )
			{
			// Set before bindService so a second onStart during the bind does not bind twice.
			serviceBinding = true;
			Intent i = new Intent( "com.example.sholawathabib.audio.action.START", null, this, AudioService.class );
			i.putExtra( "com.example.sholawathabib.extra.PLAYER_TYPE", 0 );
			bindService( i, audioServiceConnection, BIND_AUTO_CREATE );
			}

		if ( !cacheBound )
			{
			bindService( new Intent( this, AudioCacheService.class ), audioCacheConnection, BIND_AUTO_CREATE );
			}

		// A null receiver means it is not registered; onStop unregisters it and sets it back to
		// null.
		if ( audioServiceReceiver == null )
			{
			// Construct an intent filter for the audio service's broadcasts
			IntentFilter audioServiceFilter = new IntentFilter( "com.example.sholawathabib.broadcast.STATE_CHANGED" );
			audioServiceFilter.addAction( "com.example.sholawathabib.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			audioServiceFilter.addAction( "com.example.sholawathabib.broadcast.POSITION_CHANGED" );
			audioServiceFilter.addAction( "com.example.sholawathabib.broadcast.TRACK_CHANGED" );
			audioServiceFilter.addAction( "com.example.sholawathabib.broadcast.ERROR" );
			audioServiceFilter.addCategory( Intent.CATEGORY_DEFAULT );

			// Create the receiver
			audioServiceReceiver = new AudioServiceReceiver();

			// Register the object as a receiver of audio service broadcasts
			if ( audioServiceReceiver != null )
				{
				broadcastManager.registerReceiver( audioServiceReceiver, audioServiceFilter );
				}
			}

		// Construct an intent filter that will serve SetRingtoneService's broadcasts
		if ( ringtoneReceiver == null )
			{
			IntentFilter ringtoneFilter = new IntentFilter( "com.example.sholawathabib.SetRingtoneService.RINGTONE_SET" );
			ringtoneFilter.addAction( "com.example.sholawathabib.SetRingtoneService.ERROR" );
			ringtoneFilter.addCategory( Intent.CATEGORY_DEFAULT );

			// Create the receiver
			ringtoneReceiver = new SetRingtoneReceiver();

			// Register the object as a receiver of SetRingtoneService broadcasts
			if ( ringtoneReceiver != null )
				{
				broadcastManager.registerReceiver( ringtoneReceiver, ringtoneFilter );
				}
			}

		// Construct an intent filter that will serve PlaylistManager's broadcasts
		if ( playlistReceiver == null )
			{
			IntentFilter playlistFilter = new IntentFilter( "com.example.sholawathabib.Audio593145.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			playlistFilter.addAction( "com.example.sholawathabib.Audio593145.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			playlistFilter.addAction( "com.example.sholawathabib.Audio593145.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			playlistFilter.addAction( "com.example.sholawathabib.Audio593145.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			playlistFilter.addAction( "com.example.sholawathabib.Audio593145.PlaylistManager.broadcast.ERROR" );
			playlistFilter.addCategory( Intent.CATEGORY_DEFAULT );

			// Create the receiver
			playlistReceiver = new PlaylistManagerReceiver();

			// Register the object as a receiver of PlaylistManager broadcasts
			if ( playlistReceiver != null )
				{
				broadcastManager.registerReceiver( playlistReceiver, playlistFilter );
				}
			}

		refreshPlaybackUi();
		}

	/**
	 * Defaults to OFF when nothing is stored. valueOf throws if the stored name is not a
	 * RepeatMode.
	 */
	private Playlist.RepeatMode getSavedRepeatMode()
		{
		// The repeat mode is saved in the activity's preferences
		SharedPreferences prefs = getPrefs();

		return ( prefs != null ) ? Playlist.RepeatMode.valueOf( prefs.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() ) ) : null;
		}

	private Playlist.ShuffleMode getSavedShuffleMode()
		{
		// The shuffle mode is saved in the activity's preferences
		SharedPreferences prefs = getPrefs();

		return ( prefs != null ) ? Playlist.ShuffleMode.valueOf( prefs.getString( "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name() ) ) : null;
		}

	/**
	 * The playlist or service value is used only when no mode can be read from preferences.
	 */
	private Playlist.ShuffleMode getShuffleMode()
		{
		// Get the stored shuffle-mode: if null, get the mode from the active playlist; if there isn't one,
		// get it from the audio service; otherwise use the default
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

		if ( shuffleMode == null )
			{
			if ( playlist != null )
				{
				shuffleMode = playlist.shuffleMode;
				}
			else if ( audioService != null )
				{
				shuffleMode = audioService.getShuffleMode();
				}
			else
				{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}

		return shuffleMode;
		}

	private Playlist.RepeatMode getRepeatMode()
		{
		// Get the stored repeat-mode: if null, get the mode from the active playlist; if there isn't one,
		// get it from the audio service; otherwise use the default
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();

		if ( repeatMode == null )
			{
			if ( playlist != null )
				{
				repeatMode = playlist.repeatMode;
				}
			else if ( audioService != null )
				{
				repeatMode = audioService.getRepeatMode();
				}
			else
				{
				repeatMode = Playlist.RepeatMode.OFF;
				}
			}

		return repeatMode;
		}

	private boolean isPlayingCurrentPlaylist()
		{
		// Return true if there is a pointer to the audio service and that service has the current playlist
		return ( audioService != null ) &&
				( playlist != null ) && playlist.isSamePlaylist( audioService.getPlaylist() );
		}

	/**
	 * Saves an expandable playlist only if the manager is not already saving or expanding. It also
	 * unbinds, unregisters the receivers and drops the cached views.
	 */
	@Override
	public void onStop()
		{
		super.onStop();

		if ( playlistExpandable )
			{
			// Make sure the playlist isn't currently saving/expanding before starting the save
			if ( !Audio593145_PlaylistManager.isSavingOrExpanding( this ) )
				{
				savePlaylist();
				}
			}

		// Stop any running cache sync task
		if ( cacheSyncTask != null )
			{
			cacheSyncTask.cancel( true );
			cacheSyncTask = null;
			}

		// A bind that was asked for is undone, whether or not it has connected.
		if ( serviceBinding )
			{
			unbindService( audioServiceConnection );
			serviceBound = false;
			serviceBinding = false;
			}

		if ( cacheBound )
			{
			unbindService( audioCacheConnection );
			cacheBound = false;
			}

		// Unregister receivers
		if ( audioServiceReceiver != null )
			{
			broadcastManager.unregisterReceiver( audioServiceReceiver );
			audioServiceReceiver = null;
			}

		if ( ringtoneReceiver != null )
			{
			broadcastManager.unregisterReceiver( ringtoneReceiver );
			ringtoneReceiver = null;
			}

		if ( playlistReceiver != null )
			{
			broadcastManager.unregisterReceiver( playlistReceiver );
			playlistReceiver = null;
			}

		// Unbind views
		titleView = null;
		// With seekBar null, progressUpdater does nothing on its next tick and does not reschedule
		// itself, which ends the update loop.
		seekBar = null;

		// Stop any refresh spinner
		stopRefreshSpinner();
		}

	/**
	 * One toast is reused, so a new message replaces the previous one instead of queueing behind
	 * it.
	 */
	private void showToast( String message )
		{
		// Show the text in a toast
		if ( ( message != null ) && ( message.length() > 0 ) )
			{
			if ( statusToast == null )
				{
				statusToast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
				}

			if ( statusToast != null )
				{
				statusToast.setText( message );
				statusToast.show();
				}
			}
		}

	/**
	 * Cancels any info fetch. Clearing audioService makes later callbacks find no service.
	 */
	@Override
	public void onDestroy()
		{
		// Cancel any track info request
		if ( infoTask != null )
			{
			infoTask.cancel( true );
			infoTask = null;
			}

		pendingTrackItem = null;
		audioService = null;

		super.onDestroy();
		}

	@Override
	public void onPause()
		{
		super.onPause();
		saveListPosition();
		// The retained flag holds only from onRetainCustomNonConfigurationInstance until the next
		// pause.
		retainedForConfigChange = false;
		}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
		{
		retainedForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
		}

	@Override
	public void onBackPressed()
		{
		super.onBackPressed();
		}

	@Override
	protected void onUserLeaveHint()
		{
		}

	/**
	 * statusText is stored even when the view is missing, so onSaveInstanceState still keeps it.
	 */
	private void setTrackTitle( String title )
		{
		// Remember the status text and show it in the title area
		statusText = title;

		if ( titleView == null )
			{
			titleView = ( TextView )findViewById( R.id.track_title );
			}

		if ( titleView != null )
			{
			titleView.setText( title );
			}
		}

	private void setCurrentTimeText( String text )
		{
		if ( currentTimeView == null )
			{
			currentTimeView = ( TextView )findViewById( R.id.time_current );
			}

		if ( currentTimeView != null )
			{
			currentTimeView.setText( text );
			}
		}

	private void setTotalTimeText( String text )
		{
		if ( totalTimeView == null )
			{
			totalTimeView = ( TextView )findViewById( R.id.time_total );
			}

		if ( totalTimeView != null )
			{
			totalTimeView.setText( text );
			}
		}

	private void startBlinking()
		{
		// Start blinking the current time
		if ( blinker != null )
			{
			blinker.start();
			}
		}

	/**
	 * The view is made visible again so a blink does not leave the time hidden.
	 */
	private void stopBlinking()
		{
		// Stop the blinker and restore text view visibility, if possible
		if ( ( blinker != null ) && ( currentTimeView != null ) )
			{
			blinker.stop();
			currentTimeView.setVisibility( View.VISIBLE );
			}
		}

	/**
	 * Looks up the seek bar again each time because onStop drops it. Controls are enabled only
	 * while the service holds this playlist; otherwise they are reset to "0:00" and "no track".
	 */
	private void refreshPlaybackUi()
		{
		seekBar = ( SeekBar )findViewById( R.id.seekbar );

		if ( seekBar != null )
			{
			if ( ( audioService != null ) && isPlayingCurrentPlaylist() )
				{
				seekBar.setEnabled( true );

				if ( audioService.isPrepared() )
					{
					seekBar.setMax( audioService.getDuration() );

					// The title is replaced only when nothing meaningful is showing. This keeps an
					// error or status message set by a broadcast.
					if ( ( titleView == null ) || ( statusText == null ) || statusText.equals( getString( R.string.no_track ) ) )
						{
						setTrackTitle( audioService.getNowPlayingText() );
						}

					int position = audioService.getCurrentPosition();
					String positionText;

					if ( position != -1 )
						{
						seekBar.setProgress( position );
						positionText = TimeFormat.format( position );
						}
					else
						{
						seekBar.setProgress( 0 );
						positionText = "0:00";
						}

					setCurrentTimeText( positionText );

					int duration = audioService.getDuration();
					setTotalTimeText( ( duration != -1 ) ? TimeFormat.format( duration ) : "0:00" );

					// Starts the one-second progress loop only while playing.
					if ( audioService.isPlaying() )
						{
						seekBar.postDelayed( progressUpdater, 1000L );
						}
					}
				else
					{
					seekBar.setProgress( 0 );
					}

				// Only user drags seek the player, and only when the service holds this playlist.
				// Programmatic updates change just the bar.
				seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
					{
					@Override
					public final void onProgressChanged( SeekBar bar, int progress, boolean fromUser )
						{
						if ( fromUser && ( audioService != null ) )
							{
							// Change the player's position if it has the current playlist
							if ( isPlayingCurrentPlaylist() )
								{
								audioService.seekTo( progress );
								}

							// Update the elapsed time
							setCurrentTimeText( TimeFormat.format( progress ) );
							}
						}

					@Override
					public final void onStartTrackingTouch( SeekBar bar )
						{
						}

					@Override
					public final void onStopTrackingTouch( SeekBar bar )
						{
						}
					} );

				// Play or Pause is chosen from whether the player is currently playing.
				updatePlayPauseButtons( audioService.isPlaying() );
				return;
				}

			// Nothing is playing from this playlist; reset the controls
			seekBar.setEnabled( false );
			seekBar.setProgress( 0 );
			updatePlayPauseButtons( false );
			setCurrentTimeText( "0:00" );
			setTotalTimeText( "0:00" );
			setTrackTitle( getString( R.string.no_track ) );
			stopBlinking();

			RecyclerView.Adapter adapter = trackRecycler.getAdapter();

			if ( adapter != null )
				{
				adapter.notifyDataSetChanged();
				}
			}
		}

	/**
	 * For an expandable list, an expanded playlist is expanded again, and a saved one is reloaded
	 * if under a day old.
	 */
	@Override
	protected void onRestart()
		{
		super.onRestart();

		if ( playlistExpandable )
			{
			AdHelper.reset();

			// Expand the playlist again if it was expanded, or reload it if it was saved
			PlaylistStatus status = Audio593145_PlaylistManager.getStatus( this );

			if ( status == PlaylistStatus.EXPANDED )
				{
				expandPlaylist();
				return;
				}

			if ( status == PlaylistStatus.SAVED )
				{
				loadPlaylist( DateUtils.DAY_IN_MILLIS );
				}
			}
		}

	@Override
	public void onResume()
		{
		super.onResume();
		}

	@Override
	protected void setContentView()
		{
		setContentView( R.layout.audio_main );
		}

	@Override
	public void onDelayedAdLoad()
		{
		super.onDelayedAdLoad();

		AdHelper.loadBanner( this, ( LinearLayout )findViewById( R.id.contentAdLayout ) );
		}

	/**
	 * Reconciles each playlist item's cache entry with the disk and the player. Pinned entries
	 * whose file is gone, or with the cache off, are unpinned. DOWNLOADED entries are pinned if
	 * the file exists and reset to NONE if not. QUEUED entries resume when auto-download is on.
	 * PLAYING and STREAMING entries that are not the active track become STOPPED. The active track
	 * mirrors the player. Returns whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask
		{
		/**
		 * Must be assigned before execute; doInBackground dereferences it without a check.
		 */
		Audio593145 activity;

		@Override
		protected final Object doInBackground( Object[] args )
			{
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;

			if ( ( currentPlaylist != null ) && ( activity.audioCacheService != null ) )
				{
				boolean cacheEnabled = CacheSettings.isStorageAvailable();
				boolean autoDownload = CacheSettings.isDownloadAllowed();

				if ( activity.audioService != null )
					{
					boolean activePlaylist = activity.playlist.isSamePlaylist( activity.audioService.getPlaylist() );
					AudioItem currentItem = ( activePlaylist ? activity.audioService.getCurrentItem() : AudioItem.none() );
					int size = activity.playlist.size();

					// The loop stops early once the task is cancelled, as onStop does.
					for ( int i = 0; ( i < size ) && !isCancelled(); ++i )
						{
						AudioItem item = activity.playlist.getItem( i );

						if ( item != null )
							{
							String fileId = item.uri;
							boolean activeItem = item.matches( currentItem );

							if ( activity.audioCacheService.hasItem( fileId ) )
								{
								CacheItem cacheItem = activity.audioCacheService.getItem( fileId );

								if ( cacheItem.cached )
									{
									// Unpin the item if the cache is off or the file is missing
									if ( !( cacheEnabled && activity.cachedFileExists( cacheItem.fileName ) ) )
										{
										activity.audioCacheService.setFlag( fileId, false );
										changed = true;
										}
									}
								else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
									{
									if ( cacheEnabled && activity.cachedFileExists( cacheItem.fileName ) )
										{
										// The file can be pinned
										activity.audioCacheService.setFlag( fileId, true );
										}
									else
										{
										// The cache is off or the file is missing
										activity.audioCacheService.setStatus( fileId, CacheItem.CacheState.NONE );
										}

									changed = true;
									}

								// Get the item's state (in case it changed above)
								CacheItem.CacheState state = cacheItem.state;

								if ( autoDownload && ( state == CacheItem.CacheState.QUEUED ) )
									{
									// Resume the queued download
									if ( item.isCacheable() && !item.type.isLiveStream() )
										{
										activity.audioCacheService.download( item.uri );
										}
									}
								else if ( ( ( state == CacheItem.CacheState.PLAYING ) || ( state == CacheItem.CacheState.STREAMING ) ) &&
										( !activePlaylist || !activeItem ) )
									{
									// The item is no longer the active track; stop it in cache
									activity.audioCacheService.setStatus( fileId, CacheItem.CacheState.STOPPED );
									changed = true;
									}
								}

							// Mirror the player's state on the active track
							if ( activePlaylist && activeItem )
								{
								CacheItem.CacheState playState;

								if ( activity.audioService.isPlaying() )
									{
									playState = ( activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING );
									}
								else
									{
									if ( !activity.audioService.isPaused() )
										{
										// The player is neither playing nor paused, so the active
										// item's cache state is left unchanged.
										continue;
										}

									playState = CacheItem.CacheState.PAUSED;
									}

								activity.audioCacheService.setStatus( fileId, playState );
								changed = true;
								}
							}
						}
					}
				else
					{
					// No audio service: only check the pinned and downloaded items against the file system
					int size = activity.playlist.size();

					for ( int i = 0; ( i < size ) && !isCancelled(); ++i )
						{
						AudioItem item = activity.playlist.getItem( i );

						if ( item != null )
							{
							String fileId = item.uri;

							if ( activity.audioCacheService.hasItem( fileId ) )
								{
								CacheItem cacheItem = activity.audioCacheService.getItem( fileId );

								if ( cacheItem.cached )
									{
									if ( cacheEnabled && activity.cachedFileExists( cacheItem.fileName ) )
										{
										continue;
										}

									// The cache is off or the file is missing
									activity.audioCacheService.setFlag( fileId, false );
									}
								else
									{
									if ( cacheItem.state != CacheItem.CacheState.DOWNLOADED )
										{
										continue;
										}

									if ( cacheEnabled && activity.cachedFileExists( cacheItem.fileName ) )
										{
										// The file can be pinned
										activity.audioCacheService.setFlag( fileId, true );
										}
									else
										{
										// The cache is off or the file is missing
										activity.audioCacheService.setStatus( fileId, CacheItem.CacheState.NONE );
										}
									}

								changed = true;
								}
							}
						}
					}
				}

			return changed;
			}

		@Override
		protected final void onCancelled()
			{
			}

		@Override
		protected final void onPostExecute( Object result )
			{
			Boolean changed = ( Boolean )result;

			// The list is redrawn only when the background pass changed something and the task was
			// not cancelled.
			if ( !isCancelled() && changed && ( activity.trackRecycler != null ) )
				{
				// Update the track recycler
				RecyclerView.Adapter adapter = activity.trackRecycler.getAdapter();

				if ( adapter != null )
					{
					adapter.notifyDataSetChanged();
					}
				}
			}
		}

	/**
	 * Ignores every broadcast while the service holds another playlist, so controls for this list
	 * never show a different list's playback.
	 */
	public class AudioServiceReceiver
		extends BroadcastReceiver
		{
		@Override
		public void onReceive( Context context, Intent i )
			{
			String action = i.getAction();

			// If the tracks in the service are not the ones in the activity, there is nothing to do
			if ( !isPlayingCurrentPlaylist() )
				{
				return;
				}

			if ( "com.example.sholawathabib.broadcast.STATE_CHANGED".equals( action ) )
				{
				String stateName = i.getStringExtra( "com.example.sholawathabib.extra.STATE" );
				i.getIntExtra( "com.example.sholawathabib.extra.PLAYER_TYPE", 0 );

				// valueOf throws on a null or unknown state name.
				switch ( AudioService.PlaybackState.valueOf( stateName ) )
					{
					// Preparing shows Pause and resets the progress to 0.
					case Preparing:
						if ( audioService != null )
							{
							setTrackTitle( audioService.getNowPlayingText() );
							}

						updatePlayPauseButtons( true );
						stopBlinking();

						if ( seekBar != null )
							{
							seekBar.setProgress( 0 );
							}

						setCurrentTimeText( "0:00" );
						break;

					// The title is cleared only when it is not already "no track", so an idle list
					// keeps that text.
					case Stopped:
						if ( seekBar == null )
							{
							seekBar = ( SeekBar )findViewById( R.id.seekbar );
							}

						if ( seekBar != null )
							{
							seekBar.setProgress( 0 );
							}

						setCurrentTimeText( "0:00" );
						updatePlayPauseButtons( false );
						stopBlinking();

						if ( ( statusText != null ) && !statusText.equals( getString( R.string.no_track ) ) )
							{
							setTrackTitle( "" );
							}

						break;

					// Playing re-runs the full refresh, which also restarts the progress loop.
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons( true );
						stopBlinking();
						break;

					// Paused shows Play and makes the current time blink.
					case Paused:
						updatePlayPauseButtons( false );
						startBlinking();
						break;

					default:
						break;
					}

				// Rows are redrawn after every state change so each row shows the current state.
				RecyclerView.Adapter adapter = trackRecycler.getAdapter();

				if ( adapter != null )
					{
					adapter.notifyDataSetChanged();
					}
				}
			else if ( "com.example.sholawathabib.broadcast.POSITION_CHANGED".equals( action ) )
				{
				// Update the seek bar
				if ( seekBar != null )
					{
					int position = i.getIntExtra( "com.example.sholawathabib.extra.SEEK_POSITION", 0 );
					// update progress bar
					seekBar.setProgress( position );
					// update elapsed time
					setCurrentTimeText( TimeFormat.format( position ) );
					}
				}
			else if ( "com.example.sholawathabib.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
				{
				// Set the title text
				String nowPlayingText = i.getStringExtra( "com.example.sholawathabib.extra.NOW_PLAYING_TEXT" );

				// Empty text shows "no track". While stopped, any other shown title is cleared.
				if ( ( nowPlayingText == null ) || ( nowPlayingText.length() == 0 ) )
					{
					nowPlayingText = getString( R.string.no_track );
					}
				else if ( ( audioService != null ) && ( audioService.getState() == AudioService.PlaybackState.Stopped ) && ( statusText != null ) && !statusText.equals( getString( R.string.no_track ) ) )
					{
					nowPlayingText = "";
					}

				setTrackTitle( nowPlayingText );
				}
			else if ( !"com.example.sholawathabib.broadcast.TRACK_CHANGED".equals( action ) && "com.example.sholawathabib.broadcast.ERROR".equals( action ) )
				{
				// Set the status text to the error message
				String message = i.getStringExtra( "com.example.sholawathabib.extra.ERROR_MESSAGE" );

				if ( message != null )
					{
					setTrackTitle( message );
					}
				}
			}
		}

	public class AudioCacheServiceReceiver
		extends BroadcastReceiver
		{
		@Override
		public void onReceive( Context context, Intent intent )
			{
			}
		}

	/**
	 * The refresh item is kept only when needsRefresh is set. A spinner start deferred by
	 * startRefreshSpinner happens here.
	 */
	@Override
	public boolean onCreateOptionsMenu( Menu menu )
		{
		// Inflate the menu
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.audio_list_options_menu, menu );

		// Show or remove the share item
		if ( showShareAction )
			{
			MenuItem item = menu.findItem( R.id.share );

			if ( item != null )
				{
				item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );

				if ( item != null )
					{
					item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
					item.setIcon( R.drawable.ic_share_black_24dp );
					}
				}
			}
		else
			{
			menu.removeItem( R.id.share );
			}

		if ( needsRefresh )
			{
			refreshMenuItem = menu.findItem( R.id.refresh );

			if ( progressPending )
				{
				startRefreshSpinner();
				}
			}
		else
			{
			refreshMenuItem = null;
			menu.removeItem( R.id.refresh );
			}

		return super.onCreateOptionsMenu( inflater, menu, false );
		}

	/**
	 * The radio checks reflect the current modes each time the menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
		{
		// Check the current shuffle mode
		MenuItem shuffleItem = menu.findItem( R.id.shuffle_mode );

		if ( shuffleItem != null )
			{
			SubMenu subMenu = shuffleItem.getSubMenu();

			if ( subMenu != null )
				{
				MenuItem checkedItem = subMenu.findItem( ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ) ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on );

				if ( checkedItem != null )
					{
					checkedItem.setChecked( true );
					}
				}
			}

		// Check the current repeat mode
		MenuItem repeatItem = menu.findItem( R.id.repeat_mode );

		if ( repeatItem != null )
			{
			SubMenu subMenu = repeatItem.getSubMenu();

			if ( subMenu != null )
				{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;

				switch ( repeatMode )
					{
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;

					default:
						break;
					}

				MenuItem checkedItem = subMenu.findItem( checkedId );

				if ( checkedItem != null )
					{
					checkedItem.setChecked( true );
					}
				}
			}

		return super.onPrepareOptionsMenu( menu );
		}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
		{
		boolean handled;

		switch ( item.getItemId() )
			{
			case R.id.goto_current_track:
				Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
				handled = true;
				break;

			case R.id.refresh:
				{
				saveListPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
				}

			// Without a playlist the repeat choice is not handled here and goes to the base class.
			case R.id.repeat_mode_all:
				if ( playlist != null )
					{
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
					handled = true;
					break;
					}

				handled = false;
				break;

			case R.id.repeat_mode_off:
				if ( playlist != null )
					{
					setRepeatMode( Playlist.RepeatMode.OFF, null );
					handled = true;
					break;
					}

				handled = false;
				break;

			case R.id.repeat_mode_single:
				if ( playlist != null )
					{
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
					handled = true;
					break;
					}

				handled = false;
				break;

			// Shares "listening to" with the playing track's title, followed by its URL. Otherwise
			// it uses the playlist's selected item, and with neither it names the app.
			case R.id.share:
				{
				String text = "";

				if ( ( audioService != null ) && audioService.isPrepared() )
					{
					// Share the playing track's title and URL
					String title = audioService.getNowPlayingText();

					if ( ( title != null ) && ( title.length() > 0 ) && !title.equals( getString( R.string.no_track ) ) )
						{
						text = getString( R.string.listening_to, title );
						}

					AudioItem currentItem = audioService.getCurrentItem();

					if ( ( currentItem != null ) && currentItem.isRemote() )
						{
						if ( text.length() > 0 )
							{
							text = text + " ";
							}

						text = text + currentItem.uri;
						}
					}
				else if ( ( playlist != null ) && ( playlist.getCurrentIndex() != -1 ) )
					{
					text = getNowPlayingText( playlist.getCurrentItem() );
					}

				if ( text.length() == 0 )
					{
					text = getString( R.string.listening_to, AppInfo.getAppName( this, appNameId ) );
					}

				Intent intent = new Intent( Intent.ACTION_SEND );
				intent.setType( "text/plain" );
				intent.putExtra( Intent.EXTRA_TEXT, text );
				startActivity( intent );
				handled = true;
				break;
				}

			case R.id.shuffle_mode_off:
				setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
				handled = false;
				break;

			case R.id.stop:
				if ( audioService != null )
					{
					startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
					}

				handled = true;
				break;

			default:
				handled = false;
				break;
			}

		return handled || super.onOptionsItemSelected( item );
		}

	/**
	 * The track comes from pendingTrackIndex, not from the arguments. If it was reset to -1,
	 * setTrackAsSound finds no valid item and shows its error toast.
	 */
	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
		{
		switch ( requestCode )
			{
			case REQUEST_SET_RINGTONE:
				if ( ( grantResults.length > 0 ) && ( grantResults[0] == PackageManager.PERMISSION_GRANTED ) )
					{
					setTrackAsSound( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE );
					}

				break;

			case REQUEST_SET_NOTIFICATION_SOUND:
				if ( ( grantResults.length > 0 ) && ( grantResults[0] == PackageManager.PERMISSION_GRANTED ) )
					{
					setTrackAsSound( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
					}

				break;

			case REQUEST_SET_ALARM_SOUND:
				if ( ( grantResults.length > 0 ) && ( grantResults[0] == PackageManager.PERMISSION_GRANTED ) )
					{
					setTrackAsSound( pendingTrackIndex, RingtoneManager.TYPE_ALARM );
					}

				break;

			default:
				super.onRequestPermissionsResult( requestCode, permissions, grantResults );
				break;
			}

		// Pending values are cleared whatever the outcome, including denial.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
		}

	/**
	 * -1 means derive the primary colour from the toolbar theme's foreground. If the theme cannot
	 * be resolved, the previous primaryColor is kept.
	 */
	private void applyThemeColors( int primary )
		{
		// Use the given primary color, or derive one from the toolbar theme if none is given
		if ( primary == -1 )
			{
			int themeId = ThemeAttributes.getResourceId( this, R.attr.toolbar_theme );

			if ( themeId != 0 )
				{
				primary = ThemeAttributes.getPrimaryTextColor( ThemeAttributes.wrapTheme( this, themeId ) );
				primaryColor = primary;
				}
			}
		else
			{
			primaryColor = primary;
			}

		// The accent color is the primary color unless the toolbar theme provides one
		accentColor = primaryColor;

		// The accent is the primary colour unless the toolbar theme gives a secondary foreground
		// colour.
		int themeId = ThemeAttributes.getResourceId( this, R.attr.toolbar_theme );

		if ( themeId != 0 )
			{
			accentColor = ThemeAttributes.getSecondaryTextColor( ThemeAttributes.wrapTheme( this, themeId ), primaryColor );
			}

		// Set the play button indicator color
		ImageView play = ( ImageView )findViewById( R.id.play );

		if ( play != null )
			{
			play.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
			}

		// Set the pause button indicator color
		ImageView pause = ( ImageView )findViewById( R.id.pause );

		if ( pause != null )
			{
			pause.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
			}

		// Set the title text color
		TextView titleView = ( TextView )findViewById( R.id.track_title );

		if ( titleView != null )
			{
			titleView.setTextColor( primaryColor );
			}

		// Set the current-time text color
		TextView currentTimeView = ( TextView )findViewById( R.id.time_current );

		if ( currentTimeView != null )
			{
			currentTimeView.setTextColor( primaryColor );
			}

		// Set the prev button indicator color
		ImageView prev = ( ImageView )findViewById( R.id.prev );

		if ( prev != null )
			{
			prev.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
			}

		// Set the next button indicator color
		ImageView next = ( ImageView )findViewById( R.id.next );

		if ( next != null )
			{
			next.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
			}

		// Set the shuffle indicator color
		ImageView shuffle = ( ImageView )findViewById( R.id.indicator_shuffle );

		if ( shuffle != null )
			{
			shuffle.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
			}

		// Set the repeat indicator color
		ImageView repeat = ( ImageView )findViewById( R.id.indicator_repeat );

		if ( repeat != null )
			{
			repeat.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
			}

		// Set the total-time text color
		TextView totalTimeView = ( TextView )findViewById( R.id.time_total );

		if ( totalTimeView != null )
			{
			totalTimeView.setTextColor( primaryColor );
			}
		}

	/**
	 * Before API 23 the write-settings permission is granted at install, so no runtime check is
	 * needed.
	 */
	private boolean canWriteSettings()
		{
		return ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) ? Settings.System.canWrite( this ) : true;
		}

	/**
	 * Opens the system screen where the user grants this package write-settings access. The result
	 * returns to onActivityResult with request code 50.
	 */
	private void requestWriteSettingsPermission( int requestCode, int which )
		{
		// Save pending request parameters
		pendingRequestCode = requestCode;
		pendingTrackIndex = which;

		showConfirmDialog(
				getString( R.string.write_settings_permission_request ),

				new DialogInterface.OnClickListener()
				{
				@Override
				public final void onClick( DialogInterface dialog, int button )
					{
					switch ( button )
						{
						case DialogInterface.BUTTON_POSITIVE:
							{
							// Show the settings screen for this app so the user can grant access
							Intent i = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
							i.setData( Uri.parse( "package:com.dralerio.sholawathabib" ) );
							startActivityForResult( i, REQUEST_WRITE_SETTINGS_SET_RINGTONE );

							break;
							}

						default:
							{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							}
						}
					}
				},

				new DialogInterface.OnCancelListener()
				{
				@Override
				public final void onCancel( DialogInterface dialog )
					{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					}
				}
		);
		}

	/**
	 * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
	 */
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data )
		{
		if ( requestCode == REQUEST_WRITE_SETTINGS_SET_RINGTONE )
			{
			if ( canWriteSettings() )
				{
				// The user granted write permission: resume processing a previous request
				if ( ( pendingRequestCode != -1 ) && ( pendingTrackIndex != -1 ) )
					{
					// With write-settings access granted, the request moves on to the
					// storage-permission step.
					setAsSoundWithPermission( pendingRequestCode, pendingTrackIndex );
					}
				}
			else
				{
				// The user refused permission: clear all pending request parameters
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
				}
			}

		super.onActivityResult( requestCode, resultCode, data );
		}

	/**
	 * OK and Cancel share one listener, which tells them apart by the button argument.
	 */
	private void showConfirmDialog( String prompt, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener )
		{
		// Create and show the dialog
		new AlertDialog.Builder( this )
				.setMessage( prompt )
				.setPositiveButton( android.R.string.ok, listener )
				.setNegativeButton( android.R.string.cancel, listener )
				.setOnCancelListener( cancelListener )
				.create().show();
		}

	/**
	 * A negative row index is ignored.
	 */
	@Override
	public final void onRowClick( int which )
		{
		if ( which < 0 )
			{
			return;
			}

		// Play the selected track and capture analytics
		playTrack( which );
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
		}

	/**
	 * Shuffle and repeat modes live in this named file. The list position lives in the
	 * per-activity preferences.
	 */
	private SharedPreferences getPrefs()
		{
		return getSharedPreferences( "com.example.sholawathabib.AudioActivity", Context.MODE_PRIVATE );
		}

	private void restoreListPosition()
		{
		// Get the activity's preferences
		SharedPreferences preferences = getPreferences( MODE_PRIVATE );

		if ( preferences != null )
			{
			// Get the saved list position; if none, the list is scrolled to the top
			int savedIndex = preferences.getInt( "listIndex", 0 );

			if ( layoutManager != null )
				{
				layoutManager.scrollToPosition( savedIndex );
				}
			}
		}

	/**
	 * Stores the first fully visible row, the playback state and the current track index, which
	 * may be -1.
	 */
	private void saveListPosition()
		{
		if ( layoutManager != null )
			{
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();

			// No fully visible row gives NO_POSITION, which is stored as 0, the top of the list.
			if ( position == RecyclerView.NO_POSITION )
				{
				position = 0;
				}

			SharedPreferences preferences = getPreferences( MODE_PRIVATE );

			if ( preferences != null )
				{
				SharedPreferences.Editor editor = preferences.edit();

				if ( editor != null )
					{
					editor.putInt( "listIndex", position );

					if ( playlist != null )
						{
						editor.putString( "playerState", playlist.playerState.name() );
						editor.putInt( "currentTrack", playlist.getCurrentIndex() );
						}

					editor.commit();
					}
				}
			}
		}

	/**
	 * Builds "title (album, artist, year)" followed by the URL, using only the non-empty parts.
	 * Example: title "Song" and artist "Band" give "Song (Band)". With no title only the URL is
	 * used. The result is always wrapped in the listening_to string, even when empty.
	 */
	private String getNowPlayingText( AudioItem item )
		{
		String text = "";

		if ( item != null )
			{
			String trackTitle = item.title;

			if ( ( trackTitle != null ) && ( trackTitle.length() > 0 ) )
				{
				// Add a title as part of the track info
				String trackAlbum = item.album;
				String trackArtist = item.artist;
				String trackYear = item.year;
				boolean hasAlbum = ( trackAlbum != null ) && ( trackAlbum.length() > 0 );
				boolean hasArtist = ( trackArtist != null ) && ( trackArtist.length() > 0 );
				boolean hasYear = ( trackYear != null ) && ( trackYear.length() > 0 );

				if ( hasAlbum || hasArtist || hasYear )
					{
					// Add the track album, artist and year
					trackTitle += " (";

					if ( hasAlbum )
						{
						trackTitle += trackAlbum;

						if ( hasArtist )
							{
							trackTitle += ", " + trackArtist;
							}

						if ( hasYear )
							{
							trackTitle += ", " + trackYear;
							}
						}
					else if ( hasArtist )
						{
						trackTitle += trackArtist;

						if ( hasYear )
							{
							trackTitle += ", " + trackYear;
							}
						}
					else
						{
						// There is a year
						trackTitle += trackYear;
						}

					trackTitle += ")";
					}

				text = trackTitle;

				if ( item.isRemote() )
					{
					if ( text.length() > 0 )
						{
						text += " ";
						}

					// Add the track URL
					text += item.uri;
					}
				}
			else
				{
				// No title: use the track URL (if any)
				String url = item.uri;

				if ( ( url != null ) && ( url.length() > 0 ) )
					{
					text = item.uri;
					}
				}
			}

		return getString( R.string.listening_to, text );
		}

	/**
	 * Creates the adapter once, and afterwards only swaps its playlist. Auto-play runs only when
	 * the player is stopped, or is paused on another playlist. The requested index is used once
	 * either way.
	 */
	private void refreshPlaylistView()
		{
		// Bail if the list view is gone
		if ( trackRecycler == null )
			{
			return;
			}

		if ( trackRecycler.getAdapter() == null )
			{
			// Create a new recycler-view adapter and associate it with the list view
			trackRecycler.setAdapter( new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio593145 ) );
			}
		else
			{
			// Update the adapter
			PlaylistAdapter adapter = ( PlaylistAdapter )trackRecycler.getAdapter();

			if ( adapter != null )
				{
				adapter.setPlaylist( playlist );
				}
			}

		// The list scrolls back to the position stored by saveListPosition.
		restoreListPosition();

		if ( ( playlist != null ) && ( audioService != null ) )
			{
			if ( autoPlayTrackIndex >= 0 )
				{
				// Play the requested track unless the player is busy with this playlist
				boolean samePlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );

				if ( audioService.isStopped() || ( audioService.isPaused() && !samePlaylist ) )
					{
					playTrack( autoPlayTrackIndex );
					}

				// The request is used once even if no track was started.
				autoPlayTrackIndex = -1;
				}
			else
				{
				if ( !autoPlayPending )
					{
					return;
					}

				boolean samePlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );

				if ( audioService.isStopped() || ( audioService.isPaused() && !samePlaylist ) )
					{
					playTrack( 0 );
					}
				}

			autoPlayPending = false;
			}
		}

	/**
	 * Handles results from the playlist manager service. LOADED and EXPANDED replace the playlist;
	 * NOT_LOADED falls back to expanding; ERROR stops the spinner for a failed expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive( Context context, Intent i )
			{
			String action = i.getAction();

			if ( "com.example.sholawathabib.Audio593145.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
				{
				// The service gets the new playlist if it has none or has the activity's old one
				boolean updateService = ( audioService != null ) && ( ( audioService.getPlaylist() == null ) || audioService.getPlaylist().isSamePlaylist( playlist ) );

				// We want to use the correct shuffle and repeat modes for the list.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// updateService is computed above against the old playlist. It must stay before
				// playlist is replaced, or it would compare the service's list with the newly
				// loaded one.
				Playlist loadedPlaylist = Audio593145_PlaylistManager.getCurrentPlaylist();

				if ( loadedPlaylist != null )
					{
					// Use the loaded playlist
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist( playlist );

					// Refresh the list adapter and indicator buttons
					refreshPlaylistView();
					updateShuffleIndicator( getShuffleMode() );
					updateRepeatIndicator( getRepeatMode() );

					// Saves the list back after the saved modes have been applied to it.
					savePlaylist();

					// The service switches lists only when it had none or was playing the
					// activity's previous list.
					if ( updateService )
						{
						audioService.setPlaylist( playlist );
						audioService.resumePosition = 0;
						}

					refreshPlaybackUi();

					if ( ( audioService != null ) && isPlayingCurrentPlaylist() && ( audioService.getState() == AudioService.PlaybackState.Paused ) )
						{
						// start status animator for activity
						startBlinking();
						}
					}
				}
			else if ( "com.example.sholawathabib.Audio593145.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
				{
				// Expand the playlist
				expandPlaylist();
				}
			else if ( "com.example.sholawathabib.Audio593145.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
				{
				// The service gets the new playlist if it has none or has the activity's old one
				boolean updateService = ( audioService != null ) && ( ( audioService.getPlaylist() == null ) || audioService.getPlaylist().isSamePlaylist( playlist ) );

				// We want to use the correct shuffle and repeat modes for the list.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// updateService is computed above against the old playlist. It must stay before
				// playlist is replaced, or it would compare the service's list with the expanded
				// one.
				Playlist expandedPlaylist = Audio593145_PlaylistManager.getCurrentPlaylist();

				if ( expandedPlaylist != null )
					{
					// Use the expanded playlist
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist( playlist );

					refreshPlaylistView();
					updateShuffleIndicator( getShuffleMode() );
					updateRepeatIndicator( getRepeatMode() );

					if ( updateService )
						{
						audioService.setPlaylist( playlist );
						audioService.resumePosition = 0;
						}
					}

				// The spinner stops even when the expansion produced no playlist.
				stopRefreshSpinner();
				}
			else if ( !"com.example.sholawathabib.Audio593145.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action )
					&& "com.example.sholawathabib.Audio593145.PlaylistManager.broadcast.ERROR".equals( action ) )
				{
				// Playlist operation failed; get its status
				String statusName = i.getStringExtra( "com.example.sholawathabib.PlaylistManager.extra.STATUS" );

				if ( statusName != null )
					{
					// valueOf throws on a status name not in PlaylistStatus.
					PlaylistStatus status = PlaylistStatus.valueOf( statusName );

					switch ( status )
						{
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;

						default:
							break;
						}
					}
				}
			}
		}

	public class SetRingtoneReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive( Context context, Intent intent )
			{
			String action = intent.getAction();

			// Both the ringtone-set and error broadcasts need no further action
			if ( !"com.example.sholawathabib.SetRingtoneService.RINGTONE_SET".equals( action ) )
				{
				"com.example.sholawathabib.SetRingtoneService.ERROR".equals( action );
				}
			}
		}
	}

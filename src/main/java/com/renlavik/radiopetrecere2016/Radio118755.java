package com.renlavik.radiopetrecere2016;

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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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

public class Radio118755 extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
 {
    private static boolean enabled = true;

    // Implementation of parent activity chooser interface using a convenience class.
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    // Station index, -1 until it has been looked up.
    int stationId = -1;

    // Toolbar background color.
    private int toolbarColor;

    // Local Broadcast Receiver for Local Broadcast from AudioService
    private AudioServiceReceiver audioServiceReceiver;

    // Local Broadcast Receiver for Local Broadcast from SetRingtoneService
    private SetRingtoneReceiver setRingtoneReceiver;

    // Local Broadcast Receiver for Local Broadcast from PlaylistManager
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Local Broadcast Manager
    private LocalBroadcastManager localBroadcastManager;

    // This task sync's default cache state for each item in the audio list.
    private PlaylistCacheSyncTask cacheSyncTask;

    // For getting track info
    private View trackInfoView;
    /**
     * These hold the contents of the track info dialog and are saved in onSaveInstanceState, so
     * the dialog can be refilled after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * This is the item whose info lookup is in progress. A non-null value is saved, and the lookup
     * is restarted after recreation.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * This is compared with a stream URI in isNewHtml and restored from the "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    /**
     * Permission request code sent by the permission checking code.
     * The value -1 means there is no pending permission request.
     */
    private int pendingPermissionRequest = -1;

    /**
     * Permission requests may be delayed by first requesting permission to
     * write settings, etc, so the track index is saved here to avoid
     * having to regenerate it in the permission result handler.
     */
    private int pendingTrackIndex = -1;

    // Playing an online stream or a downloaded file?
    private PlayerType playerType = PlayerType.STREAM;

    // Generic Toast object for menu to use.
    private Toast toast = null;

    /**
     * This is true when the resources allow the PlaylistManager to expand the list. It decides
     * between loading and expanding through the manager and building the list in place.
     */
    private boolean playlistExpandable;
    /**
     * This is a one-shot flag: it plays the first track once both the playlist and the service are
     * ready.
     */
    private boolean autoPlayOnStart;
    private boolean retainingInstance;

    // Recycler view.
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Refresh item.
    private MenuItem refreshItem;
    /**
     * This is true when a spinner was requested before the refresh menu item existed. It is saved
     * across rotation.
     */
    private boolean refreshProgressVisible;
    /**
     * This controls whether the options menu keeps the refresh item. It is set only for an
     * expandable playlist.
     */
    private boolean needRefreshAction;

    // True while the track info dialog is shown.
    boolean showingTrackInfo;

    // Current color used for icons and text.
    private int currentColor = -536870913;

    // Default toolbar color.
    private int defaultToolbarColor = -536870913;

    // Playlist shown by this activity.
    private Playlist playlist;

    /**
     * These are managed dialog ids used by showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    // Request code used when asking for the write settings permission.
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Activity state.
    private boolean serviceBound = false;
    /**
     * This is set when bindService is called and cleared on unbind, so a bind already in flight is
     * not repeated.
     */
    private boolean serviceBindRequested = false;
    private AudioService audioService;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private CacheLoader pendingLoader;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private boolean blinkOn = false;
    private final Handler handler = new Handler();
    private int rotation = -1;

    // Track to play when service binds.
    private int autoPlayTrack = -1;

    // For tracking text being shown in track title text view.
    private String statusText;

    // The service connection between this activity and the AudioService.
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Cast the binder type to our specific type.
            ServiceBinder binder = (ServiceBinder) service;

            // Get reference to actual service object from binder.
            audioService = (AudioService) binder.serviceReference.get();

            serviceBound = true;

            // Make sure the player control state is correct.
            syncPlayerUi();

            // If the player is paused, make the progress indicator blink.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlayerState() == AudioService.PlayerState.Paused)
                startBlinking();

            if (playlist != null && audioService != null)
            {
                // Did a playlist just load and is different from what we are now playing on the service?
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service that already holds a different non-empty list keeps it. Only a missing
                // or empty service list is replaced with this activity's list.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // For the same list, the activity adopts the service's object. The activity,
                    // the adapter and the service then share one instance and its current index.
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        // Make sure the audio item adapter is rebound to the playlist.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    // No playlist on service, but we do on this activity.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));

                // Auto play a specific track (e.g., a search result).
                if (autoPlayTrack >= 0)
                {
                    if (canAutoPlay)
                        playTrack(autoPlayTrack);

                    // Clear autoplay track and flag.
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                    // Returning here keeps the autoPlayOnStart branch below from also starting
                    // track 0.
                    return;
                }

                // No specific track requested, but autoplay flag is still set:
                // play the first track in the list.
                if (autoPlayOnStart)
                {
                    if (canAutoPlay)
                        playTrack(0);
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    // The service connection between this activity and the AudioCacheService.
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Cast the binder type to our specific type.
            ServiceBinder binder = (ServiceBinder) service;

            // Get reference to actual service object from binder.
            audioCacheService = (AudioCacheService) binder.serviceReference.get();

            cacheServiceBound = true;

            // Set the files used for the audio cache and the playlist cache.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio118755_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            // A loader waiting for this service is dropped along with it.
            pendingLoader = null;
        }
    };

    // This object handles making the progress indicator blink
    // when the app is paused.
    private Blinker progressBlinker = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                // Each tick flips visibility, so one on-off cycle takes two ticks. stopBlinking
                // forces the view visible again.
                timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * The runnable reposts itself every 1000 ms while the service plays, and stops by not
     * reposting once it no longer plays. It is posted on the seek bar when there is one, and
     * otherwise on the time view.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int seekPosition = audioService.getPosition();

                    // Error (returns -1) just means no track/seek position.
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }

                    // If audio service is still playing, start the handler so we continue
                    // to get updates.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                }
                else
                {
                    int seekPosition = audioService.getPosition();

                    // Error (returns -1) just means no track/seek position.
                    if (seekPosition != - 1)
                        setTimeText(TimeFormatter.format(seekPosition));
                    else
                        setTimeText("0:00");

                    // If audio service is still playing, start the handler so we continue
                    // to get updates.
                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                }

            }
        }
    };

    private static String getAnalyticsEventName()
    {
        // "Radio" lowercased gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }


    /**
     * Return a formatted "listening to" string for this track.
     * @param item the AudioItem to describe.
     * @return A formatted "listening to" string for the associated AudioItem.
     */
    private String buildListeningText(AudioItem item)
    {
        String listenText = "";
        // A null item gives an empty text.
        if (item == null)
            return listenText;

        // Get artist, etc., from item if it exists.
        String title = item.title;
        String desc = "";
        // Without a title, only the URI is used and nothing else is added, not even the shareable
        // URI below. With no URI either, the text is empty.
        if (title == null || title.length() <= 0)
        {
            title = item.uri;
            if (title != null && title.length() > 0)
                desc = item.uri;
            return desc.length() > 0 ? getString(R.string.listening_to, desc) : "";
        }

        String s;
        String artist = item.artist;
        String album = item.album;
        String year = item.year;

        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);

        // If there is artist, album, year, etc. combine in a string in parens
        // after the title, like: Dark Side of the Moon (Pink Floyd, 1973)
        if (hasArtist || hasAlbum || hasYear)
        {
            // Title "Song", artist "A", no album and year "1999" give "Song (A, 1999)". Album "B"
            // alone gives "Song (B)".
            s = title + " (";
            if (hasArtist)
            {
                s += artist;
                if (hasAlbum)
                {
                    s += ", ";
                    s += album;
                }
                if (hasYear)
                {
                    s += ", ";
                    s += year;
                }
            }
            else if (hasAlbum)
            {
                s += album;
                if (hasYear)
                {
                    s += ", ";
                    s += year;
                }
            }
            else if (hasYear)
                s += year;
            s += ")";
            title = s;
        }

        // Append the item's URI if it is to be shared.
        if (item.isRemote())
        {
            // A shareable URI goes after a single space, or stands alone when the title is empty.
            if (title.length() > 0)
                title += " ";
            title += item.uri;
        }

        listenText = title;
        return getString(R.string.listening_to, listenText);
    }

    /**
     * Request codes 1, 2 and 3 mean ringtone, notification and alarm. They are the same values as
     * the context menu groups and come back in onRequestPermissionsResult. The code and index are
     * stored first because the dialog callbacks and the permission result read them from the
     * fields.
     */
    private void requestStoragePermissionAndSet(int requestCode,
                                                int trackIndex)
    {
        // Save request type and track index for when we get permission result.
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user; the permission is requested
                // if the user accepts it.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // This reads the field, which holds the requestCode saved
                                        // above.
                                        ActivityCompat.requestPermissions(Radio118755.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;

                                    // Declining or dismissing clears the pending request, so a
                                    // later permission result cannot act on a stale track.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                // No explanation needed, we can just request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
                // The request code is our own int to identify the request. The user's
                // response will come back in the onRequestPermissionsResult method.
            }
        }
        else
        {
            // Permission has already been granted
            switch (requestCode)
            {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                // Any other code does nothing here, but it is still cleared below.
                default:
                    break;
            }

            // Reset pending permission since it's been handled.
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Ask the PlaylistManager to load the saved playlist.
     * @param maxAgeMillis Maximum age of the saved playlist, in milliseconds.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.renlavik.radiopetrecere2016.Radio118755.PlaylistManager.action.LOAD",
                null,
                this,
                Radio118755_PlaylistManager.class);
        intent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.FILENAME", "Radio118755_playlist.json");
        intent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fill in the track info for the item and show the track info dialog.
     * @param item Item to show info for.
     * @param stats Listener statistics for the item, if any.
     */
    private void showTrackInfo(final AudioItem item, final ListenerStats stats)
    {
        // The lookup is finished. Clearing these stops onSaveInstanceState from saving the item
        // and restarting the lookup after recreation.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null)
        {
            // The handler was created with the activity, so this work runs on its main thread
            // whatever thread the lookup callback used.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed rather than dismissed, so the next
                    // showDialog(DIALOG_GET_TRACK_INFO) builds it afresh.
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    setTrackInfo(item, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Set the shuffle mode and remember it in the preferences.
     * @param mode New shuffle mode.
     * @param message Message to toast, or null for none.
     */
    private void setPlaybackMode(Playlist.ShuffleMode mode, String message)
    {
        // The mode is written to both the activity's list and the service's list, which can be
        // different objects.
        if (playlist != null)
            playlist.shuffleMode = mode;

        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Set the repeat mode and remember it in the preferences.
     * @param mode New repeat mode.
     * @param message Message to toast, or null for none.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Fill in the track info fields from the item and its listener statistics.
     */
    private void setTrackInfo(AudioItem item, ListenerStats stats)
    {
        String shoutcastText;
        // The title gains the stream's song title after a blank line. For example, "Station" and
        // "Song" give "Station", two line separators, then "Song".
        if (stats != null && stats != ListenerStats.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = stats.getStreamTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + stats.getStreamTitle()
                    : item.title;
            // A serverStatus of 0 reads as offline, and any other value reads as online.
            shoutcastText = getString(stats.online != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)
                    + lineSeparator
                    + getString(R.string.metadata_current_listeners,
                            stats.currentListeners, stats.uniqueListeners)
                    + lineSeparator
                    + getString(R.string.metadata_peak_listeners, stats.peakListeners)
                    + lineSeparator
                    + getString(R.string.metadata_max_listeners, stats.maxListeners)
                    + lineSeparator
                    + getString(R.string.metadata_bitrate, stats.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are cleared here. A metadata lookup fills them in afterwards, and
        // empty rows in the info dialog stay hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Test whether the named file exists in the audio cache.
     */
    private boolean cacheFileExists(String fileName)
    {
        // This returns false when the cache service is not bound or the name is null or empty.
        AudioCacheService cacheService = audioCacheService;
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Test if we can write to settings without having to throw up a Settings
     * window in SDK 23+. Does not check for SET_RINGTONE Manifest permission.
     * @return true if we can assume we can write settings. This will be true
     * for all SDK < 23. This will be true for SDK 23+ if the user granted
     * write settings permission.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;
        return Settings.System.canWrite(this);
    }

    /**
     * Called when the user clicks on RINGTONE, NOTIFICATION or ALARM in the
     * list and we may not write settings yet.
     * @param requestCode Request type.
     * @param trackIndex 0-based index of the track in the list.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        // Save request type and track index for when we get permission results.
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // This opens the system screen for this package. The user's choice
                                // is read back in onActivityResult under REQUEST_WRITE_SETTINGS.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.renlavik.radiopetrecere2016"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                // The result comes back in onActivityResult().
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;

                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Hand the loaded playlist to the audio service, keeping the service's
     * current track if it plays the same list.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepareComparison();
                // Callers pass the playlist field itself, so this tests whether the service
                // already holds this very object. If it does, there is no current index to carry
                // over.
                if (!servicePlaylist.isSameInstance(playlist))
                {
                    // The service is on some other list, so it is left untouched and keeps its own
                    // list. The new list is not handed over either.
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;

                    // Find the track the service is playing in the new copy of the list.
                    int userTrack = servicePlaylist.getCurrentIndex();
                    // The service list's index is used only if it still points at the item the
                    // service is playing. Otherwise the playing item is looked up in the new list,
                    // first as an item and then by URI, in case the item objects differ.
                    if (userTrack == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(userTrack),
                                    audioService.getCurrentItem()))
                    {
                        AudioItem servicePlayingItem = audioService.getCurrentItem();
                        if (servicePlayingItem != null)
                        {
                            userTrack = newPlaylist.indexOf(servicePlayingItem);
                            if (userTrack == -1)
                                userTrack = newPlaylist.indexOfUri(servicePlayingItem.uri);
                        }
                        else
                            userTrack = -1;
                    }

                    // An item not found in the new list (-1) leaves the new list's own current
                    // index as it is.
                    if (newPlaylist.isValidIndex(userTrack))
                        newPlaylist.setCurrentIndex(userTrack);
                }
                // This also runs when the service already holds this object, so the new list
                // always carries the service's player state.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Utility function to open a Toast which will float up from the bottom of the screen.
     * @param messageText Message text.
     */
    private void showToast(String messageText)
    {
        if (messageText != null && messageText.length() > 0)
        {
            // One Toast is made lazily and reused, so a new message replaces the text of the
            // current one.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(messageText);
                toast.show();
            }
        }
    }

    private void applyToolbarColor(int normalColor)
    {
        // A value of -1 means the color is taken from the toolbar theme. With no theme attribute,
        // currentColor keeps its previous value.
        if (normalColor == -1)
        {
            // Get color from theme if it has one.
            int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                normalColor = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, themeResId));
                currentColor = normalColor;
            }
        }
        else
        {
            currentColor = normalColor;
        }

        // Default toolbar color, mixed with the theme color if there is one.
        defaultToolbarColor = currentColor;
        int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0)
        {
            defaultToolbarColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), currentColor);
        }

        ImageView viewPlay = (ImageView) findViewById(R.id.play);
        if (viewPlay != null)
        {
            viewPlay.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView viewPause = (ImageView) findViewById(R.id.pause);
        if (viewPause != null)
        {
            viewPause.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView viewTitle = (TextView) findViewById(R.id.track_title);
        if (viewTitle != null)
            viewTitle.setTextColor(currentColor);

        TextView viewTime = (TextView) findViewById(R.id.time_current);
        if (viewTime != null)
        {
            viewTime.setTextColor(currentColor);
        }

        ImageView viewStop = (ImageView) findViewById(R.id.stop);
        if (viewStop != null)
            viewStop.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Utility function to set the selected track as a ringtone, notification
     * or alarm sound.
     * @param trackIndex Track index, the position in the list, 0-based, of the track.
     * @param ringtoneType One of RingtoneManager's ringtone types.
     */
    private void setAsSound(int trackIndex, int ringtoneType)
    {
        // The external file system is not available for read/write
        if (!(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())))
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Do we even have a Playlist?
        if (playlist != null)
        {
            // Get the item we've been asked to set from the list.
            AudioItem item = null;
            // An out-of-range index leaves the item null and shows the could-not-get-item toast.
            if (playlist.isValidIndex(trackIndex))
                item = playlist.getItem(trackIndex);

            if (item != null)
            {
                // Can't set to an online stream.
                if (item.type.isLiveStream())
                {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // Can't set to ring on a Wi-Fi only device.
                if (!hasCellularService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // Spin up the service and perform the update in a background task.
                Intent intent = new Intent(this, SetRingtoneService.class);
                // The service does the work, and its outcome comes back as a SetRingtoneService
                // broadcast to SetRingtoneReceiver.
                intent.putExtra("com.renlavik.radiopetrecere2016.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.renlavik.radiopetrecere2016.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.renlavik.radiopetrecere2016.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the content of the time_current TextView, making sure it exists.
     */
    private void setTimeText(String timeText)
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);

        if (timeCurrentView != null)
            timeCurrentView.setText(timeText);
    }

    /**
     * Play a track from the audio list.
     * @param index 0-based index of track in audio list.
     */
    private void playTrack(int index)
    {
        // Save the track to play.
        if (playlist != null)
            playlist.setCurrentIndex(index);

        // Get the item from the list.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(index) : null);

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.renlavik.radiopetrecere2016.extra.TRACK_INDEX", index);

            startService(intent);

            // Nulling the view makes the next syncPlayerUi re-read the title from the service.
            trackTitleView = null;

            // Bind service in case it's not bound.
            if (!serviceBound)
            {
                // The bind is marked as requested, so onStart does not bind a second time before
                // the connection arrives.
                serviceBindRequested = true;
                bindService(intent,
                        audioServiceConnection,
                        Context.BIND_AUTO_CREATE);
            }
            else
            {
                syncPlayerUi();
            }
        }
    }

    /**
     * Sets the text in the track title view.
     * @param title Title to set.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /** Return the name of the specified ringtone type.
     * @param ringtoneType One of RingtoneManager's sound types.
     * @return Internationalized name of the specified sound type.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int resID;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resID = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resID = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resID = R.string.alarm_sound;
                break;

            default:
                // Only the three RingtoneManager types used in this class are valid, and any other
                // value throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resID);
    }

    /**
     * Ask the PlaylistManager to expand the playlist from the resources
     * and save it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.renlavik.radiopetrecere2016.Radio118755.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Radio118755_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio118755/radio_playlist_499202_389039_118755";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaybackMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        // The playlist is handed to the manager through this static setter, not the intent. It is
        // set before startService, so the manager already has it when the intent arrives.
        Radio118755_PlaylistManager.setCurrentPlaylist(builder.build());

        // PlaylistManager requires you to tell it where to get these.
        intent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.FILES_RES_ID", R.array.Radio118755_track_files);
        intent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio118755_track_titles);
        intent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio118755_track_descriptions);
        intent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio118755_track_types);
        intent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.FILENAME", "Radio118755_playlist.json");
        // This asks the manager to save after expanding, which is why the EXPANDED broadcast
        // handler does not save.
        intent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Spin the spinner for as long as we are expanding the list so the user knows something
        // is going on.
        updateRefreshItem();
    }

    /**
     * Refresh the adapter because the list has been loaded.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null)
            return;

        // Set the adapter to the recycler view.
        if (recyclerView.getAdapter() == null)
        {
            // The first load creates the adapter, and later loads only swap its playlist.
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio118755));
        }
        else
        {
            // Load the new playlist in the adapter.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        syncCache();

        // Restore the list position.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // Figure out where to scroll to.
            int index = prefs.getInt("listIndex", 0);

            // This scrolls to the "listIndex" saved by savePlaylistState, or to 0 when none was
            // saved.
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        // Start playing automatically once both the playlist and the audio
        // service are available.
        if (playlist != null && audioService != null)
        {
            // The list may finish loading before or after the service binds. This path and
            // onServiceConnected both clear the autoplay flags, so the requested track starts only
            // once.
            if (autoPlayTrack >= 0)
            {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                // A track that is playing, or paused on this same list, is not interrupted.
                if (audioService.isStopped()
                        || (audioService.isPaused() && !sameList))
                {
                    // Old list is stopped or we just changed lists. Play the selected track.
                    playTrack(autoPlayTrack);
                }

                // This is cleared even when nothing was started, so a later reload does not play
                // the track again.
                autoPlayTrack = -1;
            }
            else
            {
                if (!autoPlayOnStart)
                    return;

                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !sameList))
                {
                    // Old list is stopped or we just changed lists.
                    playTrack(0);
                }
            }

            // One-time-only flag.
            autoPlayOnStart = false;
        }
    }

    /**
     * Runs the cache sync task over the list as it is now, replacing a pass still running.
     */
    private void syncCache()
    {
        if (cacheSyncTask != null)
            cacheSyncTask.cancel(true);
        cacheSyncTask = new PlaylistCacheSyncTask();
        cacheSyncTask.owner = this;
        cacheSyncTask.execute();
    }

    private SharedPreferences getAudioPreferences()
    {
        // This is a named file shared by every activity that opens the same name, unlike
        // getPreferences, which is per activity. Shuffle and repeat modes are kept here, and the
        // list position in the per-activity file.
        return getSharedPreferences("com.renlavik.radiopetrecere2016.AudioActivity", 0);
    }

    /**
     * Get the shuffle mode.
     * @return Shuffle mode. Defaults to ShuffleMode.SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaybackMode()
    {
        // Default is SEQUENTIAL if we have nothing better to go on.
        Playlist.ShuffleMode result = null;

        for (;;)
        {
            if (result != null)
                break;

            // Get shuffle mode from cached playlist if it's available.
            if (playlist != null)
            {
                result = playlist.shuffleMode;
                break;
            }

            // Get shuffle mode from service if it's running.
            if (audioService != null)
            {
                result = audioService.getShuffleMode();
                break;
            }

            result = Playlist.ShuffleMode.SEQUENTIAL;
            break;
        }

        return result;
    }

    /**
     * Save the list position and playlist state in the preferences.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            // Get index of first completely visible item in list.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, when the list is empty or no item is fully visible, is saved as 0.
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            // Save state in the preferences.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null)
                {
                    ed.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Show a dialog whose content is a confirm question.
     * @param confirmMessage Dialog message string.
     * @param buttonListener Click listener for both buttons.
     * @param cancelListener Cancel listener.
     */
    private void showConfirmDialog(String confirmMessage,
                                   DialogInterface.OnClickListener buttonListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(confirmMessage)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Show either the play or the pause button.
     * @param playerState True if the player is playing.
     */
    private void updatePlayPauseButtons(boolean playerState)
    {
        // The pause button shows only while the service plays this list. A different list playing
        // shows the play button.
        boolean isPlaying = (playerState && isPlayingThisPlaylist());

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Tests to determine if currently playing anything in this playlist.
     * @return True if AudioService is playing this playlist.
     */
    private boolean isPlayingThisPlaylist()
    {
        if (audioService == null)
            return false;

        // This is true whenever the service holds this list, whether playing, paused or stopped.
        return (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    private boolean isNewHtml(String html)
    {
        // A null URI never counts as new.
        return (html != null && !html.equals(lastBadHtml));
    }

    private boolean hasCellularService()
    {
        // The result defaults to true, so a device without a TelephonyManager is treated as having
        // a phone radio. Only PHONE_TYPE_NONE counts as Wi-Fi only.
        boolean result = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null)
        {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
                result = false;
        }

        return result;
    }

    /**
     * Shows the refresh progress, or remembers to show it once the
     * refresh item exists.
     */
    private void updateRefreshItem()
    {
        // The menu item may not exist yet on the first call. The request is then kept in
        // refreshProgressVisible and replayed from onCreateOptionsMenu.
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshProgressVisible = false;
        }
        else
        {
            // We don't have the refresh item yet. Show the progress
            // when we do eventually get it.
            refreshProgressVisible = true;
        }
    }

    /** Hide the progress indicator in the refresh item.
     */
    private void hideRefreshSpinner()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        // This is cleared even without the item, so a pending spinner request is not started
        // later.
        refreshProgressVisible = false;
    }

    /**
     * Sync the player controls with the state of the audio service.
     */
    private void syncPlayerUi()
    {
        // This does nothing unless the service is bound and holds this list.
        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.hasTrack())
            {
                // The title is set only when the view has not been looked up since it was cleared
                // in playTrack or onStop. This keeps it from overwriting titles set by broadcasts.
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int seekPosition = audioService.getPosition();
                setTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");

                // Keep the progress updating while playing.
                if (audioService.isPlaying() && timeCurrentView != null)
                    timeCurrentView.postDelayed(progressRunnable, 1000);
            }
            else
            {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Ask the PlaylistManager to save the current playlist.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.renlavik.radiopetrecere2016.Radio118755.PlaylistManager.action.SAVE",
                null,
                this,
                Radio118755_PlaylistManager.class);
        intent.putExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.FILENAME", "Radio118755_playlist.json");
        // As in expandPlaylist, the list is set statically before the service is started.
        Radio118755_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Stop the progress indicator blinking and make it visible.
    private void stopBlinking()
    {
        if (progressBlinker != null && timeCurrentView != null)
        {
            progressBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    // Start the progress indicator blinking.
    private void startBlinking()
    {
        if (progressBlinker != null)
            progressBlinker.start();
    }

    // Reset the seek bar and time text.
    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setTimeText("0:00");
    }

    /**
     * Called when the user clicks an item in the list.
     * @param position Position of the item in the list.
     */
    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
            return;

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Handle context menu.
     * @param contextMenu The context menu to fill in.
     * @param trackIndex int ID of the track inside the list as a whole.
     * This is the same as the track's position in the list.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, int trackIndex)
    {
        // Set the header name.
        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
                String songName = item.title;
                contextMenu.setHeaderTitle(songName);
                // Group ids match the cases in onContextItemSelected, and the item id is the track
                // index.
                contextMenu.add(6,
                        trackIndex,
                        0,
                        R.string.audio_context_menu_track_info);
            }
            else
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

            // Ringtone is offered only on devices with a phone radio, matching the check in
            // setAsSound.
            if (ringtoneAllowed && hasCellularService())
            {
                contextMenu.add(1,
                        trackIndex,
                        0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
            {
                contextMenu.add(2,
                        trackIndex,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                contextMenu.add(3,
                        trackIndex,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                contextMenu.add(4,
                        trackIndex,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio118755_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData)
    {
        // The result code is not used; the system is asked again whether writing is allowed. If it
        // is, the stored request continues with the storage permission step. If it is not, the
        // request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            // Handle the earlier request if we may now write settings.
            if (canWriteSettings())
            {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1)
                    requestStoragePermissionAndSet(pendingPermissionRequest,
                            pendingTrackIndex);
            }
            else
            {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, resultData);
    }

    /**
     * Back button handler.
     */
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * onClick() handler for buttons.
     * @param view The button view being clicked.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        int id = view.getId();

        // Play button.
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                // Play resumes at the list's current index, or at 0 without a playlist.
                intent.putExtra("com.renlavik.radiopetrecere2016.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                intent.putExtra("com.renlavik.radiopetrecere2016.extra.PLAYER_TYPE", 3);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }

        // Pause button.
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());

                startService(intent);
            }
        }

        // Stop button.
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        }

        // Previous button.
        else if (id == R.id.prev)
        {
            // When the service is on another list, prev and next only move this list's current
            // index and redraw the rows.
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getPrevAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }

        // Next button.
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }

        // Shuffle indicator.
        else if (id == R.id.indicator_shuffle)
        {
            if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }

        // Repeat indicator.
        else if (id == R.id.indicator_repeat)
        {
            Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Item click handler for item selected on context menu.
     * @param item The selected item in the menu.
     * @return Returns true if the selection was processed.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Menu items carry the track index as their id and the action as their group. An id of -1
        // is not one of these items and goes to the superclass.
        int trackIndex = item.getItemId();

        if (trackIndex == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId())
        {
            case 1:
                // Without write settings access, the user is first sent to the system screen. The
                // storage permission is asked only after access comes back.
                if (ringtoneAllowed)
                {
                    // Set song as ringtone.
                    if (canWriteSettings())
                        requestStoragePermissionAndSet(1, trackIndex);
                    else
                        requestWriteSettingsPermission(1, trackIndex);
                    return true;
                }
                break;

            case 2:
                // Notification sound.
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                        requestStoragePermissionAndSet(2, trackIndex);
                    else
                        requestWriteSettingsPermission(2, trackIndex);
                    return true;
                }
                break;

            case 3:
                // Alarm sound.
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                        requestStoragePermissionAndSet(3, trackIndex);
                    else
                        requestWriteSettingsPermission(3, trackIndex);
                    return true;
                }
                break;

            case 6:
                // Track info.
                if (playlist != null)
                {
                    AudioItem pendingItem = playlist.getItem(trackIndex);
                    if (pendingItem != null)
                    {
                        pendingItem.type.isLiveStream();
                        // This must be stored before showDialog, because onPrepareDialog reads
                        // this field to start the lookup.
                        pendingTrackInfoItem = pendingItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                return true;

            case 4:
                // Share.
                if (shareAllowed)
                {
                    Intent intent = null;
                    String descText;

                    if (playlist != null)
                    {
                        AudioItem item1 = playlist.getItem(trackIndex);
                        if (item1 != null)
                        {
                            descText = buildListeningText(item1);
                            if (descText.length() == 0)
                                descText = getString(R.string.listening_to,
                                        StationNames.getName(this, stationId));

                            // Construct share intent.
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, descText);
                        }

                        // Error.
                        else
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                    }

                    // Error.
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            case 11:
                // Download and play.
                if (playlist != null)
                {
                    AudioItem item1 = playlist.getItem(trackIndex);
                    if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream())
                    {
                        // Generate unique request code.
                        int requestCode = IdGenerator.next();

                        Playlist item1List = playlist;
                        String trackName = item1.title;

                        // Generate autoplay intent.
                        Intent autoPlayIntent = new Intent(
                                "com.renlavik.radiopetrecere2016.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        autoPlayIntent.putExtra("com.renlavik.radiopetrecere2016.extra.TRACK_INDEX", trackIndex);
                        autoPlayIntent.putExtra("com.renlavik.radiopetrecere2016.extra.PLAYER_TYPE", 3);
                        if (item1List != null)
                            autoPlayIntent.putExtra("com.renlavik.radiopetrecere2016.extra.PLAYLIST_ID", item1List.id);
                        autoPlayIntent.putExtra("com.renlavik.radiopetrecere2016.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio118755_PlaylistManager.getPrefix());

                        // Make sure track name is valid.
                        if (trackName != null && !trackName.isEmpty())
                            autoPlayIntent.putExtra("com.renlavik.radiopetrecere2016.extra.TITLE", trackName);

                        // Intent to load the playlist if the service has none.
                        Intent loadIntent = Radio118755_PlaylistManager.createLoadIntent(this, "Radio118755_playlist.json");
                        // Separate IdGenerator request codes keep these two PendingIntents
                        // distinct. Two PendingIntents whose intents differ only in their extras
                        // count as the same one, so a shared code would hand back an earlier
                        // track's extras.
                        autoPlayIntent.putExtra("com.renlavik.radiopetrecere2016.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        // Make pending intent.
                        PendingIntent pendingIntent = PendingIntent.getService(
                                this,
                                requestCode,
                                autoPlayIntent,
                                0);
                        if (pendingIntent != null)
                        {
                            // With the cache service bound, the download starts directly.
                            // Otherwise the service is started with the same URI, autoplay flag
                            // and PendingIntent as extras.
                            if (audioCacheService != null)
                            {
                                // Cache it and set autoplay with this track.
                                audioCacheService.download(item1.uri,
                                        false,
                                        true,
                                        pendingIntent);
                            }
                            else
                            {
                                // No cache service. Start one and pass the autoplay intent
                                // in as an extra.
                                Intent downloadIntent = new Intent("com.renlavik.radiopetrecere2016.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.renlavik.radiopetrecere2016.extra.FROM_URI", item1.uri);
                                downloadIntent.putExtra("com.renlavik.radiopetrecere2016.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.renlavik.radiopetrecere2016.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(downloadIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }

                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;

            case 12:
                // Cache.
                if (playlist != null)
                {
                    AudioItem item1 = playlist.getItem(trackIndex);
                    if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.enqueueDownload(item1.uri);
                            return true;
                        }
                        else
                        {
                            Intent intent = new Intent("com.renlavik.radiopetrecere2016.AudioCache.action.DOWNLOAD",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.renlavik.radiopetrecere2016.extra.FROM_URI", item1.uri);
                            intent.putExtra("com.renlavik.radiopetrecere2016.extra.AUTOPLAY", false);
                            this.startService(intent);
                            return true;
                        }
                    }
                }
                break;

            case 13:
                // Abort.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem item1 = playlist.getItem(trackIndex);
                    if (item1 != null)
                    {
                        audioCacheService.cancelDownload(item1.uri);
                        return true;
                    }
                }
                break;

            case 14:
            case 15:
                // Play.
                playTrack(trackIndex);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                return true;

            case 16:
                // Pause.
                if (audioService != null && playlist != null)
                {
                    // Pause and stop act only when the service holds this list and this track is
                    // its current one. Otherwise the case breaks and the selection is still
                    // consumed.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;

            case 17:
                // Stop.
                if (audioService != null && playlist != null)
                {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;

            case 18:
                // Abort and/or delete cached file.
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    // For the track in play, the player is released first and then its cache entry
                    // is cleared. Other tracks only have their entry cleared, and only while the
                    // cache service is bound.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.resetPlayer();
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        changed = true;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            case 19:
                // Delete.
                if (playlist != null)
                {
                    AudioItem item1 = playlist.getItem(trackIndex);
                    if (item1 != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteDownload(item1.uri);
                            return true;
                        }
                        else
                        {
                            Intent intent = new Intent("com.renlavik.radiopetrecere2016.AudioCache.action.DELETE",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.renlavik.radiopetrecere2016.extra.FROM_URI", item1.uri);
                            this.startService(intent);
                            return true;
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Handled groups that took no action still consume the selection here.
        return true;
    }

    /**
     * Called when the activity is starting.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Set up local broadcast manager for convenience.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set title of toolbar.
        setToolbarTitle(R.string.Radio118755_activity_title);

        // Inflate the radio control bar.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID, the inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            // If nothing was inflated, the stub is hidden.
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // Set up recycler view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // A value of -1 means the theme color has not been looked up yet.
        if (stationId == -1)
            stationId = StationNames.getDefaultStationId(this);

        //
        // Restore activity state.
        //

        boolean gettingTrackInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A dialog that was showing counts as a lookup in progress, so the playlist load below
            // uses a max age of 0.
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item makes onPrepareDialog start the lookup again when the
            // managed dialog is re-shown.
            if (pendingTrackInfoItem != null)
                gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore status message in case service is not bound.
            statusText = savedInstanceState.getString("StatusText");
            // This shows the last title before the service rebinds.
            if (statusText != null)
                setTrackTitle(statusText);

            // Make sure spinner is on after rotation if it was on before.
            refreshProgressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            // Show refresh action.
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            // Can we expand the built-in playlist?
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        //
        // Get extras
        //

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null)
        {
            // Track to start playing, if any.
            autoPlayTrack = (savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play happens only on a fresh launch. It does not happen after recreation, when
        // saved state is present, or when the activity is opened from the notification.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        //
        // Initialize the playlist and playlist manager.
        //

        if (! Radio118755_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Check for playlist resources.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio118755_track_types,
                    R.array.Radio118755_track_files);

            // If you can expand the playlist, load from JSON immediately as a start.
            if (playlistExpandable)
            {
                needRefreshAction = true;

                // The max age is 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day. It is 0
                // while the track info dialog is shown or being fetched.
                long timeout = (showingTrackInfo || gettingTrackInfo ? 0 : (24 * 60 * 60 * 1000));
                loadPlaylist(timeout);
            }
            else
            {
                // Build playlist from resources.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio118755/radio_playlist_499202_389039_118755";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Radio118755_track_files,
                        R.array.Radio118755_track_titles,
                        R.array.Radio118755_track_descriptions,
                        R.array.Radio118755_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaybackMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = this.getClass().getName();
                playlist = resourceBuilder.build();

                refreshPlaylistAdapter();
            }
        }
        else
        {
            // The manager is still working on an earlier load or expand, and its broadcast will
            // deliver the list, so no new request is started.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio118755_track_types,
                        R.array.Radio118755_track_files);
                needRefreshAction = playlistExpandable;
            }
            // This restores the spinner for an expand that is still running, for example after
            // rotation.
            if (Radio118755_PlaylistManager.isExpanding(this))
                updateRefreshItem();
        }

        //
        // Finish initializing.
        //

        // Make volume control buttons control music volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout);

        // Get display rotation so we know when it changes.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // A value of -1 takes the icon color from the toolbar theme until onToolbarSwatchReady
        // supplies the swatch color.
        applyToolbarColor(-1);
    }

    /**
     * Handles creation of the track info dialogs.
     * @param id The ID of the dialog.
     * @return The dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // This is kept in a field because onPrepareDialog and onSaveInstanceState look up
                // views inside it.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();


            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog cancels the lookup and clears the pending
                        // item, so the lookup is not restarted after recreation.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Options menu with share and refresh items.
     * @param menu The options menu in which you place your items.
     *
     * @return You must return true for the menu to be displayed;
     *         if you return false it will not be shown.
     *
     * @see #onPrepareOptionsMenu
     * @see #onOptionsItemSelected
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Menu inflater.
        MenuInflater inflater = getMenuInflater();

        // Need these after inflating menu.
        MenuItem item;

        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible)
        {
            item = menu.findItem(R.id.share);
            if (item != null)
                item.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);

            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
            menu.removeItem(R.id.share);
        // Without the refresh action, the item is removed and refreshItem cleared, so spinner
        // requests are only remembered.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed, or saved across rotation, is started
            // now.
            if (refreshProgressVisible)
                updateRefreshItem();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Pass on to parent to inflate rest of menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles options menu selections.
     * @param item The menu item selected.
     * @return false to allow normal menu processing to proceed, true to consume it here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.refresh:
                // The list position is saved before the expand replaces the list, so
                // refreshPlaylistAdapter can scroll back to it.
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.share:
                String listenText = "";
                String tempText;

                // First get status of audio service.
                if (audioService  != null && audioService.hasTrack())
                {
                    tempText = audioService.getNowPlayingText();
                    // The service's no_track placeholder is not shared as a title.
                    if (tempText != null && tempText.length() > 0 && !tempText.equals(getString(R.string.no_track)))
                    {
                        listenText = getString(R.string.listening_to, tempText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();

                    // Append the item's URI if it is to be shared.
                    if (audioItem != null && audioItem.isRemote())
                    {
                        if (listenText.length() > 0)
                            listenText += " ";
                        listenText += audioItem.uri;
                    }
                }
                else
                {
                    // Share the current track of the playlist.
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        listenText = buildListeningText(playlist.getCurrentItem());
                    }
                }

                // Not able to get the now-playing text, make up something.
                if (listenText.length() == 0)
                    listenText = getString(R.string.listening_to, StationNames.getName(this, stationId));

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, listenText);
                startActivity(sendIntent);

                result = true;
                break;

            case R.id.shuffle_mode_off:
                setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;

            default:
                result = false;
                break;
        }

        if (! result)
            return super.onOptionsItemSelected(item);
        else
            return result;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Save list position and playlist state.
        savePlaylistState();

        retainingInstance = false;
    }

    /**
     * Fill in the dialog before it is shown.
     * @param id The ID of the dialog
     * @param alertDialog The dialog created by onCreateDialog(int).
     */
    @Override
    protected void onPrepareDialog(int id, Dialog alertDialog)
    {
        super.onPrepareDialog(id, alertDialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // The fields are filled by setTrackInfo or restored from saved state. An empty
                // field hides its heading, line and text together.
                if (showingTrackInfo && trackInfoView != null)
                {
                    // Title is always set.
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            titleText.setText(trackInfoTitle);
                        else
                            titleText.setText(getString(R.string.track_has_no_title));
                    }

                    // Hide if no artist text.
                    View lineHold = trackInfoView.findViewById(R.id.artist_heading);
                    View lineLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (lineHold != null)
                            lineHold.setVisibility(View.VISIBLE);
                        if (lineLine != null)
                            lineLine.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (lineHold != null)
                            lineHold.setVisibility(View.GONE);
                        if (lineLine != null)
                            lineLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // Hide if no album text.
                    lineHold = trackInfoView.findViewById(R.id.album_heading);
                    lineLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (lineHold != null)
                            lineHold.setVisibility(View.VISIBLE);
                        if (lineLine != null)
                            lineLine.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (lineHold != null)
                            lineHold.setVisibility(View.GONE);
                        if (lineLine != null)
                            lineLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // Hide if no year text.
                    lineHold = trackInfoView.findViewById(R.id.year_heading);
                    lineLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (lineHold != null)
                            lineHold.setVisibility(View.VISIBLE);
                        if (lineLine != null)
                            lineLine.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (lineHold != null)
                            lineHold.setVisibility(View.GONE);
                        if (lineLine != null)
                            lineLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // Hide if there is no shoutcast text.
                    lineHold = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (lineHold != null)
                            lineHold.setVisibility(View.VISIBLE);
                        if (lineLine != null)
                            lineLine.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (lineHold != null)
                            lineHold.setVisibility(View.GONE);
                        if (lineLine != null)
                            lineLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // Hide if there is no description text.
                    lineHold = trackInfoView.findViewById(R.id.description_heading);
                    lineLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (lineHold != null)
                            lineHold.setVisibility(View.VISIBLE);
                        if (lineLine != null)
                            lineLine.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Scroll to restore track info y.
                            final ScrollView scrollView = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // This is posted so the saved scroll offset is applied after the
                                // new text has had a chance to lay out.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (lineHold != null)
                            lineHold.setVisibility(View.GONE);
                        if (lineLine != null)
                            lineLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_GET_TRACK_INFO:
                {
                    // Start the task that looks up the track info for the pending item.
                    final AudioItem pendingItem = this.pendingTrackInfoItem;
                    // This runs on every show of the progress dialog, including the one re-shown
                    // after recreation, so the lookup restarts from the restored
                    // pendingTrackInfoItem.
                    if (pendingItem != null)
                    {
                        if (pendingItem.type.isLiveStream())
                        {
                            // A stream URI equal to lastBadHtml is not queried again, and the
                            // dialog shows without listener stats.
                            if (isNewHtml(pendingItem.uri))
                            {
                                this.pendingTrackInfoItem = pendingItem;
                                RemoteInfoTask.Listener streamListener = new RemoteInfoTask.Listener()
                                {
                                    @Override
                                    public void onStatsLoaded(ListenerStats stats)
                                    {
                                        showTrackInfo(pendingItem, stats);
                                    }

                                    @Override
                                    public void onStatsFailed()
                                    {
                                        showTrackInfo(pendingItem, ListenerStats.empty());
                                    }
                                };
                                RemoteInfoTask shoutcastTask = new RemoteInfoTask(streamListener);
                                trackInfoTask = shoutcastTask;
                                shoutcastTask.execute(new String[]{pendingItem.uri});
                                return;
                            }

                            showTrackInfo(pendingItem, ListenerStats.empty());
                            return;
                        }

                        this.pendingTrackInfoItem = pendingItem;
                        TrackInfoTask.Listener metadataListener = new TrackInfoTask.Listener()
                        {
                            @Override
                            public void onTrackInfoLoaded(final String title, final String album, final String artist, final String year)
                            {
                                showTrackInfo(pendingItem, ListenerStats.empty());
                                // This runs after the runnable posted by showTrackInfo, so the
                                // looked-up values replace the cleared ones.
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        if (title != null && title.length() > 0)
                                            trackInfoTitle = title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        if (showingTrackInfo)
                                            showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }

                            @Override
                            public void onTrackInfoFailed()
                            {
                                showTrackInfo(pendingItem, ListenerStats.empty());
                            }
                        };

                        if (pendingItem.isAsset())
                        {
                            AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
                            trackInfoTask = assetTask;
                            try
                            {
                                String fname = pendingItem.uri;
                                String playlistAssetFolder = playlist.folder;
                                // Asset paths are relative to the playlist's asset folder. For
                                // example, folder "audio" and uri "a.mp3" give "audio/a.mp3". A
                                // null or empty folder leaves the uri unchanged.
                                if (playlistAssetFolder != null && !"".equals(playlistAssetFolder))
                                    fname = playlistAssetFolder + "/" + fname;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fname)});
                                return;
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();

                                trackInfoTask = null;
                                this.pendingTrackInfoItem = null;

                                // Show the dialog without the extra info.
                                if (handler != null)
                                {
                                    // This is posted to the handler, so the dialog swap happens
                                    // after the current showDialog call has returned.
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            showTrackInfo(pendingItem, ListenerStats.empty());
                                        }
                                    });
                                }
                                return;
                            }
                        }

                        StreamInfoTask streamTask = new StreamInfoTask(metadataListener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{pendingItem.uri});
                        return;
                    }

                    // Nothing to look up.
                    if (handler != null)
                    {
                        // There is no pending item, so the progress dialog is removed on the next
                        // pass of the main loop.
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_GET_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                // An empty grantResults means the request was interrupted, and it is treated as a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending state is cleared for every code, including codes passed to the superclass.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Called when the activity is restarted after being stopped.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Radio118755_PlaylistManager.getStatus(this);
            // An EXPANDED status reruns the expand. SAVED reloads from the file with a one-day max
            // age, 86,400,000 ms. Other statuses do nothing.
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                // Reload the saved playlist.
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Called to retrieve per-instance state from an activity before
     * being killed so that the state can be restored in onCreate(Bundle).
     * @param outState Place to store the saved state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo",
                    pendingTrackInfoItem);
        // The key name must match the one read in onCreate.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save the scroll position of the track info dialog.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                // The scroll offset is read from the live view only while the dialog shows.
                // Otherwise the key is not written, and onCreate falls back to 0.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Track info if we were getting it. The async task is started
        // again from onPrepareDialog().
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Make sure spinner is on after rotation if it was on before.
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressVisible);

        // Show refresh action.
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        // Can we expand the built-in playlist?
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Restore status message in case service is not bound.
        outState.putString("StatusText", statusText);
    }

    /**
     * Called when the activity has become visible.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to service.
        if (!serviceBound && !serviceBindRequested)
        {
            // Both flags are checked because serviceBound turns true only in onServiceConnected.
            // The request flag stops a second bind in the meantime.
            serviceBindRequested = true;
            Intent audioIntent = new Intent("com.renlavik.radiopetrecere2016.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            audioIntent.putExtra("com.renlavik.radiopetrecere2016.extra.PLAYER_TYPE", 3);
            bindService(audioIntent,
                    audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound)
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered once here and removed in onStop, so no broadcasts reach a
        // stopped activity.
        if (audioServiceReceiver == null)
        {
            // Broadcast receiver intent filter.
            IntentFilter filter = new IntentFilter("com.renlavik.radiopetrecere2016.broadcast.STATE_CHANGED");
            filter.addAction("com.renlavik.radiopetrecere2016.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.renlavik.radiopetrecere2016.broadcast.POSITION_CHANGED");
            filter.addAction("com.renlavik.radiopetrecere2016.broadcast.TRACK_CHANGED");
            filter.addAction("com.renlavik.radiopetrecere2016.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            // Broadcast receiver intent filter.
            IntentFilter filter = new IntentFilter("com.renlavik.radiopetrecere2016.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.renlavik.radiopetrecere2016.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.renlavik.radiopetrecere2016.Radio118755.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.renlavik.radiopetrecere2016.Radio118755.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.renlavik.radiopetrecere2016.Radio118755.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.renlavik.radiopetrecere2016.Radio118755.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.renlavik.radiopetrecere2016.Radio118755.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Updates controls based on playlist and service state.
        syncPlayerUi();
    }

    /**
     * Called when the activity is no longer visible.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            // A save is skipped while an earlier one is still running.
            if (!Radio118755_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        // Cancel cache sync task if any.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (cacheServiceBound)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            audioCacheService = null;
        }

        // Unbind service.
        if (serviceBound || serviceBindRequested)
        {
            // Unbinding clears both flags, so the next onStart binds again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These views are looked up again after the activity restarts.
        trackTitleView = null;
        seekBar = null;

        // Hide the refresh progress if it's still there.
        hideRefreshSpinner();
    }

    /**
     * Called when the toolbar colors are known.
     * @param lowWindowColor Background color for the music controls, or -1.
     * @param topWindowColor Color for icons and text.
     */
    @Override
    protected void onToolbarSwatchReady(int lowWindowColor, int topWindowColor)
    {
        // A value of -1 leaves the controls' background as it is.
        if (lowWindowColor != -1)
        {
            this.toolbarColor = lowWindowColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }

        applyToolbarColor(topWindowColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Inflate the activity.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * This is a Local Broadcast Manager Broadcast Receiver to receive messages from our SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Look at this intent.
            String action = intent.getAction();

            if ("com.renlavik.radiopetrecere2016.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Nothing to do when the sound has been set.
            }
            else if ("com.renlavik.radiopetrecere2016.SetRingtoneService.ERROR".equals(action))
            {
                // Errors are not shown.
            }
        }
    }

    /**
     * Handle changes to a local playlist that was or is being loaded or expanded.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.renlavik.radiopetrecere2016.Radio118755.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Does the service have no playlist or the same one as ours?
                boolean restartList = false;
                // This is computed before the playlist field is replaced. It compares the
                // service's list with the list this activity showed until now, not with the one
                // just loaded.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
                    restartList = true;

                // New playlist will not have user state.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // A loaded list always gets repeat OFF and the shuffle mode from getPlaybackMode,
                // whatever the saved file held.
                Playlist.ShuffleMode shuffle = getPlaybackMode();

                Playlist loadedPlaylist = Radio118755_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    savePlaylist();

                    // A service that had no list, or the old copy of this one, is pointed at the
                    // new object. restartList is only true when audioService is non-null.
                    if (restartList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Sync the player UI to what the player is actually doing.
                    syncPlayerUi();

                    // If paused, make the progress indicator blink.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused)
                        startBlinking();
                }
            }
            else if ("com.renlavik.radiopetrecere2016.Radio118755.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist; build it from the resources.
                expandPlaylist();
            }
            else if ("com.renlavik.radiopetrecere2016.Radio118755.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Does the service have no playlist or the same one as ours?
                boolean restartList = false;
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
                    restartList = true;

                // New playlist will not have user state.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaybackMode();

                // Unlike the loaded case, no savePlaylist follows here, because expandPlaylist
                // already asked the manager to save after expanding.
                Playlist expandedPlaylist = Radio118755_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    if (restartList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The list is ready, stop the progress indicator.
                hideRefreshSpinner();
            }
            else if ("com.renlavik.radiopetrecere2016.Radio118755.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Do nothing for now.
            }
            else if ("com.renlavik.radiopetrecere2016.Radio118755.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.renlavik.radiopetrecere2016.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // STATUS must hold a PlaylistStatus name, because Enum.valueOf throws on any
                    // other text.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receiver for broadcasts from the AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * This is a Local Broadcast Manager Broadcast Receiver to receive messages from our AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Look at this intent.
            String action = intent.getAction();

            // Broadcasts about another activity's list are ignored, so they never change these
            // controls.
            if (!isPlayingThisPlaylist())
                return;

            if ("com.renlavik.radiopetrecere2016.broadcast.STATE_CHANGED".equals(action))
            {
                // STATE must hold a PlayerState name, because Enum.valueOf below throws on null or
                // on any other text.
                String state = intent.getStringExtra("com.renlavik.radiopetrecere2016.extra.STATE");
                intent.getIntExtra("com.renlavik.radiopetrecere2016.extra.PLAYER_TYPE", 0);

                // Reflect the new state in the play/pause buttons, progress, etc.
                switch (AudioService.PlayerState.valueOf(state))
                {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // A stop clears the title, but the no_track placeholder is kept.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:
                        syncPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.renlavik.radiopetrecere2016.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int progress = intent.getIntExtra("com.renlavik.radiopetrecere2016.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setTimeText(TimeFormatter.format(progress));
                }
                else
                {
                    int progress = intent.getIntExtra("com.renlavik.radiopetrecere2016.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(progress));
                }
            }
            else if ("com.renlavik.radiopetrecere2016.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Playing text changed. Update title view.
                String title = intent.getStringExtra("com.renlavik.radiopetrecere2016.extra.NOW_PLAYING_TEXT");

                // An empty text shows no_track. While stopped, any other text is blanked, matching
                // the Stopped case above.
                if (title == null || title.length() == 0)
                    title = getString(R.string.no_track);
                else if (audioService != null &&
                        audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                {
                    // Clear the title while stopped.
                    title = "";
                }

                setTrackTitle(title);
            }
            else if ("com.renlavik.radiopetrecere2016.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to do.
            }
            else if ("com.renlavik.radiopetrecere2016.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.renlavik.radiopetrecere2016.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Task to sync the cache state of all the items in the playlist.
     */
    final class PlaylistCacheSyncTask extends AsyncTask<Object, Object, Object>
    {
        // Activity whose playlist is synced.
        Radio118755 owner;

        /**
         * Entry point.
         * @param params Unused.
         * @return True if the list display needs to be refreshed.
         */
        @Override
        protected final Object doInBackground(Object... params)
        {
            Playlist ownerPlaylist = owner.playlist;
            AudioCacheService ownerCacheService = owner.audioCacheService;
            boolean needDisplayRefresh = false;

            if (ownerPlaylist != null && ownerCacheService != null)
            {
                boolean cacheEnabled = NetworkState.isWifi();
                boolean streamingEnabled = NetworkState.isDownloadAllowed();
                if (owner.audioService != null)
                {
                    boolean isPlayingThisPlaylist = ownerPlaylist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem playingItem = (isPlayingThisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty());
                    int trackCount = ownerPlaylist.size();
                    // The loop checks isCancelled on every item, so the cancel in onStop ends it
                    // early.
                    for (int i = 0; i < trackCount && !isCancelled(); ++i)
                    {
                        AudioItem audioItem = ownerPlaylist.getItem(i);
                        if (audioItem == null)
                            continue;

                        String fromUri = audioItem.uri;
                        boolean isPlaying = audioItem.matches(playingItem);
                        if (ownerCacheService.hasItem(fromUri))
                        {
                            CacheItem cacheItem = ownerCacheService.getCacheItem(fromUri);
                            // Pinned items stay pinned only while caching is enabled and the
                            // cached file exists.
                            if (cacheItem.cached)
                            {
                                // Unpin the item if its file is not in the cache.
                                if (!(cacheEnabled && owner.cacheFileExists(cacheItem.fileName)))
                                {
                                    ownerCacheService.setCached(fromUri, false);
                                    needDisplayRefresh = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A finished download is pinned if its file is present; otherwise
                                // its state resets to NONE. Either way the list is redrawn.
                                if (cacheEnabled && owner.cacheFileExists(cacheItem.fileName))
                                    ownerCacheService.setCached(fromUri, true);
                                else
                                    ownerCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);

                                needDisplayRefresh = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued downloads are queued again only while streaming is enabled,
                            // and never for live streams or items that cannot be cached.
                            if (streamingEnabled && cacheState == CacheItem.CacheState.QUEUED)
                            {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    ownerCacheService.enqueueDownload(audioItem.uri);
                            }
                            else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING)
                                    && (!isPlayingThisPlaylist || !isPlaying))
                            {
                                // If it's not currently playing, stop it showing that way.
                                ownerCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                needDisplayRefresh = true;
                            }
                        }

                        // If the file is playing, figure out if its playing from the stream or file.
                        if (isPlayingThisPlaylist && isPlaying)
                        {
                            CacheItem.CacheState playState;
                            // The playing item's state comes from the service: STREAMING or
                            // PLAYING while playing, and PAUSED while paused. Any other state
                            // leaves the item unchanged.
                            if (owner.audioService.isPlaying())
                            {
                                if (owner.audioService.isStreaming())
                                    playState = CacheItem.CacheState.STREAMING;
                                else
                                    playState = CacheItem.CacheState.PLAYING;
                            }
                            else if (owner.audioService.isPaused())
                                playState = CacheItem.CacheState.PAUSED;
                            else
                                continue;
                            ownerCacheService.setStatus(fromUri, playState);
                            needDisplayRefresh = true;
                        }
                    }
                }
                else
                {
                    // Without the service nothing counts as playing, so only pin and download
                    // state are reconciled.
                    int trackCount = ownerPlaylist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i)
                    {
                        AudioItem audioItem = ownerPlaylist.getItem(i);
                        if (audioItem == null)
                            continue;

                        String fromUri = audioItem.uri;
                        if (ownerCacheService.hasItem(fromUri))
                        {
                            CacheItem cacheItem = ownerCacheService.getCacheItem(fromUri);
                            if (cacheItem.cached)
                            {
                                if (cacheEnabled && owner.cacheFileExists(cacheItem.fileName))
                                    continue;
                                ownerCacheService.setCached(fromUri, false);
                            }
                            else
                            {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if (cacheEnabled && owner.cacheFileExists(cacheItem.fileName))
                                    ownerCacheService.setCached(fromUri, true);
                                else
                                    ownerCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                            }

                            needDisplayRefresh = true;
                        }
                    }
                }
            }
            else if (owner.playlist != null)
            {
                AudioCacheService cacheService = owner.audioCacheService;
            }

            return new Boolean(needDisplayRefresh);
        }

        /**
         * Handles if the task is canceled. This is a no-op.
         */
        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Update the list because we are finished syncing its cache state.
         */
        @Override
        protected final void onPostExecute(Object param)
        {
            // Param is true if we need to refresh the display.
            boolean needDisplayRefresh = ((Boolean)param).booleanValue();

            // Nothing is redrawn after cancellation or when no state changed.
            if (!isCancelled() && needDisplayRefresh && owner.recyclerView != null)
            {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}

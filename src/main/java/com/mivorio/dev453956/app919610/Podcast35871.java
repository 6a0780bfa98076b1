/*
 * Shows the podcast's episodes as a list of titles, driven by broadcasts from
 * Podcast35871_PlaylistManager. onCreate registers a local receiver and asks the manager to load
 * the saved playlist file. A PLAYLIST_NOT_LOADED reply makes the receiver call expandPlaylist,
 * which sets a fresh playlist as current and asks the manager to build it from the resource arrays
 * and save it. A PLAYLIST_LOADED or PLAYLIST_EXPANDED reply makes the receiver read the manager's
 * current playlist and fill the list. onDestroy unregisters the receiver, and createPlayIntent
 * lets other code start playback of this playlist from a PendingIntent.
 */
package com.mivorio.dev453956.app919610;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The podcast's episode list. Its playlist comes from Podcast35871_PlaylistManager: the saved file,
 * or else the feed the Podcast35871_track_* arrays name. A tap opens the episode.
 */
public class Podcast35871 extends MivorioActivity {
    /**
     * Prefix of the manager's broadcast and action names; the receiver's filter and the EXPAND
     * intent append their suffixes to it.
     */
    private static final String MANAGER = "com.mivorio.dev453956.app919610.Podcast35871.PlaylistManager.";
    /**
     * Prefix of the extra keys the manager reads, such as MAX_AGE_MILLISECS and FILES_RES_ID.
     */
    private static final String EXTRA = "com.mivorio.dev453956.app919610.PlaylistManager.extra.";
    /**
     * The same file name is used for the load in onCreate, the save after expanding and the load
     * inside createPlayIntent, so all three must name one file.
     */
    private static final String PLAYLIST_FILE = "Podcast35871_playlist.json";
    /**
     * Shared by every instance; only isParentReachable uses it.
     */
    private static MivorioActivity.ActivityNavigationHelper navigationHelper = new MivorioActivity.ActivityNavigationHelper();

    private ListView list;

    /**
     * Runs on the main thread, because LocalBroadcastManager delivers there, so it may touch the
     * list directly.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandPlaylist();
                return;
            }
            // Loaded or expanded: the manager holds the episodes.
            Playlist playlist = Podcast35871_PlaylistManager.getCurrentPlaylist();
            // Titles are copied in playlist order, so list position i is track i, and onItemClick
            // can pass the position straight through as TRACK_INDEX.
            String[] titles = new String[playlist.size()];
            for (int i = 0; i < titles.length; i++) {
                titles[i] = playlist.getItem(i).title;
            }
            list.setAdapter(new ArrayAdapter<String>(Podcast35871.this, android.R.layout.simple_list_item_1, titles));
        }
    };

    /**
     * Plays a track of the playlist once a download ends. When the service holds another list by
     * then, it first loads this one from its saved file.
     */
    public static PendingIntent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        // The inner PendingIntent gets a request code from IdGenerator.next(), so it is not
        // matched with, and replaced by, another load PendingIntent built on equal intents.
        Intent playIntent = new Intent("com.mivorio.dev453956.app919610.audio.action.PLAY", null, context, AudioService.class)
                .putExtra("com.mivorio.dev453956.app919610.extra.TRACK_INDEX", trackIndex)
                .putExtra("com.mivorio.dev453956.app919610.extra.PLAYER_TYPE", 2)
                .putExtra("com.mivorio.dev453956.app919610.extra.PLAYLIST_ID", playlist.id)
                .putExtra("com.mivorio.dev453956.app919610.extra.PLAYLIST_MANAGER_PREFIX", Podcast35871_PlaylistManager.getActionPrefix())
                .putExtra("com.mivorio.dev453956.app919610.extra.TITLE", title)
                .putExtra("com.mivorio.dev453956.app919610.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context,
                        IdGenerator.next(), Podcast35871_PlaylistManager.newLoadIntent(context, PLAYLIST_FILE), 0));
        // With flags 0, an existing PendingIntent for an equal intent is returned with its old
        // extras, and extras are not part of the match. Callers therefore need a different
        // requestCode for each track or title.
        return PendingIntent.getService(context, requestCode, playIntent, 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        list = (ListView) findViewById(R.id.list);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startActivity(new Intent(Podcast35871.this, Podcast35871_Episode.class).putExtra("TRACK_INDEX", position));
            }
        });
        // The filter takes the three manager broadcasts, and NOT_LOADED is the one that leads to
        // expansion.
        IntentFilter filter = new IntentFilter(MANAGER + "broadcast.PLAYLIST_LOADED");
        filter.addAction(MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(MANAGER + "broadcast.PLAYLIST_EXPANDED");
        // A filter without this category would reject broadcasts that carry CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load starts, so a quick reply from the service is
        // not missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // A saved list up to a day old is used; an older or missing one is fetched again.
        startService(Podcast35871_PlaylistManager.newLoadIntent(this, PLAYLIST_FILE)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", AlarmManager.INTERVAL_DAY));
    }

    // Fetches the feed into episodes; the manager saves them for the next start.
    private void expandPlaylist() {
        // The expander's playlist, with this class's name as its id, becomes current before the
        // EXPAND request goes out.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = Podcast35871.class.getName();
        Podcast35871_PlaylistManager.setCurrentPlaylist(expander.build());
        // The four track arrays are passed as resource ids, and FILENAME with SAVE_AFTER_EXPANDING
        // tells the manager where to write the result.
        startService(new Intent(MANAGER + "action.EXPAND", null, this, Podcast35871_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast35871_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast35871_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast35871_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast35871_track_types)
                .putExtra(EXTRA + "FILENAME", PLAYLIST_FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    @Override
    protected void onDestroy() {
        // Unregistering here stops a late broadcast from reaching the list of a destroyed
        // activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_000_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast35871_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean isParentReachable() {
        // The "material" string is passed to the helper as it stands.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
}

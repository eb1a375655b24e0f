/*
 * Runs the same screen tests once for each entry of MainActivity.SCREENS, as listed by screens().
 * setUp reads the screen's track_files and track_types arrays to find its stream and playlist
 * URLs. A FakeNetwork then serves an M3U body for the playlist and a stats page beside the stream,
 * and the screen is opened through the launcher. The click, menu and open helpers call settle
 * after each action: it calls host.run() and lays out the RecyclerView so that row views exist to
 * be read. Tests then check rows, the AudioService from host, SharedPreferences, started intents,
 * dialogs and toasts.
 */
package com.solnorel.kicau25.id;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.ActionMenuView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

/**
 * Each job of a playlist screen, run on every screen the launcher lists, started from the
 * launcher as a user would. Each screen's arrays hold a live stream, an asset and an M3U
 * playlist that its PlaylistManager expands.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {
    /**
     * One entry whose EXTINF title, "Remote song", is expected as the third row.
     */
    private static final String M3U = "#EXTM3U\n#EXTINF:120,Remote song\nsongs/one.mp3\n";
    /**
     * Served at /7.html next to the stream. Going by trackInfo's assertions, fields one and five
     * fill the listener string, field six is the bitrate and the last field is the song.
     */
    private static final String STATS = "<html><body>12,1,40,100,5,128,Some Artist - Some Song</body></html>";

    /**
     * The first value names each run after the screen's class; the second is the screen's index in
     * SCREENS and its row in the launcher.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        List<Object[]> screens = new ArrayList<Object[]>();
        for (int i = 0; i < MainActivity.SCREENS.length; i++) {
            screens.add(new Object[]{MainActivity.SCREENS[i].getSimpleName(), i});
        }
        return screens;
    }

    /**
     * Serves as the prefix of resource arrays, of the playlist file, of the preference file name
     * and of the asset folder.
     */
    private final String name;
    private final int index;
    private Host host;
    private FakeNetwork network;
    private String streamUrl;
    private String playlistUrl;
    private ActivityController<? extends Activity> controller;
    private Activity screen;

    public ScreenTest(String name, int index) {
        this.name = name;
        this.index = index;
    }

    @Before
    public void setUp() throws Exception {
        host = new Host();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String[] files = array("track_files");
        String[] types = array("track_types");
        // The last entry of each type wins; setUp needs each screen to have both a stream and a
        // playlist entry.
        for (int i = 0; i < files.length; i++) {
            if ("stream".equals(types[i])) {
                streamUrl = files[i];
            } else if ("playlist".equals(types[i])) {
                playlistUrl = files[i];
            }
        }
        // Resolving "/7.html" against the stream URL keeps its scheme, host and port and replaces
        // the path.
        network = new FakeNetwork().serve(playlistUrl, M3U).serve(new URL(new URL(streamUrl), "/7.html").toString(), STATS);
        open();
    }

    @After
    public void tearDown() {
        // Each test gets its own FakeNetwork, closed here.
        network.close();
    }

    private String[] array(String suffix) {
        Context app = host.app;
        // Looks up "<name>_<suffix>" by identifier; getIdentifier gives 0 for an unknown name, and
        // getStringArray(0) then throws.
        return app.getResources().getStringArray(app.getResources().getIdentifier(name + "_" + suffix, "array", app.getPackageName()));
    }

    /**
     * Taps the screen's entry in the launcher and lets the services the screen starts run.
     */
    private void open() {
        open(new Intent());
    }

    private void open(Intent extras) {
        // A new launcher each time, so the screen starts from the intent the launcher row really
        // sends, with any extras merged into it.
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(launcher.getListView()).performItemClick(index);
        Intent intent = shadowOf(launcher).getNextStartedActivity().putExtras(extras);
        // setup() takes the screen through create, start and resume; asSubclass fails at once if
        // the SCREENS entry is not an Activity.
        controller = Robolectric.buildActivity(MainActivity.SCREENS[index].asSubclass(Activity.class), intent).setup();
        screen = controller.get();
        settle();
    }

    private void settle() {
        // Lets the work started by the screen run before the rows are read.
        host.run();
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Robolectric does no layout of its own, and findViewByPosition only finds laid-out
        // children, so the list is laid out at a fixed 1000x4000 size, tall enough for every row.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 4000);
    }

    /**
     * Returns null for a position that is not laid out; rows() would then throw
     * NullPointerException.
     */
    private View row(int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        return list.getLayoutManager().findViewByPosition(position);
    }

    private List<String> rows() {
        RecyclerView list = screen.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.add(((TextView) row(i).findViewById(android.R.id.text1)).getText().toString());
        }
        return titles;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        settle();
    }

    /**
     * Calls the screen's options-item handling directly, without opening the menu.
     */
    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        settle();
    }

    /**
     * Long-presses a row and picks an entry of its context menu.
     */
    private void contextMenu(int position, String entry) {
        // performLongClick returns true only when a handler took the press. The context menu is
        // then expected as the newest dialog, an AlertDialog holding a list.
        assertTrue(row(position).performLongClick());
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            if (entry.equals(entries.getAdapter().getItem(i).toString())) {
                shadowOf(entries).performItemClick(i);
                return;
            }
        }
        // Fails the test when the menu has no entry with that text.
        throw new AssertionError("no context menu entry " + entry);
    }

    /**
     * The options menu as the action bar shows it.
     */
    private static Menu actionMenu(View view) {
        // A depth-first search of the view tree that returns the first ActionMenuView's menu, or
        // null if there is none.
        if (view instanceof ActionMenuView) {
            return ((ActionMenuView) view).getMenu();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Menu menu = actionMenu(((ViewGroup) view).getChildAt(i));
                if (menu != null) {
                    return menu;
                }
            }
        }
        return null;
    }

    private SharedPreferences modes() {
        // The same preference file is read for every screen, whatever its name.
        return screen.getSharedPreferences("com.solnorel.kicau25.id.AudioActivity", 0);
    }

    private String managerStatus() {
        // Each screen has its own PlaylistManager preference file; STATUS is read as a string,
        // null when it is absent.
        return screen.getSharedPreferences("com.solnorel.kicau25.id." + name + ".PlaylistManager", 0).getString("STATUS", null);
    }

    private String sharedText() {
        // Consumes the next started intent, which must be the send intent of a share.
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        return shared.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Waits for the track-info task behind the progress dialog, then tells what the info dialog
     * that follows shows.
     */
    private String trackInfo() throws InterruptedException {
        Dialog progress = ShadowDialog.getLatestDialog();
        // A track-info pick must first show a ProgressDialog.
        assertTrue(progress instanceof ProgressDialog);
        // Runs the main looper about every 10 ms, for at most about 5 s in total, until a
        // different dialog becomes the newest one.
        for (int i = 0; i < 500 && ShadowDialog.getLatestDialog() == progress; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder shown = new StringBuilder();
        // Joins the visible fields in this order, each followed by '|'. For example, "Silence|Tag
        // Artist|Tag Album|1999|A short silent clip|" means that title, artist, album, year and
        // description are shown and the shoutcast field is hidden.
        for (int id : new int[]{R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
            TextView view = dialog.findViewById(id);
            if (view.getVisibility() == View.VISIBLE) {
                shown.append(view.getText()).append('|');
            }
        }
        return shown.toString();
    }

    @Test
    public void opensFromTheLauncherWithItsPlaylistExpandedSavedAndLoadedBack() {
        // The stream and the asset from the screen's arrays, then the single entry expanded from
        // the M3U body.
        List<String> expected = new ArrayList<String>();
        expected.add("Live radio");
        expected.add("Silence");
        expected.add("Remote song");
        assertEquals(expected, rows());
        assertEquals("SAVED", managerStatus());
        assertTrue(new File(screen.getFilesDir(), name + "_playlist.json").exists());

        // Opened again, the screen shows the saved playlist, not a new expansion.
        network.serve(playlistUrl, M3U + "#EXTINF:60,Second song\nsongs/two.mp3\n");
        // If the playlist were expanded again, the entry now served would add a fourth row, so
        // three rows show that it came from the saved file.
        controller.pause().stop().destroy();
        open();
        assertEquals(expected, rows());
    }

    @Test
    public void upGoesBackToTheLauncher() {
        int options = ((android.support.v7.app.AppCompatActivity) screen).getSupportActionBar().getDisplayOptions();
        // The home-as-up flag must be set, and the home item must start the launcher and finish
        // this screen.
        assertTrue((options & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void playsATappedRowAndItsControlsAct() {
        AudioService service = host.audioService();
        row(1).performClick();
        settle();
        assertTrue(service.isPlaying());
        assertEquals("Silence", text(R.id.track_title));
        // "0:02" and a maximum of 2000 show that the seek bar counts milliseconds of a two-second
        // asset.
        assertEquals("0:02", text(R.id.time_total));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals(2000, seekBar.getMax());
        // The playing row still ends with its title but has extra text before it.
        assertTrue(rows().get(1).endsWith("Silence") && !rows().get(1).equals("Silence"));

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // While paused the elapsed time blinks; playing shows it steadily.
        View time = screen.findViewById(R.id.time_current);
        Set<Integer> blinks = new HashSet<Integer>();
        // Two half-second steps must see both the visible and the invisible state.
        for (int i = 0; i < 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            blinks.add(time.getVisibility());
        }
        assertEquals(new HashSet<Integer>(Arrays.asList(View.VISIBLE, View.INVISIBLE)), blinks);
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, time.getVisibility());

        // Calls the listener with fromUser true, as a drag would. A position of 1500 to 1999 ms is
        // shown as "0:01", the whole seconds only.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        settle();
        assertTrue(service.getCurrentPosition() >= 1500 && service.getCurrentPosition() < 2000);
        assertEquals("0:01", text(R.id.time_current));

        // Sequential order: next from row 1 goes to 2, and prev comes back to 1.
        click(R.id.next);
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertEquals("Remote song", text(R.id.track_title));
        click(R.id.prev);
        assertEquals(1, service.getPlaylist().getCurrentIndex());

        menu(R.id.stop);
        assertTrue(service.isStopped());
    }

    @Test
    public void playsTheTrackItIsOpenedWithOnlyOnceAlsoWhenRotated() {
        controller.pause().stop().destroy();
        // AutoPlayTrack 1 plays row 1 at once. The recreated screen keeps the same intent, yet the
        // service stays stopped, so the track is started only once.
        open(new Intent().putExtra("AutoPlayTrack", 1));
        AudioService service = host.audioService();
        assertTrue(service.isPlaying());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        menu(R.id.stop);
        controller.recreate();
        screen = controller.get();
        settle();
        assertTrue(service.isStopped());
    }

    @Test
    public void stoppingAfterThePlayerDisconnectedStillUnbindsIt() {
        List<android.content.ServiceConnection> bound = shadowOf(host.app).getBoundServiceConnections();
        // The screen holds exactly one bound connection. Simulating its disconnection must not
        // keep pause and stop from unbinding it.
        assertEquals(1, bound.size());
        bound.get(0).onServiceDisconnected(new android.content.ComponentName(screen, AudioService.class));
        controller.pause().stop();
        assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenuAreKept() {
        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        // The toast confirms the change and the mode is stored as "SHUFFLE".
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // Shuffle changes the order of play, not the rows: a tapped row plays what it shows and
        // next visits every other track once.
        row(1).performClick();
        settle();
        List<String> shown = rows();
        assertTrue(shown.get(0).equals("Live radio") && shown.get(1).endsWith("Silence") && shown.get(2).equals("Remote song"));
        assertEquals("Silence", text(R.id.track_title));
        // Starting from row 1, two nexts under shuffle must reach rows 0 and 2, each once.
        Set<Integer> visited = new HashSet<Integer>();
        click(R.id.next);
        visited.add(host.audioService().getPlaylist().getCurrentIndex());
        click(R.id.next);
        visited.add(host.audioService().getPlaylist().getCurrentIndex());
        assertEquals(new HashSet<Integer>(Arrays.asList(0, 2)), visited);
        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));

        row(1).performClick();
        settle();
        click(R.id.indicator_repeat);
        // From the starting mode, the first tap gives ONE_TRACK and the second ALL_TRACKS; the
        // service's mode follows the stored one.
        assertEquals("ONE_TRACK", modes().getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService().getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));
        menu(R.id.repeat_mode_off);
        assertEquals("OFF", modes().getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.OFF, host.audioService().getRepeatMode());
    }

    @Test
    public void sharesWhatPlaysFromTheMenuAndARowFromItsContextMenu() {
        row(1).performClick();
        settle();
        menu(R.id.share);
        // Sharing from the menu sends only the title of the playing track.
        assertEquals(screen.getString(R.string.listening_to, "Silence"), sharedText());

        contextMenu(0, screen.getString(R.string.audio_context_menu_share));
        // Sharing the stream row sends its title followed by a space and the stream URL.
        assertEquals(screen.getString(R.string.listening_to, "Live radio " + streamUrl), sharedText());
    }

    @Test
    public void showsTrackInfoOfAStreamAndOfAFile() throws Exception {
        contextMenu(0, screen.getString(R.string.audio_context_menu_track_info));
        String info = trackInfo();
        // The stream's info comes from the stats page served in setUp.
        assertTrue(info, info.startsWith("Live radio"));
        assertTrue(info, info.contains("Some Artist - Some Song"));
        assertTrue(info, info.contains(screen.getString(R.string.metadata_current_listeners, 12, 5)));
        assertTrue(info, info.contains(screen.getString(R.string.metadata_bitrate, 128)));

        // The device's part: the decoder reads these tags from the asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // substring(5) drops the first five characters of the screen name, so "Audio294935" opens
        // "Audio294935/playlist_718718_671848_294935/silence.wav".
        AssetFileDescriptor asset = screen.getAssets().openFd(name + "/playlist_718718_671848_" + name.substring(5) + "/silence.wav");
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tag Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tag Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        // Robolectric prepares a dialog only when it first creates it, so the file's info is shown
        // by a new screen.
        controller.pause().stop().destroy();
        open();
        contextMenu(1, screen.getString(R.string.audio_context_menu_track_info));
        assertEquals("Silence|Tag Artist|Tag Album|1999|A short silent clip|", trackInfo());
    }

    @Test
    public void reportsTrackInfoThatIsGoneWhenTheScreenComesBack() throws Exception {
        // The latch holds back the stats answer until countDown, so the progress dialog can be
        // shown first.
        CountDownLatch answer = network.hold(new URL(new URL(streamUrl), "/7.html").toString());
        contextMenu(0, screen.getString(R.string.audio_context_menu_track_info));
        shadowOf(Looper.getMainLooper()).idle();
        answer.countDown();
        // Waits, for at most about 5 s, until the background task posts its result to the main
        // looper.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
        // The answer arrives, and the screen is recreated before it could close the progress
        // dialog, which Android then shows again (Robolectric does not restore managed dialogs).
        shadowOf(Looper.getMainLooper()).runOneTask();
        controller.recreate();
        screen = controller.get();
        screen.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        // The outcome is the unable_to_get_track_info toast.
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setsARingtoneThroughThePermissionSteps() {
        // No default ringtone is set before the steps.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
        AppOpsManager appOps = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
        // Write-settings access is denied, so the ringtone pick must first ask for it.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
        contextMenu(1, screen.getString(R.string.audio_context_menu_ringtone));
        settle();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ((android.support.v7.app.AlertDialog) ask).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        settle();

        // The user allows it on the settings screen, then the storage prompt.
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        // Access is allowed before the result comes back, and the screen then asks for storage
        // permission.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        settle();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        int requestCode = shadowOf(screen).getLastRequestedPermission().requestCode;
        // The grant comes before the result callback, and it uses the request code the screen
        // sent, so the screen sees the permission granted.
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        settle();

        // After both permission steps a default ringtone is set.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void refreshExpandsWithTheSpinnerAndGotoCurrentTrackTellsWhenNoneIsPlaying() {
        // Unlike reopening, refresh expands the playlist again, so the entry now served becomes a
        // fourth row.
        network.serve(playlistUrl, M3U + "#EXTINF:60,Second song\nsongs/two.mp3\n");
        // Fetched from the action bar before the click, so that its action view can be checked
        // while the refresh runs and after it.
        MenuItem refresh = actionMenu(screen.getWindow().getDecorView()).findItem(R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        settle();
        // The spinner's action view collapses once the expansion has run, and the new playlist is
        // saved.
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(4, rows().size());
        assertEquals("Second song", rows().get(3));
        assertEquals("SAVED", managerStatus());

        menu(R.id.goto_current_track);
        // Nothing has played on this screen, so going to the current track only shows a toast.
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }
}

/*
 * Drives MainActivity under Robolectric and checks what a user sees and sets off: the two pages
 * and their button rows, the green tint and the shared playing list during playback, and the
 * long-press menu's share, ringtone and notification actions. Every test starts with an empty
 * playing list and an update check aimed at a closed port, so no update dialog covers the pages.
 * The helpers find buttons by page class and row, open the menu on the first sound, and grant or
 * deny write-settings before the ringtone actions.
 */
package itz.cod3r.ytpbarivecchia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.LayerDrawable;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import device.MediaProvider;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;

    @Before
    public void start() throws Exception {
        // playing is static, so players left by an earlier test would otherwise count in the size
        // and isEmpty checks.
        MainActivity.playing.clear();
        // Must come before start(), whose onCreate runs the update check; with nothing listening
        // it ends in the no-update toast and no dialog.
        UpdateTest.noUpdateHost();
        activity = UpdateTest.start();
    }

    /**
     * Looks through the fragments the pager has attached for one of the given class, and throws if
     * none is attached yet; getChildAt counts visible rows, so position matches the list position
     * only while the list is unscrolled.
     */
    private ViewGroup row(Class<? extends Fragment> page, int position) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (page.isInstance(f)) return (ViewGroup) ((ListView) f.getView().findViewById(R.id.listView)).getChildAt(position);
        throw new AssertionError(page + " not shown");
    }

    private Button button(int position, int id) {
        return row(Suoni.class, position).findViewById(id);
    }

    private File external(String path) {
        return new File(Environment.getExternalStorageDirectory(), path);
    }

    /**
     * Long-presses the first sound, Tono La, whose file is suono_la, and picks an entry from the
     * Action dialog; as the tests use them, 0 shares, 1 sets the ringtone and 2 the notification.
     * Idling the main looper lets posted work finish before the checks.
     */
    private void menu(int item) {
        button(0, R.id.firstButton).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Action", shadowOf(menu).getTitle());
        shadowOf(menu).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * MODE_ALLOWED lets the ringtone actions go ahead; MODE_ERRORED sends them to the settings
     * screen.
     */
    private void writeSettings(int mode) {
        shadowOf(activity.getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), mode);
    }

    private static String text(ViewGroup row, int child) {
        return ((Button) row.getChildAt(child)).getText().toString();
    }

    @Test
    public void showsBothPagesTwoButtonsARowFromTheirLists() {
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals("Suoni", pager.getAdapter().getPageTitle(0));
        assertEquals("Musiche", pager.getAdapter().getPageTitle(1));

        ViewGroup first = row(Suoni.class, 0), last = row(Suoni.class, 1);
        assertEquals("Tono La", text(first, 0));
        assertEquals("Tono Do", text(first, 1));
        // Three sounds at two buttons a row leave one button on the second row.
        assertEquals(1, last.getChildCount());
        assertEquals("Tono Mi", text(last, 0));

        ViewGroup music = row(Musiche.class, 0);
        assertEquals("Musica Sol", text(music, 0));
        assertEquals("Musica La", text(music, 1));
    }

    private void assertTint(Button button, int color) {
        // the theme's button background is a ripple, which hands the filter on to its layers
        assertEquals(new PorterDuffColorFilter(activity.getResources().getColor(color), PorterDuff.Mode.MULTIPLY),
                ((LayerDrawable) button.getBackground()).getDrawable(0).getColorFilter());
    }

    @Test
    public void tapsPlayTheirSoundsTintedGreenUntilTheyEnd() {
        // Every player gets 400 ms of media, so both sounds, started together, end within the same
        // 400 ms idle.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
        Button button = button(0, R.id.secondButton), other = button(1, R.id.firstButton);
        button.performClick();
        other.performClick();

        // Index 0 is the first player started, the Do tone from the second button of row 0.
        MediaPlayer player = MainActivity.playing.get(0);
        assertEquals(R.raw.suono_do, shadowOf(player).getSourceResId());
        assertTrue(player.isPlaying());
        assertEquals(2, MainActivity.playing.size());
        assertTint(button, android.R.color.holo_green_dark);

        // Moving the clock by the media length fires completion for both players, which must take
        // each off playing and give back the accent tint.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(MainActivity.playing.isEmpty());
        assertTint(button, R.color.colorAccent);
        assertTint(other, R.color.colorAccent);
    }

    @Test
    public void aFailingSoundGetsItsAccentBackAndLeavesPlaying() {
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(400, 0);
        // The error at 100 ms comes before completion at 400, so only the error path can empty
        // playing here.
        info.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.setMediaInfoProvider(source -> info);
        Button button = button(0, R.id.firstButton);
        button.performClick();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(MainActivity.playing.isEmpty());
        assertTint(button, R.color.colorAccent);
    }

    @Test
    public void shareSendsACopyOfTheSound() throws Exception {
        menu(0);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Condividi Bari Vecchia", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/*", send.getType());
        // The shared sound must be copied byte for byte to share.mp3 in external storage, and must
        // also be readable through the EXTRA_STREAM uri.
        byte[] sound = Files.readAllBytes(Paths.get("src/main/res/raw/suono_la.mp3"));
        assertArrayEquals(sound, Files.readAllBytes(external("share.mp3").toPath()));
        // the app that receives it opens the stream by its uri
        try (InputStream stream = activity.getContentResolver().openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM))) {
            assertArrayEquals(sound, stream.readAllBytes());
        }
        // Without this flag the receiving app could not read the uri.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void setsTheRingtoneAndTheNotificationWithThePermission() throws Exception {
        // Registers the media provider under authority media, so MediaStore inserts and queries
        // have a table behind them.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        writeSettings(AppOpsManager.MODE_ALLOWED);
        String[] toasts = {"Suoneria correttamente impostata", "Notifica correttamente impostata"};
        String[] files = {"Ringtones/ytp.mp3", "Notifications/ytp.mp3"};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION};
        for (int i = 0; i < 2; i++) {
            menu(i + 1);
            // Each action runs twice, and the query expects exactly one row, so repeating an
            // action must not add a second row for the same file.
            menu(i + 1);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            File file = external(files[i]);
            assertTrue(file.isFile());
            Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
            try (Cursor row = activity.getContentResolver().query(table,
                    new String[]{"_id", "is_notification"}, "_data=?", new String[]{file.getAbsolutePath()}, null)) {
                assertEquals(1, row.getCount());
                row.moveToFirst();
                // is_notification is 0 in the ringtone pass (i=0) and 1 in the notification pass
                // (i=1), so i is also the expected flag.
                assertEquals(i, row.getInt(1));
                // The default for the type must be that row's uri: the table uri with the row id
                // appended.
                assertEquals(ContentUris.withAppendedId(table, row.getLong(0)),
                        RingtoneManager.getActualDefaultRingtoneUri(activity, types[i]));
            }
        }
    }

    @Test
    public void withoutThePermissionOnlyOpensTheSettingsScreen() {
        writeSettings(AppOpsManager.MODE_ERRORED);
        menu(1);

        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:itz.cod3r.ytpbarivecchia", settings.getDataString());
        // No Ringtones folder and no success toast show that the action stopped before copying
        // anything.
        assertFalse(external("Ringtones").exists());
        assertFalse(ShadowToast.showedToast("Suoneria correttamente impostata"));
    }
}

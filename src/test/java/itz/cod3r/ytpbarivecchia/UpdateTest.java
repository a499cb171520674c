/*
 * Tests the update check that MainActivity runs in onCreate. The JVM's HTTPS proxy points either
 * at a local server that serves feed files from a folder, or at a port with nothing listening. A
 * newer feed must raise the update dialog, whose positive button opens the download; a feed at the
 * installed version, or no host, must show only the no-update toast. MainActivityTest reuses the
 * static helpers to start its activity without an update dialog.
 */
package itz.cod3r.ytpbarivecchia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import updates.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ServerSocket server;

    /** Sends the app's HTTPS to this port on this machine, and runs its update check at once. */
    static void proxyTo(int port) {
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(port));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Binding port 0 yields a free port; closing it right away leaves the proxy pointed at a port
     * that refuses connections.
     */
    static void noUpdateHost() throws IOException {
        try (ServerSocket closed = new ServerSocket(0)) {
            proxyTo(closed.getLocalPort());
        }
    }

    private void serve(File feeds) throws Exception {
        // Port 0 lets the server pick a free port, which getLocalPort reads back for the proxy
        // setting.
        server = UpdateServer.start(feeds.toPath(), 0);
        proxyTo(server.getLocalPort());
    }

    static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling runs what onCreate posted to the main looper, so the dialog or toast is there
        // when start() returns.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @After
    public void stop() throws IOException {
        // server stays null in tests that never call serve.
        if (server != null) server.close();
    }

    @Test
    public void aNewerFeedOffersTheUpdateAndYesOpensItsUrl() throws Exception {
        serve(new File("stubs/updates/feed"));
        MainActivity activity = start();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Aggiornamento", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText());
        // The current version 1.0 comes from the app and the rest of the text from the served
        // feed.
        assertEquals("Aggiornamento Disponibile!\n\nVersione attuale: 1.0\nUltima versione : 1.1\n\n"
                        + "Nuovi suoni\nNuove musiche\nCorrezioni\n\nVuoi aggiornare adesso?\n",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("https://updates.example/ytp-1.1.apk", download.getDataString());
    }

    @Test
    public void aFeedThatIsNotNewerOrNoHostSaysThereIsNoUpdate() throws Exception {
        // A feed naming 1.0, the version the app reports as installed, counts as not newer.
        Files.write(folder.newFile("ytp.json").toPath(), "1.0;1;https://updates.example/ytp-1.0.apk;Prima".getBytes());
        serve(folder.getRoot());
        start();
        assertEquals("Nessun aggiornamento disponibile", ShadowToast.getTextOfLatestToast());

        // Clearing the toast makes the second check pass only on a toast from the second start.
        ShadowToast.reset();
        noUpdateHost();
        start();
        assertEquals("Nessun aggiornamento disponibile", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }
}

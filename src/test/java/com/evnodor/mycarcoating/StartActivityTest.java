/*
 * Checks the launch screen. It covers first-run consent saved to FirstOpen.bin, refusal closing
 * the app, and the start button, which opens the device list only once the location and Bluetooth
 * permissions are granted. The update check runs against a local HTTP server named by the
 * pgyer.update.url property, and each update test writes the consent file first so that the only
 * dialog can come from the check.
 */
package com.evnodor.mycarcoating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    private final Application app = Launcher.phone();
    private HttpServer server;

    @After
    public void tearDown() {
        // The property and the server belong to one test. Clearing and stopping them keeps later
        // launches from checking for updates against a closed port.
        System.clearProperty("pgyer.update.url");
        if (server != null) {
            server.stop(0);
        }
    }

    private StartActivity launch() {
        // setup runs create, start and resume, so the dialog and the permission request made at
        // launch already exist when this returns.
        return Robolectric.buildActivity(StartActivity.class).setup().get();
    }

    private static View button(Dialog dialog, int id) {
        return dialog.findViewById(id);
    }

    @Test
    public void firstLaunchAsksConsentThenRemembersIt() throws Exception {
        StartActivity activity = launch();
        Dialog consent = ShadowDialog.getLatestDialog();
        // On first run the consent dialog offers yes and no, while ok stays hidden until the terms
        // are reopened read-only.
        assertTrue(consent.isShowing());
        assertEquals(View.VISIBLE, button(consent, R.id.user_protocols_dialog_yes).getVisibility());
        assertEquals(View.VISIBLE, button(consent, R.id.user_protocols_dialog_no).getVisibility());
        assertEquals(View.INVISIBLE, button(consent, R.id.user_protocols_dialog_ok).getVisibility());

        button(consent, R.id.user_protocols_dialog_yes).performClick();
        assertFalse(consent.isShowing());
        // Agreeing writes "true" to FirstOpen.bin and then requests the permissions with request
        // code 100.
        assertEquals("true", new FileAdmin(app, "FirstOpen.bin").readFile());
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertTrue(java.util.Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.BLUETOOTH_SCAN));

        // A second launch finds the saved consent: no new dialog appears, and it goes straight to
        // the permission request.
        StartActivity next = launch();
        assertTrue(ShadowDialog.getLatestDialog() == consent);
        assertNotNull(shadowOf(next).getLastRequestedPermission());

        // The terms link reopens the text read-only, with ok alone.
        next.findViewById(R.id.start_user_protocols_policies).performClick();
        Dialog terms = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, button(terms, R.id.user_protocols_dialog_ok).getVisibility());
        assertEquals(View.INVISIBLE, button(terms, R.id.user_protocols_dialog_yes).getVisibility());
        button(terms, R.id.user_protocols_dialog_ok).performClick();
        assertFalse(terms.isShowing());
        assertFalse(next.isFinishing());
    }

    @Test
    public void consentRefusedByNoOrBackClosesTheApp() throws Exception {
        // Refusing with either no or back finishes the activity and leaves FirstOpen.bin
        // unwritten, so readFile gives null.
        StartActivity byNo = launch();
        button(ShadowDialog.getLatestDialog(), R.id.user_protocols_dialog_no).performClick();
        assertTrue(byNo.isFinishing());

        StartActivity byBack = launch();
        ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(byBack.isFinishing());
        assertNull(new FileAdmin(app, "FirstOpen.bin").readFile());
    }

    @Test
    public void startOpensTheDeviceScreenOnlyWithThePermissions() {
        StartActivity activity = launch();
        // Without the permissions the tap only shows the toast message4 and starts nothing.
        activity.findViewById(R.id.start_into_button).performClick();
        assertEquals(app.getString(R.string.message4), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Once all three permissions are granted, the same tap starts DeviceDealActivity.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        activity.findViewById(R.id.start_into_button).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeviceDealActivity.class.getName(), started.getComponent().getClassName());
    }

    /** Serves the given latest version on 127.0.0.1 and counts the requests. */
    private AtomicInteger serve(int versionCode) throws Exception {
        AtomicInteger asked = new AtomicInteger();
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Every path returns the same JSON, and the count goes up only after the response is
            // closed.
            byte[] body = ("{\"versionCode\":" + versionCode + ",\"versionName\":\"x\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
            asked.incrementAndGet();
        });
        server.start();
        System.setProperty("pgyer.update.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/latest");
        // Writing the consent file first skips the consent dialog, so the latest dialog can only
        // come from the update check.
        new FileAdmin(app, "FirstOpen.bin").writeFile(Context.MODE_PRIVATE, "true");
        return asked;
    }

    /** Lets the launch ticks run the check, and waits for the answer to reach the UI thread. */
    private static void awaitUpdateCheck(AtomicInteger asked) throws InterruptedException {
        // Main-looper ticks start the check, but the request runs on another thread. The loop
        // therefore alternates 50 ms of looper time with 20 ms of real time, for at most 100
        // rounds, until the server has counted a request.
        for (int i = 0; i < 100 && asked.get() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        // The count rises as the response is sent, so a further real-time pause lets the client
        // parse it and post the result. The last idle then runs that post on the UI thread.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    @Test
    public void newerVersionOffersTheDownloadPage() throws Exception {
        // A served versionCode of 15 counts as newer than the installed build, while 14, used
        // below, counts as the same.
        AtomicInteger asked = serve(15);
        StartActivity activity = launch();
        awaitUpdateCheck(asked);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.new_version_found), shadowOf(dialog).getTitle().toString());
        // Clearing earlier started activities leaves only the intent started by the negative
        // button.
        shadowOf(activity).clearNextStartedActivities();
        // The negative button is the one that opens the download page as an ACTION_VIEW intent.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.lantevan.com/APP_SHORTCUT_KEY", view.getData().toString());
    }

    @Test
    public void sameVersionShowsNothing() throws Exception {
        AtomicInteger asked = serve(14);
        launch();
        awaitUpdateCheck(asked);
        // Exactly one request reaches the server while the check is awaited.
        assertEquals(1, asked.get());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}

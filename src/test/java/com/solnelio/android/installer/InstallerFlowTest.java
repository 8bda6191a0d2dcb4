/*
 * Drives SwypeInstaller under Robolectric against a local InstallerServer over loopback HTTP,
 * covering sign-in, the package download and the install check that follows it. Each test gets a
 * fresh copy of the settings, may change some of them, and then calls launch(). launch() starts
 * the server on a free port, points ConfigSetting at it and builds the activity. The helpers fill
 * in the login form and click, then run the main looper until the progress dialog closes; the
 * latest alert's message is then compared with a string resource. tearDown may run more than once
 * in a test.
 */
package com.solnelio.android.installer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubs.InstallerServer;

/** Jobs 2 to 4 (log in, download and install, install check and licensing) against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class InstallerFlowTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Properties settings;
    private InstallerServer server;
    private ActivityController<SwypeInstaller> controller;
    private SwypeInstaller activity;

    @Before
    public void setUpDevice() throws Exception {
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        // A 15-digit id, which fits the first form of InstallerServer's ESN pattern, so sign-in
        // passes the device check unless a test changes the id.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        // Loaded anew before each test, so setProperty calls in one test don't carry into the
        // next; the path is relative to the working directory.
        settings = InstallerServer.load(new File("stubs/server.properties"));
    }

    private void launch() throws Exception {
        // The server keeps the same Properties object the test edits, so properties set before
        // launch() shape this server's answers.
        server = new InstallerServer(settings, new File("stubs"));
        // Port 0 lets the system pick a free port; the static URL is switched to plain http on
        // loopback before the activity is built.
        ConfigSetting.SERVER_URL_HTTPS = "http://127.0.0.1:" + server.start(0) + "/android/installer/";
        controller = Robolectric.buildActivity(SwypeInstaller.class).setup();
        activity = controller.get();
        // Reads the activity's private connection by reflection and polls every 5 ms, with no time
        // limit, until its handler exists, so no click is made before then.
        SwypeServerConnection connection = ReflectionHelpers.getField(activity, "swypeConnection");
        while (connection.getHandler() == null) Thread.sleep(5);
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        if (server != null) server.stop();
        // Clearing both fields keeps a later call, such as the @After run following loginRefusals'
        // own tearDown() calls, from touching this controller or server again.
        controller = null;
        server = null;
    }

    // waits until the loading dialog is gone, running the main thread's messages
    private void awaitServer() throws InterruptedException {
        // At most 500 rounds with a 20 ms sleep, about 10 seconds plus idling; each round runs the
        // main looper's pending messages so that answers posted back to it get handled.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog latest = ShadowDialog.getLatestDialog();
            // Returns once the latest dialog is not a showing ProgressDialog, which includes no
            // dialog at all or an alert shown after it; so this returns at once if no progress
            // dialog is up yet.
            if (!(latest instanceof ProgressDialog && latest.isShowing())) return;
            Thread.sleep(20);
        }
        fail("no answer from the server stand-in");
    }

    private void logIn(String user, String password) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.txt_username)).setText(user);
        ((EditText) activity.findViewById(R.id.txt_password)).setText(password);
        activity.findViewById(R.id.login_button).performClick();
        awaitServer();
    }

    private void download() throws Exception {
        logIn("tester", "beta-pass");
        activity.findViewById(R.id.download_button).performClick();
        awaitServer();
    }

    private void assertMessage(int message) {
        // Only the latest AlertDialog is checked, so the expected alert must be the last one
        // shown.
        assertEquals(app.getString(message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void wrongPasswordKeepsLoginPageAndRightOneShowsDownloadPage() throws Exception {
        launch();
        logIn("tester", "wrong");
        assertMessage(R.string.error_msg_loginfailed);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_page).getVisibility());

        logIn("tester", "beta-pass");
        // After the right password the pages swap: login GONE, download VISIBLE.
        assertEquals(View.GONE, activity.findViewById(R.id.login_page).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.download_page).getVisibility());
    }

    @Test
    public void loginRefusals() throws Exception {
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setDeviceId(null);
        launch();
        logIn("tester", "beta-pass");
        assertMessage(R.string.error_msg_improperesn);
        // Closes this activity and server so each of the three cases starts from a new pair.
        tearDown();

        // 14 hex digits fit the second form of the ESN pattern, so this case gets past the device
        // check.
        shadowOf(phone).setDeviceId("A0000012345678");
        // InstallerServer splits an account at its last comma, password before and allowed
        // downloads after; with 0 allowed and 0 done, 0 >= 0 gives 413.
        settings.setProperty("account.tester", "beta-pass,0");
        launch();
        logIn("tester", "beta-pass");
        assertMessage(R.string.error_msg_maxdownloadreached);
        tearDown();

        launch();
        // The activity is up but nothing listens on the port any more when the login is sent.
        server.stop();
        logIn("tester", "beta-pass");
        assertMessage(R.string.error_msg_network_problem);
    }

    @Test
    public void downloadSavesPackageAndStartsInstaller() throws Exception {
        launch();
        download();
        File saved = activity.getFileStreamPath("mypackage.apk");
        // Expects the exact bytes of keyboard-320x470.apk, so the screen size under the default
        // qualifiers must map to that file in the settings.
        assertArrayEquals(Files.readAllBytes(new File("stubs/keyboard-320x470.apk").toPath()), Files.readAllBytes(saved.toPath()));
        // The installer is started from the app with ACTION_VIEW on the saved file's Uri and the
        // package-archive type.
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(saved), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void expiredInstallerIsTold() throws Exception {
        // InstallerServer answers 417 when the installerVersion sent is below this number; the
        // test relies on the activity sending less than 4.
        settings.setProperty("minInstallerVersion", "4");
        launch();
        download();
        assertMessage(R.string.error_msg_installer_expired);
    }

    /**
     * The qualifiers give a 480x800 dp screen; the test relies on no package.<width>x<height> key
     * in the settings matching the size sent for it, which gives 415.
     */
    @Test
    @Config(qualifiers = "w480dp-h800dp")
    public void screenWithoutPackageIsTold() throws Exception {
        launch();
        download();
        assertMessage(R.string.error_msg_nomatchingscreensize);
    }

    @Test
    public void installedKeyboardIsRefusedLicenceByServer() throws Exception {
        launch();
        download();
        // The keyboard now appears installed, so the check on resume goes on to the licence
        // request, which InstallerServer always answers with 403.
        SwypeInstallerTest.installKeyboard();
        // Pausing and resuming plays the return from the system installer and triggers the install
        // check.
        controller.pause().resume();
        awaitServer();
        assertMessage(R.string.error_msg_register_failed);
        // Exactly one session reported a result, and it was false.
        assertEquals("[false]", server.results.values().toString());
        assertFalse(activity.getFileStreamPath("mypackage.apk").exists());
    }

    @Test
    public void keyboardMissingAfterInstallIsInstallFailed() throws Exception {
        launch();
        download();
        // No keyboard is in the input method list, so the check on resume finds nothing installed.
        controller.pause().resume();
        awaitServer();
        assertMessage(R.string.error_msg_install_failed);
        assertEquals("[false]", server.results.values().toString());
    }
}

/*
 * Runs SwypeInstaller under Robolectric without starting any server, covering launch with its
 * refusals and the steps after licensing. Robolectric's shadows set the device id, the installed
 * input methods, the network state and which activities resolve before each activity is built. The
 * tests then read back dialogs, started intents and the wake lock. licenceIntent reports a
 * licensing success straight to the activity's private handler and returns the intent sent to the
 * keyboard; successDialog feeds that intent's result back and checks the success page.
 * installKeyboard is also called by InstallerFlowTest.
 */
package com.solnelio.android.installer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 1 (start) and 5 (licence hand-off and success page), with the device played by Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class SwypeInstallerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void grantPhoneState() {
        // Granted before any activity is built, since launch reads the device id for its emulator
        // check.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
    }

    static void installKeyboard() {
        // Replaces the input method list with one entry in the keyboard's package; a test that
        // needs it gone again sets an empty list.
        InputMethodManager imm = (InputMethodManager) RuntimeEnvironment.getApplication().getSystemService(Context.INPUT_METHOD_SERVICE);
        shadowOf(imm).setInputMethodInfoList(Arrays.asList(new InputMethodInfo(
            "com.solnelio.android.inputmethod.keyboard", "com.solnelio.android.inputmethod.keyboard.IME", "Keyboard", null)));
    }

    private static void click(View button) {
        button.performClick();
        // Idling the main looper runs what the click posted, such as a dialog dismissal or a
        // started activity.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void launchShowsLoginPageAndHoldsWakeLockUntilDestroyed() {
        ActivityController<SwypeInstaller> controller = Robolectric.buildActivity(SwypeInstaller.class).setup();
        SwypeInstaller activity = controller.get();

        assertEquals("Ver 1.0.3", text(activity, R.id.label_version));
        assertEquals(app.getString(R.string.app_name), text(activity, R.id.label_welcome));
        assertEquals(app.getString(R.string.label_username), text(activity, R.id.label_username));
        assertEquals(app.getString(R.string.label_password), text(activity, R.id.label_password));
        assertEquals(app.getString(R.string.label_login), text(activity, R.id.login_button));
        assertEquals(app.getString(R.string.label_start_download), text(activity, R.id.download_button));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_page).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.download_page).getVisibility());
        // The wake lock is taken during setup and is still held while the login page shows.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        controller.pause().stop().destroy();
        // Destroying the activity releases the lock; getLatestWakeLock still returns that same
        // lock.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    private SwypeInstaller assertRefused(int message) {
        // Each call builds a new activity from the device state as it is now.
        SwypeInstaller activity = Robolectric.buildActivity(SwypeInstaller.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(message), shadowOf(dialog).getMessage().toString());
        // With no login_page view found, the refused activity never set up its pages.
        assertNull(activity.findViewById(R.id.login_page));
        // Null means no activity in the test so far has created a wake lock, since any lock made
        // earlier would still be the latest.
        assertNull(ShadowPowerManager.getLatestWakeLock());
        return activity;
    }

    @Test
    public void launchRefusesEmulatorInstalledKeyboardAndNoNetwork() {
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The test expects this id to bring the emulator refusal.
        shadowOf(phone).setDeviceId("000000000000000");
        assertRefused(R.string.error_msg_cannot_run_in_emulator);

        // Restores a usable id so the next refusal comes from the installed keyboard and not from
        // the emulator check.
        shadowOf(phone).setDeviceId("356938035643809");
        installKeyboard();
        SwypeInstaller installed = assertRefused(R.string.error_msg_swype_already_installed);
        // The alert's positive button finishes the refused activity.
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(installed.isFinishing());

        InputMethodManager imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Clearing the keyboard and both network types leaves only the no-network refusal.
        shadowOf(imm).setInputMethodInfoList(Arrays.<InputMethodInfo>asList());
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        assertRefused(R.string.error_msg_no_network);
    }

    /**
     * Reports licensing success as the connection does, with bytes of the test's own in place of
     * a licence, which the licence server stand-in never gives; returns the intent to the keyboard.
     */
    private Intent licenceIntent(SwypeInstaller activity, byte[] bytes) {
        // The bytes the test puts in this field of the connection are the ones expected in the
        // keyboard's intent.
        ReflectionHelpers.setField(ReflectionHelpers.getField(activity, "swypeConnection"), "licenseFileContents", bytes);
        Handler handler = ReflectionHelpers.getField(activity, "mHandler");
        // obtainMessage(int, Object): MSG_TASK_COMPLETED is unboxed into what, while
        // LICENSING_SUCCESSFUL travels as the message's obj, a boxed Integer, and not as arg1.
        handler.sendMessage(handler.obtainMessage(
            ReflectionHelpers.<Integer>getStaticField(SwypeInstaller.class, "MSG_TASK_COMPLETED"),
            ReflectionHelpers.<Integer>getStaticField(SwypeInstaller.class, "LICENSING_SUCCESSFUL")));
        // Running the handler lets the activity start the keyboard's intent before it is read
        // back.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    private AlertDialog successDialog(SwypeInstaller activity, Intent push, String page) throws Exception {
        // Answers the push intent with RESULT_OK as the keyboard would.
        shadowOf(activity).receiveResult(push, Activity.RESULT_OK, null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        WebView content = (WebView) dialog.findViewById(R.id.success_content);
        // The success page is loaded from the app's assets folder.
        assertEquals("file:///android_asset/" + page, shadowOf(content).getLastLoadedUrl());
        // Opening the asset proves the page is packaged, since open throws an IOException when it
        // is missing.
        activity.getAssets().open(page).close();
        return dialog;
    }

    @Test
    public void licenceGoesToKeyboardAndSuccessPageTellsWhereToTurnItOn() throws Exception {
        SwypeInstaller activity = Robolectric.buildActivity(SwypeInstaller.class).setup().get();
        byte[] bytes = { 1, 2, 3, 4 };
        Intent push = licenceIntent(activity, bytes);
        assertEquals("com.solnelio.android.inputmethod.datamanagement", push.getAction());
        assertEquals("license.dat", push.getStringExtra("INSTALL_FILE_NAME"));
        assertArrayEquals(bytes, push.getByteArrayExtra("INTENT_PARAM_INSTALl_FILE_CONTENT"));

        // A cancelled answer opens no dialog; the latest alert stays null because none has been
        // shown in this test.
        shadowOf(activity).receiveResult(push, Activity.RESULT_CANCELED, null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // With nothing able to resolve the input method settings intent, the page without a button
        // is loaded and the neutral button reads OK.
        AlertDialog dialog = successDialog(activity, push, "successpagenobutton.htm");
        Button ok = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(app.getString(android.R.string.ok), ok.getText().toString());
        click(ok);
        assertFalse(dialog.isShowing());
        // OK only closes the dialog and starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void successPageButtonOpensInputMethodSettings() throws Exception {
        ResolveInfo settingsScreen = new ResolveInfo();
        settingsScreen.activityInfo = new ActivityInfo();
        settingsScreen.activityInfo.packageName = "com.android.settings";
        settingsScreen.activityInfo.name = "com.android.settings.InputMethodSettings";
        // Registering an activity for the input method settings intent makes it resolve, which
        // leads to the page with a settings button.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS), settingsScreen);
        SwypeInstaller activity = Robolectric.buildActivity(SwypeInstaller.class).setup().get();

        AlertDialog dialog = successDialog(activity, licenceIntent(activity, new byte[] { 9 }), "successpage.htm");
        // The login page is still visible behind the success dialog.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_page).getVisibility());
        Button settings = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(app.getString(R.string.button_goto_settings), settings.getText().toString());
        click(settings);
        assertFalse(dialog.isShowing());
        // The button closes the dialog and opens the input method settings.
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}

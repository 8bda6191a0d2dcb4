/*
 * Runs a step-by-step install flow: it logs in to a server, downloads, checks that an input method
 * from the com.solnelio.android.inputmethod package family is present, fetches a license and
 * passes it to another activity. Each network step shows a progress dialog and posts a Runnable to
 * the handler that SwypeServerConnection exposes. That Runnable turns the outcome or exception
 * into a status code and sends it to mHandler, which calls taskCompleted. taskCompleted dismisses
 * the progress dialog and then starts the next step or shows an error dialog, so the steps run one
 * after another. onResume and onActivityResult pick the chain up again when other screens return.
 */
package com.solnelio.android.installer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.util.List;

public class SwypeInstaller extends Activity
{
    private static final String BASE_URL_STR            = "file:///android_asset/";
    private static final String LICENSE_FILE_NAME       = "license.dat";

    /**
     * Extra keys attached by installLicenseFile; the receiving activity sees the string values,
     * not these constant names.
     */
    private static final String INTENT_PARAM_INSTALL_FILE_CONTENT = "INTENT_PARAM_INSTALl_FILE_CONTENT";
    private static final String INTENT_PARAM_INSTALL_FILE_NAME    = "INSTALL_FILE_NAME";

    // Messages
    private static final int MSG_TASK_COMPLETED         = 1;
    /**
     * MSG_TASK_COMPLETED carries an Integer status code in obj, while this message carries the
     * server's String text and is always handled as ERROR_SERVER_MESSAGE.
     */
    private static final int MSG_TASK_COMPLETED_MSG     = 2;

    // Task Status codes
    private static final int LOGIN_SUCCESSFUL           = 1;
    private static final int LOGIN_FAILED               = 2;
    private static final int DOWNLOAD_SUCCESSFUL        = 3;
    private static final int DOWNLOAD_FAILED            = 4;
    private static final int INSTALL_SUCCESSFUL         = 5;
    private static final int INSTALL_FAILED             = 6;
    private static final int LICENSING_SUCCESSFUL       = 7;
    private static final int LICENSING_FAILED           = 8;
    private static final int ERROR_MAX_DOWNLOAD_REACHED = 9;
    private static final int ERROR_IMPROPER_ESN         = 10;
    private static final int ERROR_NO_MATCHING_SCREENSIZE = 11;
    private static final int ERROR_INSTALLER_EXPIRED    = 12;
    private static final int ERROR_COMMS_ERROR          = 13;
    /**
     * No sender puts this code into a MSG_TASK_COMPLETED message; handleMessage produces it from
     * MSG_TASK_COMPLETED_MSG so that the text travels with it.
     */
    private static final int ERROR_SERVER_MESSAGE       = 14;
    
    /**
     * Current progress dialog; onPause sets it to null, and dismissLoading accepts null, so a
     * result that arrives later dismisses nothing.
     */
    private ProgressDialog loadingDialog;
    
    /**
     * Set only when onCreate reaches its main branch; onDestroy checks for null because the error
     * branches never create it.
     */
    private SwypeServerConnection swypeConnection;
    
    private static final int DIALOG_ERROR_MESSAGE  = 2;
    /**
     * Read by onCreateDialog and onPrepareDialog; a body id of 0 means the dialog shows
     * server_message instead of a resource string.
     */
    private int     messageTitleResId;
    private int     messageBodyResId;
    /**
     * Only ever set to true, by showMessage; the dialog's OK listener reads it at click time, not
     * when the dialog is built.
     */
    private boolean quitOnErrorMessage;
    private String  server_message;

    /**
     * Set on DOWNLOAD_SUCCESSFUL and consumed once by the next onResume, which then runs the
     * install check.
     */
    private boolean startedInstallationOfSwype;
    
    /**
     * Result of the last install check, kept so that LICENSING_FAILED can choose between the
     * register-failed and install-failed texts; the method of the same name queries the system
     * instead.
     */
    private boolean isSwypeInstalled;
    
    private PowerManager.WakeLock wakeLock;
    /**
     * Matched in onActivityResult to recognise the return from installLicenseFile.
     */
    static final int REQUEST_CODE_PUSH_LICENSE_FILE = 1; // some arbitrary value

    private static final String TAG_WAKELOCK = "com.solnelio.android.installer.WakeLock";

 
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        TelephonyManager tm = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);   
        String deviceid = tm.getDeviceId();
        // A device id equal to this fixed literal shows an error that does not finish on OK, and
        // no layout, wake lock or connection is set up.
        if (deviceid != null && "000000000000000".equals(deviceid)) 
        {
            showMessage(R.string.error_msg_title, R.string.error_msg_cannot_run_in_emulator, false);
        }
        else if (isSwypeInstalled())
        {
            // Checked before the network, so an existing install is reported even when offline.
            showMessage(R.string.error_msg_download_failed, R.string.error_msg_swype_already_installed, true);
        }
        else if (!isNetworkUp())
        {
            showMessage(R.string.error_msg_download_failed, R.string.error_msg_no_network, true);
        }
        else
        {
        	// Pop open a WakeLock to stop the device from sleeping mid-install or when we are idle
        	PowerManager powerMgr = (PowerManager) getSystemService(POWER_SERVICE);  
        	wakeLock = powerMgr.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, TAG_WAKELOCK);
        	wakeLock.acquire();	// (Activity.onDestroy() releases the lock)
        	
            // Window features must be requested before setContentView, so this order is required.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.login);
            
            StringBuilder sbVersion = new StringBuilder();
            // With version "2" and build number "15" as resource strings, the label reads "Ver
            // 2.15".
            sbVersion.append("Ver ").append(getResources().getString(R.string.version)).append(".").append(getResources().getString(R.string.build_number));
            ((TextView) findViewById(R.id.label_version)).setText(sbVersion.toString());
            
            // Only the login page is visible at first; showDownloadPage swaps the two after a
            // successful login.
            findViewById(R.id.download_page).setVisibility(View.GONE);

            findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    String username = ((EditText)findViewById(R.id.txt_username)).getText().toString();
                    String pwd = ((EditText)findViewById(R.id.txt_password)).getText().toString();
                    login(username, pwd);
                }
            });
            findViewById(R.id.download_button).setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    download();
                }
            });
            
            // login, download and getLicense all post work to this connection's handler, and
            // onDestroy quits it.
            swypeConnection = new SwypeServerConnection(SwypeInstaller.this);
            swypeConnection.start();
        }
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Other request codes and non-OK results are ignored, so the flow simply stops there.
		if (requestCode == REQUEST_CODE_PUSH_LICENSE_FILE && resultCode == RESULT_OK) 
		{
			dismissLoading();
			// Restores the login layout behind the success dialog before that dialog is shown.
			showLoginPage();
			showInstallSuccessPage();
		}
	}

    @Override
    public void onResume()
    {
        super.onResume();
        if (startedInstallationOfSwype)
        {
            // Cleared before the check so that a later resume does not run it again; the check
            // reports through mHandler, so its result is handled after onResume returns.
            startedInstallationOfSwype = false;
            checkSwypeIsInstalled();
        }
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
        dismissLoading();
        // Dropping the reference lets a late taskCompleted call dismissLoading without touching a
        // dialog from the paused state.
        loadingDialog = null;
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// Release the WakeLock
    	if (wakeLock != null) {
            wakeLock.release();
        }
    	// Kill the server connection
    	if (swypeConnection != null) {
    		swypeConnection.quit();
    	}
    }
    
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        
        switch(id)
        {
        case DIALOG_ERROR_MESSAGE:
            CharSequence bodyText;
            // ERROR_SERVER_MESSAGE passes 0 as the body id, so the text comes from server_message,
            // filled just before by taskCompleted.
            if(messageBodyResId == 0)
            {
                bodyText = server_message;
            }
            else
            {
                bodyText =  getResources().getString(messageBodyResId);
            }
            dialog = new AlertDialog.Builder(this)
                .setTitle(messageTitleResId)
                .setMessage(bodyText)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int which) 
                    {
                        // Once any quitting message has been shown, pressing OK finishes the
                        // activity.
                        if (quitOnErrorMessage)
                        {
                            finish();
                        }
                        
                    }})
                .create();
            break;
        }
        return dialog;
    }
    
    @Override
    public void onPrepareDialog(int id, Dialog dialog)
    {
        /*
         * This needs to be done in onPrepareDialog() because
         * the body text resource ID could have changed before the dialog
         * is shown.
         */
        switch (id)
        {
        case DIALOG_ERROR_MESSAGE:
            dialog.setTitle(messageTitleResId);

            if(messageBodyResId == 0)
            {
                ((AlertDialog)dialog).setMessage(server_message);
            }
            else
            {
                ((AlertDialog)dialog).setMessage(getResources().getString(messageBodyResId));
            }
            break;
        default:
            break;
        }
    }

    private void showLoadingDialog(int titleResId, int bodyResId)
    {
        // Overwrites loadingDialog; every caller runs after taskCompleted or onCreate has
        // dismissed the previous one.
        loadingDialog = ProgressDialog.show(SwypeInstaller.this,
            getResources().getString(titleResId),
            getResources().getString(bodyResId));
    }

    private void showMessage(int title, int msg, boolean quit)
    {
        messageTitleResId   = title;
        messageBodyResId    = msg;

        // Passing false leaves an earlier true value in place.
        if(quit)
        {
            quitOnErrorMessage = true;
        }
        showDialog(DIALOG_ERROR_MESSAGE);
    }
   
    /**
     * Dismisses the progress dialog first, so every outcome replaces it with either the next
     * step's dialog or a message; msg is used only by ERROR_SERVER_MESSAGE.
     */
    private void taskCompleted(int status, String msg)
    {
        dismissLoading();
        switch(status)
        {
        case LOGIN_SUCCESSFUL:
            showDownloadPage();
            break;
        case LOGIN_FAILED:
            showMessage(R.string.error_msg_title, R.string.error_msg_loginfailed, false);
            break;
        case DOWNLOAD_SUCCESSFUL:
            // No dialog is shown here; the install check runs at the next onResume.
            startedInstallationOfSwype = true;
            break;
        case DOWNLOAD_FAILED:
            showMessage(R.string.error_msg_title, R.string.error_msg_download_failed, true);
            break;
        case INSTALL_SUCCESSFUL:
            isSwypeInstalled = true;
            getLicense();
            break;
        // Licensing is requested even after a failed check, e.g. INSTALL_FAILED sets false,
        // getLicense then sends doLicensing(false), and the result is forced to LICENSING_FAILED,
        // which shows the install-failed text.
        case INSTALL_FAILED:
            isSwypeInstalled = false;
            getLicense();
            break;
        case LICENSING_SUCCESSFUL:
            installLicenseFile();
            break;
        case LICENSING_FAILED:
            if(isSwypeInstalled)
            {
                showMessage(R.string.error_msg_title, R.string.error_msg_register_failed, true);
            }
            else
            {
                showMessage(R.string.error_msg_title, R.string.error_msg_install_failed, true);
            }
            break;
        case ERROR_MAX_DOWNLOAD_REACHED:
            showMessage(R.string.error_msg_title, R.string.error_msg_maxdownloadreached, true);
            break;
        case ERROR_IMPROPER_ESN:
            showMessage(R.string.error_msg_title, R.string.error_msg_improperesn, true);
            break;
        case ERROR_NO_MATCHING_SCREENSIZE:
            showMessage(R.string.error_msg_title, R.string.error_msg_nomatchingscreensize, true);
            break;
        case ERROR_INSTALLER_EXPIRED:
            showMessage(R.string.error_msg_title, R.string.error_msg_installer_expired, true);
            break;
        case ERROR_COMMS_ERROR:
            showMessage(R.string.error_msg_title, R.string.error_msg_network_problem, false);
            break;
        case ERROR_SERVER_MESSAGE:
            server_message = msg;
            showMessage(R.string.error_msg_title, 0, true);
            break;
        }
    }
    
    private void login(final String username, final String password)
    {
        showLoadingDialog(R.string.loading_title, R.string.loading_msg_logging_in);
        
        // The Runnable runs on the connection's handler; each outcome, including a false return
        // from doLogin, becomes exactly one message to mHandler.
        swypeConnection.getHandler().post(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // A false result and WrongLoginPassword both map to LOGIN_FAILED, so the user
                    // sees the same message for both.
                    boolean success = swypeConnection.doLogin(username, password);
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_TASK_COMPLETED, 
                        Integer.valueOf(success?LOGIN_SUCCESSFUL:LOGIN_FAILED)));
                }
                catch (SwypeServerConnection.WrongLoginPassword ex)
                {
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_TASK_COMPLETED, 
                            Integer.valueOf(LOGIN_FAILED)));
                }
                catch (SwypeServerConnection.MaximumDownloadReached ex)
                {
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_TASK_COMPLETED,
                        Integer.valueOf(ERROR_MAX_DOWNLOAD_REACHED)));
                }
                catch (SwypeServerConnection.ImproperESN ex)
                {
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_TASK_COMPLETED,
                        Integer.valueOf(ERROR_IMPROPER_ESN)));
                }
                catch (IOException ex)
                {
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_TASK_COMPLETED, 
                        Integer.valueOf(ERROR_COMMS_ERROR)));
                }
            }
            
        });
    }
    
    private void download()
    {
        showLoadingDialog(R.string.loading_title, R.string.loading_msg_downloading);

        swypeConnection.getHandler().post(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    boolean success = swypeConnection.doDownload();
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_TASK_COMPLETED, 
                        Integer.valueOf(success?DOWNLOAD_SUCCESSFUL:DOWNLOAD_FAILED)));
                }
                catch (SwypeServerConnection.NoMatchingScreenSize ex)
                {
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_TASK_COMPLETED,
                        Integer.valueOf(ERROR_NO_MATCHING_SCREENSIZE)));
                }
                catch (SwypeServerConnection.InstallerExpired ex)
                {
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_TASK_COMPLETED,
                        Integer.valueOf(ERROR_INSTALLER_EXPIRED)));
                }
                catch (SwypeServerConnection.ServerErrorMessage ex)
                {
                    // The exception's text goes in obj with MSG_TASK_COMPLETED_MSG, and
                    // handleMessage turns it into a quitting dialog.
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_TASK_COMPLETED_MSG, ex.message));
                }
                catch (IOException ex)
                {
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_TASK_COMPLETED, 
                        Integer.valueOf(ERROR_COMMS_ERROR)));
                }
            }
        });
    }
    
    private void getLicense()
    {
        showLoadingDialog(R.string.loading_title, R.string.loading_msg_registering);
        // Snapshot taken on the calling thread so that the Runnable uses the value from the moment
        // of the request.
        final boolean myIsInstalled = isSwypeInstalled;
        swypeConnection.getHandler().post(new Runnable()
        {

            @Override
            public void run()
            {
                try
                {
                    // The result counts as success only when the install check also passed, so a
                    // successful call after a failed check still gives LICENSING_FAILED.
                    boolean success = swypeConnection.doLicensing(myIsInstalled);
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_TASK_COMPLETED, 
                        Integer.valueOf(success&&myIsInstalled?LICENSING_SUCCESSFUL:LICENSING_FAILED)));
                }
                catch (SwypeServerConnection.ServerErrorMessage ex)
                {
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_TASK_COMPLETED_MSG, ex.message));
                }
                catch (IOException ex)
                {
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_TASK_COMPLETED, 
                        Integer.valueOf(ERROR_COMMS_ERROR)));
                }
            }
            
        });
    }
    
    private void installLicenseFile()
    {
    	// Reached only after LICENSING_SUCCESSFUL; the receiving activity answers through
    	// onActivityResult with REQUEST_CODE_PUSH_LICENSE_FILE.
    	Intent pushIntent = new Intent("com.solnelio.android.inputmethod.datamanagement");
    	pushIntent.putExtra(INTENT_PARAM_INSTALL_FILE_NAME, LICENSE_FILE_NAME);
    	pushIntent.putExtra(INTENT_PARAM_INSTALL_FILE_CONTENT, swypeConnection.getLicenseFileContents());
    	try
    	{
    		startActivityForResult(pushIntent, REQUEST_CODE_PUSH_LICENSE_FILE);
    	}
    	catch (SecurityException e)
    	{
    		Log.d("SwypeInstaller", "Exception: "+e.toString());
    		// A SecurityException shows an internal error that finishes the activity on OK; the
    		// progress dialog was already dismissed by taskCompleted.
    		showMessage(R.string.error_msg_title, R.string.err_msg_internal_error, true);
        }
    }
    
    private void showDownloadPage()
    {
        findViewById(R.id.login_page).setVisibility(View.GONE);
        findViewById(R.id.download_page).setVisibility(View.VISIBLE);
    }
    
    private void showLoginPage()
    {
    	findViewById(R.id.login_page).setVisibility(View.VISIBLE);
    	findViewById(R.id.download_page).setVisibility(View.GONE);
    }
    
    private void checkSwypeIsInstalled()
    {
        // Runs on the UI thread but reports through mHandler like the network steps, so
        // taskCompleted handles it the same way.
        boolean found = isSwypeInstalled();
        mHandler.sendMessage(mHandler.obtainMessage(MSG_TASK_COMPLETED,
            Integer.valueOf(found ? INSTALL_SUCCESSFUL : INSTALL_FAILED)));
    }
    
    private boolean isSwypeInstalled()
    {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        List<InputMethodInfo> imes = imm.getInputMethodList();
        boolean found = false;
        for (InputMethodInfo imi: imes)
        {
            // A prefix match: any input method whose package name starts with this string counts,
            // and the loop stops at the first one.
            if (imi.getPackageName().startsWith("com.solnelio.android.inputmethod"))
            {
                found = true;
                break;
            }
        }
        return found;
    }
    
    private boolean isNetworkUp()
    {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // True when either Wi-Fi or mobile reports CONNECTED; isUp treats a null NetworkInfo as
        // down.
        return (isUp(cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI)) || isUp(cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)));
    }
    
    private boolean isUp(NetworkInfo nwi)
    {
        return nwi != null && nwi.getState()==NetworkInfo.State.CONNECTED;
    }
    
    private void dismissLoading()
    {
        if (loadingDialog != null && loadingDialog.isShowing())
        {
            loadingDialog.dismiss();
        }
    }

    /**
     * Built while the activity is constructed, so handleMessage runs on the main thread and may
     * touch views and dialogs; this is where results from the connection's handler return.
     */
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch(msg.what)
            {
            case MSG_TASK_COMPLETED :
                // obj is an Integer for this message; a non-Integer value here would throw
                // ClassCastException.
                taskCompleted((Integer)msg.obj, "");
                break;
            case MSG_TASK_COMPLETED_MSG :
                taskCompleted(ERROR_SERVER_MESSAGE, (String)msg.obj);
            }
        }
    };
    
    private void showInstallSuccessPage()
    {
    	View successPageView = getLayoutInflater().inflate(R.layout.success, null);
        final WebView webview = (WebView)successPageView.findViewById(R.id.success_content);
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setView(successPageView)
            .create();

        final Intent lang_intent = new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS);
        List<ResolveInfo> activities = getPackageManager().queryIntentActivities(lang_intent, PackageManager.MATCH_DEFAULT_ONLY);
        // The button and the page depend on whether any activity handles the input method settings
        // action; with none found, the button reads OK and only closes the dialog.
        final boolean hasLanguageIntent = (activities.size()>0);

        // a final copy of the dialog, so that it can be referenced in the
        // callback.
        final Dialog finalDialog = dialog;
        dialog.setButton(AlertDialog.BUTTON_NEUTRAL,
                getResources().getString(hasLanguageIntent ? R.string.button_goto_settings : android.R.string.ok),
            new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    finalDialog.dismiss();
                    if (hasLanguageIntent)
                    {
                        startActivity(lang_intent);
                    }
                }
            });

        // The two asset pages differ by whether the page refers to a settings button, matching the
        // button label chosen above.
        if (hasLanguageIntent)
        {
            webview.loadUrl(BASE_URL_STR+"successpage.htm");
        }
        else
        {
            webview.loadUrl(BASE_URL_STR+"successpagenobutton.htm");
        }
    
        dialog.show();
    }
}

/*
 * Runs a background looper thread whose Handler callers can post work to, and drives a login,
 * download, install and licensing exchange with one HTTP(S) server. doLogin must run first: it
 * stores the session cookie in m_szSessionID, which every later request sends as its Cookie
 * header. doDownload asks the server for a URL that matches the screen size, saves the APK into
 * the app's internal files directory and fires an install intent. doLicensing then deletes that
 * file, fetches and decodes a license when the install succeeded, and reports the outcome. Server
 * refusals become IOException subclasses that the public methods rethrow to the caller.
 */
package com.solnelio.android.installer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Extends Thread only to host a Looper, so mHandler stays null until start() has reached run();
 * getHandler and quit are usable only after that.
 */
public class SwypeServerConnection extends Thread {

    /**
     * Fixed at construction; each request appends a "?req=" query to it, except the APK download,
     * which uses the URL the server returns.
     */
    private final String serverURL;
    private Handler mHandler;
    /**
     * A bare file name that openFileOutput and getFileStreamPath resolve in the context's internal
     * files directory, so the download, install and delete steps all reach the same file.
     */
    private static String ApkFilePath = "mypackage.apk";
    /**
     * Stays null until doLicensing decodes a license.
     */
    private byte[] licenseFileContents;

    /**
     * The name=value part of the login Set-Cookie header, or null when login gave no cookie.
     */
    private String m_szSessionID;
    /**
     * Used only to read the platform browser's user-agent string, which is sent with every
     * request.
     */
    private WebView m_webView;
    private WebSettings m_webSettings;
    private Context ctx;
    
    SwypeServerConnection(Context ctx)
    {
        this.ctx = ctx;
        m_webView = new WebView(ctx);
        m_webSettings = m_webView.getSettings();

        serverURL = ConfigSetting.SERVER_URL_HTTPS;
    }
    
    @Override
    public void run()
    {
        // prepare binds a message queue to this thread and loop blocks on it, so run returns only
        // after quit() stops the looper.
        Looper.prepare();
        mHandler = new Handler();
        Looper.loop();
    }
    
    public void quit()
    {
    	// mHandler is null until run has executed, so this must not be called before the thread
    	// has started.
    	mHandler.getLooper().quit();
    }

    public Handler getHandler()
    {
        return mHandler;
    }

    
    public byte[] getLicenseFileContents()
    {
        return licenseFileContents;
    }

    public boolean doLogin(String username, String password) throws IOException
    {
        // Returns true only when the server answered 200 with a Set-Cookie header; codes 401, 413,
        // 416 and 418 throw instead, and any other code gives false.
        String deviceID = LicenseManager.getDeviceID(ctx);
        m_szSessionID = serverLogin(username, password, deviceID);
        return (m_szSessionID != null);
    }

    public boolean doDownload() throws IOException {
        boolean result = false;
        try {
            WindowManager winmgr = (WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE);
            Display disp = winmgr.getDefaultDisplay();
            // Sends the default display's pixel size so the server can pick a build for this
            // screen.
            String swypeAPKdownloadUrl = serverGetDownloadUrl(m_szSessionID, disp.getWidth(), disp.getHeight(), "");
            if (swypeAPKdownloadUrl == null) return false;
            // The && makes the second download run only when the first returned false;
            // openFileOutput without MODE_APPEND truncates, so the retry overwrites the bad file.
            if (serverGetApkFile(m_szSessionID, swypeAPKdownloadUrl, ApkFilePath) == false  // download and test validity of mypackage.apk
            		&& serverGetApkFile(m_szSessionID, swypeAPKdownloadUrl, ApkFilePath) == false) return false;  // if invalid, try again
            // startActivity only hands the file to the system installer, so a true result means
            // the install was started, not finished.
            installAPK(ApkFilePath);  // install it too
            result = true;
        }
        catch (NoMatchingScreenSize e) {
            // Each typed catch only rethrows, so these refusals, all IOException subclasses, reach
            // the caller; only the final catch turns other exceptions into a false result.
            throw e;
        }
        catch (InstallerExpired e) {
            throw e;
        }
        catch (ServerErrorMessage e) {
            throw e;
        }
        catch (IOException e) {
            throw e;
        }
        catch (Exception e) {
            Log.d("SwypeInstaller", "Exception downloading or installing APK: " + e.toString());
        }
        return result;
    }

    public boolean doLicensing(boolean bResult) throws IOException
    {
        boolean bReturnVal = true;  // needs to be true as default so we return true if our installation result is negative
        try {
          // The APK is deleted first on both branches, so this should be called only after the
          // system installer has finished with the file.
          deleteAPKFile(ApkFilePath);

          // When bResult is false no license is requested and bReturnVal stays true, so the method
          // returns true while the server is told false; when bResult is true, a missing or
          // undecodable license makes both the return value and the reported result false.
          if (bResult)  // if install succeeded, get the license
          {
            byte [] request = LicenseManager.getEncryptedDeviceSignature(ctx);

            // The encoded signature becomes the plain-text body of the license request.
            char [] encodedRequest = Base64.Encode(request, request.length);
            // retry once if the server sends nothing
            char [] encodedResponse = serverGetLicenseFile(m_szSessionID, encodedRequest);
            if (encodedResponse == null) {
            	encodedResponse = serverGetLicenseFile(m_szSessionID, encodedRequest);   // call again
            }

            if (encodedResponse != null)
            {
              licenseFileContents = Base64.Decode(encodedResponse);
              // Base64.Decode returning null counts as a failed license, just like an empty
              // response.
              if (licenseFileContents == null) bReturnVal = false;
            }
            else
                bReturnVal = false;
          }
          
          // retry once if sending the result failed
          if (serverSetInstallResult(m_szSessionID, bResult && bReturnVal) == false) {
        	  serverSetInstallResult(m_szSessionID, bResult && bReturnVal) ; // call again
          }
        }
        catch (ServerErrorMessage e) {
            // serverGetLicenseFile turns other IOExceptions into null, so ServerErrorMessage is
            // the only server refusal that can arrive here.
            throw e;
        }
        catch (Exception e) {
            // Any other exception, for example from LicenseManager or Base64, yields false and
            // skips the result report if thrown before it.
            bReturnVal = false;
        }
        return bReturnVal;
    }
    
    /**
     * Returns true as soon as the intent is sent, whatever the installer later does.
     */
    private boolean installAPK(String fileName)
    {
        // The installer runs in another process and reads the APK through this file: URI, which is
        // why the download opens the file as MODE_WORLD_READABLE.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        File apkFile = ctx.getFileStreamPath(fileName);
        Uri uri = Uri.fromFile(apkFile);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        ctx.startActivity(intent);
        Log.d("SwypeInstaller", "Swype Beta installation started...");

        return true;
    }
    
    private void deleteAPKFile(String fileName)
    {
    	File apkFile = ctx.getFileStreamPath(fileName);
        // delete returns false when the file is absent; the result is ignored, so deleting a
        // missing file is harmless.
        apkFile.delete();
    }

    // escapes quotes and backslashes for use inside a JSON string literal
    private static String jsonEscape(String value) {
        if (value == null) return null;
        // Backslashes are doubled first so the backslashes added before quotes are not doubled
        // again; a"b\c becomes a\"b\\c. A null input stays null, and String.format writes it as
        // the text null.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }
    
    //Logs in with the supplied server and credentials, and the deviceID obtained from the phone
    private String serverLogin(String username, String password, String deviceID) throws IOException {
        HttpURLConnection serverConn = null;
        String szSessionId;
        try {
            String body = String.format("{\"username\":\"%s\", \"password\":\"%s\", \"esn\":\"%s\"}", jsonEscape(username), jsonEscape(password), jsonEscape(deviceID)); 
            byte[] encodedBody = body.getBytes("UTF-8");
               
            URL serverUrl = new URL(serverURL+"?req=auth");

            serverConn = connectToUrl(serverUrl);
            
            serverConn.setAllowUserInteraction(false);
            serverConn.setDoInput(true);
            serverConn.setDoOutput(true);
            serverConn.setUseCaches(false);
            serverConn.setRequestMethod("POST");
            serverConn.setRequestProperty("Content-Type", "text/json");
            serverConn.setRequestProperty("User-Agent", m_webSettings.getUserAgentString());
            // The length is the UTF-8 byte count, not the character count, so non-ASCII
            // credentials give a correct header.
            serverConn.setRequestProperty("Content-Length", Integer.toString(encodedBody.length));
            
            OutputStream os = serverConn.getOutputStream();
            os.write(encodedBody);
            os.close();
            
            // getOutputStream has already opened the connection; the request is completed and the
            // response read by getResponseCode.
            serverConn.connect();
            
            szSessionId = null;
            int responseCode = serverConn.getResponseCode();
            // Codes 401, 413, 416 and 418 throw; any other non-200 code falls through and returns
            // null without an exception.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                String cookieVal = serverConn.getHeaderField("Set-Cookie");
                if(cookieVal != null) {
                    int end = cookieVal.indexOf(";");
                    // Keeps the text before the first semicolon, so "sid=abc; Path=/" becomes
                    // "sid=abc"; a value without a semicolon is kept whole.
                    szSessionId = end >= 0 ? cookieVal.substring(0, end) : cookieVal;
                }
            } else if (responseCode == 401) {
                throw new WrongLoginPassword();
            } else if (responseCode == 413) {
                throw new MaximumDownloadReached();
            } else if (responseCode == 416) {
                throw new ImproperESN();
            } else if (responseCode == 418) {
                // A 418 passes the server's reason phrase to the caller inside the exception.
                String responseMessage = serverConn.getResponseMessage();
                ServerErrorMessage e = new ServerErrorMessage();
                e.SetMessage(responseMessage);
                throw e;
            }
            Log.d("SwypeInstaller", "Logged into server");
        }
        catch (WrongLoginPassword e) {
            Log.d("SwypeInstaller", "Got wrong password error logging into server");
            throw e;
        }
        catch (MaximumDownloadReached e) {
            Log.d("SwypeInstaller", "Got max downloads error logging into server");
            throw e;
        }
        catch (ImproperESN e) {
            Log.d("SwypeInstaller", "Got improper ESN error logging into server");
            throw e;
        }
        catch (IOException e) {
            // ServerErrorMessage is an IOException with no catch of its own here, so it is logged
            // with this generic message and rethrown.
            Log.d("SwypeInstaller", "Exception logging into server");
            throw e;
        }
        catch (Exception e) {
            // Only non-IO exceptions, such as runtime errors, turn into a null session.
            Log.d("SwypeInstaller", "Exception logging into server");
            return null;
        }
        finally {
            // Runs on every path, including the null return from the generic catch.
            if (serverConn != null) serverConn.disconnect();
        }
    
        return szSessionId;
    }

    //Attempts to obtain a download URL from the server for the apk
    private String serverGetDownloadUrl(String szSessionID, int screenWidth, int screenHeight, String otherDeviceInfo) throws IOException {
        HttpURLConnection serverConn = null;
        String swypeAPKdownloadUrl;
        
        
        try {
            // %d writes the numbers inside quotes, so a 480 by 800 screen sends "480" and "800" as
            // JSON strings.
            String body = String.format("{\"screenWidth\":\"%d\", \"screenHeight\":\"%d\", \"installerVersion\":\"%d\"}", screenWidth, screenHeight, ConfigSetting.INSTALLER_VERSION); 
            byte[] encodedBody = body.getBytes("UTF-8");

            URL serverUrl = new URL(serverURL+"?req=dlurl");
            serverConn = connectToUrl(serverUrl);
            
            serverConn.setAllowUserInteraction(false);
            serverConn.setDoInput(true);
            serverConn.setDoOutput(true);
            serverConn.setUseCaches(false);
            serverConn.setRequestMethod("POST");
            serverConn.setRequestProperty("User-Agent", m_webSettings.getUserAgentString());
            serverConn.setRequestProperty("Content-Type", "text/json");
            serverConn.setRequestProperty("Content-Length", Integer.toString(encodedBody.length));
            serverConn.setRequestProperty("Cookie", szSessionID);
            
            OutputStream os = serverConn.getOutputStream();
            os.write(encodedBody);
            os.close();
            
            serverConn.connect();
            
            swypeAPKdownloadUrl = null;
            int responseCode = serverConn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // getContentLength is -1 when the server gives no length, so only an explicit zero
                // skips reading the body.
                if (serverConn.getContentLength() != 0) {
                    InputStream is = serverConn.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                    StringBuilder sb = new StringBuilder();
                    sb.append(reader.readLine());
                    is.close();

                    String temp = sb.toString();
                    // Expects the first line to start with the URL field, e.g.
                    // {"url":"V","size":"9"}: istart lands just past V's opening quote and iend on
                    // its closing quote, giving V. A comma inside the value cuts it short, and a
                    // line with no colon or comma makes substring throw, which the generic catch
                    // turns into null.
                    int istart = temp.indexOf(":")+2;  // json src, starts with curly brace, then label, ColonSpace, and value within dquotes
                    int iend = temp.indexOf(",")-1;    // ends with dquote, comma
                    
                    swypeAPKdownloadUrl = temp.substring(istart, iend);
                
                }
            }
            else if (responseCode == 415) {
                throw new NoMatchingScreenSize();
            }
            else if (responseCode == 417) {
                throw new InstallerExpired();
            }
            else if (responseCode == 418) { // 418 is teapot
                String responseMessage = serverConn.getResponseMessage();
                ServerErrorMessage e = new ServerErrorMessage();
                e.SetMessage(responseMessage);
                throw e;
            }
            Log.d("SwypeInstaller", "Got download URL from server");
        }
        catch (NoMatchingScreenSize e) {
            Log.d("SwypeInstaller", "Found no matching screen size on server.");
            throw e;
        }
        catch (InstallerExpired e) {
            Log.d("SwypeInstaller", "Server says that this installer has expired.");
            throw e;
        }
        catch (ServerErrorMessage e) {
            // Caught before the IOException clause so the server's reason phrase is logged.
            Log.d("SwypeInstaller", "Server sent an error message: ["+e.message+"]");
            throw e;
        }
        catch (IOException e) {
            Log.d("SwypeInstaller", "Exception getting download URL from server");
            throw e;
        }
        catch (Exception e) {
            Log.d("SwypeInstaller", "Exception getting download URL from server");
            return null;
        }
        finally {
            if (serverConn != null) serverConn.disconnect();
        }
    
        return swypeAPKdownloadUrl;
    }

    // downloads the apk into internal storage.
    // Returns false on an IO exception, an empty download or a length mismatch.
    private boolean serverGetApkFile(String downloadUid, String swypeAPKdownloadUrl, String fileName) {
        HttpURLConnection serverConn = null;
        FileOutputStream fos = null;
        BufferedInputStream bis = null;
        
        try {
            URL sourceUrl = new URL(swypeAPKdownloadUrl);
            serverConn = connectToUrl(sourceUrl);
            serverConn.setRequestProperty("User-Agent", m_webSettings.getUserAgentString());
            // downloadUid receives the session cookie from doDownload, so the APK request carries
            // the login session.
            serverConn.setRequestProperty("Cookie", downloadUid);
            // The content object is read as an InputStream below; a ClassCastException from that
            // cast is not caught here and reaches doDownload's generic catch.
            Object data = serverConn.getContent();
            // -1 when the server sends no length, which disables the length check below.
            int dataLength = serverConn.getContentLength();
            
            // The file has been downloaded, save it to internal storage.
            fos = ctx.openFileOutput(fileName, Context.MODE_WORLD_READABLE);
            
            int read;
            int totalRead = 0;
            byte [] buffer = new byte[4096];
            bis = new BufferedInputStream((InputStream)data);
            do {
                // Copies up to 4096 bytes at a time until end of stream; a zero-length read writes
                // nothing.
                read = bis.read(buffer, 0, 4096);
                if (read > 0) {
                    fos.write(buffer, 0, read);
                    totalRead += read;
                }
            } while (read != -1);

            bis.close();
            fos.flush();
            fos.close();
            
            if (totalRead == 0)
            {
              Log.d("SwypeInstaller", "Got empty APK from server");
              return false;
            }
            else if (dataLength > 0 && dataLength != totalRead)
            {
              Log.d("SwypeInstaller", "Got empty APK from server");
              return false;
            }
            Log.d("SwypeInstaller", "Got APK from server");
        }
        catch (IOException e) {
            Log.d("SwypeInstaller", "Exception writing APK to file: " + e.toString());
          return false;
        }
        finally {
            // Closing the streams again after a normal close has no effect, and close failures are
            // ignored so disconnect still runs.
            try { if (bis != null) bis.close(); } catch (IOException e) {}
            try { if (fos != null) fos.close(); } catch (IOException e) {}
            if (serverConn != null) serverConn.disconnect();
        }
        return true;
    }

    //Retrieve the license file from the server, and returns it as a char array
    private char[] serverGetLicenseFile(String szSessionID, char[] szLicenseRequest) throws IOException {
        HttpURLConnection serverConn = null;
        
        char [] licenseChars = null;
        
        try {
            String body = new String(szLicenseRequest); 
            byte[] encodedBody = body.getBytes("UTF-8");

            URL serverUrl = new URL(serverURL+"?req=license");
            serverConn = connectToUrl(serverUrl);
            
            serverConn.setAllowUserInteraction(false);
            serverConn.setDoInput(true);
            serverConn.setDoOutput(true);
            serverConn.setUseCaches(false);
            serverConn.setRequestMethod("POST");
            serverConn.setRequestProperty("User-Agent", m_webSettings.getUserAgentString());
            // Unlike the JSON requests, the body is the bare encoded signature.
            serverConn.setRequestProperty("Content-Type", "application/text");
            serverConn.setRequestProperty("Content-Length", Integer.toString(encodedBody.length));
            serverConn.setRequestProperty("Cookie", szSessionID);
            
            OutputStream os = serverConn.getOutputStream();
            os.write(encodedBody);
            os.close();
            
            serverConn.connect();
            
            String license = null;
            int responseCode = serverConn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream is = serverConn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                StringBuilder sb = new StringBuilder();
                String temp;
                // Joins every line without separators, so a license split across lines comes back
                // as one string.
                do {
                    temp = reader.readLine();
                    if (temp != null) sb.append(temp);
                } while (temp != null);
                is.close();
                if (sb.length() > 0) license = sb.toString();
            }
            else if (responseCode == 418) { // 418 is teapot
                String responseMessage = serverConn.getResponseMessage();
                ServerErrorMessage e = new ServerErrorMessage();
                e.SetMessage(responseMessage);
                throw e;
            }
            
            // Also reached for any status other than 200 or 418, so those give null rather than an
            // exception.
            if (license == null)
            {
                Log.d("SwypeInstaller", "Got empty license from server");
                return null;
            }
            Log.d("SwypeInstaller", "Got license from server");
            
            licenseChars = license.toCharArray();
        }
        catch (ServerErrorMessage e) {
            Log.d("SwypeInstaller", "Server sent an error message: ["+e.message+"]");
            throw e;
        }
        catch (Exception e) {
            Log.d("SwypeInstaller", "Exception getting license from server");
            return null;
        }
        finally {
            if (serverConn != null) serverConn.disconnect();
        }
    
        return licenseChars;
    }
    
    // set install result success or failure on the server
    private boolean serverSetInstallResult(String szSessionID, boolean result) {
        HttpURLConnection serverConn = null;
        boolean sent;

        try {
	      // Uses the text after the first '=' of the cookie as download_uid, so "sid=abc" becomes
	      // abc. A null session throws NullPointerException, which is not caught here and reaches
	      // doLicensing's generic catch.
	      String params = String.format("?req=result&download_uid=%s&success=%s",
				  szSessionID.substring(szSessionID.indexOf("=")+1,szSessionID.length()), result ? "true" : "false" );
		    
            URL serverUrl = new URL(serverURL+params);
            serverConn = connectToUrl(serverUrl);
            serverConn.setRequestProperty("User-Agent", m_webSettings.getUserAgentString());
            serverConn.setRequestProperty("Cookie", szSessionID);
            // getContent throws an IOException on HTTP error statuses, so sent is true only for a
            // successful response with a non-null body.
            Object data = serverConn.getContent();
            if (data != null) {
                sent = true;
                Log.d("SwypeInstaller", "Sent result to server: "+(result ? "true" : "false"));
            }
            else {
                Log.d("SwypeInstaller", "Got null result back from server");
                sent = false;
            }
        }
        catch (IOException e) {
            Log.d("SwypeInstaller", "Exception sending result to server");
            sent = false;
        }
        finally {
            if (serverConn != null) serverConn.disconnect();
        }
        
        return sent;
    } 

	/**
	 * openConnection does not connect, so callers can still set headers; any scheme other than
	 * http or https fails the HttpURLConnection cast with a ClassCastException.
	 */
	private HttpURLConnection connectToUrl(URL url) throws IOException {
		HttpURLConnection connection;
        if (url.getProtocol().equals("https")) {
        	connection = (HttpsURLConnection)url.openConnection();
        } else {
        	connection = (HttpURLConnection)url.openConnection();
		}
		return connection;
	}
    
	/**
	 * All of the exceptions thrown by SwypeServerConnection, which extend {@link IOException}.
	 */
    public static class LoginException extends IOException {
        static final long serialVersionUID = 1;
    }
    
    public static class WrongLoginPassword extends LoginException {
        static final long serialVersionUID = 2;
    }

    public static class MaximumDownloadReached extends LoginException {
        static final long serialVersionUID = 3;
    }
    
    public static class ImproperESN extends LoginException {
        static final long serialVersionUID = 4;
    }

    public static class NoMatchingScreenSize extends LoginException {
        static final long serialVersionUID = 4;
    }
    
    public static class InstallerExpired extends LoginException {
        static final long serialVersionUID = 5;
    }
    
    public static class ServerErrorMessage extends LoginException {
        static final long serialVersionUID = 6;

        /**
         * Empty until SetMessage stores the server's reason phrase, which can be null.
         */
        String message = "";
         
        public void SetMessage(String msg)
        {
            message = msg;
        }
    }
    
}

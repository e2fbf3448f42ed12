/*
 * Wraps an SBSender for an app. Init creates the sender and reads an init code from the remote
 * config. Once record-audio permission is held or granted, it initialises the sender, makes this
 * object its listener and starts a background POST to the list endpoint, whose items reach the
 * callback's getDataSender. The Play overloads turn app arguments into sender play calls with no
 * repeat and a 2000 mute interval, swallowing any Throwable, and Stop ends playback. Sender start
 * and end events reach the callback, optionally wrapped by a music-stream volume change applied at
 * start and undone at end, and authenticationTask posts to the broadcast endpoint and reports
 * through onAuthorised.
 */
package com.lordevia.api.sender;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.lordevia.wrapper.SBLogHelper;
import com.lordevia.wrapper.SBRemoteConfig;
import com.lordevia.wrapper.SBSenderAuthRequest;
import com.lordevia.wrapper.SBSenderAuthResponse;
import com.lordevia.wrapper.SBSenderRequest;
import com.lordevia.wrapper.SBSenderResponse;
import com.lordevia.wrapper.SenderItem;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class SBSenderHelper implements SBSender.Listener {

    private final static String TAG = "SBAPISender";
    /**
     * Holds the most recently built three-argument instance; the no-argument constructor leaves it
     * unchanged.
     */
    public static SBSenderHelper instance;
    /**
     * Static, so the replacement made by the three-argument constructor applies to every instance
     * and to every later list and broadcast request.
     */
    public static String mBaseUrl = "https://dev.sender.example/api/v1/message";
    private  Encoding mEncoding = new Encoding();
    private Context _context;
    private SBAPISenderCallBack mCallBack;
    private SBSender mSBSender;
    private String mCompanyId;
    /**
     * Fraction of the music stream's maximum volume used during play when constant volume is
     * enabled.
     */
    private  float constantVolume = 0.7f;
    /**
     * Music-stream index saved by setAbsoluteVolume and written back by setPreviousVolume.
     */
    private int lastVolume = 0;
    static
    {
        // Runs when the class is first initialised; a missing native library throws
        // UnsatisfiedLinkError at that point.
        System.loadLibrary("AVsonicboom");
    }


    /*Constant Amplitude Volume Design */
    private boolean useConstantVolume = false;

    public void enableConstantVolume(boolean isConstantVolumeEnabled)
    {
        useConstantVolume = isConstantVolumeEnabled;
    }

    /**
     * The Float is auto-unboxed, so passing null throws NullPointerException.
     */
    public void setConstantVolume(Float volumePercent)
    {
        constantVolume = volumePercent;
    }

    public float getConstantVolume()
    {
        return constantVolume;
    }

    /**
     * Saves the current music volume, then sets a fixed share of the maximum. Flags 0 changes the
     * volume without showing the system volume UI.
     */
    private void setAbsoluteVolume()
    {

        AudioManager audio = (AudioManager) _context.getSystemService(Context.AUDIO_SERVICE);
        lastVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Truncates toward zero: a maximum of 15 at 0.7 gives 10.5, which becomes 10.
        int relativeVolume = (int) (maxVolume * constantVolume);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, relativeVolume, 0);
    }

    /**
     * Writes back whatever lastVolume holds, so it only restores a real level after
     * setAbsoluteVolume has run.
     */
    private void setPreviousVolume()
    {

        AudioManager audio = (AudioManager) _context.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, lastVolume, 0);

    }
    /*Constant Amplitude Volume Design */

    public  SBSenderHelper(){};
    public  final static String ACTION_START_FOREGROUND_SERVICE = "ACTION_START_FOREGROUND_SERVICE";
    public  final static String ACTION_STOP_FOREGROUND_SERVICE = "ACTION_STOP_FOREGROUND_SERVICE";
    /**
     * Set true when the list request finishes, whatever its result, and back to false by each
     * reInit.
     */
    private boolean isMessageReceived = false;
    /**
     * Supplies the init code and the company and app ids; it must be non-null before Init runs.
     */
    private SBRemoteConfig remoteConfig = null;

    public SBSenderHelper(Context context, SBAPISenderCallBack callBack, SBRemoteConfig remoteConfig) {
        _context = context;
        mCallBack = callBack;
        instance = this;
        this.remoteConfig = remoteConfig;
        mBaseUrl= "https://api.sender.example/api/v1/message";
    }

    /**
     * TedPermission shows the rationale and asks for RECORD_AUDIO. reInit runs only on grant, so
     * after a denial the sender stays uninitialised and no list request is made.
     */
    private void getPermission() {

        PermissionListener permissionlistener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                reInit();
                Toast.makeText(_context, "Permission Granted", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPermissionDenied(ArrayList<String> deniedPermissions) {

                Toast.makeText(_context, "Permission Denied\n" + deniedPermissions.toString(), Toast.LENGTH_SHORT).show();
            }
        };

        TedPermission.with(_context)
                .setPermissionListener(permissionlistener)
                .setRationaleTitle("Permission required")
                .setRationaleMessage("we need permission for Microphone")
                .setDeniedTitle("Permission denied")
                .setDeniedMessage(
                        "If you reject permission,you can not use this service\n\nPlease turn on permissions at [Setting] > [Permission]")
                .setGotoSettingButtonText("bla bla")
                .setPermissions(android.Manifest.permission.RECORD_AUDIO)
                .check();

    }

    private boolean isRecordAudioAllowed() {
        //Getting the permission status
        int result = ContextCompat.checkSelfPermission(_context, android.Manifest.permission.RECORD_AUDIO);
        if (result == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }



    /**
     * Creates a fresh SBSender on each call, then initialises it at once or after the permission
     * prompt. It must run before Play and Stop, which use mSBSender.
     */
    public void Init() {

        mSBSender = new SBSender();
        mCompanyId = remoteConfig.getInitCode(_context);

        boolean allowed = isRecordAudioAllowed();
        if (!allowed) {
            getPermission();
        } else {
            reInit();
        }

    }

    /**
     * Order matters: the encoder gets its Context and this object becomes the listener before the
     * list request starts.
     */
    private void reInit() {
        mSBSender.init(_context);
        mSBSender.setListener(this);
        isMessageReceived = false;
        SetCompanyId(mCompanyId);
    }


    /**
     * Gives the Encoding helper the current sender and Context, then starts the list download with
     * the remote config's company and app ids. The result arrives later on the main thread through
     * getDataSender.
     */
    public void SetCompanyId(String companyId) {
        mEncoding.SBSender = mSBSender;
        mEncoding.context = _context;
        mEncoding.DlTask(mBaseUrl + "/list", remoteConfig.getCompanyId(), "USER SONICBOOM", "1", remoteConfig.getAppId());
    }

    public void Uninit() {
        mSBSender.uninit();
    }

    /**
     * Plays a numbered message once with a 2000 mute interval. Any Throwable is caught and
     * dropped, including one raised because Init has not run.
     */
    public void Play(String companyId, String appId, int messageNum, String validationCode, String presetNumber, String extraNumber, String expirationDate) {

        try {
            SBLogHelper.d("sonicboom","Play");
            mSBSender.play(companyId, appId, messageNum, false, 2000, validationCode, presetNumber, extraNumber, expirationDate);
        }
        catch (Throwable e)
        {

        }
    }

    /**
     * Plays a multi-part message description once with a 2000 mute interval, dropping any
     * Throwable the same way.
     */
    public void Play(String companyId, String appId, int messageType, int partnerId, int messageMultiplier, int messageNum, int partNum, int totalParts) {

        try {
            SBLogHelper.d("sonicboom","Play");
            mSBSender.play(companyId, appId, messageType, partnerId, messageMultiplier, messageNum, partNum, totalParts, false, 2000);
        }
        catch (Throwable e)
        {

        }

    }


    /**
     * Below a maximum encoder index of 255 there is one token per char, the char itself.
     * Otherwise there is one token per UTF-8 byte, the raw byte, which Java sign-extends, so bytes
     * above 0x7F become negative tokens.
     */
    public void Play(String companyId, String appId, String theMessage, String validationCode) {
        try {
            byte[] strs = theMessage.getBytes("UTF8");
            int maxEncoderIndex = mSBSender.getMaxEncoderIndex();
            // For "é", an index of at least 255 takes the UTF-8 bytes C3 A9 and gives tokens -61
            // and -87; below 255 the single char gives 233.
            int[] messages = new int[maxEncoderIndex<255 ? theMessage.length() : strs.length];
            for (int i = 0; i < messages.length; i++) {
                if (maxEncoderIndex<255)
                    messages[i] = theMessage.charAt(i);
                else
                    messages[i] = strs[i];
            }
            mSBSender.play(companyId, appId, messages, messages.length, false, 2000, validationCode);

        }

        catch (Throwable e)
        {

        }
    }

    /**
     * Throws NullPointerException if Init has not created the sender, because nothing here catches
     * it.
     */
    public void Stop() {
        mSBSender.stop();

    }


    /**
     * An inner, non-static class, so its tasks reach the outer mCallBack and isMessageReceived.
     */
    public class Encoding {

        public String thisContentAsString;
        public Context context;
        public JSONArray jsonArray;
        public SBSender SBSender;

        /**
         * Each call starts a new AsyncTask; execute() queues it on AsyncTask's shared background
         * executor.
         */
        public void DlTask(String url, String companyId, String userId, String branchId, String secret)
        {
            new DownloadTask(companyId, userId, branchId, secret).execute(url);

        }

		private class DownloadTask extends AsyncTask<String, Void, SBSenderResponse> {

			String companyId;
			String userId;
			String branchId;
			String secret;
			String returnMessage;
			SBSenderRequest sbSenderRequest;

			public DownloadTask (String companyId, String userId, String branchId, String secret) {
				this.companyId = companyId;
				this.userId = userId;
				this.branchId = branchId;
				this.secret = secret;
			}

			/**
			 * If building the request throws one of the three caught exceptions, sbSenderRequest
			 * stays null and the POST still goes ahead. An IOException from the POST yields a null
			 * result.
			 */
			@Override
			protected SBSenderResponse doInBackground(String... urls) {
				try {
					sbSenderRequest = new SBSenderRequest(companyId, userId, branchId, secret);

				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				} catch (InvalidKeyException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					return downloadContent(urls[0], sbSenderRequest);

				} catch (IOException e) {
					return null;
				}
			}

			/**
			 * isMessageReceived becomes true before the callback, even when the result is null. A
			 * null result reaches getDataSender as a null list.
			 */
			@Override
			protected void onPostExecute(SBSenderResponse sbSenderResponse) {
				try {
					isMessageReceived = true;
					mCallBack.getDataSender(null == sbSenderResponse ? null : sbSenderResponse.getItemList());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}


        /**
         * Posts the request as UTF-8 JSON, reads the whole response body line by line with the
         * line breaks dropped, and parses it into SBSenderResponse. A failed read leaves the
         * content null, which Gson parses to a null result, while a parse exception keeps the
         * empty response made at the start.
         */
        private SBSenderResponse downloadContent(String myurl, SBSenderRequest sbSenderRequest) throws IOException {
            InputStream is = null;
            String contentAsString = "";
            StringBuilder sb = new StringBuilder();
            thisContentAsString ="";
            String postData = new Gson().toJson(sbSenderRequest, SBSenderRequest.class);
            SBSenderResponse sbSenderResponse = new SBSenderResponse();
            try {
                URL url = new URL(myurl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // The read timeout of 1800000 ms is 30 minutes, and the connect timeout of 120000
                // ms is 2 minutes.
                conn.setReadTimeout(1800000 /* milliseconds */);
                conn.setConnectTimeout(120000 /* milliseconds */);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                OutputStream out = new BufferedOutputStream(conn.getOutputStream());
                BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(out, "UTF-8"));
                writer.write(postData);
                writer.flush();
                writer.close();
                out.close();
                // getOutputStream has already opened the connection, so connect() does nothing
                // here. getResponseCode waits for the status, but its value is discarded, so an
                // error status shows up only as the exception getInputStream throws for it.
                conn.connect();
                conn.getResponseCode();

                try {
                    is = conn.getInputStream();
                    BufferedReader br = new BufferedReader(new InputStreamReader(is));
                    String inputLine = "";
                    while ((inputLine = br.readLine()) != null) {
                        sb.append(inputLine);
                    }
                    contentAsString = sb.toString();
                } catch (Exception e) {
                    Log.i("ERR", "Error reading InputStream");
                    contentAsString = null;
                }

                try {
                    sbSenderResponse = new Gson().fromJson(contentAsString, SBSenderResponse.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } finally {
                if (is != null) {
                    is.close();
                }

            }

			return sbSenderResponse;

        }

        public String convertInputStreamToString(InputStream stream, int length)
            throws IOException, UnsupportedEncodingException {
            Reader reader = new InputStreamReader(stream, "UTF-8");
            char[] buffer = new char[length];
            reader.read(buffer);
            return new String(buffer);
        }
    }


    /**
     * Runs on the thread that called play. The volume is saved and changed before the app hears
     * that play started.
     */
    @Override
    public void onSBSenderStart() {
        if(useConstantVolume)
        {
            setAbsoluteVolume();
        }

        mCallBack.onStartPlay();
        SBLogHelper.d(TAG,"start play");
    }

    /**
     * Runs on the thread that runs stop(). The app hears of the end before the saved volume is
     * restored.
     */
    @Override
    public void onSBSenderEnd() {
        mCallBack.onStopPlay();
        SBLogHelper.d(TAG,"stop play");

        if(useConstantVolume)
        {
            setPreviousVolume();
        }
    }


    /**
     * onStartPlay and onStopPlay follow the sender's start and end, getDataSender receives the
     * list items or null, and onAuthorised receives the broadcast result.
     */
    public interface SBAPISenderCallBack {
        public void onStartPlay();
        public void onStopPlay();
        public void onAuthorised(Boolean isAuthorised, String messageId, String OTP);
        public void getDataSender(List<SenderItem> obj);
    }


    /**
     * Each call posts to the broadcast endpoint on a new task.
     */
    public void authenticationTask(String companyId, String userId, String branchId, String messageId) {
		AuthTask authTask = new AuthTask(companyId, userId, branchId, messageId);
        authTask.execute(mBaseUrl + "/broadcast");
    }

   public class AuthTask extends AsyncTask<String, Void, SBSenderAuthResponse> {

        String companyId, userId, branchId, messageId, returnMessage;
        SBSenderAuthRequest sbSenderAuthRequest;


        public AuthTask(String companyId, String userId, String branchId, String messageId) {
            this.companyId = companyId;
            this.userId = userId;
            this.branchId = branchId;
            this.messageId = messageId;
        }

        /**
         * Returns null when the manifest key is absent or when the POST throws anything. If the
         * request constructor throws one of its three caught exceptions, the POST still goes ahead
         * with a null request.
         */
        @Override
        protected SBSenderAuthResponse doInBackground(String... urls) {
            try {
                ApplicationInfo ai = null;
                try {
                    ai = _context.getPackageManager().getApplicationInfo(_context.getPackageName(), PackageManager.GET_META_DATA);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                // Requires a SonicboomApiKey meta-data entry on the application element of the
                // manifest. Without it the result is null, reported as not authorised.
                if (null == ai || null == ai.metaData || null == ai.metaData.get("SonicboomApiKey")) {
                    return null;
                }
                sbSenderAuthRequest = new SBSenderAuthRequest(companyId, userId, branchId, messageId, ai.metaData.get("SonicboomApiKey").toString());

            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (InvalidKeyException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            InputStream is = null;
            StringBuilder sb = new StringBuilder();
            String contentAsString = "";
            // Kept if parsing throws; a null body parses to null instead.
            SBSenderAuthResponse sbSenderAuthResponse = new SBSenderAuthResponse();
            String postData = new Gson().toJson(sbSenderAuthRequest, SBSenderAuthRequest.class);

            try {
                URL url = new URL(urls[0]);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(1800000 /* milliseconds */);
                conn.setConnectTimeout(120000 /* milliseconds */);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                OutputStream out = new BufferedOutputStream(conn.getOutputStream());
                BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(out, "UTF-8"));
                writer.write(postData);
                writer.flush();
                writer.close();
                out.close();
                conn.connect();
                conn.getResponseCode();
                try {
                    is = conn.getInputStream();
                    BufferedReader br = new BufferedReader(new InputStreamReader(is));
                    String inputLine = "";
                    while ((inputLine = br.readLine()) != null) {
                        sb.append(inputLine);
                    }
                    contentAsString = sb.toString();
                } catch (Exception e) {
                    Log.i("ERR", "Error reading InputStream");
                    contentAsString = null;
                }

                try {
                    sbSenderAuthResponse = new Gson().fromJson(contentAsString, SBSenderAuthResponse.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } finally // Makes sure that the InputStream is closed after the app is
            // finished using it.
            {
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }

            return sbSenderAuthResponse;
        }

        /**
         * Reports authorised only when the status equals the string "1", passing this task's own
         * messageId and the response's OTP. A null status throws inside the try, is printed, and
         * leaves the callback uncalled.
         */
        @Override
        protected void onPostExecute(SBSenderAuthResponse sbSenderAuthResponse) {
            try {
                if (sbSenderAuthResponse != null && sbSenderAuthResponse.getStatus().equals("1")) {
                    mCallBack.onAuthorised(true, messageId , sbSenderAuthResponse.getOtp());
                }
                else {
                    mCallBack.onAuthorised(false, null, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}

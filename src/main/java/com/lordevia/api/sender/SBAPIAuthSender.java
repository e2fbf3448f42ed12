/*
 * Generates a one-time code from a secret, reports it to the caller and plays it as a numeric
 * message. initAuthSender creates an SBRemoteConfig with this object as its listener. When loading
 * finishes, onConfigLoaded builds and initialises an SBSenderHelper with this object as callback
 * and reports readiness through AuthCallback. Playback start and stop events from the helper are
 * relayed to the same callback. sendAuthKey plays through the static SBSenderHelper.instance
 * rather than the helper field set in onConfigLoaded.
 */
package com.lordevia.api.sender;

import android.content.Context;
import android.util.Log;

import com.lordevia.api.SBConstants;
import com.lordevia.wrapper.SBRemoteConfig;
import com.lordevia.wrapper.SenderItem;
import com.lordevia.wrapper.otp.OtpHelper;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class SBAPIAuthSender implements SBSenderHelper.SBAPISenderCallBack, SBRemoteConfig.ConfigListener {
    AuthCallback authCallback;
    SBSenderHelper sbSenderHelper;
    Context context;
    SBRemoteConfig sbRemoteConfig;

    @Override
    public void onConfigLoaded(SBRemoteConfig sbRemoteConfig) {
        // A null config logs an error and reports onSendReady(false); nothing is built.
        if (sbRemoteConfig == null) {
            Log.e("Sonicboom Library","FAILED TO INITIALISE LIBRARY(ERR2): Invalid Api Key. Make sure a valid Api Key is provided in the <application> tag. Sample : <application > <meta-data android:name=\"SonicboomApiKey\" android:value=\"ValidAPIKeyHere\" /> </application>");
            authCallback.onSendReady(false);
            return;
        }

        this.sbRemoteConfig = sbRemoteConfig;
        // The helper gets this object as its callback, so onStartPlay and onStopPlay arrive here.
        sbSenderHelper = new SBSenderHelper(context, this, sbRemoteConfig);
        sbSenderHelper.Init();
        authCallback.onSendReady(true);

    }

    @Override
    public void onConfigChanged(SBRemoteConfig newConfig) {

    }

    public interface AuthCallback {

        //region Event Callbacks
        void onAuthKeyGenerated(String authKey);
        void onSendStart();

        void onSendFinish();

        void onSendReady(boolean isInitSuccessfully);
        //endregion
    }

    public static SBAPIAuthSender instance;

    public SBAPIAuthSender(Context context, AuthCallback callback){
        authCallback = callback;
        this.context = context;
        // The static field holds the most recently constructed sender.
        instance = this;
    }
    /**
     * Init the library
     */
    public void initAuthSender(Context context) {

        // Loading is started here; its result arrives through onConfigLoaded.
        sbRemoteConfig = new SBRemoteConfig(this);
        sbRemoteConfig.init(context);
    }

    public void sendAuthKey(String secret) throws NoSuchAlgorithmException, InvalidKeyException, IOException {

        String otp = OtpHelper.generateOtpOffline(secret);
        // Left-pads with zeros to at least six characters, for example "4821" becomes "004821";
        // longer strings are left unchanged.
        while (otp.length() < 6){
            otp = "0"+otp;
        }
        authCallback.onAuthKeyGenerated(otp);

        // Integer.parseInt drops the padding again, so "004821" is played as 4821, and a non-digit
        // code throws NumberFormatException; type 18 and the remaining arguments are fixed.
        SBSenderHelper.instance.Play(sbRemoteConfig.getInitCode(context), sbRemoteConfig.getAppId(), SBConstants.SB_MT_ONLINE_MESSAGE_1, 1, 0, Integer.parseInt(otp), 1, 1);

    }

    @Override
    public void onStartPlay() {
        authCallback.onSendStart();
    }

    @Override
    public void onStopPlay() {

       authCallback.onSendFinish();

    }

    /**
     * Authorisation results and message lists are ignored by this sender.
     */
    @Override
    public void onAuthorised(Boolean isAuth,String messageNumber, String otp) {
    }


    @Override
    public void getDataSender(List<SenderItem> listMessage) {

    }

    public void onInitSuccess(int packageId, int typeId){
        Boolean success = true;
        // Readiness is reported only when both ids are at least 1; for example (1, 0) sends no
        // callback at all, not even onSendReady(false).
        if(packageId < 1){
            success = false;
        }
        if(typeId < 1){
            success = false;
        }
        if (success){
            authCallback.onSendReady(success);
        }
    }
}

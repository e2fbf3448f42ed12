/*
 * Sends numeric messages through SBSenderHelper once remote configuration has loaded, and relays
 * playback and readiness events to a SenderCallback. initSender starts the SBRemoteConfig load,
 * and onConfigLoaded builds and initialises the helper with this object as callback.
 * sendNumericMessage takes its send type and partner id from the config, while sendPromoMessage
 * fixes them at 18 and 1. Message lists from the helper go to an optional MessageListCallback.
 */
package com.lordevia.api.sender;

import android.content.Context;
import android.util.Log;

import com.lordevia.api.SBConstants;
import com.lordevia.wrapper.SBRemoteConfig;
import com.lordevia.wrapper.SenderItem;

import java.util.List;

public class SBAPISender implements SBSenderHelper.SBAPISenderCallBack, SBRemoteConfig.ConfigListener {
    MessageListCallback messageListCallback;
    SenderCallback senderCallback;
    SBSenderHelper sbSenderHelper;
    Context context;
    SBRemoteConfig sbRemoteConfig;

    @Override
    public void onConfigLoaded(SBRemoteConfig sbRemoteConfig) {
        // A null config logs an error and reports onSendReady(false); nothing is built.
        if (sbRemoteConfig == null) {
            Log.e("Sonicboom Library","FAILED TO INITIALISE LIBRARY(ERR2): Invalid Api Key. Make sure a valid Api Key is provided in the <application> tag. Sample : <application > <meta-data android:name=\"SonicboomApiKey\" android:value=\"ValidAPIKeyHere\" /> </application>");
            senderCallback.onSendReady(false);
            return;
        }

        this.sbRemoteConfig = sbRemoteConfig;
        // The helper gets this object as its callback, so play events and message lists come back
        // here.
        sbSenderHelper = new SBSenderHelper(context, this, sbRemoteConfig);
        sbSenderHelper.Init();
        senderCallback.onSendReady(true);

    }

    @Override
    public void onConfigChanged(SBRemoteConfig newConfig) {

    }

    public interface SenderCallback {

        //region Event Callbacks
        void onSendStart();

        void onSendFinish();

        void onSendReady(boolean isInitSuccessfully);
        //endregion
    }

    @Deprecated
    public interface MessageListCallback {
        void onListDownloaded(List<SenderItem> listMessage);
    }

    public static SBAPISender instance;

    public SBAPISender(Context context, SenderCallback callback) {
        // This constructor leaves the static instance unchanged and messageListCallback null, so
        // lists passed to getDataSender are dropped.
        senderCallback = callback;
        this.context = context;
    }

    public SBAPISender(Context context, SenderCallback callback, MessageListCallback messageListCallback) {
        senderCallback = callback;
        this.messageListCallback = messageListCallback;
        this.context = context;
        // Only the three-argument constructor updates the static instance.
        instance = this;
    }

    /**
     * Init the library
     */
    public void initSender(Context context) {
        // Loading is started here; its result arrives through onConfigLoaded.
        sbRemoteConfig = new SBRemoteConfig(this);
        sbRemoteConfig.init(context);
    }

    public void sendNumericMessage(int messageNumber) {

        // Both send methods play through the static SBSenderHelper.instance, not the
        // sbSenderHelper field.
        SBSenderHelper.instance.Play(sbRemoteConfig.getInitCode(context), sbRemoteConfig.getAppId(), sbRemoteConfig.getSendType(), sbRemoteConfig.getPartnerId(), 0, messageNumber, 1, 1);
    }

    public void sendPromoMessage(int messageNumber) {

        SBSenderHelper.instance.Play(sbRemoteConfig.getInitCode(context), sbRemoteConfig.getAppId(), SBConstants.SB_MT_ONLINE_MESSAGE_1, 1, 0, messageNumber, 1, 1);
    }


    @Override
    public void onStartPlay() {
        senderCallback.onSendStart();
    }

    @Override
    public void onStopPlay() {

        senderCallback.onSendFinish();

    }

    @Override
    public void onAuthorised(Boolean isAuth,String messageNumber, String otp) {
    }


    /**
     * Forwards the list only when a MessageListCallback was supplied.
     */
    @Override
    public void getDataSender(List<SenderItem> listMessage) {
//get all messages here
       if(messageListCallback != null) messageListCallback.onListDownloaded(listMessage);
    }

    public void onInitSuccess(int packageId, int typeId){
        Boolean success = true;
        // As in the auth sender, readiness is reported only when both ids are at least 1, and
        // nothing is reported otherwise.
        if(packageId < 1){
            success = false;
        }
        if(typeId < 1){
            success = false;
        }
        if (success){
            senderCallback.onSendReady(success);
        }
    }
}

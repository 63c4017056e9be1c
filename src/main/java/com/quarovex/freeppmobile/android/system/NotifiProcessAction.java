/*
 * Action names and extra keys shared by the senders and receivers of the app's internal
 * broadcasts. NotifiProcess implements this interface so it can use the constants unqualified.
 */
package com.quarovex.freeppmobile.android.system;

public interface NotifiProcessAction {
    public static final String ACTION_RESTART_CALL_UI ="action.restart.call.ui";
   
    /**
     * Commands for the FPS connection, sent by NotifiProcess without extras.
     */
    public static final String ACTION_FPS_CONNECT          ="action.cross.process.fps.connect";
    public static final String ACTION_FPS_DISCONNECT       ="action.cross.process.fps.disconnect";
    public static final String ACTION_FPS_RECONNECT        ="action.cross.process.fps.reconnect";
    public static final String ACTION_FPS_PING             ="action.cross.process.fps.ping";
    public static final String ACTION_PUSH_TELSIGNALING    ="action.cross.process.push.telsignaling";
    
    
    
    
    public static final String ACTION_START_PROCESS_CLIENT  ="action.cross.process.start";
    public static final String ACTION_CALL_DIAL              ="action.cross.process.fps.call.dail";
    
    /**
     * These two actions carry their server addresses in the bundle keys filled by fpsCreateClient
     * and setHttpClientIp.
     */
    public static final String  ACTION_FPS_CREATE_CLIENT="action.cross.process.create.fps.client";
    public static final String  ACTION_SET_HTTPCLIENT ="action.cross.process.set.httpclient";
    
    public static final String  ACTION_SET_IAXUSERINFOR ="action.cross.process.set.iax.userinfor";
    
    /**
     * Extra keys for intent payloads; sendPushTelSignaling puts its JSON text under
     * EXTRA_PUSH_SIGNAL.
     */
    public static final String EXTRA_NUMBER = "extra.number";
    public static final String EXTRA_PUSH_SIGNAL = "extra.push.signal";
    public static final String EXTRA_VIA = "extra.via";
    public static final String EXTRA_OWNNUMBER = "extra.own.number";
    /**
     * Its extras are "filename", "key" and an optional typed "value", as filled by
     * uiConfigFileChange.
     */
    public static final String ACTION_UICONFIGFILE_CHANGE = "action.uiconfigfile.change";

    public static final String ACTION_GETMESSAGE_SUCCESS = "action.getmessage.success";
}

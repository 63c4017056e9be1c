/*
 * Builds Messages for UiEventCenter's "NIM_JSC_TOPIC" topic, each tagged with one of the codes
 * 9220001 to 9220008. Each payload goes into a new Bundle, mostly under KEY_RESULT, with a type
 * that depends on the code. That type is a string list for service lists, a Parcelable list for
 * rules, applets and service data, a boolean for sharing, and a string for a new rule or URL.
 * Receivers must branch on what before choosing the Bundle getter.
 */
package com.elvefen.faces.android.manager.message.nim;

import android.os.Bundle;
import android.os.Message;

import com.elvefen.faces.android.entity.nim.BaseProfile;
import com.elvefen.faces.android.entity.nim.GroupRule;
import com.elvefen.faces.android.entity.nim.Rule;
import com.elvefen.faces.android.manager.impl.UiEventCenter;

import java.util.ArrayList;
import java.util.HashMap;

public class JscPushMessage {
    public static final int GET_SERVICE_LIST = 9220001;
    public static final int GET_RULE_LIST = 9220002;
    public static final int GET_APPLET_LIST = 9220003;
    public static final int GET_SERVICES_DATA = 9220004;
    public static final int SHARED = 9220005;

    /**
     * NEW_RULE, DELETE_RULE and GET_URL continue the same run at 9220006, 9220007 and 9220008.
     */
    public static final int NEW_RULE = 9220006;
    public static final int DELETE_RULE = 9220007;
    public static final int GET_URL = 9220008;

    public static final String KEY_RESULT = "key.result";
    public static final String KEY_DATA = "key.data";
    public static final String KEY_HEADERS = "key.headers";

    /**
     * putStringArrayList takes an ArrayList of String; a null list is stored as a null value under
     * the key.
     */
    public static void sendGetServiceListUiMessage(ArrayList<String> value) {
        Message message = Message.obtain();
        message.what = GET_SERVICE_LIST;
        Bundle data = new Bundle();
        data.putStringArrayList(KEY_RESULT, value);
        message.setData(data);
        UiEventCenter.post("NIM_JSC_TOPIC", message);
    }

    public static void sendGetRuleListUiMessage(ArrayList<GroupRule> value) {
        Message message = Message.obtain();
        message.what = GET_RULE_LIST;
        Bundle data = new Bundle();
        data.putParcelableArrayList(KEY_RESULT, value);
        message.setData(data);
        UiEventCenter.post("NIM_JSC_TOPIC", message);
    }


    public static void sendGetAppletListUiMessage(ArrayList<Rule> value) {
        Message message = Message.obtain();
        message.what = GET_APPLET_LIST;
        Bundle data = new Bundle();
        data.putParcelableArrayList(KEY_RESULT, value);
        message.setData(data);
        UiEventCenter.post("NIM_JSC_TOPIC", message);
    }

    public static void sendSharedUiMessage(boolean value) {
        Message message = Message.obtain();
        message.what = SHARED;
        Bundle data = new Bundle();
        data.putBoolean(KEY_RESULT, value);
        message.setData(data);
        UiEventCenter.post("NIM_JSC_TOPIC", message);
    }

    public static void sendGetServicesDataUiMessage(ArrayList<BaseProfile> value) {
        Message message = Message.obtain();
        message.what = GET_SERVICES_DATA;
        Bundle data = new Bundle();
        data.putParcelableArrayList(KEY_RESULT, value);
        message.setData(data);
        UiEventCenter.post("NIM_JSC_TOPIC", message);
    }


    public static void sendNewRuleUiMessage(String value) {
        Message message = Message.obtain();
        message.what = NEW_RULE;
        Bundle data = new Bundle();
        data.putString(KEY_RESULT, value);
        message.setData(data);
        UiEventCenter.post("NIM_JSC_TOPIC", message);
    }

    /**
     * Sets an empty Bundle, so the DELETE_RULE code is the whole signal.
     */
    public static void sendDeleteRuleUiMessage() {
        Message message = Message.obtain();
        message.what = DELETE_RULE;
        Bundle data = new Bundle();
        message.setData(data);
        UiEventCenter.post("NIM_JSC_TOPIC", message);
    }

    /**
     * The url goes under KEY_RESULT and the body under KEY_DATA. Headers are added only when
     * non-null, so a receiver's getSerializable(KEY_HEADERS) returns null when no headers were
     * given.
     */
    public static void sendGetUrlUiMessage(String url, String data, HashMap<String, String> headers) {
        Message message = Message.obtain();
        message.what = GET_URL;
        Bundle bundle = new Bundle();
        bundle.putString(KEY_RESULT, url);
        bundle.putString(KEY_DATA, data);
        if (headers != null) {
            bundle.putSerializable(KEY_HEADERS, headers);
        }
        message.setData(bundle);
        UiEventCenter.post("NIM_JSC_TOPIC", message);
    }
}

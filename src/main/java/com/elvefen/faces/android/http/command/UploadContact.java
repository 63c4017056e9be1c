/*
 * Sends the user's contacts to the server as an UploadContacts command. Each contact with at least
 * one data entry becomes a name plus one typed id. The result is wrapped in the uid/tok and USR
 * request envelope tagged with this command's tag.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.entity.Contact;
import com.elvefen.faces.android.entity.ContactData;
import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 命令 uploadContacts
 */
public class UploadContact extends Command {

    /**
     * 联系列表
     */
    private List<Contact> contactList = new ArrayList<Contact>();

    public UploadContact(List<Contact> contactList) {
        this.contactList.addAll(contactList);
    }

    @Override
    public JSONObject buildCommand() {
        JSONObject jsonObject = null;

        try {
            jsonObject = new JSONObject();

            jsonObject.put("uid", Freepp.getConfig().getString("key.user.id", ""));
            jsonObject.put("tok", Freepp.getConfig().getString("key.token", ""));

            JSONArray jsonArray = new JSONArray();
            // For a contact "Ann" whose first data is a phone entry "123", this yields
            // {"name":"Ann","ids":[{"id":"123","type":"mobile"}]}.
            for (Contact contact : contactList) {
                JSONObject user = new JSONObject();
                user.put("name", contact.getDisplayName());

                JSONArray userId = new JSONArray();
                JSONObject id = new JSONObject();
                // A contact with no data entries is skipped, so the array can end up empty.
                if (contact.getContactData().size() == 0) {
                    continue;
                }

                id.put("id", ((ContactData) contact.getContactData().get(0)).getData1());
                // Only the first data entry is used; a phone MIME type maps to "mobile" and any
                // other MIME type to "email".
                if ("vnd.android.cursor.item/phone_v2".equals(((ContactData) contact.getContactData().get(0)).getMimetype())) {
                    id.put("type", "mobile");
                } else {
                    id.put("type", "email");
                }

                id.put("id", ((ContactData) contact.getContactData().get(0)).getData1());
                userId.put(id);
                user.put("ids", userId);

                jsonArray.put(user);
            }

            JSONObject obj = new JSONObject();
            obj.put("contacts", jsonArray);

            JSONObject cmdObj = new JSONObject();
            cmdObj.put("type", "UploadContacts");
            cmdObj.put("value", obj);

            JSONObject objReq = new JSONObject();
            objReq.put("cid", Util.getClientID(Freepp.context));
            objReq.put("tag", getTag());
            objReq.put("cmd", cmdObj);

            JSONObject objRoot = new JSONObject();
            objRoot.put("type", "USR");
            objRoot.put("value", objReq);

            jsonObject.put("req", objRoot);

            return jsonObject;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public int getApiType() {
        return HttpUiMessage.TYPE_UPLOAD_CONTACTS;
    }

    @Override
    public String getType() {
        return UploadContact.class.getSimpleName();
    }
}

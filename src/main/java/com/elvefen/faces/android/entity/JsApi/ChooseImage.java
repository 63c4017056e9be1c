/*
 * Reads an image-picking request from a JSON object into a count, a list of source-type strings
 * and a state string. This happens either through the JSONObject constructor or through a later
 * call to parse.
 */
package com.elvefen.faces.android.entity.JsApi;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChooseImage {
    private int count; // number of pictures
    private ArrayList<String> sourceType = new ArrayList<String>(); // source type, array choose one or more
    private String state;

    public ChooseImage() {
    }

    public ChooseImage(JSONObject jsonObject) {
        parse(jsonObject);
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public ArrayList<String> getSourceType() {
        return sourceType;
    }

    public void setSourceType(ArrayList<String> sourceType) {
        this.sourceType = sourceType;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    /**
     * Missing keys become 0 or an empty string through the opt calls. A missing sourceType array
     * leaves array null, so the loop throws; the catch prints it, and state stays unset while
     * count is already set. Entries are appended, so a second parse adds to the existing list.
     */
    public void parse(JSONObject jsonObject) {
        try {
            setCount(jsonObject.optInt("count"));
            JSONArray array = jsonObject.optJSONArray("sourceType");
            for (int i = 0; i < array.length(); i++) {
                sourceType.add(array.getString(i));
            }
            setState(jsonObject.optString("state"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

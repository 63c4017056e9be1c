/*
 * Holds three parallel lists that a caller must change together.
 */
package com.elvefen.faces.android.bean.sharePref;

import java.util.ArrayList;
import java.util.List;

/**
 * The URL filter state kept in the shared preferences as JSON: one entry per filtered URL, with its
 * block type and the page it redirects to, at the same index in each list.
 */
public class UrlBlockStateBean {
    /**
     * Each list starts empty rather than null, and the getters return the live lists. So an entry
     * added to url needs a matching add to type and redirectUrl at the same index.
     */
    private List<String> url = new ArrayList<>();
    private List<Integer> type = new ArrayList<>();
    private List<String> redirectUrl = new ArrayList<>();

    public List<String> getUrl() {
        return url;
    }

    public List<Integer> getType() {
        return type;
    }

    public List<String> getRedirectUrl() {
        return redirectUrl;
    }
}

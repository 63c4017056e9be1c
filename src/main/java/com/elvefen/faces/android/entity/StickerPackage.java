/*
 * Describes one downloadable sticker package as received in a server JSON object and maps it to
 * local storage paths. The JSON constructor URL-decodes the text fields, checks the name, turns
 * empty numeric fields into zero and derives the local icon, preview and topic paths from the
 * name. The getters build the sticker directory, thumbnail directory and zip path from that same
 * name, and the flag methods read the parsed status and price.
 */
package com.elvefen.faces.android.entity;

import com.elvefen.faces.android.utility.SDCardUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class StickerPackage {
    public static final String TAG = StickerPackage.class.getSimpleName();
    public static final int STICKER_NEW = 0x01;
    public static final int STICKER_HOT = 0x02;

    public String pkgName;
    public String pkgLabel;// encode
    public String pkgSimpleSummary;// encode
    public String pkgDetailSummary;// encode
    public String author;
    public String snapShortUrl;// download snapshort
    public String pkgIconUrl;// download icon
    public String topicImgUrl;// download topic img
    public String pkgIcon;// local path of package icon
    public String snapShort;
    public String topicImg;
    public long pkgSize = 0;
    public float pkgPrice = 0;
    /**
     * Bit flags tested by isNew and isHot; a value of 3 means both.
     */
    public int pkgNetStatus = 0x0;// hot= 0x2, New = 0x1
    public int clientVersion;
    public int pkgStatus;

    @Override
    public String toString() {
        return String.format("%s:pkgName=%s, clientVersion=%s", TAG, pkgName, clientVersion);
    }

    public StickerPackage(String pkgName) {
        this.pkgName = pkgName;
    }

    public StickerPackage() {
        super();
    }

    /**
     * getString throws JSONException when a key is absent, so every string key read here must be
     * present; the four numeric keys may be missing.
     */
    public StickerPackage(JSONObject json) throws JSONException {
        pkgLabel = decodeField(json.getString("pkg_title"));
        // The name is joined straight into file paths below and in the directory getters, so a
        // name with a separator, or one equal to "." or "..", is rejected to keep those paths
        // under STICKER_PATH and THUMBNAIL_PATH.
        pkgName = checkPkgName(json.getString("name"));
        snapShortUrl = json.getString("preview_img");
        pkgIconUrl = json.getString("icon_img");
        topicImgUrl = json.getString("topic_img");
        pkgSimpleSummary = decodeField(json.getString("simple_desc"));
        pkgDetailSummary = decodeField(json.getString("detail_desc"));
        // Missing or empty numbers become "0", but non-numeric text still makes the parse throw
        // NumberFormatException.
        pkgSize = Long.parseLong(getNoEmptyValue(json, "size"));
        pkgPrice = Float.valueOf(getNoEmptyValue(json, "price"));
        pkgNetStatus = Integer.parseInt(getNoEmptyValue(json, "pkg_status"));
        clientVersion = Integer.parseInt(getNoEmptyValue(json, "version"));
        pkgStatus = 0;
        // For name "cat" these are STICKER_PATH + "cat_sicon", "cat_preview" and "cat_topic",
        // files that sit next to the package directory rather than inside it.
        pkgIcon = String.format("%s%s_sicon", SDCardUtil.STICKER_PATH, pkgName);
        snapShort = String.format("%s%s_preview", SDCardUtil.STICKER_PATH, pkgName);
        topicImg = String.format("%s%s_topic", SDCardUtil.STICKER_PATH, pkgName);
    }

    private static String checkPkgName(String name) throws JSONException {
        if (name.indexOf('/') >= 0 || name.indexOf('\\') >= 0 || ".".equals(name) || "..".equals(name)) {
            throw new JSONException("Invalid package name: " + name);
        }
        return name;
    }

    private String getNoEmptyValue(JSONObject json, String column) {
        // optString returns an empty string for an absent key, and this turns it into "0".
        String value = json.optString(column);
        if (value == null || value.length() == 0) {
            value = "0";
        }
        return value;
    }

    public String getStickerDir() {
        return String.format("%s%s", SDCardUtil.STICKER_PATH, pkgName);
    }

    public String getThumbnailDir() {
        return String.format("%s%s", SDCardUtil.THUMBNAIL_PATH, pkgName);
    }

    public String getStickerZipFile() {
        return String.format("%s%s.zip", SDCardUtil.STICKER_PATH, pkgName);
    }

    public boolean isNew() {
        return (pkgNetStatus & STICKER_NEW) == STICKER_NEW;
    }

    public boolean isHot() {
        return (pkgNetStatus & STICKER_HOT) == STICKER_HOT;
    }

    public boolean isFree() {
        // An exact comparison; a missing or empty price was parsed as 0, so such a package counts
        // as free.
        return pkgPrice == 0;
    }

    public String getPkgSize() {
        // Converts bytes to megabytes with two decimals: 1572864 bytes gives 1.5, shown as "1.50".
        return new DecimalFormat("##0.00").format(Math.round(pkgSize * 100) / 100d / 1024 / 1024);
    }

    /**
     * @param encodedStr as it is;
     * @return origin String;
     */
    private String decodeField(String encodedStr) {
        try {
            // Percent escapes become UTF-8 characters and "+" becomes a space; if the encoding is
            // unsupported, the caller gets an empty string.
            return URLDecoder.decode(encodedStr, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return "";
    }
}

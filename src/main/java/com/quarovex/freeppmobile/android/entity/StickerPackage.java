/*
 * Describes a sticker package as listed by a server, along with the local files derived from it.
 * The JSON constructor reads the text fields, which are URL-decoded, and the numeric fields, where
 * a missing value becomes 0. It then builds the local icon, preview and topic paths under
 * STICKER_PATH from the package name. Helper methods give the package's sticker, thumbnail and zip
 * locations. They also test the new and hot bits of pkgNetStatus, check for a zero price, and
 * format the size in MB.
 */
package com.quarovex.freeppmobile.android.entity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class StickerPackage
{
    public static final String TAG = StickerPackage.class.getSimpleName();

    /**
     * These are bit flags tested against pkgNetStatus. For example, a status of 3 sets both new
     * and hot.
     */
    private static final int STICKER_NEW = 1;
    private static final int STICKER_HOT = 1 << 1;

    public String pkgName;
    public String pkgLabel;
    public String snapShortUrl;
    public String pkgIconUrl;
    public String topicImgUrl;
    public String pkgSimpleSummary;
    public String pkgDetailSummary;
    public long pkgSize = 0L;
    public float pkgPrice = 0.0F;
    public int pkgNetStatus = 0;
    public int clientVersion;

    public int pkgStatus;
    public String pkgIcon;
    public String snapShort;
    public String topicImg;

    public StickerPackage()
    {
    }

    public StickerPackage(String pkgName)
    {
        this.pkgName = pkgName;
    }

    /**
     * Text fields use getString, which throws JSONException when a key is missing. Numeric fields
     * go through getNoEmptyValue, so a missing or empty value parses as 0. Non-numeric text still
     * makes the parse throw NumberFormatException.
     */
    public StickerPackage(JSONObject jo) throws JSONException
    {
        pkgLabel = decodeField(jo.getString("pkg_title"));
        pkgName = jo.getString("name");
        snapShortUrl = jo.getString("preview_img");
        pkgIconUrl = jo.getString("icon_img");
        topicImgUrl = jo.getString("topic_img");
        pkgSimpleSummary = decodeField(jo.getString("simple_desc"));
        pkgDetailSummary = decodeField(jo.getString("detail_desc"));
        pkgSize = Long.parseLong(getNoEmptyValue(jo, "size"));
        pkgPrice = Float.valueOf(getNoEmptyValue(jo, "price"));
        pkgNetStatus = Integer.parseInt(getNoEmptyValue(jo, "pkg_status"));
        clientVersion = Integer.parseInt(getNoEmptyValue(jo, "version"));

        pkgStatus = 0;
        // Local file paths are derived from pkgName. For example, a package named abc gets
        // STICKER_PATH plus abc_sicon, abc_preview and abc_topic.
        pkgIcon = String.format("%s%s_sicon", ConvMMSConstant.STICKER_PATH, pkgName);
        snapShort = String.format("%s%s_preview", ConvMMSConstant.STICKER_PATH, pkgName);
        topicImg = String.format("%s%s_topic", ConvMMSConstant.STICKER_PATH, pkgName);
    }

    @Override
    public String toString()
    {
        return String.format("%s:pkgName=%s, clientVersion=%s", TAG, pkgName, clientVersion);
    }

    /**
     * 如果为空，则返回默认0值
     */
    private String getNoEmptyValue(JSONObject jo, final String key)
    {
        // optString returns "" for a missing key, so a missing key and an empty value both end up
        // as "0".
        String value = jo.optString(key);
        if (null == value || value.length() == 0)
        {
            value = "0";
        }
        return value;
    }

    public String getStickerDir()
    {
        return String.format("%s%s", ConvMMSConstant.STICKER_PATH, pkgName);
    }
    
    public String getThumbnailDir()
    {
        return String.format("%s%s", ConvMMSConstant.THUMBNAIL_PATH, pkgName);
        
    }

    public String getStickerZipFile()
    {
        return String.format("%s%s.zip", ConvMMSConstant.STICKER_PATH, pkgName);
    }

    public boolean isNew()
    {
        return (pkgNetStatus & STICKER_NEW) == STICKER_NEW;
    }

    public boolean isHot()
    {
        return (pkgNetStatus & STICKER_HOT) == STICKER_HOT;
    }

    public boolean isFree()
    {
        // A price missing from the JSON parses as 0, so such packages count as free.
        return pkgPrice == 0.0;
    }

    /**
     * @return size in MB, formatted with two decimals
     */
    public String getPkgSize()
    {
        // The byte count is divided by 1024 twice and shown with two decimals. For example,
        // 1572864 bytes gives "1.50", and 0 gives "0.00".
        double ret = Math.round(pkgSize * 100) / 100.0;
        double sizefloat = ret / 1024f / 1024f;
        DecimalFormat fnum =new DecimalFormat("##0.00");
        return fnum.format(sizefloat);
    }

    private String decodeField(String field)
    {
        String decodeString = "";
        try
        {
            // URL decoding turns %20 and + into spaces, so "Hello%20World" becomes "Hello World".
            decodeString = URLDecoder.decode(field, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            // If decoding throws, the field is returned as an empty string.
            e.printStackTrace();
        }
        return decodeString;
    }
}

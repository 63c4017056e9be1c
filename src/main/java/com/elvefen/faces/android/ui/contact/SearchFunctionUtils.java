/*
 * Filters friend and contact lists by a typed key. The key is upper-cased and stripped of regex
 * metacharacters and spaces, and what remains is compiled as a case-insensitive pattern. An item
 * is kept when that pattern is found anywhere in its name or alias (friends) or its sort key
 * (contacts). Both searches build a new list, except the three-argument friend search, which can
 * return the input list itself.
 */
package com.elvefen.faces.android.ui.contact;

import android.text.TextUtils;

import com.elvefen.faces.android.entity.ContactPlus;
import com.elvefen.faces.android.entity.nim.FriendProfile;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchFunctionUtils
{

    private static final String TAG = SearchFunctionUtils.class.getSimpleName();

    /**
     * Used as a set of characters, not as a regex: replaceEscapeChars drops each key character
     * found in this string, including the backslash and the space.
     */
    private static final String ESCAPE_CHARACTERS_REGEX = "\\*\\.\\?\\+\\$\\^\\[\\]\\(\\)\\{\\}\\|\\\\/ ";

    private static final String ASCII_REGEX = "[\\x00-\\x7F]";

    /**
     * Anchored at both ends, so a find succeeds only when the whole text is digits.
     */
    private static final String DIGIT_REGEX = "^[0-9]*$";

    /** search Function for friends. show all friends when the key is empty and not adding a friend */
    public static List<FriendProfile> searchFriend(List<FriendProfile> in_data, String key, boolean isAddFriend)
    {
        List<FriendProfile> res = null;
        // With an empty key outside add-friend mode the caller gets the very same list object
        // back, so changes to the result affect in_data. In add mode an empty key goes to the
        // two-argument search, which returns an empty list.
        if (TextUtils.isEmpty(key) && !isAddFriend)
        {
            res = in_data;
        }
        else
        {
            res = searchFriend(in_data, key);
        }
        return res;
    }

    /** search Function for friends. */
    public static List<FriendProfile> searchFriend(List<FriendProfile> in_data, String key)
    {
        List<FriendProfile> res = new ArrayList<FriendProfile>();
        boolean flag = false;
        if (in_data == null || key == null || TextUtils.isEmpty(key) || in_data.isEmpty())
        {
            Print.w(TAG, "input params are empty or null,Please Check!");
            flag = false;
            return res;
        }
        else
        {
            flag = true;
        }

        String temp = getRegex(key);

        // A key made only of dropped characters, for example ". .", leaves an empty pattern.
        // Returning here keeps that empty pattern from matching every friend.
        if (!flag || TextUtils.isEmpty(temp))
        {

            return res;
        }

        for (FriendProfile friendIsmMessage : in_data)
        {
            // The owner profile id starts as the current profile and is replaced by the one in the
            // friend's own setting when present. The name or alias is resolved against that id.
            String myId = Util.getCurrentProfileId();
            if (friendIsmMessage.getFriendSetting() != null)
            {
                myId = friendIsmMessage.getFriendSetting().getMyProfileId();
            }
            if (isfind(temp, Util.getNameOrAlias(friendIsmMessage.getPid(), myId)))
            {

                res.add(friendIsmMessage);
            }
        }
        Print.i(TAG, "input list count = " + in_data.size() + " and find result count = " + res.size());

        return res;
    }

    public static List<ContactPlus> searchContact(List<ContactPlus> in_data, String key)
    {
        List<ContactPlus> res = new ArrayList<ContactPlus>();
        boolean flag = false;
        if (in_data == null || key == null || TextUtils.isEmpty(key) || in_data.isEmpty())
        {
            Print.w(TAG, "input params are empty or null,Please Check!");
            flag = false;
            return res;
        }
        else
        {
            flag = true;
        }

        String temp = getRegex(key);

        if (!flag || TextUtils.isEmpty(temp))
        {

            return res;
        }

        for (ContactPlus contactSearch : in_data)
        {

            // Contacts are matched on their sort key only.
            if (isfind(temp, contactSearch.getSortKey()))
            {
                res.add(contactSearch);
            }
        }
        Print.i(TAG, "input list count = " + in_data.size() + " and find result count = " + res.size());

        return res;

    }

    private static String getRegex(String init)
    {
        // Example: "j.o hn" becomes "J.O HN" and then "JOHN", which finds "Johnny" because isfind
        // ignores case.
        String res = replaceEscapeChars(init.toUpperCase(Locale.US));
        if (TextUtils.isEmpty(res))
        {
            return "";
        }
        Print.i(TAG, "search Regex = " + res);
        return res;
    }

    private static boolean isfind(String regex, String text)
    {
        // The pattern is compiled on every call. An empty or null text returns false without
        // matching.
        Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        boolean isFind = false;
        if (!TextUtils.isEmpty(text))
        {
            Matcher matcher = pattern.matcher(text);
            isFind = matcher.find();
        }
        return isFind;
    }

    private static String replaceEscapeChars(String key)
    {
        StringBuilder regExpStringBuilder = new StringBuilder();
        for (int i = 0; i < key.length(); i++)
        {
            String charStr = String.valueOf(key.charAt(i));
            if (!ESCAPE_CHARACTERS_REGEX.contains(charStr))
            {
                regExpStringBuilder.append(charStr);
            }
        }
        return regExpStringBuilder.toString();
    }

    private static boolean isASCIIString(String str)
    {
        return isfind(ASCII_REGEX, str);
    }

    private static boolean isDigitString(String str)
    {
        return isfind(DIGIT_REGEX, str);
    }
}

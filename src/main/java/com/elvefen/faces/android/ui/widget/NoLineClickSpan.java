/*
 * Turns web addresses, email addresses and phone numbers in a SpannableString into underlined
 * clickable spans, optionally only past a given index. Both public constructors run operateString,
 * which makes one pass over the text per pattern and attaches a new span, built by the private
 * constructor, to each match. Clicking a span opens the web address in MsgRuleWebViewActivity,
 * offers an email chooser, or opens the dialer with the number.
 */
package com.elvefen.faces.android.ui.widget;

import android.content.Intent;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.util.Patterns;
import android.view.View;

import com.elvefen.faces.android.ui.mms.MsgRuleWebViewActivity;
import com.elvefen.faces.android.utility.nim.ConvMsgUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NoLineClickSpan extends LongClickableSpan {

    private final static int URL = 0;
    private final static int EMAIL = 1;
    private final static int PHONE = 2;
    private String str;
    private int type;

    /**
     * Only matches starting after begin_index get spans, e.g. with 5 a match at 5 is skipped and
     * one at 6 is kept.
     */
    public NoLineClickSpan(SpannableString string, int begin_index) {
        operateString(string, begin_index);
    }

    public NoLineClickSpan(SpannableString string) {
        // -1 places every match, including one at index 0, past the limit.
        operateString(string, -1);
    }

    private void operateString(SpannableString string, int begin_index) {
        Pattern pattern = Pattern.compile(ConvMsgUtil.WEB_REGX, Pattern.CASE_INSENSITIVE);
        Matcher url_pattern_matcher = pattern.matcher(string);
        // Each pass keeps its own search start so repeated matches map to successive occurrences;
        // it advances past skipped matches too.
        int start_index = 0;

        // Set span for each url in string
        while (url_pattern_matcher.find()) {
            String str = url_pattern_matcher.group();
            int url_index = string.toString().indexOf(str, start_index);
            int atUrlIndex = string.toString().indexOf("@" + str);
            // avoid set span for email
            if (url_index > begin_index) {
                if (url_index - atUrlIndex == 1 && url_index != 0) {
                } else {
                    string.setSpan(new NoLineClickSpan(str, 0), url_index, url_index + str.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                }
            }

            start_index = url_index + str.length();
        }

        // Set span for each email in string
        Matcher email_pattern_matcher = Patterns.EMAIL_ADDRESS.matcher(string);
        start_index = 0;
        while (email_pattern_matcher.find()) {
            String str = email_pattern_matcher.group();
            int url_index = string.toString().indexOf(str, start_index);

            if (url_index > begin_index) {
                string.setSpan(new NoLineClickSpan(str, 1), url_index, url_index + str.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }

            start_index = url_index + str.length();
        }
        // Set span for each phone numer in string
        Matcher phone_pattern_matcher = Patterns.PHONE.matcher(string);
        start_index = 0;
        while (phone_pattern_matcher.find()) {
            String str = phone_pattern_matcher.group();
            int phone_index = string.toString().indexOf(str, start_index);
            if (phone_index > begin_index) {
                string.setSpan(new NoLineClickSpan(str, 2), phone_index, phone_index + str.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            start_index = phone_index + str.length();
        }
    }

    private NoLineClickSpan(String str, int type) {
        super();
        this.str = str;
        this.type = type;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(ds.linkColor);
        ds.setUnderlineText(true);
    }

    @Override
    public void onClick(View widget) {
        switch (type) {
            case URL:
                if (!(str.toLowerCase().startsWith("http://") || str.toLowerCase().startsWith(
                        "https://")))
                    str = "http://" + str;
                Intent intent = new Intent(widget.getContext(), MsgRuleWebViewActivity.class);
                intent.putExtra("key.web.url", str);
                widget.getContext().startActivity(intent);
                break;

            case EMAIL:
                String[] dest = new String[1];
                dest[0] = str;

                Intent email = new Intent(Intent.ACTION_SEND);
                email.setType("message/rfc822");
                // The address goes into both the recipient and the CC list; failures to start the
                // chooser are only printed.
                email.putExtra(Intent.EXTRA_EMAIL, dest);
                email.putExtra(Intent.EXTRA_CC, dest);

                try {
                    widget.getContext().startActivity(Intent.createChooser(email, null));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case PHONE:
                // The match is passed as a tel: URI to ACTION_DIAL, which opens the dialer with
                // the number filled in and does not place the call.
                Intent phone_intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + str));
                try {
                    widget.getContext().startActivity(phone_intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void onLongClick(View widget) {

    }
}

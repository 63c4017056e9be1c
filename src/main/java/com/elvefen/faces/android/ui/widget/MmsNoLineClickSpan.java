/*
 * Turns web and email addresses found in a SpannableString into clickable, underlined spans. The
 * public constructor only scans: for each match it attaches a new span, built with the private
 * constructor and typed URL or EMAIL. A click opens the web address in MsgTextLineWebViewActivity
 * or offers an email chooser, unless a tagged view, the message list's pop-window state or the
 * static flag set through mmsNoLineClickSpan suppresses it.
 */
package com.elvefen.faces.android.ui.widget;

import android.content.Intent;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.util.Patterns;
import android.view.View;

import com.elvefen.faces.android.ui.mms.MsgListActivity;
import com.elvefen.faces.android.ui.mms.MsgTextLineWebViewActivity;
import com.elvefen.faces.android.utility.nim.ConvMsgUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MmsNoLineClickSpan extends LongClickableSpan {

    private final static int URL = 0;
    private final static int EMAIL = 1;
    private final static int PHONE = 2;
    private String str;
    private int type;
    /**
     * Shared by all spans; when it holds 999, the next click on any span does nothing and resets
     * it to 0.
     */
    private static int flag = 0;

    public MmsNoLineClickSpan(SpannableString string) {
        Pattern pattern = Pattern.compile(ConvMsgUtil.WEB_REGX, Pattern.CASE_INSENSITIVE);
        Matcher url_pattern_matcher = pattern.matcher(string);
        // Where the next indexOf search starts, so a repeated match maps to its next occurrence
        // and not to the first one again.
        int start_index = 0;

        // Set span for each url in string
        while (url_pattern_matcher.find()) {
            String str = url_pattern_matcher.group();
            int url_index = string.toString().indexOf(str, start_index);
            int atUrlIndex = string.toString().indexOf("@" + str);
            // avoid set span for email
            if (url_index - atUrlIndex == 1 && url_index != 0) {
            } else {
                // SPAN_INCLUSIVE_EXCLUSIVE lets text inserted at the span's start join the span,
                // but not text inserted at its end.
                string.setSpan(new MmsNoLineClickSpan(str, 0), url_index, url_index + str.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            start_index = url_index + str.length();
        }

        // Set span for each email in string
        Matcher email_pattern_matcher = Patterns.EMAIL_ADDRESS.matcher(string);
        start_index = 0;
        while (email_pattern_matcher.find()) {
            String str = email_pattern_matcher.group();
            int url_index = string.toString().indexOf(str, start_index);
            string.setSpan(new MmsNoLineClickSpan(str, 1), url_index, url_index + str.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            start_index = url_index + str.length();
        }
    }

    private MmsNoLineClickSpan(String str, int type) {
        super();
        this.str = str;
        this.type = type;
    }

    /**
     * Sets the shared flag that onClick reads.
     */
    public static void mmsNoLineClickSpan(int val) {
        flag = val;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(ds.linkColor);
        ds.setUnderlineText(true);
    }

    @Override
    public void onClick(View widget) {
        // a tagged view swallows one click and clears its tag
        if (widget.getTag() != null) {
            widget.setTag(null);
            return;
        }

        // ignore the click in the message list while its pop window status is false
        if (widget.getContext() != null) {
            // The getClass comparison matches MsgListActivity exactly, not its subclasses.
            if ((widget.getContext().getClass() == MsgListActivity.class)
                    && (!((MsgListActivity) widget.getContext()).getPopWindowStatues())) {
                return;
            }
        }

        if (flag == 999) {
            flag = 0;
            return;
        }
        switch (type) {
            case URL:
                if (!(str.toLowerCase().startsWith("http://") || str.toLowerCase().startsWith(
                        "https://")))
                    str = "http://" + str;
                Intent intent = new Intent(widget.getContext(), MsgTextLineWebViewActivity.class);
                intent.putExtra("key.web.url", str);
                widget.getContext().startActivity(intent);
                break;

            case EMAIL:
                String[] dest = new String[1];
                dest[0] = str;

                Intent email = new Intent(Intent.ACTION_SEND);
                email.setType("message/rfc822");
                // The address goes into both the recipient and the CC list; a failure to start the
                // chooser is only printed.
                email.putExtra(Intent.EXTRA_EMAIL, dest);
                email.putExtra(Intent.EXTRA_CC, dest);

                try {
                    widget.getContext().startActivity(Intent.createChooser(email, null));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case PHONE:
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

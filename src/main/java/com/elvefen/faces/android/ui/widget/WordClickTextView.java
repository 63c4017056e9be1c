/*
 * Builds styled text in which users' display names become clickable spans that report a
 * ClickUserName to a registered callback, and turns touches on those spans into a pressed
 * highlight and a click. The two text builders run parseContent to find each name's character
 * range, in list order, and then attach a Clickable to each range. Touches go from the listener
 * installed in initialize to a GestureDetector: onDown highlights the span under the finger and
 * records its bounds in m_start/m_end, and onSingleTapUp fires the span's onClick only while such
 * bounds are recorded. Lifting the press or tapping clears the highlight through
 * resetViewTextColor. The static convertText helpers are separate and insert a space after URL,
 * email and phone matches.
 */
package com.elvefen.faces.android.ui.widget;

import android.content.Context;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.moment.ClickUserName;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.mms.EmojiRes;
import com.elvefen.faces.android.ui.moments.UserMomentActivity;
import com.elvefen.faces.android.utility.ThemeUtils;
import com.elvefen.faces.android.utility.nim.ConvMsgUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// 迷之自信的TextView:class WordClickTextView
public class WordClickTextView extends TextView {
    /**
     * Read by initialize to decide whether touch handling is installed, and by the two-name prefix
     * in getClickableSpan to look up a string resource.
     */
    private Context m_context;

    /**
     * Each Clickable captures this value when it is created, so changing it later does not affect
     * spans that are already on screen.
     */
    private WordClickTexViewAble wordClickTexViewAble;
    /**
     * Holds the name ranges found for the most recent text, in the order of userNames; it is
     * replaced on every build.
     */
    private List<TextClick> textClickList;
    /**
     * Together with m_end, holds the character range of the span that onDown or onLongPress
     * marked; -1 in both means nothing is marked.
     */
    private int m_start = -1;
    private int m_end = -1;
    /**
     * Read by Clickable.updateDrawState, and stays 0 until setClickTextColor is called.
     */
    private int m_clickTextColor;

    /**
     * Fed only by the touch listener from initialize, and it calls the onDown, onSingleTapUp and
     * onLongPress handlers below.
     */
    final GestureDetector gestureDetector;

    /**
     * 迷之自信的TextView
     * 
     * @param context
     */
    public WordClickTextView(Context context) {
        super(context);
        // m_context 此时尚未赋值，GestureDetector 使用默认配置
        gestureDetector = new GestureDetector(m_context, onGestureListener);
        this.m_context = context;
        initialize();
    }

    /**
     * 迷之自信的TextView
     * 
     * @param context
     * @param attrs
     */
    public WordClickTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Instance field initializers, including onGestureListener, have already run after super
        // returns, so the detector receives a non-null listener.
        gestureDetector = new GestureDetector(m_context, onGestureListener);
        this.m_context = context;
        initialize();
    }

    /**
     * 迷之自信的TextView
     * 
     * @param context
     * @param attrs
     * @param defStyle
     */
    public WordClickTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        gestureDetector = new GestureDetector(m_context, onGestureListener);
        this.m_context = context;
        initialize();
    }

    @Override
    protected void dispatchSetPressed(boolean pressed) {
        super.dispatchSetPressed(pressed);
        // When the press ends, whether the finger lifts or the gesture is cancelled, the highlight
        // that onDown placed is removed.
        if (!pressed) {
            resetViewTextColor();
        }
    }

    /**
     * Removes a recorded highlight by laying a BackgroundColorSpan of color 0 over the recorded
     * range of a copy of the text and setting that copy as the text. It then clears the bounds, so
     * later calls do nothing until a new span is marked.
     */
    private void resetViewTextColor() {
        if (m_start > -1 && m_end > -1) {
            SpannableString sp = new SpannableString(getText());
            // The text may have been replaced with shorter text since the highlight was set, so
            // both bounds are clamped to the current length.
            m_start = m_start > sp.length() ? sp.length() : m_start;
            m_end = m_end > sp.length() ? sp.length() : m_end;

            // This swaps the bounds without a temporary, so a start of 7 and an end of 3 become
            // start 10, end 7, then start 3.
            if (m_start > m_end) {
                m_start = m_start + m_end;
                m_end = m_start - m_end;
                m_start = m_start - m_end;
            }

            sp.setSpan(new BackgroundColorSpan(0), m_start, m_end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            setText(sp);

            m_start = -1;
            m_end = -1;
        }
    }

    // 设置回调接口
    public void setWordClickTexViewAble(WordClickTexViewAble wordClickTexViewAble) {
        this.wordClickTexViewAble = wordClickTexViewAble;
    }

    private final String TAG = WordClickTextView.class.getSimpleName();
    /**
     * Set on every touch event and read by the gesture handlers, which do nothing while it is
     * still null before the first touch.
     */
    private View targetView;

    private void initialize() {
        // 在 UserMomentActivity 中不处理触摸手势
        if (!(m_context instanceof UserMomentActivity)) {
            // When the context is a UserMomentActivity, no listener is installed, so this class's
            // highlight and click handling never runs there.
            setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    targetView = v;
                    // If the detector reports the event as unhandled, the view's own touch
                    // handling still runs.
                    return gestureDetector.onTouchEvent(event);
                }
            });
        }
    }

    private GestureDetector.SimpleOnGestureListener onGestureListener = new GestureDetector.SimpleOnGestureListener() {
        // Converts the touch point to a character offset and highlights the first ClickableSpan
        // that covers it. Returning true only when a span is hit is what lets onSingleTapUp act
        // later, because that depends on the bounds recorded here.
        public boolean onDown(MotionEvent event) {
            super.onDown(event);
            if (targetView == null)
                return false;
            TextView widget = (TextView) targetView;

            CharSequence text = widget.getText();
            Spannable buffer = Spannable.Factory.getInstance().newSpannable(text);

            int x = (int) event.getX();
            int y = (int) event.getY();

            // Turns view coordinates into layout coordinates. For example, a touch at x=50 with 10
            // pixels of start padding and no scroll maps to layout x=40.
            x -= widget.getTotalPaddingStart();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            // The layout is null until the view has been laid out, and without it no offset can be
            // found.
            if (layout == null) {
                return false;
            }
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            // A zero-width query returns every span that covers the offset; when spans overlap,
            // only the first is used.
            ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

            if (link.length != 0) {
                ClickableSpan curSpan = link[0];
                // The copy keeps the existing spans, so the bounds of curSpan can be read from it
                // and the highlight can be added without changing the current text in place.
                SpannableString sp = new SpannableString(getText());
                int start = sp.getSpanStart(curSpan);
                int end = sp.getSpanEnd(curSpan);

                if (start != -1 && end != -1) {
                    // Any earlier highlight is cleared and its bounds dropped before the new
                    // bounds are stored; the text set next is still the copy taken above.
                    resetViewTextColor();
                    m_start = start;
                    m_end = end;

                    sp.setSpan(new BackgroundColorSpan(Freepp.context.getResources().getColor(
                            R.color.trgb_ffe7e7e7)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    setText(sp);
                }

                return true;
            } else {
                return false;
            }
        }

        /*
         * (non-Javadoc)
         * @see android.view.GestureDetector.SimpleOnGestureListener#onSingleTapUp(android.view.MotionEvent)
         */
        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            // Acts only while onDown has recorded a highlight. It clears the highlight, then finds
            // the span at the tap point again and calls its onClick, and that call is how a
            // Clickable reaches the callback.
            super.onSingleTapUp(event);
            if (targetView == null)
                return false;
            TextView widget = (TextView) targetView;

            CharSequence text = widget.getText();
            Spannable buffer = Spannable.Factory.getInstance().newSpannable(text);

            int x = (int) event.getX();
            int y = (int) event.getY();

            x -= widget.getTotalPaddingStart();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            if (layout == null) {
                return false;
            }

            if (m_start > -1 && m_end > -1) {
                resetViewTextColor();
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);

                ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

                if (link.length != 0) {
                    ((ClickableSpan) link[0]).onClick(widget);
                    return true;
                } else {
                    return false;
                }
            }
            return false;
        }

        /*
         * (non-Javadoc)
         * @see
         * android.view.GestureDetector.SimpleOnGestureListener#onLongPress(android.view.MotionEvent)
         */
        @Override
        public void onLongPress(MotionEvent e) {
            // Runs the view's long-click handling first, whatever is under the finger, then
            // records the bounds of the span at that point and gives it a transparent background
            // instead of the grey one.
            if (targetView == null)
                return;
            TextView widget = (TextView) targetView;

            CharSequence text = widget.getText();
            Spannable buffer = Spannable.Factory.getInstance().newSpannable(text);

            widget.performLongClick();

            int x = (int) e.getX();
            int y = (int) e.getY();

            x -= widget.getTotalPaddingStart();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            if (layout == null) {
                return;
            }
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

            if (link.length != 0) {
                ClickableSpan curSpan = link[0];
                SpannableString sp = new SpannableString(getText());
                int start = sp.getSpanStart(curSpan);
                int end = sp.getSpanEnd(curSpan);

                if (start != -1 && end != -1) {
                    resetViewTextColor();
                    m_start = start;
                    m_end = end;

                    sp.setSpan(new BackgroundColorSpan(Freepp.context.getResources().getColor(R.color.transparent)),
                            start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    setText(sp);
                }
                return;
            } else {
                return;
            }
        }
    };

    /**
     * 设置点击字符串颜色
     * 
     * @param m_clickTextColor
     */
    public void setClickTextColor(int m_clickTextColor) {
        // The color is read when a span is drawn, so it also reaches spans that already exist the
        // next time they are drawn.
        this.m_clickTextColor = m_clickTextColor;
    }

    // 回调接口
    public interface WordClickTexViewAble {
        void wordClickTexViewCallback(ClickUserName clickUserName);
    }

    // 自定义的ClickableSpan类
    class Clickable extends ClickableSpan {
        private final WordClickTexViewAble mListener;
        private final ClickUserName m_clickUserName;

        public Clickable(WordClickTexViewAble listener, ClickUserName clickUserName) {
            mListener = listener;
            this.m_clickUserName = clickUserName;
        }

        @Override
        public void onClick(View widget) {
            mListener.wordClickTexViewCallback(m_clickUserName);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(m_clickTextColor);
            // Names are drawn in the chosen color without an underline.
            ds.setUnderlineText(false);
        }
    }

    /**
     * 设置点击的字符串到TextView
     * 
     * @param userNames
     */
    public void setText(List<ClickUserName> userNames, boolean isDetail) {
        SpannableString spannableString = getClickableSpan(userNames, isDetail);
        setText(spannableString);
    }

    /**
     * 把url、邮箱、电话进行解析，添加空格
     *
     * @param content
     * @return
     */
    public static String convertText(String content) {
        // The three passes run in order, and each pass scans the output of the one before, so
        // spaces added for URLs shift the positions that the email and phone passes see.
        Pattern urlPattern = Pattern.compile(ConvMsgUtil.WEB_REGX, Pattern.CASE_INSENSITIVE);
        content = convertText(urlPattern, content);

        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        content = convertText(emailPattern, content);

        Pattern phonePattern = Patterns.PHONE;
        content = convertText(phonePattern, content);

        return content;
    }

    /**
     * 在匹配到的内容后添加空格
     *
     * @param pattern
     * @param content
     * @return
     */
    private static String convertText(Pattern pattern, String content) {
        // Records the end offset of each match that is followed by a newline, or whose text the
        // whole string ends with. It then inserts a space at every recorded offset. For example,
        // in "see a.com\nok" the match "a.com" ends at 9, where a newline sits, so the result is
        // "see a.com \nok".
        Matcher matcher = pattern.matcher(content);
        int preFromIndex = 0;
        List<Integer> indexList = new ArrayList<Integer>();
        while (matcher.find()) {
            //匹配
            String link = matcher.group();

            //从上次匹配位置开始
            int index = content.indexOf(link, preFromIndex);
            preFromIndex = index;

            //结束位置
            int linkEndoffset = index + link.length();
            if ((content.length() > linkEndoffset && content.charAt(linkEndoffset) == '\n') || content.endsWith(link)) {
                indexList.add(linkEndoffset);
            }
        }

        // Inserting from the last offset to the first keeps the offsets that are still pending
        // valid, because each insertion only shifts the text after it.
        for (int j = indexList.size() - 1; j >= 0; j--) {
            int index = indexList.get(j);
            content = new String(content.substring(0, index)) + " " + new String(content.substring(index));
        }
        return content;
    }

    public void setText(String s, List<ClickUserName> userNames) {
        SpannableString spannableString = getClickableSpan(s, userNames);
        setText(spannableString);
    }

    /**
     * Requires at least one name. One name gives the prefix "Name: ". Two or more give the first
     * two names joined by a resource string, so any further names are not in the prefix. The
     * prefix goes in front of the message and the whole string passes through face parsing.
     */
    private SpannableString getClickableSpan(String string, List<ClickUserName> userNames) {
        String pre = "";
        if (userNames.size() == 1) {
            pre = userNames.get(0).getDisplayName() + ": ";
        } else {
            pre = userNames.get(0).getDisplayName()
                    + m_context.getResources().getString(R.string.STRID_000_040)
                    + userNames.get(1).getDisplayName() + ": ";
        }
        string = pre + string;

        SpannableString spanableInfo = new SpannableString(ConvMsgUtil.parseMsgFace(getContext(),
                string.toString(), 0, 3, EmojiRes.SMALL_EMOJI_IDS, getContext().getResources().getStringArray(
                        R.array.image_face_arr)));

        new NoLineClickSpan(spanableInfo, pre.length() - 1);

        textClickList = new ArrayList<TextClick>();

        int start = 0;
        for (int temp = 0; temp < userNames.size(); temp++) {
            String participant = userNames.get(temp).getDisplayName();
            // Names are searched for in the prefix alone, and the offsets found are then applied
            // to the parsed span text.
            start = parseContent(textClickList, pre, participant, start);
        }

        // Spans are attached only when every name was found; otherwise all the names stay plain
        // text.
        if (textClickList.size() == userNames.size()) {
            for (int position = 0; position < textClickList.size(); position++) {
                TextClick textClick = textClickList.get(position);
                spanableInfo.setSpan(new Clickable(wordClickTexViewAble, userNames.get(position)),
                        textClick.getStartPosition(), textClick.getEndPosition(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        // This colors the prefix without its last character; for "Ann: " that is offsets 0 to 4,
        // the text "Ann:".
        spanableInfo.setSpan(new ForegroundColorSpan(ThemeUtils.getColorByIndex()), 0, pre.length() - 1,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spanableInfo;
    }

    /**
     * 获取可点击的、符合条件的字符串
     * 
     * @param userNames
     * @return
     */
    private SpannableString getClickableSpan(List<ClickUserName> userNames, boolean isDetail) {
        // 拼接要显示的名字，非详情时总长度不超过81字节
        StringBuffer convertedString = new StringBuffer();
        // In detail mode every name is joined with ", ". Otherwise a name is added only if the
        // UTF-8 bytes stay within 81, and the loop stops at the first name that does not fit. For
        // example, 40 bytes so far plus ", " and a 40-byte name makes 82, so that name and every
        // later one are dropped.
        for (int temp = 0; temp < userNames.size(); temp++) {
            String participant = userNames.get(temp).getDisplayName();
            if (isDetail) {
                if (temp != 0) {
                    convertedString.append(", ");
                }
                convertedString.append(participant);
            } else {
                try {
                    StringBuffer tempStr = new StringBuffer();
                    if (temp != 0) {
                        tempStr.append(", ");
                    }
                    tempStr.append(participant);
                    // The byte count of the whole accumulated text is recomputed for each name, so
                    // multi-byte names count by their encoded size and not by their character
                    // count.
                    byte[] convertedStringBytes = convertedString.toString().getBytes("UTF-8");
                    byte[] tempBytes = tempStr.toString().getBytes("UTF-8");
                    int sum = convertedStringBytes.length + tempBytes.length;
                    if (sum > 81) {
                        break;
                    }
                    convertedString.append(tempStr);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

            }
        }
        String str = convertedString.toString();
        textClickList = new ArrayList<TextClick>();

        /**
         * 解析需要被点击的子串 获取需要被点击的字串
         */
        int start = 0;
        // Every name is searched, including any dropped by the byte limit. The found ranges are
        // then paired with userNames by position, which assumes that the list holds the found
        // names in the same order.
        for (int temp = 0; temp < userNames.size(); temp++) {
            String participant = userNames.get(temp).getDisplayName();
            start = parseContent(textClickList, str, participant, start);
        }

        SpannableString spannableString = new SpannableString(str);
        for (int position = 0; position < textClickList.size(); position++) {
            TextClick textClick = textClickList.get(position);
            spannableString.setSpan(new Clickable(wordClickTexViewAble, userNames.get(position)),
                    textClick.getStartPosition(), textClick.getEndPosition(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannableString;

    }

    /**
     * 对可点的字符串进行解析
     * 
     * @param textClickList
     * @param str
     * @param searchText
     * @param start
     * @return
     */
    private int parseContent(List<TextClick> textClickList, String str, String searchText, int start) {

        // An empty or null name adds no entry and leaves the search start where it was.
        if (TextUtils.isEmpty(searchText)) {
            return start;
        }
        TextClick textClick;
        /**
         * 将搜索的字符串按字面量编译
         */
        Pattern pattern = Pattern.compile(searchText, Pattern.LITERAL);
        int tempStart = start;

        Matcher matcher = pattern.matcher(str);

        // find only tells whether the name occurs at all; indexOf from start gives the position
        // actually used. For example, with "Ann, Ann" and start 5, the range is 5 to 8 and 8 is
        // returned. If the only occurrence lies before start, -1 comes back and start is returned
        // with no entry.
        if (matcher.find()) {
            String findStr = matcher.group();
            int matchingIndex = str.toString().indexOf(findStr, tempStart);
            if (matchingIndex == -1) {
                return tempStart;
            }
            textClick = new TextClick();
            String tempString = findStr;

            textClick.setText(tempString);

            tempStart = matchingIndex;
            textClick.setStartPosition(tempStart);
            int tempEnd = tempStart + tempString.length();
            textClick.setEndPosition(tempEnd);

            start = tempEnd;

            textClickList.add(textClick);
        }

        return start;
    }
}

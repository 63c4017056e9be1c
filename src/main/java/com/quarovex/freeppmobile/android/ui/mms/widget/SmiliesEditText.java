/*
 * An EditText that keeps its text within 1024 characters and shows emoji codes as images.
 * insertIcon looks a face code up in the image_face_arr string array, inserts it at the cursor and
 * covers it with a scaled ImageSpan; a code not in the array is appended as plain text. Paste from
 * the context menu is intercepted: clipboard text is cut to the room left, trying not to split a
 * ~:xx~ code, merged into the old text and re-parsed by ConvMMSUtil.parseMsgFace so codes become
 * images. Size changes are announced to a bound Handler and through UiEventCenter.
 */
package com.quarovex.freeppmobile.android.ui.mms.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.ClipboardManager;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.widget.EditText;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.manager.impl.MmsManager;
import com.quarovex.freeppmobile.android.manager.impl.UiEventCenter;
import com.quarovex.freeppmobile.android.ui.mms.EmojiRes;
import com.quarovex.freeppmobile.android.utility.ConvMMSUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmiliesEditText extends EditText {

    /**
     * Taken from the constructor's context and read only when the paste menu item is chosen.
     */
    private ClipboardManager mClipboardManager;
    // The view node of the mainframe, send "notify redraw frame" message to refresh
    private static Handler mUiHandler;
    
    /**
     * Length of one emoji code, which is five characters as in the ~:.{2}~ pattern. It is the
     * least room insertIcon needs, and processPaste uses one less than it as the window around the
     * cut point.
     */
    private int mEmojiLength = 5;
    private Context mContext;

    public SmiliesEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mClipboardManager = ((ClipboardManager) context.getSystemService(context.CLIPBOARD_SERVICE));
        mContext = context;
    }

    /**
     * Refuses with a toast when fewer than 5 characters remain under the 1024 limit. For example,
     * with 1020 characters present, 1024 - 1020 = 4 < 5, so nothing is inserted.
     */
    public void insertIcon(String faceName) {
        int insertLegth = 1024 - getText().toString().length();
        if ( insertLegth < mEmojiLength ) {
            MmsManager.getInstance().showToastMsg(mContext, mContext.getString(R.string.STR_MMS_INPUT_BOX));
            return;
        }
        
        String[] imageFaceText = getResources()
                .getStringArray(R.array.image_face_arr);
        int[] imageIndex =  EmojiRes.SMALL_EMOJI_IDS;
        // Stays -1 when faceName is not in the array, which selects the plain-text branch below.
        int index = -1;
        for (int i = 0, len = imageFaceText.length; i < len; i++) {
            if (faceName.equals(imageFaceText[i])) {
                index = i;
                break;
            }
        }
        int start = getSelectionStart();
        if (-1 != index) {
            // insert the emo_text ~:..~ at the cursor
            Spannable ss = getText().insert(start, faceName);
            // The drawable id is picked by the same index as the string, so SMALL_EMOJI_IDS must
            // run parallel to image_face_arr.
            Drawable d = getResources().getDrawable(imageIndex[index]);
            // Draws the icon at three quarters of its intrinsic size, e.g. 48x48 becomes 36x36.
            d.setBounds(0, 0, d.getIntrinsicWidth() * 3 / 4,
                    d.getIntrinsicHeight() * 3 / 4);
            // an ImageSpan bound to the drawable replaces the emo_text ~:..~
            ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
            ss.setSpan(span, start, start + faceName.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            setText(ss);
            // Puts the cursor right after the inserted code, so the next icon goes after this one.
            setSelection(start + faceName.length());
        } else {
            // An unknown name ignores the cursor and goes at the end of the text, with the cursor
            // moved to the end.
            String content = getText() + faceName;
            setText(content);
            setSelection(content.length());
        }
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        if (id == android.R.id.paste) {// 编辑框上的粘贴按钮，其余菜单项走默认的实现。
            String oldContent = getText().toString();
            String insertContent = mClipboardManager.getText().toString();
            int location = getSelectionEnd();// 获取光标的位置
            processPaste(oldContent, insertContent, location);
            return true;
        }

        return super.onTextContextMenuItem(id);
    }

    /**
     * @param oldContent
     *            要被粘贴文字框的内容
     * @param insertContent
     *            要粘贴的内容
     * @param location
     *            光标位置，插入的位置也是此
     * 
     * 
     *            将粘贴的内容截取到size大小
     */
    private void processPaste(String oldContent, String insertContent,
            int location) {
        // realInsertLength starts as the room left under 1024 and becomes the number of clipboard
        // characters actually used.
        int insertLength = insertContent.length();
        int realInsertLength = 1024 - oldContent.length();
        String realInsertContent = insertContent;
        if (realInsertLength < insertLength) {// 如果要插入的字数超限
            String regex = "~:.{2}~";
            Pattern p = Pattern.compile(regex);
            Matcher m = p.matcher(insertContent);
            while (m.find()) { // 查找要截取的下标是否在表情里
                // Matches starting more than 4 characters before the cut are skipped, and the
                // first match starting more than 4 after it ends the search. A match in that
                // window moves the cut to its start. For example, with room 24 and a code at 22, a
                // cut at 24 would split it, so the cut becomes 22.
                if (m.start() < realInsertLength - (mEmojiLength -1)){
                    continue;
                }
                if ( m.start() > realInsertLength + (mEmojiLength -1)){
                    break;
                }
                realInsertLength = m.start();
                break;
            }
            realInsertContent = insertContent.substring(0, realInsertLength);
        }
        StringBuffer buffer = new StringBuffer();
        buffer.append(oldContent.substring(0, location)).append(
                realInsertContent).append(oldContent.substring(location));
        // 把要插入的内容，插入后原字符串和截取后要插入的内容先拼起来再用正则转化下，因为新内容也可能有表情的前面一部分在老的后面一部分。
        // 需要转化下使新内容里的表情用图片显示。
        CharSequence currentContent = ConvMMSUtil.parseMsgFace(mContext,
                buffer.toString(), 0, 3);
        setText(currentContent);
        // 粘贴完成后移动光标的位置（此处的location是接受粘贴的EditText里的光标位置）
        setSelection(currentContent.length()
                - (oldContent.length() - location));
        // True only when the clipboard text was cut above.
        if (insertLength > realInsertLength) {
            MmsManager.getInstance().showToastMsg(mContext, mContext.getString(R.string.STR_MMS_INPUT_BOX));
        }

    }

    /**
     * Sends message 9030202 to the bound Handler, if any, and posts the same code to UiEventCenter
     * under its key.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (mUiHandler != null) {
            mUiHandler.sendEmptyMessage(9030202);
        }
        UiEventCenter.post("SMILIES_EDITTEXT_IN_EVENT_CENTER",
                9030202);
    }

    /**
     * mUiHandler is static, so the last Handler bound by any instance gets size changes from all
     * instances.
     */
    public void bindUiHandler(Handler uiHandler) {
        mUiHandler = uiHandler;
    }

}

/*
 * Extends EditText to show emoji codes as scaled image spans, intercept paste, report "@" triggers
 * to a listener, and delete colored ForegroundColorSpan tags as single units on backspace. The
 * character limit lives in the static ConvMsgConstant.MSG_CONTENT_MAX_CHAR_LENGTH, so it is shared
 * by every instance. Each constructor call resets that limit to 1000, so setEditMaxLength only
 * holds if it is called after construction. Pasted text is trimmed to the remaining room, then the
 * whole content is re-parsed into emoji spans by ConvMsgUtil.parseMsgFace.
 */
package com.elvefen.faces.android.ui.mms.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.ConvMsgConstant;
import com.elvefen.faces.android.ui.mms.EmojiRes;
import com.elvefen.faces.android.ui.mms.MsgListActivity;
import com.elvefen.faces.android.ui.mms.mass.MassActivity;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.SystemIntent;
import com.elvefen.faces.android.utility.nim.ConvMsgUtil;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmiliesEditText extends EditText {
	private static final String TAG = SmiliesEditText.class.getSimpleName();
	/**
	 * Length of one emoji code; the pattern "~#:.{2}~" matches exactly 6 characters.
	 */
	private int mEmojiLength = 6;
	private Context m_context;
	private static Handler mUiHandler;

	private AtWatcherListener mAtWatcherListener;

	public SmiliesEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.m_context = context;

		// Writes the shared static limit, overriding any value set earlier through
		// setEditMaxLength on any instance.
		ConvMsgConstant.MSG_CONTENT_MAX_CHAR_LENGTH = 1000;
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event){                    
        // Back key while the host's keyboard is open: the fragment change is posted so it runs
        // after this key event. The event is still passed to super either way.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (m_context instanceof MsgListActivity)) 
        {               
        	final MsgListActivity activity = (MsgListActivity) m_context;
        	if(activity.getKeyBoardOpenStatus()){
	        	 post(new Runnable() {
					@Override
					public void run() {
						activity.changeFragmentState(false, 0);
					}
				});
        	}
        }
        else if ((keyCode == KeyEvent.KEYCODE_BACK) && (m_context instanceof MassActivity)) 
        {               
        	final MassActivity activity = (MassActivity) m_context;
        	if(activity.getKeyBoardOpenStatus()){
	        	 post(new Runnable() {
					@Override
					public void run() {
						activity.changeFragmentState(false, 0);
					}
				});
        	}
        }
        return super.onKeyPreIme(keyCode, event);
	}

	public void setEditMaxLength(int max) {
		ConvMsgConstant.MSG_CONTENT_MAX_CHAR_LENGTH = max;
	}

	public void insertIcon(String str) {
		// Needs room for a full code even when str is not a known emoji. For example, a limit of
		// 1000 and 995 characters gives 5 < 6, so only the toast is shown.
		if (ConvMsgConstant.MSG_CONTENT_MAX_CHAR_LENGTH - getText().toString().length() < mEmojiLength) {
			Print.toast(m_context.getString(R.string.STRID_050_100));
			return;
		}

		// The match index in image_face_arr is also used as an index into SMALL_EMOJI_IDS, so the
		// two arrays must stay aligned.
		String[] faceDirArray = getResources().getStringArray(R.array.image_face_arr);
		int[] smallIds = EmojiRes.SMALL_EMOJI_IDS;
		int iconIndex = -1;
		int length = faceDirArray.length;
		for (int i = 0; i < length; i++) {
			if (str.equals(faceDirArray[i])) {
				iconIndex = i;
				break;
			}
		}

		int lastPosition = getSelectionStart();
		if (-1 != iconIndex) {
			// Inserts the code at the cursor and covers exactly those characters with an ImageSpan
			// at 3/4 of the drawable's intrinsic size.
			Spannable oldSp = getText().insert(lastPosition, str);
			Drawable d = getResources().getDrawable(smallIds[iconIndex]);
			d.setBounds(0, 0,  d.getIntrinsicWidth()*3/4, d.getIntrinsicHeight()*3/4);
			ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
			oldSp.setSpan(span, lastPosition, lastPosition + str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			setText(oldSp);

			// Set new input position
			setSelection(lastPosition + str.length());
		} else {
			// An unknown code is appended at the end, not at the cursor, and the cursor moves to
			// the end.
			String oldContent = getText() + str;
			getText().append(str);
			setSelection(oldContent.length());
		}
	}

	@Override
	public boolean onTextContextMenuItem(int id) {
		// Returns true even for an empty clipboard, so the platform paste never runs for this menu
		// item.
		if (id == android.R.id.paste) {
			String editTextContent = getText().toString();
			String content = SystemIntent.getClipboard();
			if (!TextUtils.isEmpty(content)) {
				processPaste(editTextContent, content, getSelectionEnd());
			}
			return true;
		}
		return super.onTextContextMenuItem(id);
	}

	private void processPaste(String oldText, String newText, int selectEnd) {
		int newSize = newText.length();
		int oldSize = oldText.length();
		// Remaining room, floored at 0 when the content already exceeds the limit.
		int maxSize = ConvMsgConstant.MSG_CONTENT_MAX_CHAR_LENGTH - oldSize;
		if (maxSize < 0)
			maxSize = 0;

		if (maxSize < newSize) {
			// Avoid cutting an emoji code in half at the truncation point
			Pattern pattern = Pattern.compile("~#:.{2}~");
			Matcher contentMatcher = pattern.matcher(newText);
			int j = -1;
			// Uses the first emoji match starting within mEmojiLength-1 characters of the cut
			// point. With maxSize 10, a match at 7 lies in the window [5, 15], so the cut moves to
			// 7 and that code is dropped whole. With no match in the window, the cut stays at
			// maxSize.
			while (contentMatcher.find()) {
				j = contentMatcher.start();
				if (j < maxSize - (mEmojiLength - 1))
					continue;
				if (j > maxSize - 1 + mEmojiLength)
					break;

				maxSize = j;
				break;
			}
			newText = newText.substring(0, maxSize);
		}

		final StringBuffer newString = new StringBuffer();

		// Pasted text goes in at selectEnd, so any selected text is kept rather than replaced.
		String textHeadPart = oldText.substring(0, selectEnd);
		String textTailPart = oldText.substring(selectEnd);
		newString.append(textHeadPart).append(newText).append(textTailPart);

		CharSequence cs = ConvMsgUtil.parseMsgFace(m_context, newString.toString(), 0, 3,
				EmojiRes.SMALL_EMOJI_IDS, m_context.getResources().getStringArray(R.array.image_face_arr));
		if (cs != null) {
			setText(cs);
			// Puts the cursor just before the old tail. For example, old "abcd" with selectEnd 2
			// and a 7-character result gives 7 - 2 = 5.
			setSelection(cs.length() - (oldSize - selectEnd));
		}

		// Warns whenever the pasted text was shortened.
		if (newSize > maxSize)
			Print.toast(m_context.getString(R.string.STRID_050_100));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	public void bindUiHandler(Handler uiHandler) {
		mUiHandler = uiHandler;

	}

	public interface AtWatcherListener {
		void onTextChanged(String text, int selection, boolean isTrigger, int atPosition);
	}

	public void addAtWatcherListener(AtWatcherListener atWatcherListener) {
		mAtWatcherListener = atWatcherListener;
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);

		Print.d(TAG, "text: " + text + " start: " + start + " lengthBefore:" + lengthBefore + " lengthAfter:"
				+ lengthAfter);
		String string = text.toString();

		// A trigger is an "@" just before the cursor that either begins the text or follows a
		// space. For "hi @" with the cursor at 4, index 2 is ' ' and index 3 is '@', so atPosition
		// is 3. The listener hears every change, with false and -1 when there is no trigger.
		int selectionEnd = getSelectionStart();
		boolean isFind = false;
		int AtPosition = -1;
		if (selectionEnd != 0) {
			if (selectionEnd == 1 && string.startsWith("@")) {
				AtPosition = selectionEnd - 1;
				isFind = true;
			} else if (selectionEnd > 1
					&& -1 < selectionEnd) {
				if ((' ' == string.charAt(selectionEnd - 2))
						&
						('@' == string.charAt(selectionEnd - 1)))
				{
					if (selectionEnd > -1) {
						AtPosition = selectionEnd - 1;
					}
					isFind = true;

				}
			}
		}

		if (null != mAtWatcherListener) {
			mAtWatcherListener.onTextChanged(string, selectionEnd, isFind, AtPosition);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Print.d(TAG, "onKeyDown");
		if (keyCode == KeyEvent.KEYCODE_DEL) {
			Print.d(TAG, "KEYCODE_DEL");

			CharSequence cs = getText();

			int start = getSelectionStart();
			int end = getSelectionEnd();
			// A positive result selects the whole tag so the default delete removes it, for
			// example tag 3..8 with the cursor at 8 selects 3..8. A negative result strips the
			// span and deletes the characters here without calling super.
			int lengthOfTag = checkTag(cs, start, end);
			Print.d(TAG, "lengthOfTag:" + lengthOfTag);
			if (lengthOfTag > 0) {
				// When the character before the cursor at a tag's end is a space, only that space
				// is removed and the tag survives.
				if (start == end && cs.charAt(end - 1) == ' ') {
					SpannableStringBuilder ssb = new SpannableStringBuilder(cs);
					ssb.delete(start - 1, end);
					setText(ssb);
					setSelection(start - 1, end - 1);
					return false;
				}
				int newStart = end - lengthOfTag;
				setSelection(newStart, end);
			} else if (lengthOfTag < 0) {
				// Selection is in the tag
				SpannableStringBuilder ssb = new SpannableStringBuilder(cs);
				ForegroundColorSpan fgspan = getTargetSpan(cs, start, end);
				ssb.removeSpan(fgspan);
				int newStart = end + lengthOfTag;
				ssb.delete(newStart, end);
				setText(ssb);
				setSelection(newStart, newStart);

				return false;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * @return positive length to select if the selection ends at or overlaps the end of a tag,
	 *         negative int if the selection lies inside a tag, otherwise 0
	 */
	private static int checkTag(CharSequence cs, int start, int end) {
		int lengthOfTag = 0;

		SpannableString ss = new SpannableString(cs);
		// Scans every ForegroundColorSpan overlapping 0..end, and a later match overwrites an
		// earlier result. With tag 3..8 and selection 5..10, the tag starts before the selection
		// and ends inside it, giving 10 - 3 = 7. The caller then selects 3..10.
		Object[] spans = ss.getSpans(0, end, Object.class);
		List<Object> list = Arrays.asList(spans);
		Iterator<Object> iter = list.iterator();
		while (iter.hasNext()) {
			Object span = iter.next();
			if (span instanceof ForegroundColorSpan) {
				int tagStart = ss.getSpanStart(span);
				int tagEnd = ss.getSpanEnd(span);
				int flag = ss.getSpanFlags(span);
				Print.d(TAG, "start:" + tagStart + ", end:" + tagEnd + ", flag:" + flag);
				if (start == end) {
					// the end of tag
					if (end == tagEnd) {
						lengthOfTag = tagEnd - tagStart;
					}
					// Selection is in the tag
					else if (end > tagStart) {
						if (end < tagEnd) {
							// negative int means in the tag
							lengthOfTag = -1;
						}
					}
				} else {
					// Selection starts in the tag
					if (tagStart < start) {
						if (tagEnd > start) {
							if (tagEnd < end) {
								lengthOfTag = end - tagStart;
							}
						}
					}
					// Tag covers the whole selection
					if (tagStart < start) {
						if (tagEnd > end) {
							// negative int means the selection lies inside the tag
							lengthOfTag = -(end - start);
						}
					}
				}
			}
		}

		return lengthOfTag;
	}

	/**
	 * Get target span according to start/end selection
	 */
	private ForegroundColorSpan getTargetSpan(CharSequence cs, int start, int end) {
		ForegroundColorSpan tagSpan = null;

		SpannableString ss = new SpannableString(cs);
		// Repeats checkTag's inside-the-tag tests, so it finds the span that gave the negative
		// result, and the caller removes that span before cutting its text.
		Object[] spans = ss.getSpans(0, end, Object.class);
		List<Object> list = Arrays.asList(spans);
		Iterator<Object> iter = list.iterator();
		while (iter.hasNext()) {
			Object span = iter.next();
			if (span instanceof ForegroundColorSpan) {
				int tagStart = ss.getSpanStart(span);
				int tagEnd = ss.getSpanEnd(span);
				int flag = ss.getSpanFlags(span);
				Print.d(TAG, "start:" + tagStart + ", end:" + tagEnd + ", flag:" + flag);
				if (start == end) {
					// Selection is in the tag
					if (end > tagStart) {
						if (end < tagEnd) {
							tagSpan = (ForegroundColorSpan) span;
						}
					}
				} else {
					// Selection is in the tag
					if (tagStart < start) {
						if (tagEnd > end) {
							tagSpan = (ForegroundColorSpan) span;
						}
					}
				}
			}
		}

		return tagSpan;
	}

	@Override
	public boolean performClick() {
		return super.performClick();
	}
}

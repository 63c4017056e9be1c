/*
 * Shows a moment's text in a list row, cut to four lines with a toggle button when it runs longer,
 * and lets the user swap it for a machine translation or copy it with a long press. setDesc loads
 * the text and adds a one-shot pre-draw listener that reads the laid-out line count and picks
 * NORMAL or SPREAD. Clicks then flip between SPREAD (four lines) and SHRINKUP (full text) through
 * changeCurState and requestDescTextView. These methods share m_curState, m_forceState and
 * m_isforceSet, and translate_flag records whether the translation is on screen. The click
 * handlers only work after setListener is called.
 */
package com.elvefen.faces.android.ui.moments;

import android.content.Context;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.moment.Moment;
import com.elvefen.faces.android.entity.moment.Moment.CollopsibaleState;
import com.elvefen.faces.android.freeppdialog.FreeppAlertDialog;
import com.elvefen.faces.android.freeppdialog.FreeppDialogInterface;
import com.elvefen.faces.android.manager.impl.MomentsManager;
import com.elvefen.faces.android.ui.mms.EmojiRes;
import com.elvefen.faces.android.ui.test.bean.TranslateCallback;
import com.elvefen.faces.android.ui.test.bean.TranslateUtil;
import com.elvefen.faces.android.ui.widget.MmsNoLineClickSpan;
import com.elvefen.faces.android.ui.widget.PullRefrashListView;
import com.elvefen.faces.android.ui.widget.WordClickTextView;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.SystemIntent;
import com.elvefen.faces.android.utility.nim.ConvMsgUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CollapsibleTextView extends LinearLayout implements View.OnClickListener, View.OnLongClickListener
{
	private static final String TAG = "CollapsibleTextView";

	/**
	 * Fired after the first measure in setDesc, after each toggle in onClick, and when
	 * setTranslate expands the text.
	 */
	public interface CollapsibleStateListener
	{
		/**
		 * called when collapsible state changed
		 * 
		 * @param descripitonState
		 *            textview current state. will be one of {@link Moment.CollopsibaleState}
		 */
		public void onCollapsibleStateChanged(Moment.CollopsibaleState descripitonState);
	}

	private PullRefrashListView m_pullRefrashLView;
	private CharSequence m_content;
	private WordClickTextView m_descTV;
	private TextView m_optionBtn;
	private CollapsibleStateListener m_listener;
	/**
	 * Shown state: DEFAULT until measured, NORMAL for four lines or fewer with the button hidden,
	 * SPREAD when cut to four lines, SHRINKUP for the full text.
	 */
	private CollopsibaleState m_curState = CollopsibaleState.DEFAULT;
	/**
	 * State last set through setCollopsibaleState; while m_isforceSet is true, requestDescTextView
	 * keeps m_curState equal to it.
	 */
	private CollopsibaleState m_forceState = CollopsibaleState.DEFAULT;
	private ViewTreeObserver m_observer;
	private boolean m_collapsible = true;
	private boolean m_isforceSet = false;
	/**
	 * Makes the pre-draw listener read the line count only once per setDesc call.
	 */
	private boolean m_hasMesure = false;
	/**
	 * Laid-out line count of m_descTV; requestDescTextView does nothing unless this exceeds
	 * DEFAULT_MAX_LINE_COUNT.
	 */
	private int m_lines;
	private static final int DEFAULT_MAX_LINE_COUNT = 4;
	private Context m_context;
	private String m_shrinkup;
	private String m_spread;
	/**
	 * Blocks a second copy dialog while one is open; cleared when an item is picked or the dialog
	 * is cancelled.
	 */
	private boolean longClicked = false;
	private SpannableString m_spStr;
	/**
	 * Row position from the last setCollopsibaleState call, used when a click scrolls the list.
	 */
	private int pos = 0;
	private LinearLayout mLlMomentTranslate;
	private TextView mTvMomentTranslate;
	/**
	 * 0 while the original text is shown, 1 while the translation is shown; setTranslate branches
	 * on it.
	 */
	private int translate_flag = 0;
	private Moment m_moment;

	public LinearLayout getmLlMomentTranslate() {
		return mLlMomentTranslate;
	}

	public CollapsibleTextView(Context context)
	{
		this(context, null);
	}

	public WordClickTextView getM_descTV() {
		return m_descTV;
	}

	public CollapsibleTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.m_context = context;
		m_shrinkup = context.getString(R.string.STRID_067_009);
		m_spread = context.getString(R.string.STRID_067_002);
		// Inflates the row layout into this LinearLayout itself, so the child views are found on
		// it; no click listeners are set here.
		View view = inflate(context, R.layout.item_moments_main_sub_text_item, this);
		m_descTV = (WordClickTextView) view.findViewById(R.id.desc_tv);
		m_optionBtn = (TextView) view.findViewById(R.id.desc_op_tv);
		mLlMomentTranslate = (LinearLayout) view.findViewById(R.id.ll_moment_translate);
		mTvMomentTranslate = (TextView) view.findViewById(R.id.tv_moment_trnaslater);
	}
	/**
	 * With flag 0 it requests a translation and, if the text is cut (SPREAD), expands it to
	 * SHRINKUP; NORMAL or DEFAULT pass through changeCurState unchanged. With flag 1 it restores
	 * the parsed original, clears the stored translation and saves the moment. In both cases the
	 * activity is then told to refresh.
	 */
	public void setTranslate(Moment m_moment) {
		
		if(translate_flag==0){
			transLate(m_moment);
			
			if (m_curState != CollopsibaleState.SHRINKUP)
			{
				 m_isforceSet = false;
				 changeCurState();
				if (m_listener != null)
				{
					m_listener.onCollapsibleStateChanged(m_curState);
				}
				requestDescTextView(pos, m_pullRefrashLView);
			}
		}else{
			m_descTV.setText(m_spStr);
			mTvMomentTranslate.setText(m_context.getString(R.string.STRID_081_078));
			m_moment.setMsgTranslate("");
			MomentsManager.getInstance().updateMoment(m_moment);
			translate_flag=0;
		}
		FriendMomentActivity.instance.updateTranslate();
	}
	 /**
	  * Target language code, set by transLate on each call and passed to the translator.
	  */
	 String Language=null;
	/**
	 * Maps the device locale's country to a target code and falls back to en; for example, country
	 * FR gives fr and country US gives en. Emoji tokens are stripped from the original text before
	 * it is sent.
	 */
	private void transLate(final Moment m_moment){
		//获取国家代码
		String country = getResources().getConfiguration().locale.getCountry();
		Print.e(TAG,"country:  "+country);
		if(country.equals("CN")){
			Language="zh-cn";
		}else if(country.equals("TW")){
			Language="zh-tw";
		}else if(country.equals("JO")){
			Language="ar";
		}else if(country.equals("DE")){
			Language="de";
		}else if(country.equals("ES")){
			Language="es";
		}else if(country.equals("IR")){
			Language="fa";
		}else if(country.equals("FR")){
			Language="fr";
		}else if(country.equals("ID")){
			Language="in";
		}else if(country.equals("JP")){
			Language="ja";
		}else if(country.equals("MY")){
			Language="ms";
		}else if(country.equals("PT")){
			Language="pt";
		}else if(country.equals("RU")){
			Language="ru";
		}else if(country.equals("TH")){
			Language="th";
		}else if(country.equals("TR")){
			Language="tr";
		}else if(country.equals("VN")){
			Language="vi";
		}else{
			Language="en";
		}
		//去除表情字符
		final String filtered = StringFilter(m_spStr.toString());
		
		TranslateCallback callback_function = new TranslateCallback() {

			@Override
			public void onTranslateDone(String translate_string) {
				Print.e(TAG, "onTranslateDone moment : " + translate_string);
				// The row may be bound to another moment while the request runs, so the view is
				// updated only when the captured moment is still the one shown. The result is
				// stored on the captured moment in every case.
				boolean stillShown = CollapsibleTextView.this.m_moment == m_moment;
				if (!TextUtils.isEmpty(translate_string)) {
					if (stillShown) {
						m_descTV.setText(translate_string);
					}
					m_moment.setMsgTranslate(translate_string);
				} else {
					if (stillShown) {
						m_descTV.setText("-");
					}
					m_moment.setMsgTranslate("-");
				}
				if (stillShown) {
					mTvMomentTranslate.setText(m_context.getString(R.string.STRID_081_077));
					translate_flag=1;
				}
				MomentsManager.getInstance().updateMoment(m_moment);
			}
		};
		TranslateUtil trans = new TranslateUtil();
		trans.translate(m_context, "auto", Language, filtered,
				callback_function);
	}
	
	/**
	 * Removes every token made of ~#: followed by exactly two characters and then ~, and trims the
	 * ends; for example, "hi ~#:ab~" becomes "hi".
	 */
	public String StringFilter(String str)
	{ 	
		// 用正则表达式将~#:.{2}~去除  
		String regEx="~#:.{2}~";
		Pattern p = Pattern.compile(regEx);   
		Matcher m = p.matcher(str);   
		return m.replaceAll("").trim(); 
	}
	public void setCollapsibleListener(CollapsibleStateListener collapsibleListener)
	{
		m_listener = collapsibleListener;
	}

	/**
	 * Binds the view to a moment: null text becomes empty, emoji codes are parsed into m_content,
	 * and a new pre-draw listener re-reads the line count after layout. A stored translation, if
	 * any, is shown instead of the original and sets translate_flag. The position argument is not
	 * used here; the measured state is applied with the earlier pos.
	 */
	public final void setDesc(Moment m_moment,CharSequence text, final PullRefrashListView listView, int position)
	{
		CharSequence desc = text == null ? "" : text;
		this.m_moment = m_moment;
		this.m_pullRefrashLView = listView;
		m_content = ConvMsgUtil.parseMsgFace(m_context, desc, 0, 3, EmojiRes.SMALL_EMOJI_IDS, m_context.getResources().getStringArray(R.array.image_face_arr));
		m_spStr = new SpannableString(m_content);
		new MmsNoLineClickSpan(m_spStr);
		
		
		m_hasMesure = false;
		m_observer = m_descTV.getViewTreeObserver();
		m_observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
		{
			@Override
			public boolean onPreDraw()
			{
				if (!m_hasMesure)
				{

					m_lines = m_descTV.getLineCount();
					
					// No lines yet means layout has not run, so it returns and keeps the listener
					// to try again on the next frame.
					if (0 == m_lines)
					{
						return true;
					}
					m_hasMesure = true;
					
					// Only a view still in DEFAULT picks its own state: more than four lines
					// starts cut as SPREAD; for example, 6 lines gives SPREAD and 3 gives NORMAL.
					if (CollopsibaleState.DEFAULT == m_curState)
					{
						if (DEFAULT_MAX_LINE_COUNT < m_lines)
						{
							m_forceState = CollopsibaleState.SPREAD;
						}
						else
						{
							m_forceState = CollopsibaleState.NORMAL;
						}

						setCollopsibaleState(m_forceState,listView,pos);
						if (m_listener != null)
						{
							m_listener.onCollapsibleStateChanged(m_curState);
						}
					}
					// Removing a listener from an observer that is no longer alive throws, so
					// removal is skipped in that case.
					if (m_observer.isAlive())
					{
						m_observer.removeOnPreDrawListener(this);
					}
				}
				return true;
			}
		});
		
		 if(TextUtils.isEmpty(m_moment.getMsgTranslate())){
	    	//没有翻译
	    	m_descTV.setText(m_spStr);
	    	mTvMomentTranslate.setText(m_context.getString(R.string.STRID_081_078));
	    	translate_flag = 0;
	    }else{
	    	//已经翻译过
	    	m_descTV.setText(m_moment.getMsgTranslate());
	    	mTvMomentTranslate.setText(m_context.getString(R.string.STRID_081_077));
	    	translate_flag = 1;
	    }
		 
	}

	@Override
	public void onClick(View v)
	{
		// Clears the forced flag so requestDescTextView applies the toggled state instead of
		// returning early.
		m_isforceSet = false;
		changeCurState();
		if (m_listener != null)
		{
			m_listener.onCollapsibleStateChanged(m_curState);
		}
		requestDescTextView(pos, m_pullRefrashLView);
	}
	
	/**
	 * Must be called before the toggle button and the long-press copy respond.
	 */
	public void setListener() {
		m_descTV.setOnLongClickListener(this);
		m_optionBtn.setOnClickListener(this);
	}

	public CharSequence getDescText()
	{
		return m_content;
	}

	public void setCollapsible(boolean collapsible)
	{
		m_collapsible = collapsible;
	}

	/**
	 * Applies a state directly and is ignored when not collapsible. It marks the state as forced,
	 * so a later requestDescTextView returns early while the state is unchanged; DEFAULT matches
	 * no branch and leaves the views as they are.
	 */
	public void setCollopsibaleState(CollopsibaleState collopsibaleState, final PullRefrashListView listView,int position)
	{
		if (!m_collapsible)
		{
			return;
		}
		this.m_pullRefrashLView = listView;
		m_isforceSet = true;
		m_forceState = collopsibaleState;
		m_curState = m_forceState;
		pos = position;
		

		if (m_curState == CollopsibaleState.SHRINKUP)
		{
			m_descTV.setMaxLines(Integer.MAX_VALUE);
			m_optionBtn.setVisibility(View.VISIBLE);
			m_optionBtn.setText(m_shrinkup);
		}
		else if (m_curState == CollopsibaleState.SPREAD)
		{
			m_descTV.setMaxLines(DEFAULT_MAX_LINE_COUNT);
			m_optionBtn.setVisibility(View.VISIBLE);
			m_optionBtn.setText(m_spread);

		}
		else if (m_curState == CollopsibaleState.NORMAL)
		{
			m_descTV.setMaxLines(DEFAULT_MAX_LINE_COUNT);
			m_optionBtn.setVisibility(View.GONE);
		}
		
	}
	/**
	 * Re-applies m_curState to the views only when the text is longer than four lines. A forced
	 * state replaces m_curState, and DEFAULT becomes SPREAD. Cutting the text to SPREAD also
	 * scrolls the list to position + 1; for example, position 3 selects row 4.
	 */
	public void requestDescTextView(int position,final PullRefrashListView listView)
	{
		if (m_collapsible && m_lines > DEFAULT_MAX_LINE_COUNT)
		{
			if (m_isforceSet)
			{
				if (m_curState == m_forceState)
				{
					return;
				}
				m_curState = m_forceState;
			}
			if (CollopsibaleState.DEFAULT == m_curState)
			{
				m_curState = CollopsibaleState.SPREAD;
			}

			if (m_curState == CollopsibaleState.SHRINKUP)
			{
				m_descTV.setMaxLines(Integer.MAX_VALUE);
				m_optionBtn.setVisibility(View.VISIBLE);
				m_optionBtn.setText(m_shrinkup);
			}
			else if (m_curState == CollopsibaleState.SPREAD)
			{
				m_descTV.setMaxLines(DEFAULT_MAX_LINE_COUNT);
				m_optionBtn.setVisibility(View.VISIBLE);
				m_optionBtn.setText(m_spread);

				if (listView != null)
				{
					position = position + 1;
					listView.setSelection(position);
				}
			}
		}
	}

	/**
	 * Flips between SHRINKUP and SPREAD; any other state is left as it is, so NORMAL text never
	 * toggles.
	 */
	private void changeCurState()
	{
		if (CollopsibaleState.SHRINKUP != m_curState && CollopsibaleState.SPREAD != m_curState)
		{
			return;
		}

		if (CollopsibaleState.SHRINKUP == m_curState)
		{
			m_curState = CollopsibaleState.SPREAD;
		}
		else
		{
			m_curState = CollopsibaleState.SHRINKUP;
		}
	}

	@Override
	public boolean onLongClick(View v) {
		// Always returns true, which consumes the long press so no click follows it.
		if (longClicked) {
			return true;
		}
		longClicked = true;
		showCopyDialog();

		return true;
	}

	private void showCopyDialog() {

		FreeppAlertDialog.Builder builder = new FreeppAlertDialog.Builder(
				m_context);
		builder.setItems(
				new String[] { m_context.getResources().getString(
						R.string.STRID_067_031) },
				new FreeppDialogInterface.OnClickListener() {
					public void onClick(FreeppDialogInterface dialog, int which) {

						switch (which) {
						case 0:
							// Copies the translation when one is stored, otherwise the parsed
							// original text.
							if (TextUtils.isEmpty(m_moment.getMsgTranslate())) {
								SystemIntent.copyClipboard(m_content.toString());
							} else {
								SystemIntent.copyClipboard(m_moment.getMsgTranslate());
							}

							break;
						}
						dialog.dismiss();
						longClicked = false;

					}
				});

		FreeppAlertDialog alert = builder.create();
		alert.setCanceledOnTouchOutside(true);

		alert.setOnCancelListener(new FreeppDialogInterface.OnCancelListener() {
			public void onCancel(FreeppDialogInterface dialog) {
				longClicked = false;

			}
		});
		alert.show();
	}
}

/*
 * Custom alert dialog built through a fluent Builder. The Builder creates a
 * FreeppDialogContentView with head, content and tail sections and fills them through the title,
 * message, list and button setters. create or show then wraps that view in a Dialog styled
 * freepp_dialog. The buttons, the content view and the cancelable flag are static fields, so they
 * hold what the most recently created Builder set, and the dialog constructor reads them when it
 * runs. Listeners receive the FreeppAlertDialog, not the platform Dialog.
 */
package com.elvefen.faces.android.freeppdialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elvefen.faces.android.R;

public class FreeppAlertDialog implements FreeppDialogInterface {
	/**
	 * Underlying platform dialog; the public methods delegate to it and do nothing when it is
	 * null.
	 */
	private Dialog m_alertDialog;
	/**
	 * Set by the Builder's button setters. getButton returns this static field, so it reflects the
	 * button most recently set by any builder.
	 */
	private static Button m_okButton;
	private static Button m_cancelButton;
	/**
	 * Read only in the constructor, so setCancelable must be called before create or show to take
	 * effect.
	 */
	private static boolean m_cancelable = true;
	/**
	 * Content view made by the latest Builder constructor and attached to each dialog constructed
	 * after it.
	 */
	private static FreeppDialogContentView m_view;

	/**
	 * Instances come only from Builder.create or Builder.show, after the Builder constructor has
	 * set m_view.
	 */
	private FreeppAlertDialog(Context context) {
		m_alertDialog = new Dialog(context, R.style.freepp_dialog);
		m_alertDialog.setCancelable(m_cancelable);
		if (null != m_view) {
			m_alertDialog.setContentView(m_view);
		}
	}

	public void show() {
		if (null != m_alertDialog) {
			m_alertDialog.show();
		}
	}

	@Override
	public void dismiss() {
		if (null != m_alertDialog) {
			m_alertDialog.dismiss();
		}

	}

	public Window getWindow() {
		if (null == m_alertDialog) {
			return null;
		}
		return m_alertDialog.getWindow();
	}

	public void setCanceledOnTouchOutside(boolean cancel) {
		if (null == m_alertDialog) {
			return;
		}
		m_alertDialog.setCanceledOnTouchOutside(cancel);
	}
	
	/**
	 * Wraps the listener so it receives this FreeppAlertDialog rather than the platform
	 * DialogInterface; a null listener is accepted and ignored on dismiss.
	 */
	public void setOnDismissListener(final OnDismissListener listener) {
		if (null == m_alertDialog) {
			return;
		}
		m_alertDialog.setOnDismissListener(new  DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (null != listener) {
					listener.onDismiss(FreeppAlertDialog.this);
				}
			}
		});
	}
	
	public void setOnCancelListener(final OnCancelListener listener){
		if (null == m_alertDialog) {
			return;
		}
		// Same wrapping as the dismiss listener, for the platform cancel event.
		m_alertDialog.setOnCancelListener(new  DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				if (null != listener) {
					listener.onCancel(FreeppAlertDialog.this);
				}
			}
		});
	}
	
	/**
	 * Returns null for any argument other than BUTTON_POSITIVE or BUTTON_NEGATIVE, and also when
	 * the matching button setter was never called.
	 */
	public Button getButton(int whichButton) {
		Button btn = null;
		switch (whichButton) {
		case DialogInterface.BUTTON_POSITIVE://ok
			btn = m_okButton;
			break;
			
		case DialogInterface.BUTTON_NEGATIVE://cancel
			btn = m_cancelButton;
			break;
			
		default:
			break;
		}
		return btn;
	}

	
	/**
	 * Setters can be called in any order before create or show and return this for chaining. Most
	 * return null instead when inflating a layout yields null, which breaks the chain.
	 */
	public static class Builder {
		private Context m_context;
		private FreeppAlertDialog m_freeppAlertDialog;
		private LinearLayout m_head;
		private LinearLayout m_content;
		private LinearLayout m_tail;

		private View m_headView;
		private View m_contentView;
		private View m_tailView;

		public Builder(Context context) {
			m_context = context;
			// Resetting the static flag here makes each new builder start out cancelable, whatever
			// an earlier builder set.
			m_cancelable = true;
			m_view = new FreeppDialogContentView(context);
			m_head = m_view.getHead();
			m_content = m_view.getContent();
			m_tail = m_view.getTail();
		}

		/**
		 * The dialog is created once per builder and later calls return the same instance. Setters
		 * called after create still change the shared content view, but no longer change the
		 * cancelable flag.
		 */
		public FreeppAlertDialog create() {
			if (null == m_freeppAlertDialog) {
				m_freeppAlertDialog = new FreeppAlertDialog(m_context);
			}
			return m_freeppAlertDialog;
		}
		/**
		 * default can be canceled
		 * @param cancelable
		 * @return
		 */
		public Builder setCancelable(boolean cancelable){
			// This is static, so it affects every dialog created after this call until the next
			// Builder is made, not only this builder's dialog.
			m_cancelable = cancelable;
			return this;
		}

		/**
		 * Takes a string resource ID. The head layout is inflated on the first call only and is
		 * shared with the String overload, so the later call's text wins.
		 */
		public Builder setTitle(int title) {
			if (m_headView == null) {
				m_headView = LayoutInflater.from(m_context).inflate(
						R.layout.freeppdialog_head, null);
			}
			
			if (null == m_headView) {
				return null;
			}

			TextView t = (TextView) m_headView
					.findViewById(R.id.tv_freeppdialog_title);
			
			if (null != t) {
				t.setText(title);
			}
			
			// m_headView is added only once, so calling setTitle again just updates the text.
			if (null == m_headView.getParent()) {
				m_head.addView(m_headView);
			}
			m_head.setVisibility(View.VISIBLE);

			return this;
		}

		/**
		 * Same as the resource overload, but takes literal text.
		 */
		public Builder setTitle(String title) {
			if (m_headView == null) {
				m_headView = LayoutInflater.from(m_context).inflate(
						R.layout.freeppdialog_head, null);
			}
			
			if (null == m_headView) {
				return null;
			}

			TextView t = (TextView) m_headView
					.findViewById(R.id.tv_freeppdialog_title);
			
			if (null != t) {
				t.setText(title);
			}
			
			if (null == m_headView.getParent()) {
				m_head.addView(m_headView);
			}
			m_head.setVisibility(View.VISIBLE);

			return this;
		}

		/**
		 * Appends the given view to the content section and shows that section. A null view adds
		 * nothing and returns null. m_contentView tracks only the latest content view; views added
		 * by earlier content setters stay in the section.
		 */
		public Builder setView(View view){
			if (null != m_contentView) {
				m_contentView = null;
			}
			
			m_contentView = view;
			
			if (null == m_contentView) {
				return null;
			}
			
			m_content.addView(m_contentView);
			m_content.setVisibility(View.VISIBLE);
			
			return this;
		}

		/**
		 * Inflates a fresh message layout on every call and appends it, so two setMessage calls
		 * show two messages.
		 */
		public Builder setMessage(Spanned text) {
			if (null != m_contentView) {
				m_contentView = null;
			}
			
			m_contentView = LayoutInflater
					.from(m_context)
					.inflate(R.layout.freeppdialog_content_message, null);
			
			if (null == m_contentView) {
				return null;
			}

			TextView t = (TextView) m_contentView
					.findViewById(R.id.tv_freeppdialog_message);
			
			if (null != t) {
				t.setText(text);
			}
			
			m_content.addView(m_contentView);
			m_content.setVisibility(View.VISIBLE);
			
			return this;
		}

		/**
		 * Same as the Spanned overload, for plain text.
		 */
		public Builder setMessage(String text) {
			if (null != m_contentView) {
				m_contentView = null;
			}
			
			m_contentView = LayoutInflater
					.from(m_context)
					.inflate(R.layout.freeppdialog_content_message, null);
			
			if (null == m_contentView) {
				return null;
			}

			TextView t = (TextView) m_contentView
					.findViewById(R.id.tv_freeppdialog_message);
			
			if (null != t) {
				t.setText(text);
			}
			
			m_content.addView(m_contentView);
			m_content.setVisibility(View.VISIBLE);
			
			return this;
		}

		/**
		 * Same as the other overloads, but takes a string resource ID.
		 */
		public Builder setMessage(int text) {
			if (null != m_contentView) {
				m_contentView = null;
			}
			
			m_contentView = LayoutInflater
					.from(m_context)
					.inflate(R.layout.freeppdialog_content_message, null);
			
			if (null == m_contentView) {
				return null;
			}

			TextView t = (TextView) m_contentView
					.findViewById(R.id.tv_freeppdialog_message);
			
			if (null != t) {
				t.setText(text);
			}
			
			m_content.addView(m_contentView);
			m_content.setVisibility(View.VISIBLE);
			
			return this;
		}

		/**
		 * 
		 * @param typeCount index of the initially selected option
		 * @return
		 */
		public Builder setSingleChoiceItems(CharSequence[] options, int typeCount, final OnClickListener listener){
			if (null != m_contentView) {
				m_contentView = null;
			}
			
			m_contentView = LayoutInflater
					.from(m_context)
					.inflate(R.layout.freeppdialog_content_list, null);
			
			if (null == m_contentView) {
				return null;
			}

			ListView listView = (ListView) m_contentView
					.findViewById(R.id.lVi_freeppdialog_list);
			
			if (null != listView) {
				
				final AlertListAdapter adapter = new AlertListAdapter(m_context, AlertListAdapter.SINGLE);
				adapter.refreshData(options);
				adapter.setSelectCount(typeCount);
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int position, long id) {
						// The adapter is created as SINGLE above, so within this file this check
						// always passes.
						if (AlertListAdapter.SINGLE == adapter.getType()) {
							adapter.setSelectCount(position);
							adapter.notifyDataSetChanged();
						}
						if (listener != null) {
							// m_freeppAlertDialog is read at click time, so the listener gets the
							// dialog made by create or show.
							listener.onClick(m_freeppAlertDialog, position);
						}
					}
				});
			}
			
			m_content.addView(m_contentView);
			m_content.setVisibility(View.VISIBLE);
			
			return this;
		}
		
		/**
		 * Uses a caller-supplied adapter. A click only reports its position to the listener and
		 * leaves the dialog open.
		 */
		public Builder setAdapter(final ListAdapter adapter, final OnClickListener listener){
			if (null != m_contentView) {
				m_contentView = null;
			}
			
			m_contentView = LayoutInflater
					.from(m_context)
					.inflate(R.layout.freeppdialog_content_list, null);
			
			if (null == m_contentView) {
				return null;
			}

			ListView listView = (ListView) m_contentView
					.findViewById(R.id.lVi_freeppdialog_list);
			
			if (null != listView) {
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int position, long id) {
						if (listener != null) {
							listener.onClick(m_freeppAlertDialog, position);
						}
					}
				});
			}
			
			m_content.addView(m_contentView);
			m_content.setVisibility(View.VISIBLE);
			
			return this;
		}
		
		/**
		 * Items come from a string-array resource and are drawn without selection markers.
		 */
		public Builder setItems(int arrayStringId, final OnClickListener listener){
			if (null != m_contentView) {
				m_contentView = null;
			}
			
			m_contentView = LayoutInflater
					.from(m_context)
					.inflate(R.layout.freeppdialog_content_list, null);
			
			if (null == m_contentView) {
				return null;
			}

			ListView listView = (ListView) m_contentView
					.findViewById(R.id.lVi_freeppdialog_list);
			
			if (null != listView) {
				
				final AlertListAdapter adapter = new AlertListAdapter(m_context, AlertListAdapter.NORMAL);
				adapter.refreshData(arrayStringId);
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int position, long id) {
						if (listener != null) {
							listener.onClick(m_freeppAlertDialog, position);
						}
					}
				});
			}
			
			m_content.addView(m_contentView);
			m_content.setVisibility(View.VISIBLE);
			
			return this;
		}
		
		/**
		 * Same as the resource overload, but with an in-memory array; the items must be Strings
		 * because AlertListAdapter casts them.
		 */
		public Builder setItems(CharSequence[] options, final OnClickListener listener){
			if (null != m_contentView) {
				m_contentView = null;
			}
			
			m_contentView = LayoutInflater
					.from(m_context)
					.inflate(R.layout.freeppdialog_content_list, null);
			
			if (null == m_contentView) {
				return null;
			}

			ListView listView = (ListView) m_contentView
					.findViewById(R.id.lVi_freeppdialog_list);
			
			if (null != listView) {
				
				final AlertListAdapter adapter = new AlertListAdapter(m_context, AlertListAdapter.NORMAL);
				adapter.refreshData(options);
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int position, long id) {
						if (listener != null) {
							listener.onClick(m_freeppAlertDialog, position);
						}
					}
				});
			}
			
			m_content.addView(m_contentView);
			m_content.setVisibility(View.VISIBLE);
			
			return this;
		}

		/**
		 * Both buttons live in one tail layout, inflated by whichever button setter runs first.
		 * The first setter attaches the tail; the second finds one child already there and shows
		 * the divider. For example, setNegativeButton followed by setPositiveButton gives both
		 * buttons with a visible divider.
		 */
		public Builder setPositiveButton(int text, final OnClickListener listener){
			if (null == m_tailView) {
				m_tailView = LayoutInflater.from(m_context).inflate(
						R.layout.freeppdialog_tail, null);
			}
			
			if (null == m_tailView) {
				return null;
			}
			
			// Replaces the static m_okButton, so getButton on any dialog now returns this button.
			m_okButton = (Button) m_tailView.findViewById(R.id.btn_freeppdialog_ok);
			
			if (null != m_okButton) {
				m_okButton.setVisibility(View.VISIBLE);
				m_okButton.setText(text);
				m_okButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (null != listener) {
							listener.onClick(m_freeppAlertDialog,
                                    DialogInterface.BUTTON_POSITIVE);
						}
						
						// The dialog is dismissed after the listener returns, so a button click
						// always closes it.
						if (null != m_freeppAlertDialog) {
							m_freeppAlertDialog.dismiss();
						}
					}
				});
			}
			
			// A child count of 0 means no button setter has run for this builder yet; 1 means the
			// shared tail is already attached.
			if (0 == m_tail.getChildCount()) {
				m_tail.addView(m_tailView, 0);
				m_tail.setVisibility(View.VISIBLE);
			}else if(1 == m_tail.getChildCount()) {
				View dv = m_tailView.findViewById(R.id.v_freeppdialog_divide);
				dv.setVisibility(View.VISIBLE);
			}

			return this;
		}

		/**
		 * Mirrors setPositiveButton for BUTTON_NEGATIVE and shares the same tail view and divider
		 * rule.
		 */
		public Builder setNegativeButton(int text, final OnClickListener listener){
			if (null == m_tailView) {
				m_tailView = LayoutInflater.from(m_context).inflate(
						R.layout.freeppdialog_tail, null);
			}
			if (null == m_tailView) {
				return null;
			}
			
			m_cancelButton = (Button) m_tailView.findViewById(R.id.btn_freeppdialog_cancel);
			
			if (null != m_cancelButton) {
				m_cancelButton.setVisibility(View.VISIBLE);
				m_cancelButton.setText(text);
				m_cancelButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (null != listener) {
							listener.onClick(m_freeppAlertDialog,
                                    DialogInterface.BUTTON_NEGATIVE);
						}
						
						if (null != m_freeppAlertDialog) {
							m_freeppAlertDialog.dismiss();
						}
					}
				});
			}
			
			if (0 == m_tail.getChildCount()) {
				m_tail.addView(m_tailView);
				m_tail.setVisibility(View.VISIBLE);
			}else if(1 == m_tail.getChildCount()) {
				View dv = m_tailView.findViewById(R.id.v_freeppdialog_divide);
				dv.setVisibility(View.VISIBLE);
			}

			return this;
		}

		/**
		 * Creates the dialog if create was not called, then shows it. When there is no content
		 * view, it clears the dialog reference and returns null without showing anything.
		 */
		public FreeppAlertDialog show() {
			if (null == m_freeppAlertDialog) {
				m_freeppAlertDialog = new FreeppAlertDialog(m_context);
			}
			if (null == m_view) {
				m_freeppAlertDialog = null;
				return null;
			}
			m_freeppAlertDialog.show();
			return m_freeppAlertDialog;
		}

	}

}

/*
 * Shows a chat input panel with a row of sticker package icons in a horizontal scroll view and a
 * ViewPager whose pages are grids of either the built-in emoji (package SYSTEM_FACE, always first)
 * or one downloaded package's stickers, with one indicator dot per page. The host calls show(),
 * which rebuilds the package list, restores the saved icon position, draws icons and pages, then
 * posts MSG_ICON_LOCATION so the icon row scrolls to the selection; hide() saves that position and
 * hides the fragment. Emoji taps insert text into the hosting MsgListActivity or MassActivity,
 * sticker taps send a sticker message, and a long press followed by a drag shows a popup preview.
 * The pager adapter, the listeners and the redraw methods all share listView, mStickerList and the
 * static mCurrenPage, so the page index and the list contents must describe the same package.
 * Package events arrive through handleMessage after the subscription made in onCreate.
 */
package com.elvefen.faces.android.ui.mms.sticker;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.db.dao.IndexedList;
import com.elvefen.faces.android.entity.Sticker;
import com.elvefen.faces.android.entity.StickerPackage;
import com.elvefen.faces.android.entity.nim.MessageOfSticker;
import com.elvefen.faces.android.manager.impl.StickerManager;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.manager.message.StickerUiMessage;
import com.elvefen.faces.android.manager.nim.MessageManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.mms.EmojiRes;
import com.elvefen.faces.android.ui.mms.MsgListActivity;
import com.elvefen.faces.android.ui.mms.mass.MassActivity;
import com.elvefen.faces.android.ui.mms.widget.StickerGridview;
import com.elvefen.faces.android.ui.mms.widget.StickerView;
import com.elvefen.faces.android.utility.ImageUtil;
import com.elvefen.faces.android.utility.NewFunctions;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.StickerUtil;
import com.elvefen.faces.android.utility.Util;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * onClick serves both the store button and the package icons; handleMessage receives the sticker
 * events this object is subscribed to.
 */
public class EmojiStickerFragment extends Fragment implements android.view.View.OnClickListener,Handler.Callback {
    private static final String TAG = "EmojiStickerFragment";
    private HorizontalScrollView mView;
    private LinearLayout mlayout;
    private ViewPagerAdapter mViewPagerAdapter;
    private ViewPager viewPager;
    private LinearLayout viewpagerIndicator;
    /**
     * Static, so every instance shares it and it survives recreation; every index computed as page
     * times page size plus grid position depends on it matching the pager's shown page.
     */
    private static int mCurrenPage = 0;// 当前页数
    private List<StickerPackage> mStickerPackageInfoList = new ArrayList<StickerPackage>();
    private List<View> listView = new ArrayList<View>();
    private SimpleAdapter mEmojiAdapter;
    /**
     * Stickers of the package now shown; replaced in showSticker and read by instantiateItem, the
     * click, long click and touch listeners, and showStickerView.
     */
    private IndexedList mStickerList = new IndexedList(); // 表情贴图列表
    private StickerPackage mCurrentStickerPackage;
    private UiHandler mHandler = null;
    public static final String SYSTEM_FACE = "system_face";
    /**
     * Index into mStickerPackageInfoList and also the view id given to that package's icon button,
     * which is how onClick turns a clicked view back into a package; persisted under
     * key.save.sticker.pos.
     */
    private int mIconPosition = 0;
    private Context mContext;
    /**
     * Set true by a long press and cleared once the preview is closed; while true, drags move the
     * preview between cells.
     */
    private Boolean isDisplayFace = false;
    /**
     * Grid position of the cell whose preview is showing, or -1 when none is showing.
     */
    private int lastFaceShowPosition = -1;
    /**
     * Stickers per page; with the 4 columns set in showSticker this gives two rows, and
     * showStickerView's left and right column tests assume that layout.
     */
    private static final int STICKER_TOTAL_PAGE = 8;
    /**
     * Emoji per page; each emoji page holds one more cell, the delete icon at position 20, so 21
     * cells fill three rows of 7 columns.
     */
    private static final int EMOJI_TOTAL_PAGE = 20;
    /**
     * Parallel to EmojiRes.EMOJI_IDS: entry i is the text inserted when emoji i is tapped.
     */
    private String[] mEmojiTexts;
    private FaceFocusAnimationPopupWindow faceFocusPopupWindow;
    private ImageButton mStickerStoreButton;
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();
		// Subscribed here and released in onDestroy, so package events reach handleMessage for the
		// fragment's whole life.
		UiEventCenter.subscribe("STICKER_IN_EVENT_CENTER", this);
		List<StickerPackage> stickerPkgs = StickerManager.getInstance().getAllStickerPkg(false);
		// Starts downloads for any package whose stored images are not readable yet, before the
		// panel is first shown.
		handlerAllStickerPkg(stickerPkgs);
		readyData();
		// Created last; show() posts to it, so show() must follow onCreate.
		mHandler = new UiHandler(this);
	}
    
    private void readyData() {
		String[] emojiArr = getResources()
				.getStringArray(R.array.image_face_arr);
		 // Sized by the string array, but only the first EMOJI_IDS.length entries are filled, and
		 // the ids must map onto indexes inside that array.
		 mEmojiTexts = new String[emojiArr.length];
		for (int i = 0; i < EmojiRes.EMOJI_IDS.length; i++) {
			int idIndex = EmojiRes.EMOJI_IDS[i];
			// emoji ids are resource ids; subtracting the first one gives the array index
			mEmojiTexts[i] = emojiArr[idIndex - EmojiRes.EMOJI_IDS[0]];
		}
	}
	
	/**
	 * Holds the fragment weakly so a queued message does not keep it alive; a message arriving
	 * after the fragment is collected is dropped.
	 */
	private static class UiHandler extends Handler {
		WeakReference<EmojiStickerFragment> mActivity;

		UiHandler(EmojiStickerFragment fragment) {
			mActivity = new WeakReference<EmojiStickerFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			EmojiStickerFragment ft = mActivity == null ? null : mActivity
					.get();
			if (ft == null) {
				return;
			}
			super.handleMessage(msg);
			switch (msg.what) {
			case StickerUiMessage.MSG_ICON_LOCATION:
				int itemsize = (int) ft.mContext.getResources().getDimension(R.dimen.sticker_icon_width);
				int storeSize=(int) ft.mContext.getResources().getDimension(R.dimen.sticker_store_btn_width_height);
				// Right edge of the selected icon minus the row width left visible beside the
				// store button; e.g. icon width 100, position 5, row width 500, store 80 gives 600
				// - 420 = 180, so the row scrolls 180 pixels, while a value of 0 or less means the
				// icon is already in view.
				int distance = (ft.mIconPosition + 1) * (itemsize) - (ft.mView.getWidth() - storeSize);
				if (distance > 0) {
					ft.mView.scrollTo(distance, 0);
				}
				if(NewFunctions.isShowNewFuction(4))
				{
					ft.mStickerStoreButton.setBackgroundDrawable(ft.getResources().getDrawable(R.drawable.btn_sticker_add));
				}else
				{
					ft.mStickerStoreButton.setBackgroundDrawable(ft.getResources().getDrawable(R.drawable.btn_sticker_add));
				}
				break;
			}

		}
	}
   
    /**
     * Taps on emoji cells: the global index is page times 20 plus position, e.g. page 2, position
     * 3 gives 43; filler cells are disabled by CustSimpleAdapter and the length check also skips
     * them.
     */
    AdapterView.OnItemClickListener emojiOnItemClickListener =new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The host is chosen by whether MsgListActivity.instance is set; otherwise the
			// activity is cast to MassActivity.
			if (MsgListActivity.instance != null) {
				MsgListActivity activity = (MsgListActivity)getActivity();
				/* judge click item*/
				if (position == EMOJI_TOTAL_PAGE) {
					activity.deleteText();
				} else {
					int pos = mCurrenPage * EMOJI_TOTAL_PAGE + position;
					if (pos < mEmojiTexts.length) {
						activity.handlerEmoji(mEmojiTexts[pos]);
					}
				}
			} else {
				MassActivity activity = (MassActivity)getActivity();
				/* judge click item*/
				if (position == EMOJI_TOTAL_PAGE) {
					activity.deleteText();
				} else {
					int pos = mCurrenPage * EMOJI_TOTAL_PAGE + position;
					if (pos < mEmojiTexts.length) {
						activity.handlerEmoji(mEmojiTexts[pos]);
					}
				}
			}
		}
	};
    
    /**
     * Moves the preview to the cell under the finger while dragging after a long press, and closes
     * it on release or when the finger leaves the range of real stickers.
     */
    View.OnTouchListener stickerOnTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			StickerGridview gridview = (StickerGridview)v;
			int action = event.getActionMasked();
			float x1 = event.getX();
			float y1 = event.getY();
			// pointToPosition returns -1 when the point is between or outside cells.
			int position = gridview.pointToPosition((int) x1, (int) y1);
			if (action == MotionEvent.ACTION_MOVE) {
				int index = mCurrenPage * STICKER_TOTAL_PAGE + position;
				if (isDisplayFace == true && index< mStickerList.size()) {
					// Stops the ViewPager from taking the drag as a page swipe while the preview
					// follows the finger.
					v.getParent().requestDisallowInterceptTouchEvent(true);
					if (position == -1) {
						return false;
					}
					// Staying on the same cell keeps the current popup instead of rebuilding it on
					// every move event.
					if (lastFaceShowPosition == position) {
						return false;
					}
					if (faceFocusPopupWindow != null) {
						faceFocusPopupWindow.hide();
						faceFocusPopupWindow = null;
					}
					showStickerView(gridview, position);
					lastFaceShowPosition = position;

				} else {
					 resetGridViewItemStyle();
				}
			} else if (action == MotionEvent.ACTION_UP) {
				 resetGridViewItemStyle();
			}
			// Always false, so the grid still gets the events it needs to detect clicks and long
			// clicks.
			return false;
		}
	};
    
	/**
	 * sticker gridview listener
	 * */
	AdapterView.OnItemClickListener stickerItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Nothing to send while the package's stickers are not loaded yet.
			if (mStickerList == null || mStickerList.isEmpty()) {
				return;
			}
			int index = mCurrenPage * STICKER_TOTAL_PAGE + position;
			// Stickers are only sent from MsgListActivity; with any other host the tap does
			// nothing.
			if (MsgListActivity.instance != null) {
				MsgListActivity activity = (MsgListActivity)getActivity();
				/* judge click item*/
				if (index < mStickerList.size()) {
					Sticker sticker = (Sticker) mStickerList.get(index);
					 sticker.pkgName = mCurrentStickerPackage.pkgName;
					if (sticker != null) {
						MessageOfSticker msg = MessageOfSticker.buildSendStickerMsg(activity.m_currConvId, sticker,activity.m_currConvId, Util.getCurrentProfileId());
						// Marks the message as a group message when the open conversation is a
						// group.
						msg.setGroup(activity.mIsGroup);
						MessageManager.getInstance().sendMms(msg, "");
						activity.handlerEmoji("");
					}
				}
			}
		}
	};
	
	/**
	 * sticker gridview long click listener
	 * */
	AdapterView.OnItemLongClickListener stickerItemLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			// Same global index as a tap; only real stickers start a preview.
			int index = mCurrenPage * STICKER_TOTAL_PAGE + position;
			if (index < mStickerList.size()) {
				isDisplayFace = true;
				lastFaceShowPosition = position;
				StickerGridview gv = (StickerGridview) parent;
				 showStickerView(gv, position);
				 // Returning true consumes the long press, so no click follows it.
				 return true;
			}
			return false;
		}
	};
	
	/**
	 * Draws the padding cells of an emoji page, whose "emoji" value is 0, as a freshly inflated
	 * item with no image bound and disables them.
	 */
	private class CustSimpleAdapter extends SimpleAdapter {
		public CustSimpleAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (isEnabled(position)) {
				// 如果当前position所代表的item是可以点击的，那么返回正常的view
				return super.getView(position, convertView, parent);
			} else {
				// 当前position所代表的item不可点击，那么返回一个空的view实例作为其view
				return LayoutInflater.from(mContext).inflate(R.layout.mms_list_emoji_item, parent, false);
			}
		}

		@Override
		public boolean isEnabled(int position) {
			// 获取某个元素的值(此时会获取每一个item的map元素)
			@SuppressWarnings("unchecked")
			int number = (Integer) ((Map<String, Object>) getItem(position)).get("emoji");

			if (number == 0) {
				// 如果其中某个item的imgId为0，那么都不可以点击
				return false;
			} else {
				// 非0的imgId的item均可以点击
				return super.isEnabled(position);
			}
		}
	}
	
	private void handlerAllStickerPkg(List<StickerPackage> stickerPkgs) {
		// Null or empty input does nothing.
		if (stickerPkgs == null || stickerPkgs.isEmpty()) {
			return;
		}
		for (int i = 0; i < stickerPkgs.size(); i++) {
			StickerPackage stickerPkg = stickerPkgs.get(i);
			// Packages with any of the three image paths unset are skipped entirely; the rest get
			// a download request when any of the three files is not a readable bitmap.
			if (!TextUtils.isEmpty(stickerPkg.pkgIcon)
					&& !TextUtils.isEmpty(stickerPkg.snapShort)
					&& !TextUtils.isEmpty(stickerPkg.topicImg)) {
				boolean iconBoolean = ImageUtil.isBitmap(stickerPkg.pkgIcon);
				boolean snapshotBoolean = ImageUtil
						.isBitmap(stickerPkg.snapShort);
				boolean topicimgBoolean = ImageUtil
						.isBitmap(stickerPkg.topicImg);
				if (iconBoolean && snapshotBoolean && topicimgBoolean) {
					continue;
				} else {
					StickerManager.getInstance().checkAndDownloadPackageImage(stickerPkg);
				}
			}
		}
	}
	
	/**
	 * An error code of 0 counts as success; the pages are redrawn only when the finished package
	 * is the one now shown.
	 */
	private void handleDownloadStickerPkg(int error, String pkg) {
		String systemResult = String.valueOf(error);
		if (systemResult.equals("0")) {
			if (mCurrentStickerPackage != null) {
				if (mCurrentStickerPackage
						.pkgName.equals(pkg)) {
					showSelectedStickerView(mIconPosition);
				}
			}
		}
	}
	
	/**
	 * 初始化页面上的指示点
	 * @param pageCount
	 */
	private void initViewpagerIndictor(int pageCount) {
		// One dot per page with the first one selected; setNavigationDrable moves the selection
		// later.
		viewpagerIndicator.removeAllViews();
		viewpagerIndicator.setPadding(6,3,6,3);

		LinearLayout.LayoutParams Params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		// Start and end margins exist only from API 17 on, so older devices get dots with no
		// spacing.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			Params.setMarginStart((int) mContext.getResources().getDimension(R.dimen.sticker_indicator_padding));
			Params.setMarginEnd((int) mContext.getResources().getDimension(R.dimen.sticker_indicator_padding));
		}
		for (int i = 0; i < pageCount; i++) {
			ImageView localImageView = new ImageView(mContext);
			localImageView.setLayoutParams(Params);
			if (i == 0) {
				localImageView.setBackgroundResource(R.drawable.indicator_selected);

			} else {
				localImageView.setBackgroundResource(R.drawable.indicator_unselected);

			}
			viewpagerIndicator.addView(localImageView);
		}
	}
	
    /**
     * Must run before show(), hide() or any redraw, since it assigns the views the other methods
     * use.
     */
    private void initView(View container){
        viewPager = (ViewPager) container.findViewById(R.id.pager);
        viewpagerIndicator = (LinearLayout) container.findViewById(R.id.viewpager_indicator);
        mView = (HorizontalScrollView) container.findViewById(R.id.scroll_view);
        mlayout = (LinearLayout) container.findViewById(R.id.icon_layout);
		mStickerStoreButton=(ImageButton) container.findViewById(R.id.sticker_store);
		mStickerStoreButton.setOnClickListener(this);
		mViewPagerAdapter = new ViewPagerAdapter();
		 viewPager.setAdapter(mViewPagerAdapter);
         // Stays for the fragment's life, unlike the listener swapped through
         // setOnPageChangeListener elsewhere.
         viewPager.addOnPageChangeListener(new PageChangeLister());
    }
    
    /**
     * Builds one button per package, followed by a white divider, so the child order in mlayout is
     * icon, divider, icon, divider and so on.
     */
    private void initIcon() {
		mlayout.removeAllViews();
		for (int i = 0; i < mStickerPackageInfoList.size(); i++) {
			final StickerPackage stickerPackage = mStickerPackageInfoList.get(i);
			ImageButton iconButton = new ImageButton(mContext);
			// The id equals the list index; onClick uses it to pick the package and to find every
			// icon again when clearing highlights.
			iconButton.setId(i);
			iconButton.setTag(stickerPackage.pkgName);
			int width = (int) mContext.getResources().getDimension(R.dimen.sticker_icon_width);
			int height = (int) mContext.getResources().getDimension(R.dimen.sticker_icon_height);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
			iconButton.setLayoutParams(params);
			iconButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
			mlayout.addView(iconButton, params);
			View divider = new View(mContext);
			divider.setBackgroundColor(getResources().getColor(R.color.RGB_ffffff));
			int t = (int) mContext.getResources().getDimension(R.dimen.sticker_icon_divider_width);
			LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(t,height);
			iconButton.setLayoutParams(params);
			mlayout.addView(divider, params2);
			/*
			 * check sticker package icon
			 */
			if (stickerPackage.pkgName.equals(SYSTEM_FACE)) {
				iconButton.setImageResource(R.drawable.mms_face_icon);
			} else {
				// Icon fallback order: local file, then the remote URL over a placeholder, then a
				// retrieval request to StickerManager while the placeholder stays.
				if (!TextUtils.isEmpty(stickerPackage.pkgIcon) && new File(stickerPackage.pkgIcon).exists()) {
					ImageUtil.imageLoaderDisplayByPath(TAG, iconButton,stickerPackage.pkgIcon, R.drawable.gallery_image_error);
				} else {
				 //如果本地的图片没有存在   用占位图显示下
					iconButton.setImageResource(R.drawable.sticker_lose);
					if (!TextUtils.isEmpty(stickerPackage.pkgIconUrl)) {
						ImageUtil.imageLoaderDisplayUrl(TAG, iconButton,stickerPackage.pkgIconUrl, R.drawable.gallery_image_error);
					} else {
						StickerManager.getInstance().retriveStickerPkgImage(stickerPackage.pkgName, "icon");
					}
				}
			}

			// The saved selection gets the light grey background, the others white.
			if (i == mIconPosition) {
				iconButton.setBackgroundColor(getResources().getColor(R.color.trgb_fff4f4f4));
			} else {
				iconButton.setBackgroundColor(getResources().getColor(R.color.trgb_ffffffff));
			}
			iconButton.setOnClickListener(this);
		}
		// Trailing space the size of the store button, the same width the icon scroll handler
		// subtracts from the visible row.
		View spaceDivider = new View(mContext);
	   int storeWidthHeight = (int) mContext.getResources().getDimension(R.dimen.sticker_store_btn_width_height); 
	   LinearLayout.LayoutParams storeLayoutParams = new LinearLayout.LayoutParams(storeWidthHeight,storeWidthHeight);
	   spaceDivider.setLayoutParams(storeLayoutParams);
	   mlayout.addView(spaceDivider, storeLayoutParams);
	}
    
    /**
     * iconPosition must be a valid index in mStickerPackageInfoList; callers clamp or take it from
     * an icon id.
     */
    private void showSelectedStickerView(int iconPosition) {
		mCurrentStickerPackage = mStickerPackageInfoList.get(iconPosition);
		if (mCurrentStickerPackage.pkgName.equals(SYSTEM_FACE)) {
			listView.clear();
			viewPager.removeAllViews();
			int[] emoji_ids = EmojiRes.EMOJI_IDS;
			int mCount = emoji_ids.length;
			// Rounds up; e.g. 95 emoji make 5 pages, the last holding 15 emoji, 5 zero cells and
			// the delete icon.
			int pageCount = mCount % EMOJI_TOTAL_PAGE == 0 ? mCount
					/ EMOJI_TOTAL_PAGE : (mCount / EMOJI_TOTAL_PAGE) + 1;
			initViewpagerIndictor(pageCount);
			for (int i = 0; i < pageCount; i++) {
				ArrayList<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
				for (int j = 0; j < EMOJI_TOTAL_PAGE; j++) {
					Map<String, Object> map = new HashMap<String, Object>();
					int index = i * EMOJI_TOTAL_PAGE + j;
					if (index < mCount) {
						map.put("emoji", emoji_ids[index]);
						listItems.add(map);
					}
				}
				int validItemCount = listItems.size();
				if (validItemCount < EMOJI_TOTAL_PAGE) {
					for (int k = 0; k < EMOJI_TOTAL_PAGE - validItemCount; k++) {
						Map<String, Object> map = new HashMap<String, Object>();
						// A value of 0 marks filler cells, which CustSimpleAdapter draws empty and
						// disables.
						map.put("emoji", 0);
						listItems.add(map);
					}
				}
				// 添加最后删除图标
				if (listItems.size() == EMOJI_TOTAL_PAGE) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("emoji", R.drawable.message_detail_toolbar_btn_emoji_delete_n);
					listItems.add(map);
				}

				RelativeLayout headLayout = new RelativeLayout(mContext);
				StickerGridview gridview = new StickerGridview(mContext);
				gridview.setNumColumns(7);
				gridview.setPadding(12, 0, 12, 0);
				gridview.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
				gridview.setSelector(new ColorDrawable(0));//隐藏选中网格背景色

				// Each page gets its own adapter; the field keeps only the last one built.
				mEmojiAdapter = new CustSimpleAdapter(mContext, listItems,
						R.layout.mms_list_emoji_item, new String[] { "emoji" },
						new int[] { R.id.img_one_emoji });

				gridview.setAdapter(mEmojiAdapter);
				gridview.setOnItemClickListener(emojiOnItemClickListener);

				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.CENTER_IN_PARENT);
				headLayout.addView(gridview, params);
				listView.add(headLayout);
			}

		} else {
			// Sticker pages are built empty here; their adapters are bound in instantiateItem.
			showSticker();
		}
		 // Must follow the rebuild of listView so the adapter drops the old pages and recreates
		 // them from the new list.
		 mViewPagerAdapter.notifyDataSetChanged();
		if (mCurrenPage > listView.size() - 1) {
			mCurrenPage = 0;
		}
		Print.d(TAG, "mCurrenPage = " + mCurrenPage);
		 // mCurrenPage is static and is kept across calls, so the pager goes back to the last
		 // viewed page. Callers reset it to 0 when switching packages, and it is reset above when
		 // it points past the pages of the package shown.
		 viewPager.setCurrentItem(mCurrenPage);
		 setNavigationDrable(mCurrenPage);
		 // Installed only after setCurrentItem, so the jump above is not reported through it;
		 // onClick and show clear it with null before calling this method.
		 viewPager.setOnPageChangeListener(new PageChangeLister());
	}
    
    /**
     * Loads the current package's stickers and builds one empty 4-column grid page per 8 stickers;
     * e.g. 13 stickers make 2 pages.
     */
    private void showSticker() {
		mStickerList = StickerManager.getInstance().getStickerListByStickerPkg(mCurrentStickerPackage.pkgName);
		int pageTotalCount = mStickerList.size();
		int pageCount = pageTotalCount % STICKER_TOTAL_PAGE == 0 ? pageTotalCount / STICKER_TOTAL_PAGE : (pageTotalCount / STICKER_TOTAL_PAGE) + 1;
		initViewpagerIndictor(pageCount);
		// A package with no stickers stored yet gets zero pages and a request to StickerManager to
		// fetch it.
		if (pageTotalCount == 0) {
			StickerManager.getInstance().getStickerPkg(mCurrentStickerPackage.pkgName);
		}
		listView.clear();
		viewPager.removeAllViews();
		for (int i = 0; i < pageCount; i++) {
			RelativeLayout headLayout = new RelativeLayout(mContext);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			StickerGridview gridview = new StickerGridview(mContext);
			gridview.setSelector(new ColorDrawable(0));//隐藏选中网格背景色
			gridview.setNumColumns(4);
			int paddingWidth = (int) mContext.getResources().getDimension(R.dimen.sticker_viewpager_right);
			gridview.setPadding(paddingWidth, 0, paddingWidth, 0);
			int gridViewSpace = (int) mContext.getResources().getDimension(R.dimen.sticker_gridview_spacing);
			gridview.setHorizontalSpacing(gridViewSpace);
			gridview.setVerticalSpacing(gridViewSpace);
			// Column width is a fixed pixel value, while padding and spacing come from dimension
			// resources.
			gridview.setColumnWidth(150);
			headLayout.addView(gridview, params);
			listView.add(headLayout);
		}
	}
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
    	View mContainer = inflater.inflate(R.layout.fragment_emojisticker_container, container, false);
        // A null inflate result falls back to the default view, and initView is skipped.
        if (mContainer != null) {
            initView(mContainer);
        } else {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        return mContainer;
    }

    class PageChangeLister extends ViewPager.SimpleOnPageChangeListener {
        @Override
        public void onPageSelected(int arg0) {
            Print.d(TAG, "onPageSelected postion = " + arg0);
            // Keeps the static page index in step with the pager so click and touch indexes point
            // into the right slice of the lists.
            mCurrenPage = arg0;
            setNavigationDrable(arg0);
        }
    }

    /**
     * Serves the views in listView as pages; the pages are the views themselves.
     */
    class ViewPagerAdapter extends PagerAdapter {
        private int mChildCount = 0;

        @Override
        public void notifyDataSetChanged() {
            // Captures the page count so that many following getItemPosition calls report
            // POSITION_NONE.
            mChildCount = getCount();
            super.notifyDataSetChanged();
        }

        @Override
        public int getItemPosition(Object object) {
            // force the pager to recreate every page after a data change
            if (mChildCount > 0) {
                // The counter falls per call, not per page, so after getCount calls the default
                // answer returns.
                mChildCount--;
                return POSITION_NONE;
            }
            return super.getItemPosition(object);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // listView may already have been cleared or shrunk by a redraw before old pages are
            // destroyed.
            if (position < listView.size()) {
                ((ViewPager) container).removeView(listView.get(position));
            }
        }

        @Override
        public int getCount() {
            return listView.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View page = listView.get(position);
            // Emoji pages already carry their adapter from showSelectedStickerView; sticker pages
            // get theirs here each time they are created.
            if (!mCurrentStickerPackage.pkgName.equals(SYSTEM_FACE)) {
                StickerGridview gridview = (StickerGridview) ((RelativeLayout) page).getChildAt(0);
                StickerAdapter adapter = new StickerAdapter(mContext);
                IndexedList pageStickers = new IndexedList();
                for (int i = 0; i < STICKER_TOTAL_PAGE; i++) {
                    // Page 1 of 13 stickers takes indexes 8 to 12 and then gets 3 blank Sticker
                    // objects, so every page has exactly 8 cells.
                    int index = position * STICKER_TOTAL_PAGE + i;
                    if (index < mStickerList.size()) {
                        pageStickers.add(mStickerList.get(index));
                    }
                }
                int size = pageStickers.size();
                if (size < STICKER_TOTAL_PAGE) {
                    for (int i = 0; i < STICKER_TOTAL_PAGE - size; i++) {
                        pageStickers.add(new Sticker());
                    }
                }
                adapter.setData(pageStickers);
                gridview.setAdapter(adapter);
                gridview.setOnItemClickListener(stickerItemClickListener);
                gridview.setOnItemLongClickListener(stickerItemLongClickListener);
                gridview.setOnTouchListener(stickerOnTouchListener);
            }
            ((ViewPager) container).addView(page, 0);
            return page;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return object == view;
        }
    }
    
    /**
     * GridView item reset style
     * 
     * */
    private void resetGridViewItemStyle() {
		// Flags are only cleared when a popup exists, so calling this with no preview open changes
		// nothing.
		if (faceFocusPopupWindow != null) {
			faceFocusPopupWindow.hide();
			faceFocusPopupWindow = null;
			isDisplayFace = false;
			lastFaceShowPosition = -1;
		}
	}
   
    private void showStickerView(GridView gridview, int position) {
		// Takes the grid's child at the given position as the view the popup is anchored to.
		StickerView ivBase = StickerView.class.cast(gridview.getChildAt(position));
		int index = mCurrenPage * STICKER_TOTAL_PAGE + position;
		if (index <  mStickerList.size()) {
			Sticker sticker = (Sticker) mStickerList.get(index);
			String path = sticker.stickerPath;
			int isAni = 0;
			// A path ending in "ani" marks an animated sticker and is passed on as 1.
			if (path.endsWith("ani")) {
				isAni = 1;
			}
			Drawable imgDrawable = StickerUtil.loadSticker(path);
			int animationDirection;
			// With 4 columns, positions 0 and 4 form the left column and 3 and 7 the right one;
			// the rest get the middle direction.
			if (position == 0 || position == 4) {
				// 左边
				animationDirection = 0;
			} else if (position == 3 || position == 7) {
				// 右边
				animationDirection = 2;
			} else {
				// 中间
				animationDirection = 1;
			}
			faceFocusPopupWindow = new FaceFocusAnimationPopupWindow(mContext, ivBase, imgDrawable, isAni, animationDirection);
			faceFocusPopupWindow.showing();
		}
	}

    /**
     * Marks the dot at current as selected and all others unselected; a value beyond the dot count
     * leaves none selected.
     */
    private void setNavigationDrable(int current) {
        int childCount = viewpagerIndicator.getChildCount();
        for (int i = 0; i < childCount; i++) {
            if (current != i) {
            	((ImageView) viewpagerIndicator.getChildAt(i)).setBackgroundResource(R.drawable.indicator_unselected);
            } else {
            	((ImageView) viewpagerIndicator.getChildAt(i)).setBackgroundResource(R.drawable.indicator_selected);
            }
        }
    }
    
    @Override
    public void onClick(View v) {
    	int position=v.getId();
		// The store button clears new-function flag 4 and opens the store; any other clicked view
		// is a package icon whose id is its index.
		if (v.getId() == R.id.sticker_store) {
			// 跳转表情商城页面
			NewFunctions.hideNewFunction(4);
			Intent stickerStoreIntent = new Intent(mContext,StickerStoreActivity.class);
			mContext.startActivity(stickerStoreIntent);
		} else {
			mIconPosition = position;
			// A new package always opens on its first page, and clearing the listener keeps the
			// redraw from reporting page changes.
			mCurrenPage = 0;
			viewPager.setOnPageChangeListener(null);
			showSelectedStickerView(position);
			// Finds icons by their index ids and resets all of them before highlighting the
			// clicked one.
			for(int i=0; i<mStickerPackageInfoList.size(); i++){
				View clearView = mlayout.findViewById(i);
				clearView.setBackgroundColor(getResources().getColor(R.color.white));
			}
			v.setBackgroundColor(getResources().getColor(R.color.trgb_ffd5d5d5));
		}
	}
	
    public void hide() {
		// Saves the icon position before hiding, so the next show() reopens the same package.
		tidyData();
		FragmentTransaction ft = ((FragmentActivity) mContext).getSupportFragmentManager().beginTransaction();
		ft.hide(EmojiStickerFragment.this);
		// Allows the hide to commit even after the activity has saved its state.
		ft.commitAllowingStateLoss();
	}
	
    public void show() {
		// The package list is rebuilt on every show, so packages downloaded in between appear.
		getStickerpkg();
		mIconPosition = Freepp.getConfig().getInt("key.save.sticker.pos", 0);
		// A saved position past the end, e.g. after packages were removed, falls back to the emoji
		// page; otherwise mCurrenPage keeps the page last viewed.
		if (mIconPosition > mStickerPackageInfoList.size() - 1) {
			mIconPosition = 0;
			mCurrenPage = 0;
		}
		initIcon();
		viewPager.setOnPageChangeListener(null);
		showSelectedStickerView(mIconPosition);
		// Posted rather than run at once, so the row is scrolled after the icons just added have
		// been laid out.
		mHandler.sendEmptyMessage(StickerUiMessage.MSG_ICON_LOCATION);
		FragmentTransaction ft = ((FragmentActivity) mContext).getSupportFragmentManager().beginTransaction();
		ft.show(EmojiStickerFragment.this);
		ft.commitAllowingStateLoss();
	}
		
    private void tidyData() {
		Freepp.getConfig().put("key.save.sticker.pos", mIconPosition);
	}
	
    /**
     * get user's sticker package
     * */
    private void getStickerpkg() {
		// Index 0 is always the emoji package, followed by whatever StickerManager reports as
		// downloaded; a null list leaves only the emoji package.
		mStickerPackageInfoList.clear();
		int SYSTEM_FACE_COUNT = 1;
		StickerPackage stickerPackage = null;
		for (int i = 0; i < SYSTEM_FACE_COUNT; i++) {
			stickerPackage = new StickerPackage(SYSTEM_FACE);
			mStickerPackageInfoList.add(stickerPackage);
		}
		List<StickerPackage> downloadStickerPackageList = StickerManager.getInstance().getAllDownloadStickerPkg();
		if(downloadStickerPackageList != null) {
			mStickerPackageInfoList.addAll(downloadStickerPackageList);
		} 
    }
	
    @Override
    public void onDestroy() {
    	super.onDestroy();
        UiEventCenter.unSubscribe("STICKER_IN_EVENT_CENTER", this);
        // Saves the position as hide() does, so it persists even when the fragment is destroyed
        // while shown.
        tidyData();
        Print.d(TAG, "sticker fragment execute ondestroy method");
    }
    
    @Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
			case StickerUiMessage.MSG_GET_STICKER_PKG_LIST:
				if (msg.arg1 != -1) {
					List<StickerPackage> stickerPkgs = StickerManager.getInstance().getAllStickerPkg(false);
					handlerAllStickerPkg(stickerPkgs);
				}
				break;
			case StickerUiMessage.MSG_STICKER_PKG_DOWALOAD:
				handleDownloadStickerPkg(msg.arg1, msg.obj.toString());
				break;
			case StickerUiMessage.MSG_GET_STICKER_URL:
				if (msg.arg1 == 100) {
					initIcon();
				}
		}
        return false;
	}
}

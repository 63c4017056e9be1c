/*
 * Shows an emoji-and-sticker picker as a hideable fragment inside MsgListActivity: a row of
 * package icons, a ViewPager of grid pages for the selected package, and a row of page indicator
 * dots. show() reloads the package list (built-in emoji set first, then downloaded packages),
 * restores the saved package index, rebuilds icons and pages, and posts a handler message that
 * scrolls the icon bar; hide() and onDestroy save that index. Emoji pages hold 20 emojis plus a
 * delete cell and pass text to the activity, while sticker pages hold 8 stickers each, bound in
 * instantiateItem, and send a sticker message through MmsManager on tap. Long-pressing a sticker
 * opens a preview popup that the touch listener moves with the finger and closes on release. The
 * current page lives in a static field read by the listeners, so a cell maps to a list index as
 * page * page size + cell position.
 */
package com.quarovex.freeppmobile.android.ui.mms.sticker;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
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

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.db.dao.IndexedList;
import com.quarovex.freeppmobile.android.entity.MsgOfSticker;
import com.quarovex.freeppmobile.android.entity.Sticker;
import com.quarovex.freeppmobile.android.entity.StickerPackage;
import com.quarovex.freeppmobile.android.manager.impl.MmsManager;
import com.quarovex.freeppmobile.android.manager.impl.StickerManager;
import com.quarovex.freeppmobile.android.system.Freepp;
import com.quarovex.freeppmobile.android.ui.mms.EmojiRes;
import com.quarovex.freeppmobile.android.ui.mms.MsgListActivity;
import com.quarovex.freeppmobile.android.ui.mms.widget.StickerGridview;
import com.quarovex.freeppmobile.android.ui.mms.widget.StickerView;
import com.quarovex.freeppmobile.android.utility.AnalyticsUtil;
import com.quarovex.freeppmobile.android.utility.ImageUtil;
import com.quarovex.freeppmobile.android.utility.NewFunctions;
import com.quarovex.freeppmobile.android.utility.Print;
import com.quarovex.freeppmobile.android.utility.StickerUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Both the sticker store button and each package icon use this fragment as click listener; onClick
 * tells them apart by view id.
 */
public class EmojiStickerFragment extends Fragment implements View.OnClickListener {

	private static final String TAG = EmojiStickerFragment.class
			.getSimpleName();

	/**
	 * Package name of the built-in emoji set; getStickerpkg always puts a package with this name
	 * at index 0, and its pages are built from EmojiRes rather than from StickerManager.
	 */
	public static final String SYSTEM_FACE = "system_face";
	/**
	 * Stickers per pager page, a 4-column grid of two rows; page p, cell c maps to sticker index p
	 * * 8 + c.
	 */
	private static final int stickerTotalPage = 8;
	/**
	 * Emojis per pager page before the delete cell; page p, cell c maps to mEmojiTexts index p *
	 * 20 + c, matching the literal 20 used when the emoji pages are built.
	 */
	private static final int emojiTotalPage = 20;
	
	/**
	 * Static, so the current page is shared by every instance and survives recreation of the
	 * fragment. show() resets it when the saved icon position is out of range, and
	 * showSelectedStickerView resets it when it points past the pages of the selected package.
	 */
	private static int mCurrenPage = 0;

	private LinearLayout mlayout;
	/**
	 * Packages in icon-bar order, rebuilt by getStickerpkg; an icon button's view id is its index
	 * here.
	 */
	private List<StickerPackage> mStickerPackageInfoList = new ArrayList<StickerPackage>();
	private LinearLayout viewpagerIndicator;
	private HorizontalScrollView mView;
	private ImageButton mStickerStoreButton;

	private ViewPagerAdapter mViewPagerAdapter;
	/**
	 * One root RelativeLayout per pager page, each holding a single StickerGridview; the pager
	 * adapter serves pages straight from this list.
	 */
	private List<View> listView = new ArrayList<View>();
	private SimpleAdapter mEmojiAdapter;
	private Context mContext;

	private ViewPager viewPager;

	/**
	 * Stickers of the selected non-emoji package, replaced by showSticker; the click, long-click
	 * and touch listeners index it by page and cell.
	 */
	private IndexedList mStickerList = new IndexedList();

	private UiHandler mHandler = null;

	/**
	 * Emoji text for each entry of EmojiRes.EMOJI_IDS, in the same order, filled by readyData.
	 */
	private String[] mEmojiTexts;

	/**
	 * Index of the selected package in mStickerPackageInfoList; persisted under
	 * key.save.sticker.pos by tidyData and read back in show().
	 */
	private int mIconPosition = 0;

	private FaceFocusAnimationPopupWindow faceFocusPopupWindow;
	/**
	 * True from a long press on a real sticker until resetGridViewItemStyle clears it; while true,
	 * finger moves swap the preview popup between cells.
	 */
	private Boolean isDisplayFace = false;
	/**
	 * Grid cell whose preview is showing, or -1; compared on each move so the popup is rebuilt
	 * only when the finger reaches another cell.
	 */
	private int lastFaceShowPosition = -1;
	/**
	 * Package whose pages are built; instantiateItem checks its name to decide whether a page
	 * needs a sticker adapter.
	 */
	private StickerPackage mCurrentStickerPackage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The hosting activity serves as context for views and resources and for the fragment
		// transactions in show() and hide(), which cast it to FragmentActivity.
		mContext = getActivity();

		// Covers every known package, not only downloaded ones, asking StickerManager to fetch
		// images for any package whose icon, snapshot or topic image is missing or not readable as
		// a bitmap.
		handlerAllStickerPkg(StickerManager.getInstances().getAllStickerPkg());

		readyData();

		mHandler = new UiHandler(this);

	}

	/**
	 * Finds each emoji's text by the offset of its drawable id from R.drawable.mms_face_01, so
	 * image_face_arr must be ordered like those drawable ids and be longer than the largest
	 * offset. For example, an id two above mms_face_01 takes temp[2]. Entries of mEmojiTexts past
	 * EMOJI_IDS.length stay null.
	 */
	private void readyData() {
		String[] temp = getResources().getStringArray(R.array.image_face_arr);

		mEmojiTexts = new String[temp.length];

		int baseResId = R.drawable.mms_face_01;
		for (int i = 0; i < EmojiRes.EMOJI_IDS.length; i++) {
			mEmojiTexts[i] = temp[EmojiRes.EMOJI_IDS[i] - baseResId];
		}
	}

	/**
	 * Does nothing on a null or empty list. Both branches can end in checkAndDownloadPackageImage;
	 * the request is skipped only when all three paths are set and ImageUtil.isBitmap accepts each
	 * one.
	 */
	private void handlerAllStickerPkg(List<StickerPackage> allPkgs) {
		if (allPkgs == null || allPkgs.isEmpty())
			return;

		for (int i = 0; i < allPkgs.size(); i++) {
			StickerPackage sp = allPkgs.get(i);

			if (!TextUtils.isEmpty(sp.pkgIcon)
					&& !TextUtils.isEmpty(sp.snapShort)
					&& !TextUtils.isEmpty(sp.topicImg)) {
				boolean snapBitmap = ImageUtil.isBitmap(sp.pkgIcon);
				boolean iconBitmap = ImageUtil.isBitmap(sp.snapShort);
				boolean topicBitmap = ImageUtil.isBitmap(sp.topicImg);

				if(!snapBitmap || !iconBitmap || !topicBitmap){
					// ignore it and request again
					StickerManager.getInstances().checkAndDownloadPackageImage(sp);
				}
			} else {
				StickerManager.getInstances().checkAndDownloadPackageImage(sp);
			}
		}
	}


    /**
     * Rebuilds the dot row with indictorCount dots, the first marked selected; setNavigationDrable
     * later moves the mark. A count of zero leaves the row empty.
     */
    private void initViewpagerIndictor(int indictorCount) {
        viewpagerIndicator.removeAllViews();
        viewpagerIndicator.setPadding(6, 3, 6, 3);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        params.leftMargin = (int) mContext.getResources().getDimension(
                R.dimen.sticker_indicator_padding);
        params.rightMargin = (int) mContext.getResources().getDimension(
                R.dimen.sticker_indicator_padding);
        for (int i = 0; i < indictorCount; i++) {
            ImageView unSelectIndicator = new ImageView(mContext);
            unSelectIndicator.setLayoutParams(params);
            if (i == 0) {
                unSelectIndicator
                        .setBackgroundResource(R.drawable.indicator_selected);
            } else {
                unSelectIndicator
                        .setBackgroundResource(R.drawable.indicator_unselected);
            }
            viewpagerIndicator.addView(unSelectIndicator);
        }
    }
	
	/**
	 * Must run before show(), since show(), the click handler and UiHandler use the pager,
	 * indicator row, icon layout, scroll view and store button found here.
	 */
	private void initView(View view) {
		viewPager = (ViewPager) view.findViewById(R.id.pager);
		viewpagerIndicator = (LinearLayout) view.findViewById(R.id.viewpager_indicator);
        mView = (HorizontalScrollView) view.findViewById(R.id.scroll_view);
        mlayout = (LinearLayout) view.findViewById(R.id.icon_layout);

        mStickerStoreButton = (ImageButton)view.findViewById(R.id.sticker_store);
        mStickerStoreButton.setOnClickListener(this);
        mViewPagerAdapter = new ViewPagerAdapter();
        viewPager.setAdapter(mViewPagerAdapter);
        
        viewPager.setOnPageChangeListener(new PageChangeLister());
	}

	/**
	 * Adds one ImageButton per package with its list index as view id, so onClick can pass the id
	 * straight to showSelectedStickerView. Package icons load from the file path in pkgIcon,
	 * falling back to sticker_lose when no drawable can be made from it; the button at
	 * mIconPosition gets the white background, the rest a transparent one.
	 */
	private void initIcon() {
		mlayout.removeAllViews();

        for (int i = 0; i < mStickerPackageInfoList.size(); i++) {
            ImageButton mButton = new ImageButton(mContext);
            mButton.setId(i);
            if (mStickerPackageInfoList.get(i).pkgName
                    .equals(SYSTEM_FACE)) {
            	mButton.setImageResource(R.drawable.mms_face_icon);
            } else {
            	Drawable drawable = Drawable.createFromPath(mStickerPackageInfoList.get(i).pkgIcon);

            	if(drawable != null)
            		mButton.setImageDrawable(drawable);
            	else
            		mButton.setImageResource(R.drawable.sticker_lose);
            }

            if (i == mIconPosition)
                mButton.setBackgroundColor(getResources().getColor(
                        R.color.trgb_ffffffff));
            else
                mButton.setBackgroundColor(getResources().getColor(
                        R.color.trgb_00000000));

            mButton.setOnClickListener(this);
            
            int iconWidth = (int) mContext.getResources().getDimension(
                    R.dimen.sticker_icon_width);
            int iconHeight = (int) mContext.getResources().getDimension(
                    R.dimen.sticker_icon_height);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(iconWidth, iconHeight);
            mButton.setLayoutParams(params);
            mButton.setScaleType(ImageView.ScaleType.FIT_XY);
            mlayout.addView(mButton, params);
        }
        // Trailing spacer as wide as the sticker store button, the same width UiHandler subtracts
        // from the visible icon bar when scrolling, so the last icon can be scrolled clear of that
        // width.
        View fillView = new View(mContext);
        int iconWidthHeight = (int) mContext.getResources().getDimension(
                R.dimen.sticker_store_btn_width_height);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(iconWidthHeight, iconWidthHeight);
        fillView.setLayoutParams(params);
        mlayout.addView(fillView, params);
    }

	/**
	 * Rebuilds the pager pages for the package at postion and records it as
	 * mCurrentStickerPackage. The emoji set gets complete grids here; other packages go through
	 * showSticker, whose grids get adapters only when the pager instantiates each page.
	 */
	private void showSelectedStickerView(int postion) {
		StickerPackage stickerPackageInfo = mStickerPackageInfoList
				.get(postion);
		mCurrentStickerPackage = stickerPackageInfo;
		if (stickerPackageInfo.pkgName.equals(SYSTEM_FACE)) {
			listView.clear();
			viewPager.removeAllViews();
			int[] enojieArray = EmojiRes.EMOJI_IDS;
			int emojiLength = enojieArray.length;
			int mIndictorCount;
			// Rounds up to whole pages of 20: with 45 emojis, 45 / 20 = 2 and the remainder 5 adds
			// a page, giving 3.
			if (emojiLength % 20 == 0) {
				mIndictorCount = emojiLength / 20;
			} else {
				mIndictorCount = emojiLength / 20 + 1;
			}
			initViewpagerIndictor(mIndictorCount);
			for (int i = 0; i < mIndictorCount; i++) {
				ArrayList<Map<String, Integer>> allEmojis = new ArrayList<Map<String, Integer>>();
				for (int j = 0; j < 20; j++) {
					Map<String, Integer> oneEmoji = new HashMap<String, Integer>();
					if (i * 20 + j < emojiLength) {
						oneEmoji.put("emoji", enojieArray[i * 20 + j]);
						allEmojis.add(oneEmoji);
					}
				}
				// A short last page is padded with emoji value 0 so every page has 20 cells before
				// the delete cell; CustSimpleAdapter disables and blanks those cells. In the
				// 45-emoji example page 2 gets 5 emojis and 15 blanks.
				int size = allEmojis.size();
				if (size < 20) {
					for (int k = 0; k < 20 - size; k++) {
						Map<String, Integer> oneEmoji = new HashMap<String, Integer>();
						oneEmoji.put("emoji", 0);
						allEmojis.add(oneEmoji);
					}
				}
				// The clear button becomes cell 20, the 21st, filling three rows of the 7-column
				// grid; emojiOnItemClickListener treats position 20 as delete.
				if (allEmojis.size() == 20) {
					Map<String, Integer> oneEmoji = new HashMap<String, Integer>();
					oneEmoji.put("emoji", R.drawable.btn_emoji_clear);
					allEmojis.add(oneEmoji);
				}
				RelativeLayout relativeLayout = new RelativeLayout(mContext);
				StickerGridview stickerGrid = new StickerGridview(mContext);
				stickerGrid.setNumColumns(7);
				stickerGrid.setPadding(12, 0, 12, 0);
				stickerGrid
						.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
				stickerGrid.setSelector(new ColorDrawable(0));
				mEmojiAdapter = new CustSimpleAdapter(mContext,
						allEmojis, R.layout.mms_list_emoji_item,
						new String[] { "emoji" },
						new int[] { R.id.img_one_emoji });
				stickerGrid.setAdapter(mEmojiAdapter);

				stickerGrid
						.setOnItemClickListener(emojiOnItemClickListener);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.CENTER_IN_PARENT); // 居中显示
				relativeLayout.addView(stickerGrid, params);
				listView.add(relativeLayout);
			}
		} else {
			showSticker();
		}

		// 设置adapter
		mViewPagerAdapter.notifyDataSetChanged();
		// Clamps the shared page to the new page count; with zero pages listView.size() - 1 is -1,
		// so any page resets to 0. Callers detach PageChangeLister before calling here and it is
		// attached again only after the page is restored, so pager callbacks during the rebuild do
		// not reach mCurrenPage.
		if (mCurrenPage > listView.size() - 1) {
			mCurrenPage = 0;
		}
		Print.d(TAG, "mCurrenPage = "+mCurrenPage);
		
		viewPager.setCurrentItem(mCurrenPage);
        setNavigationDrable(mCurrenPage);

		// 设置监听
		viewPager.setOnPageChangeListener(new PageChangeLister());
	}

	/**
	 * Loads the current package's stickers and creates ceil(n / 8) empty 4-column grid pages: 13
	 * stickers give 13 / 8 = 1 plus one page for the remainder, 2 pages. An empty package gives no
	 * pages and no dots. Requires mCurrentStickerPackage, which showSelectedStickerView sets
	 * first.
	 */
	private void showSticker() {
		
		mStickerList = StickerManager.getInstances().getStickerListByStickerPkg(
				mCurrentStickerPackage.pkgName);
		int stickrSize = mStickerList.size();
		int mIndictorCount;
		if (stickrSize % 8 == 0) {
			mIndictorCount = stickrSize / 8;
		} else {
			mIndictorCount = stickrSize / 8 + 1;
		}

		initViewpagerIndictor(mIndictorCount);

		listView.clear();
		viewPager.removeAllViews();
		for (int i = 0; i < mIndictorCount; i++) {
			RelativeLayout relativeLayout = new RelativeLayout(mContext);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT); // 居中显示

			StickerGridview stickerGrid = new StickerGridview(mContext);
			stickerGrid.setSelector(new ColorDrawable(0));
			stickerGrid.setNumColumns(4);
			int padding = (int) mContext.getResources().getDimension(
					R.dimen.sticker_viewpager_right);
			stickerGrid.setPadding(padding, 0, padding, 0);
			int spacing = (int) mContext.getResources().getDimension(
					R.dimen.sticker_gridview_spacing);
			stickerGrid.setHorizontalSpacing(spacing);
			stickerGrid.setVerticalSpacing(spacing);
			stickerGrid.setColumnWidth(150);
			relativeLayout.addView(stickerGrid, params);
			listView.add(relativeLayout);

		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_emojisticker_container,
				container, false);
		if (view != null) {
			initView(view);
		} else {
			view = super.onCreateView(inflater, container, savedInstanceState);
		}
		return view;
	}

	/**
	 * Closes the preview popup and clears the long-press state; when no popup exists it does
	 * nothing, so isDisplayFace is only reset here while a popup is open.
	 */
	private void resetGridViewItemStyle() {
		if (faceFocusPopupWindow != null) {
			faceFocusPopupWindow.hide();
			faceFocusPopupWindow = null;
			isDisplayFace = false;
			lastFaceShowPosition = -1;
		}
	}

	/**
	 * Opens the enlarged preview for a grid cell on the current page. The cell's sticker is
	 * mStickerList[mCurrenPage * 8 + position]; cells past the list show nothing. A path ending in
	 * ani is passed as type 1, anything else as type 0.
	 */
	private void showStickerView(GridView gridview, int position) {

		StickerView stickerView = (StickerView) gridview.getChildAt(position);
		int stickerPostion = mCurrenPage * stickerTotalPage + position;
		if (stickerPostion < mStickerList.size()) {

			Sticker sticker = (Sticker) mStickerList.get(stickerPostion);
			String stickerPath = sticker.stickerPath;
			int stickerType;
			if (stickerPath.endsWith("ani")) {
				stickerType = 1;
			}
			else {
				stickerType = 0;
			}
			// 动态加载大表情
			Drawable drawable = StickerUtil
					.loadSticker(stickerPath);
			
			// 0: left column, 2: right column, 1: otherwise
			int stickerlocation = 1;
			// In the 4-column grid cells 0 and 4 form the left column and 3 and 7 the right, so
			// the popup is told which edge the cell sits on.
			if (position == 0 || position == 4) {
				stickerlocation = 0;
			} else if (position == 3 || position == 7) {
				stickerlocation = 2;
			}
			faceFocusPopupWindow = new FaceFocusAnimationPopupWindow(mContext,
					stickerView, drawable, stickerType, stickerlocation);
			faceFocusPopupWindow.showing();

		}
	}

	/**
	 * Cell 20 is the delete cell added in showSelectedStickerView; other cells map to
	 * mEmojiTexts[mCurrenPage * 20 + position], so page 1 cell 3 gives index 23. The length check
	 * skips any index past the array.
	 */
	AdapterView.OnItemClickListener emojiOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Casts the host, so this listener only works while the fragment sits in
			// MsgListActivity.
			MsgListActivity activityInstance = (MsgListActivity) getActivity();
			if (position == 20) {
				// If the delete button is pressed, it is sent to deleteText ().
				// 如果是删除按钮，则给deleteText()发送事件。
				activityInstance.deleteText();
			} else {
				// Get the text of Emoji.
				// 得到点击的选项的Emoji的文本内容。
				if (mCurrenPage * emojiTotalPage + position < mEmojiTexts.length) {
					String emoji = mEmojiTexts[mCurrenPage
							* emojiTotalPage + position];
					activityInstance.handlerEmoji(emoji);
				}

			}
		}
	};

	/**
	 * Marks dot postion selected and every other dot unselected; a postion with no dot leaves all
	 * of them unselected.
	 */
	private void setNavigationDrable(int postion) {
		int count = viewpagerIndicator.getChildCount();
		for (int i = 0; i < count; i++) {
			if (postion != i) {
				((ImageView) viewpagerIndicator.getChildAt(i))
						.setBackgroundResource(R.drawable.indicator_unselected);
			} else {
				((ImageView) viewpagerIndicator.getChildAt(i))
						.setBackgroundResource(R.drawable.indicator_selected);
			}
		}
	}

	/**
	 * The store button clears new-function flag 4, which UiHandler reads to pick the store button
	 * image, then opens StickerStoreActivity. Any other view is a package icon whose id is its
	 * package index: the page resets to 0, the page listener is detached before the rebuild, and
	 * the highlight moves to the tapped icon.
	 */
	@Override
	public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.sticker_store) {
            NewFunctions.hideNewFunction(4);
            Intent intent = new Intent(mContext, StickerStoreActivity.class);
            mContext.startActivity(intent);
        } else {
            mIconPosition = viewId;
            mCurrenPage = 0;
            viewPager.setOnPageChangeListener(null);
            showSelectedStickerView(viewId);
            for (int i = 0; i < mStickerPackageInfoList.size(); i++) {
                mlayout.findViewById(i).setBackgroundColor(
                        getResources().getColor(R.color.trgb_00000000));
            }
            v.setBackgroundColor(getResources().getColor(R.color.trgb_ffffffff));
        }
	}

	/**
	 * Saves mIconPosition before fading the fragment out; commitAllowingStateLoss lets the hide go
	 * through even after the activity has saved its state.
	 */
	public void hide() {
		tidyData();
		FragmentTransaction ft = ((FragmentActivity) mContext)
				.getSupportFragmentManager().beginTransaction();
		ft.setCustomAnimations(android.R.anim.fade_in,android.R.anim.fade_out);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
		ft.hide(this);
		ft.commitAllowingStateLoss();
	}

	/**
	 * Rebuilds everything each time the fragment is shown, so packages downloaded meanwhile
	 * appear. A saved index beyond the current list, for example 4 with three packages, falls back
	 * to the emoji set and page 0. Needs onCreateView to have run first.
	 */
	public void show() {
		getStickerpkg();
		mIconPosition = Freepp.getConfig().getInt("key.save.sticker.pos", 0);
		if (mIconPosition > mStickerPackageInfoList.size() - 1) {
			mIconPosition = 0;
			mCurrenPage = 0;
		}
		initIcon();
		viewPager.setOnPageChangeListener(null);
		showSelectedStickerView(mIconPosition);
		// Queued rather than run inline, so the icon bar scroll and store button image are applied
		// after show() returns, on the thread that created the handler in onCreate.
		mHandler.sendEmptyMessage(UiMessage.MSG_ADJUSTICON);

		FragmentTransaction ft = ((FragmentActivity) mContext)
				.getSupportFragmentManager().beginTransaction();
		ft.setCustomAnimations(android.R.anim.fade_in,android.R.anim.fade_out);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.show(this);
		ft.commitAllowingStateLoss();

	}

	/**
	 * Persists the selected package index; called from hide() and onDestroy.
	 */
	private void tidyData() {
		Freepp.getConfig().put("key.save.sticker.pos", mIconPosition);
	}

	/**
	 * The built-in emoji set always comes first, followed by the downloaded packages in
	 * StickerManager's order; a null result leaves only the emoji set.
	 */
	private void getStickerpkg() {
		mStickerPackageInfoList.clear();
		mStickerPackageInfoList.add(new StickerPackage(SYSTEM_FACE));

		List<StickerPackage> stickerList = StickerManager.getInstances()
				.getAllDownloadStickerPkg();
		if (stickerList != null) {
			mStickerPackageInfoList.addAll(stickerList);
		}
	}

	/**
	 * Cells past the package's stickers hold blank placeholder stickers from instantiateItem, and
	 * the size check ignores them. A tap logs UI_MMS_STICKER_SENT with the sticker id, builds a
	 * sticker message for the activity's current conversation with its group and service flags,
	 * and sends it through MmsManager.
	 */
	AdapterView.OnItemClickListener stickerItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			if (mStickerList == null || mStickerList.isEmpty()) {
				return;
			}

			int stickerPostion = mCurrenPage * stickerTotalPage + position;
			MsgListActivity activityInstance = (MsgListActivity) getActivity();

			if (stickerPostion < mStickerList.size()) {

				Sticker sticker = (Sticker) mStickerList.get(stickerPostion);

				if (sticker != null) {
					AnalyticsUtil.onEvent(activityInstance,
							"UI_MMS_STICKER_SENT",
							String.format(Locale.US, "name=%s", sticker.stickerId));
					MsgOfSticker msg = MsgOfSticker.buildSendStickerMsg(activityInstance,
							activityInstance.m_currConvId, new Sticker(sticker.stickerId, sticker.stickerMime));
                    msg.setGroupMsg(activityInstance.isGroup);
                    msg.setServiceMsg(activityInstance.isService);
					MmsManager.getInstance().sendMms(msg);
                    activityInstance.handlerEmoji("");
				}

			}
		}
	};

	/**
	 * Over a real sticker it returns true, consuming the long press, opens the preview and arms
	 * the touch listener through isDisplayFace and lastFaceShowPosition. Over a placeholder cell
	 * it returns false and changes nothing.
	 */
	AdapterView.OnItemLongClickListener stickerItemLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			boolean isShowFace = true;

			int stickerPathPostion = mCurrenPage * stickerTotalPage + position;
			if (stickerPathPostion < mStickerList.size()) {
				isDisplayFace = true;
				lastFaceShowPosition = position;
				StickerGridview sGridview = (StickerGridview) parent;
				showStickerView(sGridview, position);
			} else {
				isShowFace = false;
			}
			return isShowFace;
		}
	};

	/**
	 * Pager adapter whose pages are the views in listView; each page view is also its key object,
	 * so isViewFromObject compares identity.
	 */
	class ViewPagerAdapter extends PagerAdapter {

		/**
		 * Number of getItemPosition calls still due to report POSITION_NONE after the last
		 * notifyDataSetChanged.
		 */
		private int mChildCount = 0;

		@Override
		public void notifyDataSetChanged() {
			// Taking the count before the base call arms getItemPosition for each page, so
			// existing pages are dropped and re-instantiated from the rebuilt listView instead of
			// being kept by position. With 3 pages, the next 3 calls return POSITION_NONE and
			// later calls use the default.
			mChildCount = getCount();
			super.notifyDataSetChanged();
		}

		@Override
		public int getItemPosition(Object object) {
			// force the pages to be recreated after a data change
			if (mChildCount > 0) {

				mChildCount--;

				return POSITION_NONE;

			}
			return super.getItemPosition(object);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// listView may already be cleared or shorter than when this page was created, so a
			// stale position is skipped instead of indexing past the list.
			if (position < listView.size()) {
				((ViewPager) container).removeView(listView.get(position));
			}

		}

		@Override
		public int getCount() {
			return listView.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return object == view;
		}

		/**
		 * For sticker packages, fills this page's grid with up to 8 stickers from mStickerList
		 * starting at position * 8, pads it with blank Sticker objects to 8 cells, and attaches
		 * the click, long-click and touch listeners; a new adapter is made every time the page is
		 * instantiated. Emoji pages were built complete and are added as they are.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			View view = listView.get(position);
			if (!mCurrentStickerPackage.pkgName.equals(EmojiStickerFragment.SYSTEM_FACE)) {
				RelativeLayout root = (RelativeLayout) view;
				StickerGridview sGridView = (StickerGridview) root
						.getChildAt(0);
				final StickerAdapter sAdapter = new StickerAdapter(mContext);
				IndexedList newStickerList = new IndexedList();
				for (int i = 0; i < stickerTotalPage; i++) {
					if (position * stickerTotalPage + i < mStickerList.size()) {
						newStickerList.add(mStickerList.get(position * stickerTotalPage
								+ i));
					}
				}
				int size = newStickerList.size();
				if (size < stickerTotalPage) {
					for (int j = 0; j < stickerTotalPage - size; j++) {
						newStickerList.add(new Sticker());
					}
				}
				sAdapter.setData(newStickerList);
				sGridView.setAdapter(sAdapter);
				sGridView.setOnItemClickListener(stickerItemClickListener);

				sGridView
						.setOnItemLongClickListener(stickerItemLongClickListener);
				sGridView.setOnTouchListener(stickerOnTouchListener);
			}

			((ViewPager) container).addView(view, 0);

			return view;
		}

	}

	/**
	 * Keeps the shared mCurrenPage and the indicator dots in step with swipes; every page-to-index
	 * mapping in the listeners reads mCurrenPage.
	 */
	class PageChangeLister extends ViewPager.SimpleOnPageChangeListener {

	    @Override
	    public void onPageSelected(int postion) {
	        Print.d(TAG,"onPageSelected postion = "+postion);
	    	mCurrenPage = postion;
	        setNavigationDrable(postion);
	    }

	}

	/**
	 * Emoji grid adapter where a cell with emoji value 0 is padding: isEnabled reports false for
	 * it and getView inflates a fresh unbound item instead of binding through SimpleAdapter.
	 */
	private class CustSimpleAdapter extends SimpleAdapter {

		public CustSimpleAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return isEnabled(position) ? super
					.getView(position, convertView, parent)
					: LayoutInflater.from(mContext).inflate(
							R.layout.mms_list_emoji_item, parent, false);
		}

		@Override
		public boolean isEnabled(int position) {
			// Unboxes the value stored under emoji; every map built in showSelectedStickerView has
			// one, so the cast never meets null for those lists.
			return (Integer) ((Map<?, ?>) getItem(position)).get("emoji") != 0 ? super
					.isEnabled(position) : false;
		}
	}

	private static class UiMessage{
        /**
         * Message code for the icon-bar adjustment posted by show().
         */
        public static final int MSG_ADJUSTICON = 9050007;
	}
	
	/**
	 * Holds the fragment through a WeakReference and drops messages once that reference has been
	 * cleared.
	 */
	private class UiHandler extends Handler{
		
		WeakReference<EmojiStickerFragment> mActivity;
		
		UiHandler(EmojiStickerFragment activity){
			mActivity = new WeakReference<EmojiStickerFragment>(activity);
		}
		
        @Override
        public void handleMessage(Message msg) {
            EmojiStickerFragment handlerActivity = mActivity == null ? null : mActivity.get();
            if(handlerActivity==null){
                return;
            }else{
                super.handleMessage(msg);
            }
            switch (msg.what) {
            case UiMessage.MSG_ADJUSTICON:
                // scroll the icon bar so the selected package icon is visible
                int iconWidth = (int)mContext.getResources().getDimension(R.dimen.sticker_icon_width);
                int newButtonWidth = (int) mContext.getResources().getDimension(R.dimen.sticker_store_btn_width_height);
                // Scrolls so the right edge of the selected icon meets the visible width minus the
                // store button width. With 60px icons, index 5, a 300px bar and a 60px button: 6 *
                // 60 - (300 - 60) = 120, so the bar scrolls to 120; a zero or negative offset
                // leaves the scroll as it is.
                int off = (mIconPosition + 1)*iconWidth - (mView.getWidth() - newButtonWidth);
                if(off>0)
                    mView.scrollTo(off, 0);
                if(NewFunctions.isShowNewFuction(4)){
                    mStickerStoreButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_sticker_add_hasnew));
                }else{
                    mStickerStoreButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_sticker_add));
                }
                break;
			default:
				break;
            }
        }
     }

	/**
	 * Saves the package index so a later show() reopens on it; mCurrenPage is static and is not
	 * written here.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		tidyData();
		Print.d(TAG, "sticker fragment execute ondestroy method");
	}

	/**
	 * Drives the long-press preview: on each move while a preview is armed, a finger over another
	 * real sticker replaces the popup, a finger between cells (pointToPosition gives -1) keeps it,
	 * and a finger past the stickers closes it. Lifting the finger closes it too. Returning false
	 * leaves the events to the grid for its click and long-click handling.
	 */
	View.OnTouchListener stickerOnTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent me) {
			StickerGridview gridView = (StickerGridview) v;

			int action = me.getActionMasked();

			float currentXPosition = me.getX();
			float currentYPosition = me.getY();
			
			int position = gridView.pointToPosition(
					(int) currentXPosition, (int) currentYPosition);

			if (action == MotionEvent.ACTION_MOVE) {
				int stickerPathPostion = mCurrenPage * stickerTotalPage
						+ position;

				// A move without an armed preview only closes any leftover popup.
				if (!isDisplayFace) {
					resetGridViewItemStyle();
				} else {
					if (stickerPathPostion < mStickerList.size()) {
						// Stops the ViewPager and other ancestors from taking over the gesture, so
						// dragging across stickers does not swipe pages while the preview is open.
						v.getParent().requestDisallowInterceptTouchEvent(true);
						if (position != -1) {
							if (lastFaceShowPosition != position) {

								if (faceFocusPopupWindow != null) {
									faceFocusPopupWindow.hide();
									faceFocusPopupWindow = null;
								}
								showStickerView(gridView, position);
								lastFaceShowPosition = position;
							}

						}

					} else {
						resetGridViewItemStyle();
					}
				}

			} else if (action == MotionEvent.ACTION_UP) {
				resetGridViewItemStyle();
			}

			return false;
		}

	};
	
}

/*
 * Shows a picker panel with a horizontal strip of package icons, a ViewPager of grid pages and a
 * row of page-indicator dots, and forwards the chosen emoji text, delete action or sticker to the
 * hosting MassActivity. The package list always starts with the built-in system-face entry,
 * followed by the downloaded sticker packages from StickerManager. show() rebuilds that list,
 * restores the saved icon index, builds the icons and pages, and then shows the fragment; hide()
 * saves the index and hides it. Emoji pages are filled when they are built, while sticker pages
 * start as empty grids that the adapter fills when a page is instantiated. The static mCurrenPage
 * ties the pager, the indicator and every click and touch listener together, because each one maps
 * a grid cell to a list index as page times page size plus cell. StickerManager results reach
 * handleMessage through the UiEventCenter subscription made in onCreate.
 */
package com.elvefen.faces.android.ui.mms.sticker;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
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
import com.elvefen.faces.android.manager.impl.StickerManager;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.manager.message.StickerUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.mms.EmojiRes;
import com.elvefen.faces.android.ui.mms.mass.MassActivity;
import com.elvefen.faces.android.ui.mms.widget.StickerGridview;
import com.elvefen.faces.android.ui.mms.widget.StickerView;
import com.elvefen.faces.android.utility.ImageUtil;
import com.elvefen.faces.android.utility.NewFunctions;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.StickerUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MassEmojiStickerFragment extends Fragment implements View.OnClickListener, Handler.Callback
{
      
    /**
     * Log tag, also passed as the tag argument to the ImageUtil loader calls.
     */
    private static final String TAG = "MassEmojiStickerFragment";
   
    /**
     * Rebuilt by getStickerpkg. Index 0 is always the system-face entry, and each index is also
     * the view id of that package's icon button, which onClick uses to pick the package.
     */
    private List<StickerPackage> mStickerPackageInfoList = new ArrayList<StickerPackage>();
   
    private LinearLayout mlayout;
   
    private Context mContext;
   
    /**
     * Set by showSelectedStickerView. instantiateItem reads its pkgName, so it must be set before
     * the pager instantiates any page.
     */
    private StickerPackage mCurrentStickerPackage;
   
    private ViewPager viewPager;
   
    private ViewPagerAdapter mViewPagerAdapter;
   
    private SimpleAdapter mEmojiAdapter;
    /**
     * Entry i is the text inserted for EmojiRes.EMOJI_IDS[i], the same order used to lay out the
     * emoji pages.
     */
    private String[] mEmojiTexts;
   
    private HorizontalScrollView mView;
   
    private ImageButton mStickerStoreButton;
   
    public static final String SYSTEM_FACE = "system_face";

    /**
     * One root view per pager page, cleared and refilled on every package switch. The adapter
     * count is its size.
     */
    private List<View> listView = new ArrayList<View>();

    /**
     * Stickers of the current non-system package. Cell positions map into it as mCurrenPage *
     * STICKER_TOTAL_PAGE + position.
     */
    private IndexedList mStickerList = new IndexedList();

    private LinearLayout viewpagerIndicator;

    private UiHandler mHandler = null;

    /**
     * Static, so its value is shared by every instance of this fragment. It is read by the click,
     * long-click and touch listeners to turn grid positions into list indices.
     */
    private static int mCurrenPage;

    /**
     * Stickers per page. With the 4-column grid built in showSticker this gives two rows.
     */
    private static final int STICKER_TOTAL_PAGE = 8;

    /**
     * Index of the selected package, which is also its icon's view id. It is stored in the config
     * under "key.save.sticker.pos".
     */
    private int mIconPosition = 0;
   
    /**
     * Emoji cells per page before the delete cell. The delete cell becomes position 20, so a
     * 7-column grid shows 3 full rows.
     */
    private static final int EMOJI_TOTAL_PAGE = 20;
    
    /**
     * The preview popup for a long-pressed sticker. It is non-null only while a preview is on
     * screen.
     */
    private FaceFocusAnimationPopupWindow faceFocusPopupWindow;
    /**
     * True from a long press until resetGridViewItemStyle hides the preview. While true,
     * ACTION_MOVE events move the preview between cells.
     */
    private Boolean isDisplayFace = false;
    /**
     * Cell position of the preview now shown, or -1 when there is none. It stops the touch
     * listener from re-creating the popup while the finger stays on the same cell.
     */
    private int lastFaceShowPosition = -1;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Views do not exist yet here. Pages and icons are built later by show(), which needs the
        // views from onCreateView.
        super.onCreate(savedInstanceState);

        mContext = getActivity();

        // Registers this fragment as a Handler.Callback, so StickerManager results arrive in
        // handleMessage until onDestroy unsubscribes.
        UiEventCenter.subscribe("STICKER_IN_EVENT_CENTER", this);
        handlerAllStickerPkg(StickerManager.getInstance().getAllStickerPkg(false));

        readyData();

        mHandler = new UiHandler(this);
    }

    /**
     * Builds mEmojiTexts by looking up each emoji drawable's text in image_face_arr. The array is
     * indexed by the drawable id minus R.drawable.f1's id, so a drawable whose id is f1 + 3 reads
     * tempArr[3].
     */
    private void readyData()
    {
        String[] tempArr = getResources().getStringArray(R.array.image_face_arr);
        mEmojiTexts = new String[tempArr.length];
        for ( int i = 0; i < EmojiRes.EMOJI_IDS.length; i++ )
        {
            mEmojiTexts[i] = (tempArr[EmojiRes.EMOJI_IDS[i] - R.drawable.f1]);
        }
    }
    /**
     * Walks all packages and asks StickerManager to download images for any package whose icon,
     * snapshot or topic image path does not load as a bitmap. A null or empty list does nothing,
     * and packages with any of the three paths empty are skipped.
     */
    private void handlerAllStickerPkg(List<StickerPackage> packages)
    {
        if (packages == null || packages.isEmpty())
            return;

        for (int i = 0; i < packages.size(); i++)
        {
            StickerPackage sticker = packages.get(i);

            if (TextUtils.isEmpty(sticker.pkgIcon) || TextUtils.isEmpty(sticker.snapShort)
                    || TextUtils.isEmpty(sticker.topicImg))
                continue;

           boolean isExistsPkgIcon = ImageUtil.isBitmap(sticker.pkgIcon);
           boolean isExistsSnapShort = ImageUtil.isBitmap(sticker.snapShort);
           boolean isExistsTopicImg= ImageUtil.isBitmap(sticker.topicImg);

            if (!isExistsPkgIcon || !isExistsSnapShort || !isExistsTopicImg)
            {
                StickerManager.getInstance().checkAndDownloadPackageImage(sticker);
            }
        }
    }

    /**
     * Keeps the static page index and the indicator dots in step when the user swipes.
     */
    class PageChangeLister extends ViewPager.SimpleOnPageChangeListener
    {

        @Override
        public void onPageSelected(int position)
        {
            Print.d(TAG, "onPageSelected postion = " + position);
            mCurrenPage = position;
            setNavigationDrable(position);

        }
    }

    /**
     * Serves the prebuilt views in listView, using each view as its own page key.
     */
    class ViewPagerAdapter extends PagerAdapter
    {
        /**
         * Number of getItemPosition calls still to answer with POSITION_NONE after the last
         * notifyDataSetChanged.
         */
        private int mChildCount = 0;

        @Override
        public void notifyDataSetChanged()
        {
            // Arms the counter with the new page count before the pager asks for positions. The
            // pager then drops its current pages and instantiates fresh ones from listView.
            mChildCount = getCount();
            super.notifyDataSetChanged();
        }

        @Override
        public int getItemPosition(Object object)
        {
            // Example: after a switch to a 3-page package, the first three calls return
            // POSITION_NONE. Without this the pager would keep showing the views of the package
            // shown before.
            if (mChildCount > 0)
            {
                mChildCount--;
                return POSITION_NONE;
            }
            return super.getItemPosition(object);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            // listView may already be cleared or shorter than the pager's old page set, so
            // positions past its end are not looked up.
            if (position < listView.size())
            {
                ((ViewPager) container).removeView(listView.get(position));
            }
        }

        @Override
        public int getCount()
        {
            return listView.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            // System-face pages already carry their emoji adapter. Sticker pages get their grid
            // data only here, when the page is instantiated.
            View view = listView.get(position);
                        
            if (!mCurrentStickerPackage.pkgName.equals(SYSTEM_FACE))
            {
                 RelativeLayout parent = (RelativeLayout) view;

                 StickerGridview gridView = (StickerGridview) parent.getChildAt(0);

                 StickerAdapter adapter = new StickerAdapter(mContext);
                 
                 IndexedList tempList = new IndexedList();
 
                 // Copies this page's slice of the list. For example, page 2 takes indices 16 to
                 // 23, or fewer on the last page.
                 for (int i = 0; i < STICKER_TOTAL_PAGE; i++)
                 {
                     int index = position * STICKER_TOTAL_PAGE + i;
                     if (index < mStickerList.size())
                     {
                         tempList.add(mStickerList.get(index));
                     }
                 }
 
                 int size = tempList.size();

                 // Fill the last page with empty stickers
                 if (size < STICKER_TOTAL_PAGE)
                 {
                     // Pads short pages with blank Sticker objects so every page has 8 cells. The
                     // click listeners ignore them, because their index is not below
                     // mStickerList.size().
                     for (int j = 0; j < STICKER_TOTAL_PAGE - size; j++)
                     {
                         tempList.add(new Sticker());
                     }
                 }
 
                 adapter.setData(tempList);

                 gridView.setAdapter(adapter);
                 
                 gridView.setOnItemClickListener(stickerItemClickListener);
                 gridView.setOnItemLongClickListener(stickerItemLongClickListener);
                 gridView.setOnTouchListener(stickerOnTouchListener);
              }
            
            ((ViewPager) container).addView(listView.get(position), 0);
            
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            return object == view;
        }

    }

    /**
     * Replaces the indicator with one dot per page, with the first dot selected. Start and end
     * margins use setMarginStart and setMarginEnd, which exist only from API 17, so older devices
     * get no margin.
     */
    private void initViewpagerIndictor(int length)
    {
        viewpagerIndicator.removeAllViews();
        viewpagerIndicator.setPadding(6, 3, 6, 3);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        if (Build.VERSION.SDK_INT >= 17)
        {
            layoutParams.setMarginStart((int) mContext.getResources().getDimension(R.dimen.sticker_indicator_padding));
            layoutParams.setMarginEnd((int) mContext.getResources().getDimension(R.dimen.sticker_indicator_padding));
        }

        for (int i = 0; i < length; i++)
        {
            ImageView view = new ImageView(mContext);
            view.setLayoutParams(layoutParams);
            if (i == 0)
                view.setBackgroundResource(R.drawable.indicator_selected);
            else
                view.setBackgroundResource(R.drawable.indicator_unselected);
            viewpagerIndicator.addView(view);
        }
    }

    /**
     * Called from onCreateView to look up the views and attach the pager adapter. The icon strip
     * and the pages stay empty until show() runs.
     */
    private void initView(View root)
    {
        viewPager = (ViewPager) root.findViewById(R.id.pager);
        viewpagerIndicator = (LinearLayout) root.findViewById(R.id.viewpager_indicator);
        mView = (HorizontalScrollView) root.findViewById(R.id.scroll_view);
        mlayout = (LinearLayout) root.findViewById(R.id.icon_layout);
        mStickerStoreButton = (ImageButton) root.findViewById(R.id.sticker_store);
        mStickerStoreButton.setOnClickListener(this);

        mViewPagerAdapter = new ViewPagerAdapter();
        viewPager.setAdapter(mViewPagerAdapter);
        viewPager.addOnPageChangeListener(new PageChangeLister());
    }

    /**
     * Rebuilds the icon strip with one button and a white divider per package, using the list
     * index as the button id and pkgName as the tag. A blank view the size of the store button is
     * added after the last icon.
     */
    private void initIcon()
    {
        mlayout.removeAllViews();

        for (int i = 0; i < mStickerPackageInfoList.size(); i++)
        {
            StickerPackage info = mStickerPackageInfoList.get(i);

            ImageButton child = new ImageButton(mContext);
            child.setId(i);
            child.setTag(info.pkgName);
  
            int width = (int) mContext.getResources().getDimension(R.dimen.sticker_icon_width);
            int height = (int) mContext.getResources().getDimension(R.dimen.sticker_icon_height);
            
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
            child.setLayoutParams(params);
            child.setScaleType(ImageView.ScaleType.FIT_CENTER);
            mlayout.addView(child, params);
            
            View divider = new View(mContext);
            divider.setBackgroundColor(getResources().getColor(R.color.RGB_ffffff));
            int dividerWidth = (int) mContext.getResources().getDimension(R.dimen.sticker_icon_divider_width);
            LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(dividerWidth, height);
            child.setLayoutParams(params);
            mlayout.addView(divider,dividerParams);

            // The system-face icon is a bundled resource. Other packages use the local icon file
            // if it exists. Otherwise they show a placeholder and load from pkgIconUrl, or, when
            // that is empty too, ask StickerManager to retrieve the icon.
            if (info.pkgName.equals(SYSTEM_FACE))
                child.setImageResource(R.drawable.mms_face_icon);
            else
            {
               if (!TextUtils.isEmpty(info.pkgIcon) && new File(info.pkgIcon).exists())
               {
                   ImageUtil.imageLoaderDisplayByPath(TAG, child, info.pkgIcon, R.drawable.gallery_image_error);
               }
               else 
               {
                   child.setImageResource(R.drawable.sticker_lose);

                   if(!TextUtils.isEmpty(info.pkgIconUrl))
                   {
                       ImageUtil.imageLoaderDisplayUrl(TAG, child, info.pkgIconUrl, R.drawable.gallery_image_error);
                   }else
                   {
                       StickerManager.getInstance().retriveStickerPkgImage(info.pkgName, "icon");
                   }

               }
            }
  
            // Only the button at mIconPosition gets the highlighted background on rebuild.
            if (i == mIconPosition)
            {
                child.setBackgroundColor(getResources().getColor(R.color.trgb_fff4f4f4));
            } else
            {
                child.setBackgroundColor(getResources().getColor(R.color.trgb_ffffffff));
            }

            child.setOnClickListener(this);
        }
        
        View blankView = new View(mContext);
        int side = (int) mContext.getResources().getDimension(R.dimen.sticker_store_btn_width_height);
        LinearLayout.LayoutParams blankLayoutParams = new LinearLayout.LayoutParams(side, side);
        blankView.setLayoutParams(blankLayoutParams);
        mlayout.addView(blankView, blankLayoutParams);
    }

    /**
     * Rebuilds listView for the package at the given list index, refreshes the pager and
     * indicator, and restores the page.
     */
    @SuppressWarnings("unchecked")
    private void showSelectedStickerView(int position)
    {
        // Position must be a valid index into mStickerPackageInfoList; callers pass a clamped
        // mIconPosition or an icon id.
        mCurrentStickerPackage = mStickerPackageInfoList.get(position);

        if (mCurrentStickerPackage.pkgName.equals(SYSTEM_FACE))
        {
            listView.clear();
            viewPager.removeAllViews();

            int[] emojiResult = EmojiRes.EMOJI_IDS;

            int size = emojiResult.length;
            // Ceiling division: 45 emojis with 20 per page give 45 / 20 + 1 = 3 pages.
            int pageSize = size % EMOJI_TOTAL_PAGE == 0 ? (size / EMOJI_TOTAL_PAGE) : (size / EMOJI_TOTAL_PAGE + 1);

            initViewpagerIndictor(pageSize);

            for (int i = 0; i < pageSize; i++)
            {
                 List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>();
                 for (int j = 0; j < EMOJI_TOTAL_PAGE; j++)
                 {
                     Map<String, Object> map = new HashMap<String, Object>();
                     int realPostion = i * EMOJI_TOTAL_PAGE + j;
                     // On the last page only the remaining emojis are added. With 45 emojis, page
                     // 2 gets indices 40 to 44, which is 5 cells.
                     if (realPostion < size)
                     {
                         map.put("emoji", emojiResult[realPostion]);
                         listData.add(map);
                     }
                 }
 
                 // Pad the page with empty cells, then append the delete button
                 int childSize = listData.size();
                 if (childSize < EMOJI_TOTAL_PAGE)
                 {
                     for (int k = 0; k < EMOJI_TOTAL_PAGE - childSize; k++)
                     {
                         Map<String, Object> map = new HashMap<String, Object>();
                         // An id of 0 marks a padding cell, which CustSimpleAdapter renders blank
                         // and disables.
                         map.put("emoji", 0);
                         listData.add(map);
                     }
                 }
 
                // After padding every page holds exactly 20 cells, so each page gets the delete
                // button as cell 20. emojiOnItemClickListener treats that position as delete.
                if (listData.size() == EMOJI_TOTAL_PAGE)
                {
                     Map<String, Object> map = new HashMap<String, Object>();
                     map.put("emoji", R.drawable.message_detail_toolbar_btn_emoji_delete_n);
                     listData.add(map);
                }
 
                RelativeLayout relativeLayout = new RelativeLayout(mContext);
 
                StickerGridview gridView = new StickerGridview(mContext);
  
                // 7 columns hold the 21 cells (20 emojis plus delete) in 3 rows.
                gridView.setNumColumns(7);
                gridView.setPadding(12, 0, 12, 0);

                gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
                gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));

                 mEmojiAdapter = new CustSimpleAdapter(mContext, listData, R.layout.mms_list_emoji_item,
                         new String[] { "emoji" },
                         new int[] { R.id.img_one_emoji });

                 gridView.setAdapter(mEmojiAdapter);    
                 gridView.setOnItemClickListener(emojiOnItemClickListener);
                 
                 RelativeLayout.LayoutParams gridViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                 gridViewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                 relativeLayout.addView(gridView, gridViewLayoutParams);
                
                 listView.add(relativeLayout);
            }
        } else
        {
            showSticker();
        }

        // Must follow the rebuild of listView, because the adapter's count and getItemPosition
        // logic read the new size.
        mViewPagerAdapter.notifyDataSetChanged();
        // Clamps a page index left over from a longer package. For example, page 4 becomes 0 when
        // the new package has only 2 pages.
        if (mCurrenPage > listView.size() - 1)
        {
            mCurrenPage = 0;
        }
      
        Print.d(TAG, "mCurrenPage = " + mCurrenPage);
        // mCurrenPage is static, so the page survives fragment instances; callers reset it to 0
        // when switching packages, and it is reset above when it points past the pages shown.
        viewPager.setCurrentItem(mCurrenPage);
        setNavigationDrable(mCurrenPage);
        // Replaces the single listener set through setOnPageChangeListener. onClick and show clear
        // it before calling this method.
        viewPager.setOnPageChangeListener(new PageChangeLister());
    }

    /**
     * Loads the current package's stickers and builds one empty 4-column grid page per 8 stickers.
     * instantiateItem fills the cells. With no stickers there are no pages, and the package is
     * requested from StickerManager.
     */
    private void showSticker()
    {
        mStickerList = StickerManager.getInstance().getStickerListByStickerPkg(mCurrentStickerPackage.pkgName);

        int size = mStickerList.size();
        int pageSize = size % STICKER_TOTAL_PAGE == 0 ? (size / STICKER_TOTAL_PAGE) : (size / STICKER_TOTAL_PAGE + 1);

        initViewpagerIndictor(pageSize);

        if (size == 0)
            StickerManager.getInstance().getStickerPkg(mCurrentStickerPackage.pkgName);

        listView.clear();
        viewPager.removeAllViews();
 
        for (int i = 0; i < pageSize; i++)
        {
            RelativeLayout relativeLayout = new RelativeLayout(mContext);
            RelativeLayout.LayoutParams relLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            relLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
  
            StickerGridview gridView = new StickerGridview(mContext);
            gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
            gridView.setNumColumns(4);
            int right = (int) mContext.getResources().getDimension(R.dimen.sticker_viewpager_right);
            gridView.setPadding(right, 0, right, 0);
            int spacing = (int) mContext.getResources().getDimension(R.dimen.sticker_gridview_spacing);
            gridView.setHorizontalSpacing(spacing);
            gridView.setVerticalSpacing(spacing);
            gridView.setColumnWidth(150);
           
            relativeLayout.addView(gridView, relLayoutParams);

            listView.add(relativeLayout);
        }
    }

    /**
     * Inflates the container and wires the pager. Content is built later in show().
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_emojisticker_container,container, false);
       
        if (rootView != null)
        {
            initView(rootView);
            return rootView;
        }

        return super.onCreateView(inflater, container, savedInstanceState);
    }
    
     /**
      * Sends the tapped sticker to MassActivity. The index is page * 8 + cell, so cell 3 on page 1
      * maps to 11. The host activity must be a MassActivity, because it is cast unchecked.
      */
     AdapterView.OnItemClickListener stickerItemClickListener = new AdapterView.OnItemClickListener()
     {
    
         @Override
         public void onItemClick(AdapterView<?> parent, View view, int position, long id)
         {
    
             // Nothing to send while the package has no stickers loaded, for example before its
             // download finishes.
             if (mStickerList == null || mStickerList.isEmpty())
                 return;
    
             int index = mCurrenPage * STICKER_TOTAL_PAGE + position;
             
             MassActivity activity = (MassActivity)getActivity();
             
             if (index < mStickerList.size())
             {
                 Sticker sticker = (Sticker) mStickerList.get(index);
                 // Stamps the current package name on the sticker before it is handed to
                 // MassActivity.
                 sticker.pkgName = mCurrentStickerPackage.pkgName;

                 if (sticker != null)
                 {
                	 MassActivity.instance.sticker(sticker);
                	 activity.handlerEmoji("");
                 }
           }
        }
     };
  
     /**
      * A long press on a real sticker starts preview mode, which the touch listener then follows
      * while the finger moves. Padding cells return false, so nothing is previewed.
      */
     AdapterView.OnItemLongClickListener stickerItemLongClickListener = new AdapterView.OnItemLongClickListener()
     {
         @Override
         public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
         {
             int index = mCurrenPage * STICKER_TOTAL_PAGE + position;
             if ( index < mStickerList.size())
             {
                  isDisplayFace = true;
                  lastFaceShowPosition = position;
                  StickerGridview gridV = (StickerGridview) parent;
                  showStickerView(gridV,position);
                  return true;
             }
             else
             {
                 return false;
             }
         }
     };
    
     /**
      * Moves the preview popup with the finger during a long press and hides it on release. It
      * always returns false, so the grid still gets the events it needs for clicks and long
      * presses.
      */
     View.OnTouchListener stickerOnTouchListener = new View.OnTouchListener(){
         @Override
         public boolean onTouch(View v, MotionEvent event)
         {
             StickerGridview gridV = (StickerGridview) v;
             int eventAction = event.getActionMasked();
             // pointToPosition returns -1 when the finger is not over a cell. That case returns
             // false below without changing the preview.
             int pos =  gridV.pointToPosition((int) event.getX(),(int) event.getY());
          
             if (eventAction == MotionEvent.ACTION_MOVE)
             {
                 int index = mCurrenPage * STICKER_TOTAL_PAGE + pos;
    
                 if(isDisplayFace && index < mStickerList.size())
                 {
                     // Stops the ViewPager from taking the drag as a page swipe while a preview is
                     // being moved.
                     v.getParent().requestDisallowInterceptTouchEvent(true);
    
                     if(pos != -1)
                     {
                         // The popup is rebuilt only when the finger reaches a different cell.
                         // Staying on the same cell keeps the current one.
                         if ( lastFaceShowPosition != pos )
                         {
                             if(faceFocusPopupWindow != null)
                             {
                                 faceFocusPopupWindow.hide();
                                 faceFocusPopupWindow = null;
                             }
                             showStickerView(gridV, pos);
                             lastFaceShowPosition = pos;
                         }
                     }
                     else
                     {
                         return false;
                     }
                 } else
                 {
                     // Moving with no preview active, or over a cell past the list end, hides any
                     // popup and resets the preview state.
                     resetGridViewItemStyle();
                 }
    
             } else if (eventAction == MotionEvent.ACTION_UP)
             {
                 resetGridViewItemStyle();
             }
    
             return false;
         }
     };
    
     /**
      * Hides the popup and clears the preview flags. The flags are reset only when a popup exists.
      */
     private void resetGridViewItemStyle()
     {
        if(faceFocusPopupWindow != null)
        {
            faceFocusPopupWindow.hide();
            faceFocusPopupWindow = null;
            isDisplayFace = false;
            lastFaceShowPosition = -1;
        }
     }
    
     /**
      * Opens a preview popup over the cell at pos, showing the sticker file's drawable. A path
      * ending in "ani" is passed as animated (1), and any other path as static (0).
      */
     private void showStickerView(GridView grid, int pos)
     {
         StickerView currentView = (StickerView) grid.getChildAt(pos);
         int index = mCurrenPage * STICKER_TOTAL_PAGE + pos;
         
    
         if (index < mStickerList.size())
         {
             Sticker sticker = (Sticker) mStickerList.get(index);
             String stickerPath = sticker.stickerPath;
             boolean isAnimation = stickerPath.endsWith("ani");

             Drawable mAppInfoDrawable = StickerUtil.loadSticker(stickerPath);
            
             // Popup direction: 0 for the left column, 2 for the right column, 1 otherwise
             int direct = 1;
             // In the 4-column, 2-row grid, positions 0 and 4 form the left column and 3 and 7 the
             // right. For example, pos 5 keeps direct = 1.
             if(pos == 0 || pos == 4)
                 direct = 0;
             else if(pos == 3 || pos == 7)
                 direct = 2;
             
             faceFocusPopupWindow = new FaceFocusAnimationPopupWindow(mContext,currentView,mAppInfoDrawable,isAnimation?1:0,direct);

             faceFocusPopupWindow.showing();
         }
     }
    
     /**
      * Position 20 is the delete cell appended to every emoji page. Any other cell inserts
      * mEmojiTexts[page * 20 + position], so cell 2 on page 1 inserts entry 22.
      */
     AdapterView.OnItemClickListener emojiOnItemClickListener = new AdapterView.OnItemClickListener()
     {
    
    
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
	        MassActivity activity = (MassActivity) getActivity();
	        if(position == 20)
	        {
	            activity.deleteText();
	        }
	        else 
	        {
	        	// Padding cells on the last page map past the end of mEmojiTexts and are ignored
	        	// here.
	        	if((mCurrenPage*20 + position) < mEmojiTexts.length)
	        	{
	        		activity.handlerEmoji(mEmojiTexts[mCurrenPage * 20 + position]);
	     
	        	}
	        }
	    }
     };
    
    
     /**
      * Marks the dot at position as selected and every other dot as unselected. A position past
      * the dot count leaves all dots unselected.
      */
     private void setNavigationDrable(int position)
     {
         int len = viewpagerIndicator.getChildCount();
         for (int i = 0; i < len; i++)
         {
             if (position != i)
                 ((ImageView) viewpagerIndicator.getChildAt(i)).setBackgroundResource(R.drawable.indicator_unselected);
             else
                 ((ImageView) viewpagerIndicator.getChildAt(i)).setBackgroundResource(R.drawable.indicator_selected);
         }
     }
    
     /**
      * The store button opens StickerStoreActivity after clearing new-function marker 4. Every
      * other click comes from a package icon, whose id is its list index.
      */
     @Override
     public void onClick(View v)
     {
         switch (v.getId())
         {
             case R.id.sticker_store:
             {
                 NewFunctions.hideNewFunction(4);
                 Intent intent = new Intent(mContext, StickerStoreActivity.class);
                 mContext.startActivity(intent);
                 break;
             }
    
             default:
                 mIconPosition = v.getId();
                 // A new package always opens on its first page, and the page listener is detached
                 // so the rebuild does not report page changes.
                 mCurrenPage = 0;
                 viewPager.setOnPageChangeListener(null);
                 showSelectedStickerView(v.getId());
                
                 for (int i = 0; i < mStickerPackageInfoList.size(); i++)
                 {
                     // Icon ids are 0 to size - 1, so this finds every package button and resets
                     // its background before the clicked one is highlighted.
                     mlayout.findViewById(i).setBackgroundColor(getResources().getColor(R.color.white));
                 }
                 v.setBackgroundColor(getResources().getColor(R.color.trgb_ffd5d5d5));
                
                 break;
         }
    
     }
    
     /**
      * Saves the selected package index, then hides the fragment. commitAllowingStateLoss lets
      * this run even after the activity state has been saved.
      */
     public void hide()
     {
         tidyData();

         FragmentManager fm = ((FragmentActivity) mContext).getSupportFragmentManager();
         FragmentTransaction ft = fm.beginTransaction();
         ft.hide(this);
         ft.commitAllowingStateLoss();
     }
    
     /**
      * Rebuilds the package list and restores the saved icon index, resetting both index and page
      * to 0 when it points past the list. It then builds the icons and pages and shows the
      * fragment. It needs the views from onCreateView.
      */
     public void show()
     {
         getStickerpkg();

         mIconPosition = Freepp.getConfig().getInt("key.save.sticker.pos", 0);
         if (mIconPosition > mStickerPackageInfoList.size() - 1)
         {
             mIconPosition = 0;
             mCurrenPage = 0;
         }

         initIcon();
         viewPager.setOnPageChangeListener(null);
         showSelectedStickerView(mIconPosition);
         // Queued on the handler instead of run inline, so the icon-strip scroll happens after
         // this call returns.
         mHandler.sendEmptyMessage(StickerUiMessage.MSG_ICON_LOCATION);

         FragmentManager fm = ((FragmentActivity) mContext).getSupportFragmentManager();
         FragmentTransaction ft = fm.beginTransaction();
         ft.show(this);
         ft.commitAllowingStateLoss();
     }
    
     /**
      * Stores the selected package index so the next show() can restore it.
      */
     private void tidyData()
     {
         Freepp.getConfig().put("key.save.sticker.pos", mIconPosition);
     }
    
     /**
      * Resets the list to the system-face entry followed by all downloaded packages. A null result
      * leaves only the system-face entry.
      */
     private void getStickerpkg()
     {
         mStickerPackageInfoList.clear();
         mStickerPackageInfoList.add(new StickerPackage(SYSTEM_FACE));
    
         List<StickerPackage> packages = StickerManager.getInstance().getAllDownloadStickerPkg();
         if (packages != null)
         {
             mStickerPackageInfoList.addAll(packages);
         }
     }
    
    
    
     @Override
     public void onDestroy()
     {
    
         // Unsubscribes so the event center no longer delivers messages to this destroyed
         // fragment, and saves the selected index.
         super.onDestroy();
    
         UiEventCenter.unSubscribe("STICKER_IN_EVENT_CENTER", this);
    
         tidyData();
    
         Print.d(TAG, "sticker fragment execute ondestroy method");
    
     }
    
     /**
      * Receives StickerManager events through the UiEventCenter subscription. It returns false in
      * every case.
      */
     @Override
     public boolean handleMessage(Message msg)
     {
         switch (msg.what)
         {
             case StickerUiMessage.MSG_GET_STICKER_PKG_LIST:
                 // Any arg1 other than -1 re-checks the images of all packages.
                 if (msg.arg1 != -1)
                     handlerAllStickerPkg(StickerManager.getInstance().getAllStickerPkg(false));
                 break;
    
             case StickerUiMessage.MSG_GET_STICKER_URL:
                 // The icon strip is rebuilt only when arg1 is 100.
                 if (msg.arg1 == 100)
                 {
                     initIcon();
                 }
                 break;
            
             case StickerUiMessage.MSG_STICKER_PKG_DOWALOAD:
                 handleDownloadStickerPkg(msg.arg1, msg.obj.toString());
                 break;
    
             default:
                 break;
         }
         return false;
    
     }
    
     /**
      * Rebuilds the current pages only when a download reports result 0 for the package now on
      * screen. Results for other packages are ignored.
      */
     private void handleDownloadStickerPkg(int result , String pkgName)
     {
         if(result != 0)
            return;
           
         if(mCurrentStickerPackage != null && mCurrentStickerPackage.pkgName.equals(pkgName))
         {
            showSelectedStickerView(mIconPosition);
         }
     }
    
     /**
      * Holds the fragment weakly, so a queued message does not keep a destroyed fragment alive.
      * Messages that arrive after it is collected are dropped.
      */
     private class UiHandler extends Handler
     {
            
            WeakReference<MassEmojiStickerFragment> mActivity;

            UiHandler(MassEmojiStickerFragment activity)
            {
                mActivity = new WeakReference<MassEmojiStickerFragment>(activity);
            }
    
            @Override
            public void handleMessage(Message msg)
            {
                MassEmojiStickerFragment theActivity = mActivity == null ? null : mActivity.get();
    
                if (theActivity == null)
                {
                    return;
                }
    
                super.handleMessage(msg);
    
                switch (msg.what)
                {
                    case StickerUiMessage.MSG_ICON_LOCATION:
                    {
                        // Scroll the icon bar so that the selected icon is visible
                        int item_width = (int) mContext.getResources().getDimension(R.dimen.sticker_icon_width);
                        int last_width = (int) mContext.getResources().getDimension(R.dimen.sticker_store_btn_width_height);
                        // Scrolls just far enough that the selected icon ends before the store
                        // button. For example, icon width 60, index 5, strip width 300 and button
                        // 50 give 6 * 60 - (300 - 50) = 110.
                        int off_distance = (mIconPosition + 1) * item_width - (mView.getWidth() - last_width);
                        if (off_distance > 0)
                        {
                            mView.scrollTo(off_distance, 0);
                        }
                        if(NewFunctions.isShowNewFuction(4))
                        {
                            mStickerStoreButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_sticker_add));
                        }
                        else
                        {
                            mStickerStoreButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_sticker_add));
                        }
                        break;
                    }
                    default:
                        break;

                }
            }

     }
    
     /**
      * SimpleAdapter for the emoji grid that shows padding cells as blank, freshly inflated items
      * instead of binding them.
      */
     private class CustSimpleAdapter extends SimpleAdapter
     {
    
        public CustSimpleAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to)
        {
            super(context, data, resource, from, to);
        }
    
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
             // Enabled cells go through normal SimpleAdapter binding. Disabled padding cells skip
             // binding, so their id of 0 is never applied to the image view.
             if (isEnabled(position))
             {
                return super.getView(position, convertView, parent);
             }
             else
             {
                 return LayoutInflater.from(mContext).inflate(R.layout.mms_list_emoji_item, parent, false);
             }
    
        }
    
        // Padding cells carry emoji id 0 and are not clickable
        @Override
        public boolean isEnabled(int position)
        {
            // Every emoji map holds an Integer under "emoji", so the unchecked cast and unboxing
            // hold for each cell, the delete cell included.
            @SuppressWarnings("unchecked")
            int emojiID = (Integer) ((Map<String, ?>) this.getItem(position)).get("emoji");
    
            if(emojiID == 0)
                return false;
            return super.isEnabled(position);
    
        }
     }

}

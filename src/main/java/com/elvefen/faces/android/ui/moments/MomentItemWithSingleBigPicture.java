/*
 * Wraps a MomentItem for a moment shown as one large picture, and holds static helpers that the
 * multi-picture pager adapter also uses. Binding takes the moment's first attachment and loads it
 * with Picasso, sizing the view to the screen width, or 1.15 times it for portrait images. A local
 * file is measured before loading; for a remote path, MyTransformation measures the downloaded
 * bitmap and resizes the view on the UI thread. A long press opens popupShareWindow, which
 * snapshots the displayed image to a file and offers forwarding, saving to the gallery and sharing
 * through the system chooser.
 */
package com.elvefen.faces.android.ui.moments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.moment.Attachment;
import com.elvefen.faces.android.entity.moment.BaseMoment;
import com.elvefen.faces.android.entity.moment.Moment;
import com.elvefen.faces.android.freeppdialog.FreeppAlertDialog;
import com.elvefen.faces.android.freeppdialog.FreeppDialogInterface;
import com.elvefen.faces.android.manager.impl.MomentsManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.FileUtil;
import com.elvefen.faces.android.utility.ForwardingUtils;
import com.elvefen.faces.android.utility.ImageUtil;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.SDCardUtil;
import com.elvefen.faces.android.utility.ScreenUtil;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MomentItemWithSingleBigPicture extends MomentAttachment {

	/**
	 * Height factor for portrait images relative to the screen width; a 1080-pixel width becomes
	 * 1242.
	 */
	public static final float scale = 1.15f;
	
	private static String TAG = MomentItemWithSingleBigPicture.class.getSimpleName();
	private MomentItem m_momentItem;
    private Moment m_moment;
    
    private Context m_context;
    private boolean m_isShow;

    private FrameLayout singlePictureRoot;
    private ImageView m_singlePictureImageView;
    private ProgressBar loadingSinglePicture;
    private Attachment m_attachment;

    	
    public MomentItemWithSingleBigPicture(Context context, MomentItem momentItem,boolean isShow) {
    	m_isShow = isShow;
    	m_context = context;
    	m_momentItem = momentItem;

		singlePictureRoot = (FrameLayout) m_momentItem.getItemView().findViewById(R.id.single_picture_root);
		loadingSinglePicture = (ProgressBar) m_momentItem.getItemView().findViewById(R.id.loading_single_picture);
        m_singlePictureImageView = (ImageView) m_momentItem.getItemView().findViewById(R.id.iv_single_picture);

        DisplayMetrics dm = m_context.getResources().getDisplayMetrics();
        float DISPLAY_SCALE = dm.density;
        int screenWidth = ScreenUtil.getInstance().getWidth();

        // The image starts as a square of screen width until setItemContent measures the real
        // picture; the cast needs the view's parent to be a FrameLayout.
        FrameLayout.LayoutParams paramss = (FrameLayout.LayoutParams) m_singlePictureImageView.getLayoutParams();
		paramss.height = screenWidth;
		m_singlePictureImageView.setLayoutParams(paramss);
        
        if(m_isShow)
        {
	        singlePictureRoot.setVisibility(View.VISIBLE);
	        m_singlePictureImageView.setVisibility(View.VISIBLE);
        }
        else
        {
	        singlePictureRoot.setVisibility(View.GONE);
	        m_singlePictureImageView.setVisibility(View.GONE);
        }
        

        m_singlePictureImageView.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {

				// Reads the bound moment's first attachment, so setItemContent must have run with
				// a non-empty attachment list before any long press.
				popupShareWindow(m_context, m_moment.getAttachList().get(0), m_singlePictureImageView);
				return false;
			}
		});


    }

	/**
	 * Snapshots the view, then shows a four-entry dialog whose first three choices all work on the
	 * same snapshot file; the last entry, like a tap outside, only dismisses.
	 */
	public static void popupShareWindow(final Context context,final Attachment attachment, final ImageView imageView) {

		// The share file is named by moment and attachment id and is rewritten on each long press
		// from what the view currently shows.
		final String pictureLocalImageForShare  = SDCardUtil.MOMENTS_IMAGES_SAVE_PATH + "moment_big_picture_cut_" + attachment.getMomentId() + "_" + attachment.getAttachId() + ".jpg";
		File file = new File(pictureLocalImageForShare);
		// A snapshot is written when no file exists yet or the view holds a drawable; an existing
		// file with an empty view is reused, and a null drawing cache writes nothing.
		if (!file.exists() || imageView.getDrawable() != null){
			Bitmap newBitmap = null;
			try {
				imageView.setDrawingCacheEnabled(true);
				newBitmap = imageView.getDrawingCache();
				if (newBitmap != null){
					ImageUtil.saveBitmap(newBitmap, pictureLocalImageForShare);
				}
			}catch (IOException e){
				e.printStackTrace();
				return;
			}finally {
				// Runs even after an IOException, which returns before the dialog is built.
				imageView.setDrawingCacheEnabled(false);
				if (newBitmap != null){
					ImageUtil.safeReleaseBitmap(newBitmap);
				}
			}
		}

		FreeppAlertDialog.Builder builder = new FreeppAlertDialog.Builder(context);
		List<String> types = new ArrayList<String>();
		types.add(context.getString(R.string.STRID_050_023));    //转帖
		types.add(context.getString(R.string.STRID_000_008));    //保存
		types.add(context.getString(R.string.STRID_080_008));    //分享
		types.add(context.getString(R.string.STRID_000_002));    //取消

		// SimpleAdapter puts each entry's "type" string into the showname view of a row; the row's
		// index arrives as which in the click handler.
		List<Map<String, String>> items = new ArrayList<Map<String, String>>();
		for (int i = 0; i < types.size(); i++) {
			HashMap<String, String> item = new HashMap<String, String>();
			item.put("type", types.get(i));
			items.add(item);
		}

		SimpleAdapter adapter = new SimpleAdapter(context, items, R.layout.msg_dial_dialog_item,
				new String[]{"type"}, new int[]{R.id.showname});

		builder.setAdapter(adapter, new FreeppDialogInterface.OnClickListener() {

			public void onClick(FreeppDialogInterface dialog, int which) {
				if (dialog != null) {
					dialog.dismiss();
				}

				switch (which) {
					case 0: {

						// Forwarding needs a FriendMomentActivity, which gets the snapshot path
						// before the share screen opens; from any other context this choice only
						// closes the dialog.
						if (context instanceof FriendMomentActivity) {
							((FriendMomentActivity) context).sharedImagePath = pictureLocalImageForShare;
							ForwardingUtils.navigateToShareActivity((Activity)context, 4);

						}
						break;
					}
					case 1: {
						String path = null;
						// The copy is named after the current time in milliseconds, so each save
						// makes a new file.
						String timeStamp = String.valueOf(System.currentTimeMillis());
						File dir = new File(SDCardUtil.EXTERNAL_ROOT_IMAGE_PATH);
						if (!dir.exists()) {
							dir.mkdirs();
						}
						path = String.format(Locale.US, "%s%s.jpg", SDCardUtil.EXTERNAL_ROOT_IMAGE_PATH, timeStamp);
						try{
							FileUtil.fileCopy(new File(pictureLocalImageForShare), new File(path));
						}catch (IOException e){
							e.printStackTrace();
							// A failed copy clears path, which skips both the toast and the media
							// scan.
							path = null;
						}
						if (!TextUtils.isEmpty(path)) {
							Print.toast(path);
							sendMediaScanBoardcast(context, path);
						}
						break;
					}
					case 2: {
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_SEND);
						intent.setType("image/*");
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
							intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(Freepp.context, Freepp.context.getPackageName() + ".android7.fileprovider", new File(pictureLocalImageForShare)));
						} else {
							intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(pictureLocalImageForShare)));
						}
						context.startActivity(Intent.createChooser(intent, null));
						break;
					}
					default:
						break;
				}
			}
		});

		FreeppAlertDialog safetyTypeDialog = builder.create();
		safetyTypeDialog.setCanceledOnTouchOutside(true);
		safetyTypeDialog.show();
	}

	@Override
	public String getDescription() {
		return super.getDescription() + "，type is single picture";
	}

	@Override
	public int getPosition() {
		return m_momentItem.getPosition();
	}

	@Override
	public View getItemView() {
		return m_momentItem.getItemView();
	}

	@Override
	public void setItemContent(BaseMoment baseMoment, MomentAdapter baseAdapter) {
		m_momentItem.setItemContent(baseMoment, baseAdapter);			
		m_moment = (Moment) baseMoment;

		String localImage = "";
		String localImageForShare = "";
		String httpImage = "";
		String httpImageForShare="";
    	// Only the first attachment is used; with no moment or an empty list all paths stay empty,
    	// neither branch loads, and m_attachment keeps its previous value.
    	if(m_moment != null)
    	{
    		if(m_moment.getAttachList().size() > 0)
    		{
    			localImageForShare = m_moment.getAttachList().get(0).getThumbnailImageLocal();
    			localImage = m_moment.getAttachList().get(0).getPathLocal();
    			httpImage = m_moment.getAttachList().get(0).getPath();
    			httpImageForShare = m_moment.getAttachList().get(0).getThumbnailImagePath();
    			m_attachment=m_moment.getAttachList().get(0);
    		}
    	}
		// Paths and m_attachment are captured even when hidden, but no loading or sizing happens
		// then.
		if(!m_isShow)
		{
			return;
		}       	
		loadingSinglePicture.setVisibility(View.GONE);
		DisplayMetrics dm = m_context.getResources().getDisplayMetrics();
		int heighthp = Math.round((dm.heightPixels) / dm.density);
		int rlwidth = Math.round(((RelativeLayout) m_momentItem.getItemView().findViewById(R.id.rl_background)).getWidth() / dm.density);

		if (!TextUtils.isEmpty(localImage) && new File(localImage).exists())
		{
			File file = new File(localImage);
			if (file.exists()) {

				int[] wh = getImageWidthHeight(localImage);
				int imageRealWidth = wh[0];
				int imageRealHeight = wh[1];
				int screenWidth = ScreenUtil.getInstance().getWidth();
				// portrait images get a taller view
				int screenHeight = (imageRealHeight > imageRealWidth) ? (int)(scale*screenWidth) : screenWidth;
				ViewGroup.LayoutParams params = m_singlePictureImageView.getLayoutParams();
				if (params.height != screenHeight){
					params.height = screenHeight;
					m_singlePictureImageView.setLayoutParams(params);
				}

				Picasso.with(Freepp.context)
						.load("file://" + file.getAbsolutePath())
						.config(Bitmap.Config.RGB_565)
						.priority(Picasso.Priority.HIGH)
						.placeholder(R.drawable.message_detail_ico_picture)
						.error(R.drawable.message_detail_ico_picture)
						.into(m_singlePictureImageView);
			}
		} else if (!TextUtils.isEmpty(httpImage))
		{
			loadingSinglePicture.setVisibility(View.VISIBLE);
			// Hands the attachment to MomentsManager before Picasso starts its own load of the
			// remote path.
			MomentsManager.getInstance().retrieveMomentImage(m_moment.getAttachList().get(0));

			// This constructor leaves adapter null, so MyTransformation resizes
			// m_singlePictureImageView rather than a pager; m_context must be an Activity.
			Picasso.with(Freepp.context).load(httpImage).config(Bitmap.Config.RGB_565).priority(Picasso.Priority.HIGH)
					.placeholder(R.drawable.message_detail_ico_picture)
					.error(R.drawable.message_detail_ico_picture)
					.transform(new MyTransformation(true,m_attachment,m_singlePictureImageView, (Activity) m_context)).into(m_singlePictureImageView,new Callback() {
				
				@Override
				public void onSuccess() {
					loadingSinglePicture.setVisibility(View.GONE);					
				}
				
				@Override
				public void onError() {
					loadingSinglePicture.setVisibility(View.GONE);
				}
			});
			
			
		}
	}

	@Override
	public void playAudio() {
		m_momentItem.playAudio();
	}
	/**
	 * Asks the media scanner to index the saved file so it shows up in gallery apps.
	 */
	private static void sendMediaScanBoardcast(Context context, String saveImagePath) {
		Uri localUri = Uri.parse("file://" + saveImagePath);
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(saveImagePath))));
	}

    /**
     * Joins year, month, day, 12-hour-clock hour, minute and second with no padding or separators;
     * Calendar.MONTH counts from 0, hence the +1.
     */
    public String getDate() {  
        Calendar c = Calendar.getInstance();  
  
        int year = c.get(Calendar.YEAR);  
        int month = c.get(Calendar.MONTH);  
        int date = c.get(Calendar.DATE);  
        int hour = c.get(Calendar.MINUTE);  
        int datehouse = c.get(Calendar.HOUR);  
        int second = c.get(Calendar.SECOND);  
  
        String aString = "" + year + (month + 1) + date + datehouse + hour + second;  
        return aString;  
    }  
    
    
    //函数参数为path和返回的宽和高的数组
    public static int[] getImageWidthHeight(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();  
        // inJustDecodeBounds reads only the image header, so decodeFile allocates no pixels and
        // just fills outWidth and outHeight. An unreadable file leaves both at -1; they compare
        // equal, so callers pick the square height.
        options.inJustDecodeBounds = true;  
        BitmapFactory.decodeFile(path, options);
        return new int[] { options.outWidth, options.outHeight };  
}

    /**
     * A Picasso Transformation used for its side effect: it keeps the bitmap and uses its size
     * with the same portrait rule as local images. The pager form records the height in the
     * adapter and resizes the pager when its page is current; the ImageView form resizes that
     * view.
     */
    static class MyTransformation implements Transformation {
			private Attachment attachment;
			private boolean isHttpImg;
			private ViewPager viewPager=null;
			private ImageView imageView=null;
			private Activity activity;
			private MomentItemWithMultiBigPictureViewPagerAdapter adapter=null;
			private int position;
			public MyTransformation(boolean isHttpImg,Attachment attachment,ViewPager viewPager, Activity activity,MomentItemWithMultiBigPictureViewPagerAdapter adapter,int position) {
				this.isHttpImg = isHttpImg;
				this.attachment = attachment;
				this.viewPager = viewPager;
				this.activity = activity;
				this.adapter = adapter;
				this.position = position;

			}
			public MyTransformation(boolean isHttpImg,Attachment attachment, ImageView imageView,Activity activity) {
				this.isHttpImg = isHttpImg;
				this.attachment = attachment;
				this.imageView = imageView;
				this.activity = activity;
			}
	        @Override  
	        public Bitmap transform(final Bitmap bitmap) {
	        	int albumImageWidth = bitmap.getWidth();
	        	int albumImageHeight = bitmap.getHeight();
				Log.e(TAG, "图片的原始width=" + albumImageWidth);
				Log.e(TAG, "图片的原始height=" + albumImageHeight);
	        	int screenWidth = ScreenUtil.getInstance().getWidth();
	        	final int screenHeight = (albumImageHeight > albumImageWidth) ? ((int)(scale*screenWidth)) : screenWidth;

	        	// A pager form whose position is past imgheights falls to the else branch, where
	        	// imageView is null, so nothing is resized.
	        	if(adapter!=null && position<adapter.imgheights.length){
	        		adapter.imgheights[position]=screenHeight;
	        		if(viewPager!=null && position==viewPager.getCurrentItem()){
	        			// transform runs on Picasso's worker thread, so layout changes are posted
	        			// to the UI thread; screenHeight is final so the Runnable can capture it.
	        			activity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
			        			android.view.ViewGroup.LayoutParams params = viewPager.getLayoutParams();
			        			if (params.height != screenHeight){
			        				params.height = screenHeight;
			        				viewPager.setLayoutParams(params);
			        			}
							}
						});
	        		}
	        		
	        	}
	        	else if(imageView!=null) {
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							android.view.ViewGroup.LayoutParams params = imageView.getLayoutParams();
							if (params.height != screenHeight){
								params.height = screenHeight;
								imageView.setLayoutParams(params);
							}

						}
					});
				}

	            // Picasso accepts the same bitmap back; it only requires recycling the input when
	            // a new bitmap is returned.
	            return bitmap;  
	        }  
	   
	        @Override  
	        public String key() {  
	            return "transformation" + " desiredWidth";  
	       }  
	   
	 }
}

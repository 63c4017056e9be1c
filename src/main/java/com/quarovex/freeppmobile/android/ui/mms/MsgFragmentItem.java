/*
 * Builds the five-cell attachment menu of the message screen: take photo, album, handwriting,
 * doodle and file. onCreateView fills listInfo and keeps the GridView, and onActivityCreated binds
 * them with a SimpleAdapter and adds touch and click listeners, so it must run after onCreateView.
 * Each click starts its activity through the hosting MsgListActivity, with request codes 5
 * (camera), 4 (gallery) and 6 (files), so results come back to that activity rather than to this
 * fragment. hide and show fade this fragment out and in using the activity kept by onAttach, so
 * they need the fragment to be attached first.
 */
package com.quarovex.freeppmobile.android.ui.mms;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.entity.ConvMMSConstant;
import com.quarovex.freeppmobile.android.system.Freepp;
import com.quarovex.freeppmobile.android.ui.gallery.GalleryThumbnailsMainActivity;
import com.quarovex.freeppmobile.android.ui.mms.doodle.GraffitiTabActivity;
import com.quarovex.freeppmobile.android.utility.AnalyticsUtil;
import com.quarovex.freeppmobile.android.utility.ConvMMSUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class MsgFragmentItem extends Fragment {

	/**
	 * Set in onAttach; hide and show cast it to FragmentActivity to reach the support fragment
	 * manager.
	 */
	private Activity activity;
	private GridView mGridView;
	private ArrayList<HashMap<String, Object>> listInfo;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	/**
	 * Hiding leaves the fragment added to its activity, so a later show brings back the same
	 * instance with its grid intact.
	 */
	public void hide() {
		FragmentTransaction ft = ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction();
		ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
		ft.hide(this);
		ft.commit();

	}

	public void show() {
		FragmentTransaction ft = ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction();
		ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.show(this);
		ft.commit();
	}

	/**
	 * Normal-state icons, where index i is the icon for grid cell i; onTouch swaps in the other
	 * drawable for the touched cell.
	 */
	int[] image = { R.drawable.mms_more_takepic_normal, R.drawable.mms_more_photo_normal, R.drawable.mms_more_write_normal, R.drawable.mms_more_doodle_normal, R.drawable.mms_more_attachment_normal };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with no parent, so the layout's root gets no layout params from container.
		View mainView = (ViewGroup) inflater.inflate(R.layout.mms_choose_function, null, false);

		mGridView = (GridView) mainView.findViewById(R.id.showview);

		// Rebuilt each time the view is created; the keys ItemImage and itemtext must match the
		// from-array given to the SimpleAdapter.
		listInfo = new ArrayList<HashMap<String, Object>>();
		// The bound of 5 matches the length of image and the five switch cases, so cell i gets
		// image[i] with its label.
		for (int i = 0; i < 5; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("ItemImage", image[i]);
			switch (i) {
			case 0:
				map.put("itemtext", getActivity().getResources().getString(R.string.STR_SETMSGBG_BNT_TAKEPHOTO));
				break;
			case 1:
				map.put("itemtext", getActivity().getResources().getString(R.string.STR_ALBUMS));
				break;
			case 2:
				map.put("itemtext", getActivity().getResources().getString(R.string.graffiti_tab_write));
				break;
			case 3:
				map.put("itemtext", getActivity().getResources().getString(R.string.mms_more_graffiti));
				break;
			case 4:
				map.put("itemtext", getActivity().getResources().getString(R.string.STR_MMS_MSG_TYPE_FILE));
				break;
			}
			listInfo.add(map);

		}
		return mainView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// create an adapter for List.
		SimpleAdapter adapter = new SimpleAdapter(getActivity(), listInfo, R.layout.mms_choose_function_item, new String[] { "ItemImage", "itemtext" }, new int[] { R.id.function_imageview, R.id.function_textview });
		// The adapter puts each map's ItemImage into function_imageview and its itemtext into
		// function_textview.
		mGridView.setAdapter(adapter);

		// pointToPosition turns the touch point into an adapter position, and INVALID_POSITION
		// (-1) matches no case; returning false leaves the event to the GridView, so item clicks
		// still fire.
		mGridView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				float currentXPosition = event.getX();
				float currentYPosition = event.getY();

				int position = mGridView.pointToPosition((int) currentXPosition, (int) currentYPosition);

				View view = mGridView.getChildAt(position);
				ImageView iv = null;
				if (view != null) {
					iv = (ImageView) view.findViewById(R.id.function_imageview);
				}
				switch (position) {
				case 0:
					iv.setImageResource(R.drawable.mms_more_takepic);
					break;
				case 1:
					iv.setImageResource(R.drawable.mms_more_photo);
					break;
				case 2:
					iv.setImageResource(R.drawable.mms_more_write);
					break;
				case 3:
					iv.setImageResource(R.drawable.mms_more_doodle);
					break;
				case 4:
					iv.setImageResource(R.drawable.mms_more_attachment);
					break;
				}
				return false;
			}
		});

		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// The host must be a MsgListActivity, because the photo path is stored on it and
				// results are delivered to it.
				MsgListActivity activityInstance = (MsgListActivity) getActivity();
				Intent m_intent;
				switch (arg2) {
				case 0:
					// The directory must exist before the camera app writes the file into it.
					ConvMMSUtil.createDirectory(ConvMMSConstant.IMAGE_PATH);
					// The name is IMAGE_PATH + "takephoto_" + current millis + ".jpg"; Locale.US
					// keeps the digits ASCII, and storing it on the activity lets the result
					// handler find the photo.
					activityInstance.m_takePhotoTempName = String.format(Locale.US, "%stakephoto_%d.jpg", ConvMMSConstant.IMAGE_PATH, System.currentTimeMillis());
					File image = new File(activityInstance.m_takePhotoTempName);
					Intent intent2 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					Uri imageUri = Uri.fromFile(image);
					// EXTRA_OUTPUT makes the camera write the full-size image to this file instead
					// of returning a thumbnail.
					intent2.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
					activityInstance.startActivityForResult(intent2, 5);
					break;
				case 1:
					m_intent = new Intent(activityInstance, GalleryThumbnailsMainActivity.class);
					// Global config read by the gallery screen: up to 9 selected items, and the
					// select-type flag set to false.
					Freepp.getConfig().put("key.gallery.select.max", 9);
					Freepp.getConfig().put("key.gallery.select.type", false);
					activityInstance.startActivityForResult(m_intent, 4);
					break;
				case 2:
					AnalyticsUtil.onEvent(activity, "UI_MMS_HANDWRITE_ENTER");
					m_intent = new Intent(activityInstance, GraffitiTabActivity.class);
					// The conversation extras are forwarded, and tag_name "write" or "draw" picks
					// which GraffitiTabActivity tab opens.
					m_intent.putExtras(activityInstance.getConverionInfo());
					m_intent.putExtra("tag_name", "write");
					activityInstance.startActivity(m_intent);
					break;
				case 3:
					AnalyticsUtil.onEvent(activity, "UI_MMS_GRAFFITI_ENTER");
					m_intent = new Intent(activityInstance, GraffitiTabActivity.class);
					m_intent.putExtras(activityInstance.getConverionInfo());
					m_intent.putExtra("tag_name", "draw");
					activityInstance.startActivity(m_intent);
					break;
				case 4:
					m_intent = new Intent(activityInstance, FileManagerActivity.class);
					activityInstance.startActivityForResult(m_intent, 6);
					break;
				}
			}

		});

	}
}

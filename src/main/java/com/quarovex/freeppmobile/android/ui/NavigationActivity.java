/*
 * Shows a grid of navigation entries built from a JSON string stored in the app config, plus two
 * fixed buttons that open a web page or a device screen. On create it fills the grid from the
 * stored string, asks NavigationManager to fetch fresh items, and subscribes a Handler callback to
 * "NAVIGATION_ITEM_INFO". One message code re-reads the config and another only redraws. Tapping a
 * grid entry reports its name to the manager and opens its link in WebViewActivity.
 */
package com.quarovex.freeppmobile.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.entity.NavigationItem;
import com.quarovex.freeppmobile.android.manager.impl.NavigationManager;
import com.quarovex.freeppmobile.android.manager.impl.UiEventCenter;
import com.quarovex.freeppmobile.android.system.Freepp;
import com.quarovex.freeppmobile.android.ui.device.CamtalkDeviceSquareNeoActivity;
import com.quarovex.freeppmobile.android.ui.gallery.widget.GalleryOptimizeGridViewLine;
import com.quarovex.freeppmobile.android.ui.webview.WebViewActivity;
import com.quarovex.freeppmobile.android.utility.ImageAsyncLoader;
import com.quarovex.freeppmobile.android.utility.ImageResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description my device list, include camtalk, uctv and navigation items. 
 *
 */
public class NavigationActivity extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener, ImageAsyncLoader.ImageLoadedComplete{
	
	private GalleryOptimizeGridViewLine galleryOptimizeGridView;
	private String imagePath;
	private List<NavigationItem> navigationItemList;
	private NavigationAdapter navigationAdapter;
	/**
	 * Created once with the activity, so onDestroy unsubscribes the same instance that onCreate
	 * subscribed.
	 */
	private MessageCallBack messageCallBack = new MessageCallBack();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.navigation);
		galleryOptimizeGridView = (GalleryOptimizeGridViewLine) findViewById(R.id.grid_navigation);
	
		navigationItemList = new ArrayList<NavigationItem>();
		//---------------------- initial listview --------------------
		findViewById(R.id.iv_camtalk).setOnClickListener(this);
		findViewById(R.id.iv_uctv).setOnClickListener(this);
		galleryOptimizeGridView.setOnItemClickListener(this);
		
		// The adapter starts on an empty list, so the grid stays blank until processGetSquareItem
		// finds stored data.
		navigationAdapter = new NavigationAdapter(NavigationActivity.this, navigationItemList);
		
		galleryOptimizeGridView.setAdapter(navigationAdapter);
		
		//read data config
		processGetSquareItem();
		//retrieve new data
		NavigationManager.getInstance().squareItemsGet();
		UiEventCenter.subscribe("NAVIGATION_ITEM_INFO", messageCallBack); 
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered on every resume so that finished icon loads can trigger a grid redraw.
		ImageAsyncLoader.registerListener(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		UiEventCenter.unsubscribe("NAVIGATION_ITEM_INFO", messageCallBack);
 	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.iv_uctv:
			String urlUCTV = "http://www.uctv.fm/gofreepp";
			Intent intentUCTV = new Intent(NavigationActivity.this, WebViewActivity.class);
			intentUCTV.setData(Uri.parse(urlUCTV));
			startActivity(intentUCTV);
			break;
		case R.id.iv_camtalk:
			Intent intentCamtalk = new Intent(NavigationActivity.this, CamtalkDeviceSquareNeoActivity.class);
			startActivity(intentCamtalk);
			break;
		}
		
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position indexes the adapter's current list, which processGetSquareItem replaces
		// wholesale.
		NavigationItem navigationItem = (NavigationItem) navigationAdapter.getItem(position);
		NavigationManager.getInstance().squareItemsClick(navigationItem.name);
		String url = navigationItem.url;
		Intent intentUrl = new Intent(NavigationActivity.this, WebViewActivity.class);
		intentUrl.setData(Uri.parse(url));
		this.startActivity(intentUrl);
	}
	
	@Override
	public void onLoadImageComplete(ImageResult result) {
		// Only results of type 517 redraw the grid; every other result is ignored.
		if(result.type == 517){
			navigationAdapter.notifyDataSetChanged();
		}
	}
	
	class MessageCallBack implements Handler.Callback{
		
		@Override
		public boolean handleMessage(Message msg) {
			// Code 9030206 rebuilds the list from the config, 9030207 only redraws, and any other
			// code does nothing.
			switch (msg.what) {
			case 9030206 :
				processGetSquareItem();
				break;
			case 9030207:
				navigationAdapter.notifyDataSetChanged();
				break;	
			}
			return false;
		}

	}
	
	private void processGetSquareItem() {
		// The empty default means a missing key returns early and the grid keeps whatever it
		// already shows.
		String itemInfo = Freepp.getConfig().getString("key.navigation.info", "");
		if(TextUtils.isEmpty(itemInfo)) {
			return;
		}
		
		try {
			// Expects an array of objects. The opt calls give 0 or "" for absent fields, so
			// [{"name":"A","linkUrl":"u"}] yields one item with id 0 and empty info and iconUrl.
			JSONArray itemArray = new JSONArray(itemInfo);
			List<NavigationItem> itemList = new ArrayList<NavigationItem>();
			for(int i = 0; i < itemArray.length(); i++) {
				NavigationItem item = new NavigationItem();
				JSONObject objItem = itemArray.getJSONObject(i);
				item.id = objItem.optInt("id");
				item.name = objItem.optString("name");
				item.info = objItem.optString("desc");
				item.url = objItem.optString("linkUrl");
				item.iconUrl = objItem.optString("iconUrl");
				itemList.add(item);
			}
			// The adapter's data is replaced only after every element has parsed; if any element
			// is not an object, getJSONObject throws and the adapter is left unchanged.
			navigationAdapter.setData(itemList);
			navigationAdapter.notifyDataSetChanged();
			
		} catch (JSONException e) {
			// Malformed config is only logged, and the grid keeps its previous contents.
			e.printStackTrace();
		}
		
	}

}

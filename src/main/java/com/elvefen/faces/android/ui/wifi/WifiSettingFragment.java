/*
 * Lets the user pick and join a Wi-Fi network, then move on to device search once the phone is on
 * that network. The layout and the current connection's SSID are set up first, then a receiver is
 * registered for scan, Wi-Fi state and network state broadcasts. The host activity's function
 * button starts a scan, after a location permission check where needed, and the adapter's item
 * clicks open a password dialog that switches networks through WifiUtil. The SSID and password
 * chosen there are kept in fields that the next button's check reads.
 */
package com.elvefen.faces.android.ui.wifi;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.ui.base.BaseFragment;
import com.elvefen.faces.android.ui.dialog.DialogFactory;
import com.elvefen.faces.android.utility.nim.WifiUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The host activity forwards its button clicks through onActivityClick, and the list adapter
 * reports row taps through onItemClick.
 */
public class WifiSettingFragment extends BaseFragment implements IFragment, WifiAdapter.OnRecyclerViewItemClickListener{

    private static final String TAG = WifiSettingFragment.class.getSimpleName();
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST_CODE_ACCESS_WIFI_PERMISSION = 0;

    /**
     * Inflated root view; initUI looks up every child view through it, so it must be set before
     * onActivityCreated runs.
     */
    View       layout;
    RecyclerView mRvWifiList;
    TextView mTvCurrentWifi;
    EditText mEtPasswordInput;
    TextView mTvLoading;
    private WifiAdapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;

    private BroadcastReceiver mBroadcastReceiver;
    private int size = 0;
    private List<ScanResult> results = new ArrayList<>();
    /**
     * SSID that the next button checks the connection against; it starts as the current
     * connection's SSID and changes when a network is picked in the dialog.
     */
    private String mSelectedSSID = null;
    private String mPasswordOfSelectedSSID = null;
    /**
     * Set only after this fragment asks for a scan, so scan-result broadcasts it did not request
     * leave the list alone.
     */
    private boolean isScanOpen = false ;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        layout = inflater.inflate(R.layout.fragment_wifi_setting, container, false);
        return layout;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views and the adapter must exist before the receiver is registered, because its handlers
        // touch mAdapter, mTvLoading and mTvCurrentWifi.
        initRootUI();
        initUI();
        initBroadcastReceiver();
        checkAndTurnOnWifi();
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistering stops broadcasts from reaching views that no longer exist; clearing the
        // field keeps a second call from unregistering twice.
        if (mBroadcastReceiver != null) {
            getActivity().unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }
    }
    private void initRootUI(){
        // The title and function button sit in the activity's layout, not in this fragment's view,
        // so they are looked up through getActivity().
        TextView tv = (TextView) getActivity().findViewById(R.id.tv_title);
        tv.setText("Wi-Fi Setting");
        ((ImageButton) getActivity().findViewById(R.id.btn_function)).setVisibility(View.VISIBLE);
    }
    private void initUI(){
        mRvWifiList = (RecyclerView)layout.findViewById(R.id.rv_wifi_list);
        mEtPasswordInput = (EditText)layout.findViewById(R.id.et_password_input);
        mTvCurrentWifi = (TextView)layout.findViewById(R.id.tv_current_wifi);
        mTvLoading = (TextView)layout.findViewById(R.id.tv_loading);
        // Removes any double quotes around the name, so "Home" in quotes becomes Home before it is
        // shown and compared.
        mSelectedSSID = WifiUtil.getConnectionInfo().getSSID().replace("\"", "");
        // Appends to whatever label text the layout already holds, unlike the later updates that
        // replace the whole text with a prefix.
        mTvCurrentWifi.append(mSelectedSSID);

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(getContext());
        mRvWifiList.setLayoutManager(mLayoutManager);
        mRvWifiList.setItemAnimator(new DefaultItemAnimator());
        DividerItemDecoration itemDecoration = new DividerItemDecoration(mRvWifiList.getContext(), DividerItemDecoration.VERTICAL);
        mRvWifiList.addItemDecoration(itemDecoration);
        // Fills the list at once from the scan results WifiUtil already has, before any new scan
        // finishes.
        results = WifiUtil.getScanResult();
        // specify an adapter
        mAdapter = new WifiAdapter(results, this);
        mRvWifiList.setAdapter(mAdapter);
    }

    private void initBroadcastReceiver(){
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Log.d(TAG, "ACTION: " + action);
                switch (action){
                    case WifiManager.SCAN_RESULTS_AVAILABLE_ACTION:
                        handleWifiScanResult();
                        break;
                    case WifiManager.WIFI_STATE_CHANGED_ACTION:
                        handleWifiStatusChange();
                        break;
                    case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                        handleNetworkStatusChange(intent);
                    default:
                        break;
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        getActivity().registerReceiver(mBroadcastReceiver, filter);
    }

    private void handleWifiScanResult(){
        // A scan that arrives while no request is pending is ignored; the flag is cleared first so
        // one request refreshes the list once.
        if(isScanOpen) {
            isScanOpen = false;
            results = WifiUtil.getScanResult();
            mTvLoading.setVisibility(View.GONE);
            mRvWifiList.setVisibility(View.VISIBLE);
            mAdapter.setNewData(results, true);
            Log.d(TAG, "result size:" + size);
        }
    }

    private void handleWifiStatusChange(){
        Log.d(TAG, "WifiStatusChange");
    }

    private void handleNetworkStatusChange(Intent intent){
        Log.d(TAG, "NetworkStatusChange");
        NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        // Only Wi-Fi connection changes matter here; other network types are ignored.
        if( ConnectivityManager.TYPE_WIFI == networkInfo.getType() ){
            // The label is refreshed only while the stored SSID still holds one of these two
            // values, so a name picked in the dialog is never overwritten.
            if ( TextUtils.equals(mSelectedSSID, "<unknown ssid>") || TextUtils.equals(mSelectedSSID, "0x") ) {
                mSelectedSSID = WifiUtil.getConnectionInfo().getSSID().replace("\"", "");
                mTvCurrentWifi.setText("Selected Wi-Fi: " + mSelectedSSID);
            }
        }
    }

    private void checkAndTurnOnWifi() {
        // Does nothing when Wi-Fi is already on; otherwise the first listener enables Wi-Fi
        // through WifiUtil and the second opens the system Wi-Fi settings screen.
        if( !WifiUtil.isWifiEnabled() ){
            DialogFactory.createAlertDialog2(getContext(), "Wi-Fi", "Wi-Fi will be turn on." , "OK"
                    , "Setting", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            WifiUtil.setWifiEnable(true);
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                        }
                    }, null).show();
        }
    }

    @Override
    public void onActivityClick(View view) {
        switch (view.getId()){
            case R.id.btn_function:
                // The list is hidden behind the loading text until handleWifiScanResult shows it
                // again.
                mRvWifiList.setVisibility(View.GONE);
                mTvLoading.setVisibility(View.VISIBLE);
                mTvLoading.setText("Loading...");
                // from Android 6, a location permission is needed to scan wi-fi
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && (getContext().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED)) {
                    // Without the permission, no scan is started here; it starts only from
                    // onRequestPermissionsResult once the grant arrives.
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                            PERMISSIONS_REQUEST_CODE_ACCESS_WIFI_PERMISSION);
                } else {
                    // The scan is requested right after the Wi-Fi dialog is shown, without waiting
                    // for the user to answer it.
                    checkAndTurnOnWifi();
                    WifiUtil.scanWifi();
                    isScanOpen = true ;
                }
                break;
            case R.id.btn_next:
                handleNextClick();
                break;
            default:
                break;
        }
    }

    private void handleNextClick(){
        // Three outcomes: an empty password for a network that needs one shows a prompt, a live
        // connection to the selected SSID moves on to device search, and anything else reports
        // that the phone is not on that network.
        if( mEtPasswordInput.getText().toString().isEmpty() && WifiUtil.isWifiNeedPassword(mSelectedSSID) ){
            new AlertDialog.Builder(getContext())
                    .setMessage("Please enter password!")
                    .setPositiveButton("OK", null)
                    .show();
        }else if( WifiUtil.checkIsConnectedSpecificWifi(mSelectedSSID) ){
            ((BindingActivity) getActivity()).replaceFragment(new SearchDeviceFragment());
        }else{
            new AlertDialog.Builder(getContext())
                    .setMessage("Not connected on selected Wi-Fi!")
                    .setPositiveButton("OK", null)
                    .show();
        }

    }

    @Override
    public void onItemClick(View view, int position) {
        ScanResult result = mAdapter.getItem(position);
        // The SSID and capabilities are copied into finals so the dialog's click listener can use
        // them after this method returns.
        final String targetSSID = result.SSID;
        final String capabilities = result.capabilities;

        final EditText editText = new EditText(getContext());
        // Context.getDrawable(int) needs API 21, so older devices show the field without the
        // padlock icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            editText.setCompoundDrawablesWithIntrinsicBounds(getContext().getDrawable(R.drawable.padlock), null, null, null);
        }
        // The password variation masks the typed characters.
        editText.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
                new AlertDialog.Builder(getContext()).setTitle("Change to " + targetSSID)
                        .setMessage("Please input password")
                        .setView(editText)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The selection is stored before changeWifi runs, so it changes
                                // even when the switch fails.
                                mSelectedSSID = targetSSID;
                                mPasswordOfSelectedSSID = editText.getText().toString();
                                // The capabilities string is the scan result's security
                                // description and is passed along with the password.
                                if (WifiUtil.changeWifi(mSelectedSSID, capabilities, mPasswordOfSelectedSSID)) {
                                    mTvCurrentWifi.setText("Selected Wi-Fi: " + mSelectedSSID);
                                    // Copying the password into the main field lets
                                    // handleNextClick's empty-password check pass for a secured
                                    // network.
                                    mEtPasswordInput.setText(mPasswordOfSelectedSSID);
                                } else {
                                    new AlertDialog.Builder(getContext())
                                            .setMessage("Connect fail.")
                                            .setPositiveButton("OK", null)
                                            .show();
                                }
                            }
                        })
                        .setNegativeButton("Cancel", null)
                        .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(TAG, "onRequestPermissionsResult");
        switch (requestCode) {
            case PERMISSIONS_REQUEST_CODE_ACCESS_WIFI_PERMISSION: {
                // An empty result array counts as denied; on denial no scan starts and the loading
                // text set in onActivityClick stays on screen.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkAndTurnOnWifi();
                    WifiUtil.scanWifi();
                    isScanOpen = true ;
                }
            }
            default:
                break;
        }
    }
}

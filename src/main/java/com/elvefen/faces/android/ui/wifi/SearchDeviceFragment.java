/*
 * Ties three sources to one list and one status line: neighbour changes from LanriNiaManager
 * refill the list, binding progress for the chosen peer rewrites the status, and a message on
 * NIM_DEVICE_TOPIC closes the activity. Both LanriNia callbacks are posted to the screen's thread
 * with runOnUiThread. All registrations are made in onActivityCreated and undone in onDestroyView.
 */
package com.elvefen.faces.android.ui.wifi;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.manager.message.nim.DevicePushMessage;
import com.elvefen.faces.android.manager.nim.LanriNiaManager;
import com.elvefen.faces.android.manager.nim.NIMAccountManager;
import com.elvefen.faces.android.ui.base.BaseFragment;
import com.rendara.Peer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Device step of the binding flow: lists the devices LanriNia finds on the Wi-Fi the phone is on,
 * and pairs the one the user picks with the signed-in account, showing each step of the pairing.
 * The step ends when the server confirms the binding (the app has stored the device).
 */
public class SearchDeviceFragment extends BaseFragment implements IFragment, AdapterView.OnItemClickListener,
        LanriNiaManager.LanriNiaNeighborChangedCallback, LanriNiaManager.LanriNiaBindingCallback, Handler.Callback {

    private View layout;
    private TextView mTvStatus;
    private ListView mLvDevices;
    private ArrayAdapter<String> mAdapter;
    /**
     * Kept in the same order as the adapter's rows, so a clicked position indexes the matching
     * peer.
     */
    private final List<Peer> mPeers = new ArrayList<>();

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        layout = inflater.inflate(R.layout.fragment_search_device, container, false);
        return layout;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((TextView) getActivity().findViewById(R.id.tv_title)).setText(R.string.pairing_search_title);
        ((ImageButton) getActivity().findViewById(R.id.btn_function)).setVisibility(View.VISIBLE);

        mTvStatus = (TextView) layout.findViewById(R.id.tv_search_status);
        mLvDevices = (ListView) layout.findViewById(R.id.lv_device_list);
        mAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        mLvDevices.setAdapter(mAdapter);
        mLvDevices.setOnItemClickListener(this);

        LanriNiaManager manager = LanriNiaManager.getInstance();
        // Callbacks are registered before initialSmartLink starts, and then the current LAN list
        // is shown at once instead of only after the first change.
        manager.addNeighborChangeCallback(this);
        UiEventCenter.subscribe("NIM_DEVICE_TOPIC", this);
        manager.initialSmartLink();
        updateNeighbor(manager.getLanriNia().getPeerListInCurrentLAN());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes each registration made in onActivityCreated and stops the smart link.
        LanriNiaManager.getInstance().removeNeighborChangeCallback(this);
        UiEventCenter.unSubscribe("NIM_DEVICE_TOPIC", this);
        LanriNiaManager.getInstance().stopSmartLink();
    }

    /** Comes from LanriNia's thread: the list is redrawn on the screen's thread. */
    @Override
    public void updateNeighbor(final List<Peer> list) {
        // Once the fragment is detached there is no activity to post to, and the update is
        // dropped.
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The list is copied on the screen's thread, so mPeers changes only there and
                // stays in step with the adapter.
                mPeers.clear();
                mPeers.addAll(list);
                mAdapter.clear();
                for (Peer peer : mPeers) {
                    // A peer with name "Hall" and id "7" shows as "Hall (7)"; a null or empty name
                    // shows the id alone.
                    mAdapter.add(peer.name == null || peer.name.isEmpty() ? peer.id : peer.name + " (" + peer.id + ")");
                }
                mAdapter.notifyDataSetChanged();
                // An empty list means the search is still running; otherwise the user is asked to
                // pick a device.
                mTvStatus.setText(mPeers.isEmpty() ? R.string.pairing_searching : R.string.pairing_select_device);
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Peer peer = mPeers.get(position);
        mTvStatus.setText(getString(R.string.pairing_connecting, peer.id));
        // The binding runs for the signed-in account, and this fragment gets its progress in
        // updateStatus.
        LanriNiaManager.getInstance().bindToDevice(NIMAccountManager.getInstance().getCurrentAccount(), peer.id, this);
    }

    @Override
    public void updateStatus(final String peerId, final int step, final String errorMsg, Map<String, String> data) {
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Any error message, or STEP_INITIAL, shows failure, with the reason when one is
                // given. Unknown steps leave the text as it was, and data is not read.
                if (errorMsg != null || step == LanriNiaManager.STEP_INITIAL) {
                    mTvStatus.setText(errorMsg == null ? getString(R.string.pairing_pairing_failed, peerId)
                            : getString(R.string.pairing_pairing_failed_reason, peerId, errorMsg));
                } else if (step == LanriNiaManager.STEP_CONNECT_DEVICE) {
                    mTvStatus.setText(getString(R.string.pairing_connecting, peerId));
                } else if (step == LanriNiaManager.STEP_GET_DEVICE_INFO) {
                    mTvStatus.setText(R.string.pairing_reading_info);
                } else if (step == LanriNiaManager.STEP_SEND_USER_INFO) {
                    mTvStatus.setText(R.string.pairing_sending_account);
                } else if (step == LanriNiaManager.STEP_WAIT_SERVER_NOTIFY) {
                    mTvStatus.setText(getString(R.string.pairing_waiting_server, peerId));
                }
            }
        });
    }

    /** The server confirmed the binding (the app stored the device): the pairing ends. */
    @Override
    public boolean handleMessage(Message msg) {
        // Every other message is ignored, and no message is ever reported as handled.
        if (msg.what == DevicePushMessage.ADD_DEVICE_BINDING && getActivity() != null) {
            getActivity().finish();
        }
        return false;
    }

    @Override
    public void onActivityClick(View view) {
        // Only the function button acts here, by re-reading the peers now in the LAN; other
        // title-bar buttons do nothing in this step.
        if (view.getId() == R.id.btn_function) {
            updateNeighbor(LanriNiaManager.getInstance().getLanriNia().getPeerListInCurrentLAN());
        }
    }
}

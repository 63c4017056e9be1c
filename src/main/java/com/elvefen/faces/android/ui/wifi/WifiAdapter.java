/*
 * Shows Wi-Fi scan results in a RecyclerView. The adapter copies the given ScanResult list into
 * its own list, onCreateViewHolder inflates item_wifi rows, and onBindViewHolder fills each row
 * from the result at that position. A click on a row goes from its ViewHolder to the listener
 * given to the constructor, with the row's adapter position, and the caller looks the network up
 * with getItem. setNewData replaces the whole list; without notify, the caller has to tell the
 * RecyclerView itself before the RecyclerView asks for items again.
 */
package com.elvefen.faces.android.ui.wifi;

import android.net.wifi.ScanResult;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.utility.nim.WifiUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The Wi-Fi networks of the last scan: name, signal level and a padlock for networks that need a
 * password.
 */
public class WifiAdapter extends RecyclerView.Adapter<WifiAdapter.ViewHolder> {

    public interface OnRecyclerViewItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * The adapter's own list, never null: the constructor and setNewData copy into it, so later
     * changes to the caller's list don't reach the adapter.
     */
    private final List<ScanResult> mResults = new ArrayList<>();
    private final OnRecyclerViewItemClickListener mListener;

    public WifiAdapter(List<ScanResult> results, OnRecyclerViewItemClickListener listener) {
        if (results != null) {
            mResults.addAll(results);
        }
        mListener = listener;
    }

    /** Replaces the list; with notify the list on screen is redrawn at once. */
    public void setNewData(List<ScanResult> results, boolean notify) {
        // Cleared first, so a null list leaves the adapter empty rather than keeping the old
        // networks.
        mResults.clear();
        if (results != null) {
            mResults.addAll(results);
        }
        if (notify) {
            notifyDataSetChanged();
        }
    }

    public ScanResult getItem(int position) {
        return mResults.get(position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is passed
        // only so that the row's layout params are read.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_wifi, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ScanResult result = mResults.get(position);
        holder.mTvSsid.setText(result.SSID);
        holder.mTvLevel.setText(String.valueOf(WifiUtil.getSignalLevel(result.level)));
        // Same rule as WifiUtil.isWifiNeedPassword: WPA or WEP in the capabilities.
        boolean secured = result.capabilities != null
                && (result.capabilities.contains("WPA") || result.capabilities.contains("WEP"));
        // INVISIBLE rather than GONE keeps the lock's space in the row's layout, so open networks
        // take the same room as secured ones.
        holder.mIvLock.setVisibility(secured ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public int getItemCount() {
        return mResults.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView mTvSsid;
        private final TextView mTvLevel;
        private final ImageView mIvLock;

        public ViewHolder(View v) {
            super(v);
            mTvSsid = (TextView) v.findViewById(R.id.tv_wifi_ssid);
            mTvLevel = (TextView) v.findViewById(R.id.tv_wifi_level);
            mIvLock = (ImageView) v.findViewById(R.id.iv_wifi_lock);
            // The whole row is clickable, and the holder is its listener.
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                // getAdapterPosition is the row's place in the adapter's current data, not the
                // place it was bound at; it is NO_POSITION (-1) while the item is being removed.
                mListener.onItemClick(v, getAdapterPosition());
            }
        }
    }
}

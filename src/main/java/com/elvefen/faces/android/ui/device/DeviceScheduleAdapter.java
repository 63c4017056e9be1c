/*
 * Shows a device's schedules as rows, each with a name and a date line. Taps on a row, its edit
 * icon or its delete icon all go to one listener along with the row's adapter position. The caller
 * owns the schedule list and uses getItem to map a reported position back to its schedule. One-off
 * schedules show a full date and time; weekly ones show the time followed by the schedule's
 * weekday text.
 */
package com.elvefen.faces.android.ui.device;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.DeviceSchedule;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DeviceScheduleAdapter extends RecyclerView.Adapter<DeviceScheduleAdapter.ViewHolder> {

    private static final String TAG = DeviceScheduleAdapter.class.getSimpleName();

    /**
     * Shared by all instances; one-off schedules use yyyy/MM/dd HH:mm, and weekly ones use HH:mm
     * alone because their date repeats.
     */
    private static final SimpleDateFormat fullDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

    /**
     * The caller's list, held without copying; changes to it appear only after the caller notifies
     * the adapter.
     */
    private List<DeviceSchedule> mData;
    /**
     * Listener set for this adapter instance; used only by rows of this adapter.
     */
    private OnRecyclerViewItemClickListener mOnItemClickListener = null;

    public DeviceScheduleAdapter(List<DeviceSchedule> data, OnRecyclerViewItemClickListener listener) {
        mData = data;
        mOnItemClickListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View playerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device_schedule, parent, false);
        ViewHolder vh = new ViewHolder(playerView);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        DeviceSchedule data = mData.get(position);

        holder.getTvName().setText(data.getDeviceName());

        // Period type 0 marks a one-off schedule, as the add screen builds one when no weekday is
        // checked.
        if (data.getPeriodType() == 0) {
            holder.getTvDate().setText(fullDateFormat.format(new Date(data.getDateTime())));
        } else if (data.getPeriodType() == DeviceSchedule.SCHEDULE_PERIOD_TYPE_WEEK) {
            String weekData = data.getPeriodWeeklyDataString();
            // For example, a 07:30 schedule shows "07:30" followed by a space and the weekday
            // text.
            holder.getTvDate().setText(timeFormat.format(new Date(data.getDateTime())) + " " + weekData);
        }
    }

    @Override
    public int getItemCount() {
        return this.mData.size();
    }

    public DeviceSchedule getItem(int position) {
        return mData.get(position);
    }

    /**
     * Binds one row; the row, the edit icon and the delete icon all route to the same onClick.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView mIvIcon;
        private TextView mTvName;
        private TextView mTvDate;
        private ImageView mIvEdit;
        private ImageView mIvDelete;

        public ViewHolder(View itemView) {
            super(itemView);
            mIvIcon = (ImageView) itemView.findViewById(R.id.schedule_icon);
            mTvName = (TextView) itemView.findViewById(R.id.schedule_name);
            mTvDate = (TextView) itemView.findViewById(R.id.schedule_date);
            mIvEdit = (ImageView) itemView.findViewById(R.id.schedule_edit);
            mIvDelete = (ImageView) itemView.findViewById(R.id.schedule_delete);

            itemView.setOnClickListener(this);
            mIvEdit.setOnClickListener(this);
            mIvDelete.setOnClickListener(this);
        }

        public ImageView getIvIcon() {
            return mIvIcon;
        }

        public TextView getTvName() {
            return mTvName;
        }

        public TextView getTvDate() {
            return mTvDate;
        }

        public ImageView getIvEdit() {
            return mIvEdit;
        }

        public ImageView getIvDelete() {
            return mIvDelete;
        }

        @Override
        public void onClick(View v) {
            if (mOnItemClickListener != null) {
                // Passes the tapped view so the listener can tell the row, edit and delete apart
                // by id. getAdapterPosition gives RecyclerView.NO_POSITION (-1) while the row has
                // no position in the adapter.
                mOnItemClickListener.onItemClick(v, getAdapterPosition());
            }
        }
    }

    /**
     * Tap callback; view is the row or one of its icons, and position is the row's adapter
     * position.
     */
    public interface OnRecyclerViewItemClickListener {
        void onItemClick(View view, int position);
    }
}

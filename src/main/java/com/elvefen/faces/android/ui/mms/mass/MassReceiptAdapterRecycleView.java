/*
 * RecyclerView adapter for the same mass-message rows, where each item's type picks a holder class
 * and the holder does all binding. getItemViewType maps the type string to a number from 0 to 4,
 * and onCreateViewHolder turns that number back into a holder over the shared mass_receipt layout.
 * On each bind the holder receives the item, the activity, both flags and the selected ids, then
 * refreshView(flag), then the click listener if one is set. The setters only replace the stored
 * list, flags and selection; rows already bound pick them up on their next bind.
 */
package com.elvefen.faces.android.ui.mms.mass;

import android.graphics.drawable.AnimationDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.ui.mms.mass.dao.MassDaobean;
import com.elvefen.faces.android.ui.mms.mass.holder.AudioHolder;
import com.elvefen.faces.android.ui.mms.mass.holder.ImageHolder;
import com.elvefen.faces.android.ui.mms.mass.holder.ReyBaseHolder;
import com.elvefen.faces.android.ui.mms.mass.holder.SticketHolder;
import com.elvefen.faces.android.ui.mms.mass.holder.TextHolder;
import com.elvefen.faces.android.ui.mms.mass.holder.VideoHolder;

import java.util.List;

public class MassReceiptAdapterRecycleView extends RecyclerView.Adapter<ReyBaseHolder> implements View.OnClickListener
{

    private List<MassDaobean> massDaoList;

    private final GroupAssistantActivity context; // 上下文

    /**
     * The constructor and both setters set flag, which is passed to every holder; allFlag stays 0
     * until a setter changes it.
     */
    private int flag, allFlag = 0;

    private MassDaobean massDaobean;

    private AnimationDrawable mAnimationDrawable;

    /**
     * Selected ids passed to every holder; setAllFlag replaces them and setFlag keeps them.
     */
    private List<String> mSelectedAllIds;

    public static int duration;

    public MassReceiptAdapterRecycleView(GroupAssistantActivity context, List<MassDaobean> massDaoList, int flag, List<String> selectedIds)
    {
        this.context = context;
        this.massDaoList = massDaoList;
        this.flag = flag;
        this.mSelectedAllIds = selectedIds;
    }

    public void setAllFlag(int flag, int allFlag, List<MassDaobean> massDaoList, List<String> mSelectedAllIds)
    {
        this.flag = flag;
        this.allFlag = allFlag;
        this.massDaoList = massDaoList;
        this.mSelectedAllIds = mSelectedAllIds;
    }

    /**
     * Same as setAllFlag except that the selected ids stay as they were.
     */
    public void setFlag(int flag, int allFlag, List<MassDaobean> massDaoList)
    {
        this.flag = flag;
        this.allFlag = allFlag;
        this.massDaoList = massDaoList;
    }

    public void setOnItemClickLitener(OnItemClickLitener mOnItemClickLitener)
    {
        this.mOnItemClickLitener = mOnItemClickLitener;
    }

    @Override
    public ReyBaseHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {

        // Every view type inflates the same layout, not yet attached to the parent, so only the
        // holder class differs.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mass_receipt, parent, false);
        if (viewType == 0)
        {
            return new TextHolder(itemView);
        }
        else if (1 == viewType)
        {
            return new AudioHolder(itemView);
        }
        else if (2 == viewType)
        {
            return new ImageHolder(itemView);
        }
        else if (3 == viewType)
        {
            return new VideoHolder(itemView);
        }
        // View type 4, or any number not matched above, gets a SticketHolder.
        return new SticketHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ReyBaseHolder holder, final int position)
    {
        // setData runs before refreshView, so the holder has this item and the flags when it
        // redraws.
        holder.setData(massDaoList.get(position), context, flag, allFlag, mSelectedAllIds);
        holder.refreshView(flag);
        // Rows bound while no listener is set get no click hookup here.
        if (mOnItemClickLitener != null)
        {
            holder.click(mOnItemClickLitener, position);
        }

    }

    @Override
    public int getItemViewType(int position)
    {
        // Type names are matched exactly; any other string, including "Sticker", maps to 4.
        if (massDaoList.get(position).getMasstype().equals("Text"))
        {
            return 0;
        }
        else if (massDaoList.get(position).getMasstype().equals("Audio"))
        {
            return 1;
        }
        else if (massDaoList.get(position).getMasstype().equals("Image"))
        {
            return 2;
        }
        else if (massDaoList.get(position).getMasstype().equals("Video"))
        {
            return 3;
        }
        return 4;
    }

    @Override
    public int getItemCount()
    {
        return massDaoList.size();
    }

    public interface OnItemClickLitener
    {
        void onItemClick(View view, int postion);
    }

    /**
     * Null until setOnItemClickLitener is called.
     */
    private OnItemClickLitener mOnItemClickLitener;

    @Override
    public void onClick(View view)
    {
    }

}

/*
 * Lists recent calls with name, number, time, repeat count, direction icon and block state.
 * Tapping a row that is not blocked opens a report sheet for it. Rows come from the list given to
 * the constructor, and addRecentCalls appends to that list in place. As in the blocked-call
 * adapter, the last bound holder, item and position are kept in fields that every bind overwrites.
 */
package com.ixnebex.callblocker.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.ixnebex.callblocker.R;
import com.ixnebex.callblocker.ui.ReportBottomSheetFragment;

import java.util.List;

public class RecentCallAdapter extends RecyclerView.Adapter<RecentCallAdapter.RecentCallViewHolder> {

    private List<RecentCallList> mRecentCallLists;
    private RecentCallViewHolder mHolder;
    private RecentCallList mRecentCallItem;
    int mPosition;
    Context mContext;

    public static class RecentCallViewHolder extends RecyclerView.ViewHolder {
        private final TextView name_tv;
        private final TextView time_of_call_tv;
        private final TextView initial_name_num_tv;
        private final TextView count_tv;
        private final TextView contact_number_tv;
        private final ImageView user_icon_iv;
        private final ImageView block_status_iv;
        private final ImageView call_type_iv;

        public RecentCallViewHolder(@NonNull View itemView) {
            super(itemView);
            initial_name_num_tv = itemView.findViewById(R.id.initial_name_num_tv);
            name_tv = itemView.findViewById(R.id.name_tv);
            contact_number_tv = itemView.findViewById(R.id.contact_number_tv);
            count_tv = itemView.findViewById(R.id.count_tv);
            block_status_iv = itemView.findViewById(R.id.report_status_iv);
            user_icon_iv = itemView.findViewById(R.id.user_icon_iv);
            time_of_call_tv = itemView.findViewById(R.id.time_of_call_tv);
            call_type_iv = itemView.findViewById(R.id.call_type_iv);
        }
    }

    public RecentCallAdapter(Context ctx, List<RecentCallList> recentCallList) {
        mRecentCallLists = recentCallList;
        mContext = ctx;
    }

    @Override
    public void onBindViewHolder(@NonNull RecentCallAdapter.RecentCallViewHolder holder, int position) {

        this.mRecentCallItem = mRecentCallLists.get(position);
        this.mHolder = holder;
        this.mPosition = holder.getAdapterPosition();


        // The blocked flag is shown through the status icon's selected state. getIsBlocked returns
        // a Boolean that is unboxed here, so a null flag throws.
        mHolder.block_status_iv.setSelected(mRecentCallItem.getIsBlocked());
        mHolder.time_of_call_tv.setText(mRecentCallItem.getTimeOfCall());
        // A count of 1 or less hides the counter, while a count of 3 shows as "(3)". Nothing in
        // this method makes the counter visible again.
        if (mRecentCallItem.getCount() > 1) {
            mHolder.count_tv.setText("(" + String.valueOf(mRecentCallItem.getCount()) + ")");
        } else {
            mHolder.count_tv.setVisibility(View.GONE);
        }

        // Unlike the blocked-call list, "-" is not treated as unknown here; it is shown as a name,
        // with "-" as its initial.
        if (mRecentCallItem.getName() == null || mRecentCallItem.getName().isEmpty()) {
            mHolder.initial_name_num_tv.setVisibility(View.GONE);
            mHolder.user_icon_iv.setVisibility(View.VISIBLE);
            mHolder.name_tv.setText("-");
            mHolder.contact_number_tv.setText(mRecentCallItem.getPhoneNumber());
        } else {
            mHolder.user_icon_iv.setVisibility(View.GONE);
            mHolder.initial_name_num_tv.setVisibility(View.VISIBLE);
            mHolder.name_tv.setText(mRecentCallItem.getName());
            mHolder.contact_number_tv.setText(mRecentCallItem.getPhoneNumber());
            mHolder.initial_name_num_tv.setText(String.valueOf(mRecentCallItem.getName().charAt(0)));
        }

        // typeOfCall must be non-null. Any string other than the four matched values hides the
        // direction icon.
        if (mRecentCallItem.getTypeOfCall().equals("Incoming")) {
            mHolder.call_type_iv.setImageResource(R.drawable.incoming_call_icon);
        } else if (mRecentCallItem.getTypeOfCall().equals("Outgoing")) {
            mHolder.call_type_iv.setImageResource(R.drawable.outgoing_call_icon);
        } else if (mRecentCallItem.getTypeOfCall().equals("Missed")) {
            mHolder.call_type_iv.setImageResource(R.drawable.missed_call_icon);
        } else if (mRecentCallItem.getTypeOfCall().equals("Blocked")) {
            mHolder.call_type_iv.setImageResource(R.drawable.blocked_call_icon);
        } else {
            mHolder.call_type_iv.setVisibility(View.GONE);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The position is read at click time. getBlocked is unboxed, so only rows whose
                // flag is false open the sheet.
                RecentCallList recentCallList = mRecentCallLists.get(holder.getAdapterPosition());

                if(!recentCallList.getBlocked()) {
                    showReportDialog(recentCallList);
                }
            }
        });

    }

    @NonNull
    @Override
    public RecentCallAdapter.RecentCallViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_recent_call, null);
        return new RecentCallViewHolder(view);
    }

    private void showReportDialog(RecentCallList recentCallList) {
        String contactNumber = recentCallList.getPhoneNumber();
        String contactName;
        // A missing name becomes "-", the same value BlockedCallAdapter treats as unknown.
        if (recentCallList.getName() == null || recentCallList.getName().isEmpty()) {
            contactName = "-";
        } else {
            contactName = recentCallList.getName();
        }

        ReportBottomSheetFragment reportBottomSheetFragment = new ReportBottomSheetFragment(mContext, contactName, contactNumber);
        // mContext must be an AppCompatActivity, because the sheet is shown through its fragment
        // manager; any other context fails the cast.
        reportBottomSheetFragment.show(((AppCompatActivity) mContext).getSupportFragmentManager(), reportBottomSheetFragment.getTag());
    }

    /**
     * Appends in place and notifies only the new range. For example, with 5 existing rows and 3
     * new calls, positions 5 to 7 are inserted.
     */
    public void addRecentCalls(List<RecentCallList> recentCalls) {
        int startPos = mRecentCallLists.size();
        mRecentCallLists.addAll(recentCalls);
        notifyItemRangeInserted(startPos, recentCalls.size());
    }

    /**
     * Most recently bound holder.
     */
    public RecentCallViewHolder getHolder() {
        return mHolder;
    }

    @Override
    public int getItemCount() {
        return mRecentCallLists.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

}

package com.ixnebex.callblocker.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ixnebex.callblocker.R;

import java.util.List;

/**
 * Lists search results and search history: name (or "Unknown"), number, and the status in text
 * and as an icon. A row's status is its call type.
 */
public class SearchNumberAdapter extends RecyclerView.Adapter<SearchNumberAdapter.SearchNumberViewHolder> {

    private final List<RecentCallList> mSearchedNumbers;
    private final Context mContext;

    public static class SearchNumberViewHolder extends RecyclerView.ViewHolder {
        private final TextView name_tv;
        private final TextView contact_number_tv;
        private final TextView contact_status_tv;
        private final ImageView contact_icon_iv;

        public SearchNumberViewHolder(@NonNull View itemView) {
            super(itemView);
            name_tv = itemView.findViewById(R.id.name_tv);
            contact_number_tv = itemView.findViewById(R.id.contact_number_tv);
            contact_status_tv = itemView.findViewById(R.id.contact_status_tv);
            contact_icon_iv = itemView.findViewById(R.id.contact_icon_iv);
        }
    }

    public SearchNumberAdapter(Context ctx, List<RecentCallList> searchedNumbers) {
        mSearchedNumbers = searchedNumbers;
        mContext = ctx;
    }

    @NonNull
    @Override
    public SearchNumberViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_search_number, parent, false);
        return new SearchNumberViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SearchNumberViewHolder holder, int position) {
        RecentCallList searchedNumber = mSearchedNumbers.get(position);
        String name = searchedNumber.getName();
        // "-" is the placeholder for an unknown name.
        if (name == null || name.isEmpty() || name.equals("-")) {
            holder.name_tv.setText(R.string.unknown);
        } else {
            holder.name_tv.setText(name);
        }
        holder.contact_number_tv.setText(searchedNumber.getPhoneNumber());

        String status = searchedNumber.getCallType() == null ? "-" : searchedNumber.getCallType();
        holder.contact_status_tv.setText(status);
        switch (status) {
            case "Likely Spam":
                holder.contact_icon_iv.setImageResource(R.drawable.spam_search_icon);
                break;
            case "Likely Fraud":
                holder.contact_icon_iv.setImageResource(R.drawable.fraud_search_icon);
                break;
            case "Likely Robocall":
                holder.contact_icon_iv.setImageResource(R.drawable.robocall_search_icon);
                break;
            case "Likely Genuine":
                holder.contact_icon_iv.setImageResource(R.drawable.geniune_search_icon);
                break;
            default:
                holder.contact_icon_iv.setImageResource(R.drawable.unknown_large_icon);
        }
    }

    @Override
    public int getItemCount() {
        return mSearchedNumbers.size();
    }
}

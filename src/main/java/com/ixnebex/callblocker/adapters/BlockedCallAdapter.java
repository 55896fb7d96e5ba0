/*
 * Shows numbers flagged as spam, fraud or robocall and lets the user clear the flag from each row.
 * onBindViewHolder styles the row first by its call type and then by whether a name is known, and
 * it attaches a click handler to the action area. That handler prefers a name from the stored
 * phone contacts and records the number as genuine, both locally through Utils and remotely
 * through ApiClient. It then drops the row from the list given to the constructor. The last bound
 * holder, item and position are kept in fields that each bind overwrites.
 */
package com.ixnebex.callblocker.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ixnebex.callblocker.R;
import com.ixnebex.callblocker.database.ApiClient;
import com.ixnebex.callblocker.database.helpers.ContactsDatabase;
import com.ixnebex.callblocker.database.model.Contacts;
import com.ixnebex.callblocker.utils.Constants;
import com.ixnebex.callblocker.utils.Utils;

import java.util.List;

public class BlockedCallAdapter extends RecyclerView.Adapter<BlockedCallAdapter.RecentCallViewHolder> {

    /**
     * This is the same list object the caller passed in, so removals here also change the caller's
     * list.
     */
    private List<RecentCallList> mRecentCallLists;
    private RecentCallViewHolder mHolder;
    private RecentCallList mRecentCallItem;
    int mPosition;
    Context mContext;

    public static class RecentCallViewHolder extends RecyclerView.ViewHolder {
        private final ImageView user_icon_iv;
        private final ImageView unlist_calltype_iv;
        private final TextView initial_name_num_tv;
        private final TextView name_tv;
        private final TextView contact_number_tv;
        private final TextView unlist_calltype_tv;
        private final LinearLayout unlist_calltype_linear;

        public RecentCallViewHolder(@NonNull View itemView) {
            super(itemView);
            initial_name_num_tv = itemView.findViewById(R.id.initial_name_num_tv);
            name_tv = itemView.findViewById(R.id.name_tv);
            contact_number_tv = itemView.findViewById(R.id.contact_number_tv);
            unlist_calltype_tv = itemView.findViewById(R.id.unlist_calltype_tv);
            user_icon_iv = itemView.findViewById(R.id.user_icon_iv);
            unlist_calltype_iv = itemView.findViewById(R.id.unlist_calltype_iv);
            unlist_calltype_linear = itemView.findViewById(R.id.unlist_calltype_linear);

        }
    }

    public BlockedCallAdapter(Context ctx, List<RecentCallList> recentCallList) {
        mRecentCallLists = recentCallList;
        mContext = ctx;
    }

    @Override
    public void onBindViewHolder(@NonNull BlockedCallAdapter.RecentCallViewHolder holder, int position) {

        this.mRecentCallItem = mRecentCallLists.get(position);
        this.mHolder = holder;
        // Read later in this same bind by onClickItemView, through setListners.
        this.mPosition = holder.getAdapterPosition();

        // Call type strings are matched exactly. Spam rows offer a not-spam action, while fraud
        // and robocall rows offer remove. Any other value leaves the action icon, avatar and label
        // as the layout or an earlier bind left them.
        if (mRecentCallItem.getCallType().equals("Likely Spam")) {
            mHolder.unlist_calltype_iv.setImageResource(R.drawable.not_spam_icon);
            mHolder.initial_name_num_tv.setVisibility(View.GONE);
            mHolder.user_icon_iv.setImageResource(R.drawable.spam_search_icon);
            mHolder.user_icon_iv.setVisibility(View.VISIBLE);
            mHolder.unlist_calltype_tv.setText(R.string.not_spam);

        } else if (mRecentCallItem.getCallType().equals("Likely Fraud")) {
            mHolder.unlist_calltype_iv.setImageResource(R.drawable.remove_icon);
            mHolder.user_icon_iv.setImageResource(R.drawable.fraud_search_icon);
            mHolder.user_icon_iv.setVisibility(View.VISIBLE);
            mHolder.unlist_calltype_tv.setText(R.string.remove);

        } else if (mRecentCallItem.getCallType().equals("Likely Robocall")) {
            mHolder.unlist_calltype_iv.setImageResource(R.drawable.remove_icon);
            mHolder.user_icon_iv.setImageResource(R.drawable.robocall_search_icon);
            mHolder.user_icon_iv.setVisibility(View.VISIBLE);
            mHolder.unlist_calltype_tv.setText(R.string.remove);

        }

        // This block runs after the call-type block and sets the visibility of both avatar views
        // again, so for a named contact the type icon chosen above is hidden. A name of "-" is
        // treated the same as a missing one.
        if (mRecentCallItem.getName() == null ||
                mRecentCallItem.getName().equals("-") ||
                mRecentCallItem.getName().isEmpty()) {
            mHolder.initial_name_num_tv.setVisibility(View.GONE);
            mHolder.user_icon_iv.setVisibility(View.VISIBLE);
            mHolder.name_tv.setText(R.string.unknown);
            mHolder.contact_number_tv.setText(mRecentCallItem.getPhoneNumber());
        } else {
            mHolder.user_icon_iv.setVisibility(View.GONE);
            mHolder.initial_name_num_tv.setVisibility(View.VISIBLE);
            mHolder.name_tv.setText(mRecentCallItem.getName());
            mHolder.contact_number_tv.setText(mRecentCallItem.getPhoneNumber());
            // Shows only the first character; the checks above guarantee the name is non-null, not
            // "-" and non-empty at this point.
            mHolder.initial_name_num_tv.setText(String.valueOf(mRecentCallItem.getName().charAt(0)));
        }

        // OnUnlistCall
        mHolder.unlist_calltype_linear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time rather than at bind time, because earlier
                // removals shift the rows. A row already being removed has no position left.
                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                    return;
                }
                RecentCallList recentCallList = mRecentCallLists.get(holder.getAdapterPosition());

                // Setting name
                String name = recentCallList.getName();
                ContactsDatabase contactsDatabase = ContactsDatabase.getContactsDatabase(mContext);
                String regexPhoneNumber = Utils.removeNonDigitChars(recentCallList.getPhoneNumber());
                Contacts phoneContact = contactsDatabase.contactsDao().getPhoneContactByLastTenDigits(regexPhoneNumber);
                // A stored contact name wins over the row's own name. If the stored name is empty,
                // the row's name is kept, and it may be null or "-".
                if (phoneContact != null && !phoneContact.getContactName().isEmpty()) {
                    Log.e("UnlistCheck", "Name : "+phoneContact.getContactName());
                    name = phoneContact.getContactName();  // Use the contact's name if it's non-empty
                }

                // The local record gets false and two "-" placeholders, the same shape
                // MainViewModel uses for new ReportedContact rows.
                Utils.markAsLikelyGenuine(mContext, name, recentCallList.getPhoneNumber(), false, "-", "-");
                String number = Utils.removeNonDigitChars(recentCallList.getPhoneNumber());
                // The remote call gets the digits-only number, while the local call got the number
                // as shown. Its callbacks are empty, so the row is removed whatever the server
                // answers.
                ApiClient.getInstance().markNumberAsGenuine(mContext, Constants.DEVICE_ID, number, name, new ApiClient.MarkNumberAsGenuineCallback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onFailure(String errorMessage) {
                    }
                });
                // The row leaves the backing list right after both requests are started, without
                // waiting for either one.
                mRecentCallLists.remove(holder.getAdapterPosition());
                notifyItemRemoved(holder.getAdapterPosition());


            }
        });

        setListners();
    }

    @NonNull
    @Override
    public BlockedCallAdapter.RecentCallViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_spam_call, null);
        return new RecentCallViewHolder(view);
    }

    /**
     * Relies on mPosition and mHolder, so it only holds for the row that onBindViewHolder has just
     * set them for.
     */
    private void onClickItemView() {
        RecentCallList recentCallList = mRecentCallLists.get(mPosition);
        mHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
    }

    private void setListners() {

        onClickItemView();

    }

    /**
     * Returns whichever holder was bound most recently, not the one for any given position.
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
        // Each position is its own view type, so RecyclerView hands a recycled holder back only
        // for the row at that same position.
        return position;
    }

}

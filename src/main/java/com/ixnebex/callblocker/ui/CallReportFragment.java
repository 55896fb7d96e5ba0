/*
 * Lists the user's reported contacts on one screen, with spam, fraud and robocall tabs.
 * onCreateView inflates the layout, finds the views, attaches the tab listeners and opens on the
 * spam tab. A tab click clears every tab's highlight, marks its own, reloads that category from
 * the reported-contacts DAO into its own list, and puts a fresh BlockedCallAdapter over that list
 * on the shared RecyclerView. The search icon opens SearchActivity. mContext comes from the
 * constructor or, when that is null, from the fragment's own context, and it must be set before
 * any database read.
 */
package com.ixnebex.callblocker.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixnebex.callblocker.R;
import com.ixnebex.callblocker.adapters.BlockedCallAdapter;
import com.ixnebex.callblocker.adapters.RecentCallList;
import com.ixnebex.callblocker.database.helpers.ContactsDatabase;
import com.ixnebex.callblocker.database.model.ReportedContact;

import java.util.ArrayList;
import java.util.List;

public class CallReportFragment extends Fragment {
    BlockedCallAdapter mBlockedCallAdapter;
    private List<RecentCallList> mBlockedCallList;
    View mCallBlockFragmentView;
    RecyclerView call_block_recycler_view;
    LinearLayout search_iv, spam_call_block_linear, fraud_call_block_linear,
            robocall_call_block_linear;
    TextView spam_call_block_tv, fraud_call_block_tv, robocall_call_block_tv;
    Context mContext;
    ContactsDatabase mContactsDatabase;
    NestedScrollView nested_scrollview;

    /**
     * Each tab has its own list, which is cleared and refilled on every read so categories never
     * mix. The lists stay the same objects for the life of the view, and the adapters hold on to
     * them.
     */
    private List<RecentCallList> mSpamCallList;
    private List<RecentCallList> mFraudCallList;
    private List<RecentCallList> mRoboCallList;

    /**
     * The layout id passed to super is the one onCreateView inflates by hand. context may be null,
     * and onCreateView handles that case.
     */
    public CallReportFragment(Context context) {
        super(R.layout.fragment_call_report);
        this.mContext = context;
    }

    /**
     * Used when the system re-creates the fragment; the view then takes the fragment's own context.
     */
    public CallReportFragment() {
        this(null);
    }

    /**
     * The screen opens on the spam tab.
     */
    private void callMethods() {
        selectSpam();
    }

    private void initializeVariables() {
        call_block_recycler_view = mCallBlockFragmentView.findViewById(R.id.call_block_recycler_view);
        search_iv = mCallBlockFragmentView.findViewById(R.id.search_iv);
        spam_call_block_linear = mCallBlockFragmentView.findViewById(R.id.spam_call_block_linear);
        fraud_call_block_linear = mCallBlockFragmentView.findViewById(R.id.fraud_call_block_linear);
        robocall_call_block_linear = mCallBlockFragmentView.findViewById(R.id.robocall_call_block_linear);
        spam_call_block_linear = mCallBlockFragmentView.findViewById(R.id.spam_call_block_linear);
        fraud_call_block_linear = mCallBlockFragmentView.findViewById(R.id.fraud_call_block_linear);
        robocall_call_block_linear = mCallBlockFragmentView.findViewById(R.id.robocall_call_block_linear);
        spam_call_block_tv = mCallBlockFragmentView.findViewById(R.id.spam_call_block_tv);
        fraud_call_block_tv = mCallBlockFragmentView.findViewById(R.id.fraud_call_block_tv);
        robocall_call_block_tv = mCallBlockFragmentView.findViewById(R.id.robocall_call_block_tv);
        mBlockedCallList = new ArrayList<>();
        mSpamCallList = new ArrayList<>();
        mFraudCallList = new ArrayList<>();
        mRoboCallList = new ArrayList<>();
        // selectSpam runs right after this and sets the adapter the RecyclerView actually shows.
        mBlockedCallAdapter = new BlockedCallAdapter(getActivity(), mBlockedCallList);
    }

    /**
     * Fetches the fraud rows and maps each one to a RecentCallList with the flag true, keeping
     * name, number, category and subcategory. An empty result leaves the tab with no rows.
     */
    private void readFraudContactsFromDatabase() {
        mContactsDatabase = ContactsDatabase.getContactsDatabase(mContext);
        List<ReportedContact> fraudList = mContactsDatabase.reportedContactsDao().getFraudContacts();
        mFraudCallList.clear();
        for (ReportedContact contact : fraudList)
            mFraudCallList.add(new RecentCallList(contact.getContactName(), contact.getContactNumber(), true, contact.getCategory(), contact.getSubCategory()));
        // Notifies whichever adapter is current at this moment. The adapter that
        // setFraudRecyclerView installs next reads the refilled list itself.
        mBlockedCallAdapter.notifyDataSetChanged();
    }

    /**
     * Uses the same mapping as the fraud read, over robocall rows.
     */
    private void readRobocallContactsFromDatabase() {
        mContactsDatabase = ContactsDatabase.getContactsDatabase(mContext);
        List<ReportedContact> roboCallist = mContactsDatabase.reportedContactsDao().getRobocallContacts();
        mRoboCallList.clear();
        for (ReportedContact contact : roboCallist)
            mRoboCallList.add(new RecentCallList(contact.getContactName(), contact.getContactNumber(), true, contact.getCategory(), contact.getSubCategory()));
        mBlockedCallAdapter.notifyDataSetChanged();
    }

    /**
     * Uses the same mapping over spam rows, logging each contact and the final count under the
     * CallBlockFragment tag.
     */
    private void readSpamContactsFromDatabase() {
        Log.d("CallBlockFragment", "Reading spam contacts from the database");
        mContactsDatabase = ContactsDatabase.getContactsDatabase(mContext);
        List<ReportedContact> spamList = mContactsDatabase.reportedContactsDao().getSpamContacts();
        mSpamCallList.clear();
        for (ReportedContact contact : spamList) {
            mSpamCallList.add(new RecentCallList(contact.getContactName(), contact.getContactNumber(), true, contact.getCategory(), contact.getSubCategory()));
            Log.d("CallBlockFragment", "Spam Contact: " + contact.getContactName() + ", " + contact.getContactNumber());
        }
        Log.d("CallBlockFragment", "Number of spam contacts retrieved: " + mSpamCallList.size());
        mBlockedCallAdapter.notifyDataSetChanged();
    }

    private void runOnCreateMethods() {
        initializeVariables();
        setListeners();
        callMethods();
    }

    /**
     * The read must run before setSpamRecyclerView so the adapter is built over a list that is
     * already filled. The first call, from callMethods, skips unselectAll because nothing is
     * selected yet.
     */
    private void selectSpam() {
        Log.d("CallBlockFragment", "selectSpam : initiated");
        spam_call_block_linear.setSelected(true);
        spam_call_block_tv.setSelected(true);
        readSpamContactsFromDatabase();
        setSpamRecyclerView();
    }

    /**
     * Each tab switch builds a new adapter and layout manager instead of swapping data in the old
     * adapter. The three set methods differ only in the list they bind.
     */
    private void setFraudRecyclerView() {
        mBlockedCallAdapter = new BlockedCallAdapter(getActivity(), mFraudCallList);
        call_block_recycler_view.setLayoutManager(new LinearLayoutManager(getActivity()));
        call_block_recycler_view.setAdapter(mBlockedCallAdapter);
    }

    private void setListeners() {
        spam_call_block_linear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("CallBlockFragment", "onClickSpam : initiated");
                unselectAll();
                selectSpam();
            }
        });

        // Runs the same steps in the same order as the spam tab: deselect, select, read, bind.
        fraud_call_block_linear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                unselectAll();
                fraud_call_block_linear.setSelected(true);
                fraud_call_block_tv.setSelected(true);
                readFraudContactsFromDatabase();
                setFraudRecyclerView();
            }
        });

        robocall_call_block_linear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                unselectAll();//method to deselect all tabs so that only one is shown as selected
                robocall_call_block_linear.setSelected(true);
                robocall_call_block_tv.setSelected(true);
                readRobocallContactsFromDatabase();
                setRobocallRecyclerView();
            }
        });

        // Opens SearchActivity on top of this screen, and the fragment keeps its current tab.
        search_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                startActivity(intent);
            }
        });
    }

    private void setRobocallRecyclerView() {
        mBlockedCallAdapter = new BlockedCallAdapter(getActivity(), mRoboCallList);
        call_block_recycler_view.setLayoutManager(new LinearLayoutManager(getActivity()));
        call_block_recycler_view.setAdapter(mBlockedCallAdapter);
    }

    private void setSpamRecyclerView() {
        mBlockedCallAdapter = new BlockedCallAdapter(getActivity(), mSpamCallList);
        call_block_recycler_view.setLayoutManager(new LinearLayoutManager(getActivity()));
        call_block_recycler_view.setAdapter(mBlockedCallAdapter);
    }

    /**
     * Clears both the container and its label for all three tabs, so after a tab click exactly one
     * tab is highlighted.
     */
    private void unselectAll() {
        spam_call_block_linear.setSelected(false);
        spam_call_block_tv.setSelected(false);
        fraud_call_block_linear.setSelected(false);
        fraud_call_block_tv.setSelected(false);
        robocall_call_block_linear.setSelected(false);
        robocall_call_block_tv.setSelected(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mCallBlockFragmentView = inflater.inflate(R.layout.fragment_call_report, container, false);
        // Covers the no-argument constructor, which leaves mContext null. requireContext works
        // here because onCreateView runs while the fragment is attached.
        if (mContext == null) mContext = requireContext();
        // Runs on every view creation, so coming back to this fragment rebuilds the views, resets
        // to the spam tab and reads the database again.
        runOnCreateMethods();
        return mCallBlockFragmentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}

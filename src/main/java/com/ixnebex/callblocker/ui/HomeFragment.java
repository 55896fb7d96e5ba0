/*
 * Shows the device call log as a paged list, with a warning and an allow button when READ_CALL_LOG
 * is missing. onCreateView finds the views, builds the adapter, sets the listeners and then runs
 * setUpHomeFragment. With the permission held, readCallLogs fills mComparedCallList with one entry
 * per run of consecutive calls from the same number, and marks numbers that the reported-contacts
 * database lists as blocked. loadCallLogs copies the next page from that list into
 * mRecentCallList, which the adapter shows. The scroll listener asks for another page each time
 * the outer scroll view reaches its bottom, and the allow button and the permission result both
 * lead back to setUpHomeFragment.
 */
package com.ixnebex.callblocker.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.CallLog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixnebex.callblocker.R;
import com.ixnebex.callblocker.adapters.RecentCallAdapter;
import com.ixnebex.callblocker.adapters.RecentCallList;
import com.ixnebex.callblocker.database.helpers.ContactsDatabase;
import com.ixnebex.callblocker.database.model.ReportedContact;
import com.ixnebex.callblocker.utils.Constants;
import com.ixnebex.callblocker.utils.Defines;
import com.ixnebex.callblocker.utils.SharedPrefHandler;
import com.ixnebex.callblocker.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class HomeFragment extends Fragment {

    /**
     * Set by the constructor, or by onCreateView from the fragment's own context when none was
     * given; used for permission checks, the database, preferences and receiver registration.
     */
    Context mContext;
    View mHomeFragmentView;
    RecyclerView call_log_recycler_view;
    NestedScrollView nested_scrollview;
    LinearLayout search_iv;
    TextView permissions_not_granted_tv;
    Button allow_permissions_btn;

    ContactsDatabase mContactsDatabase;

    /**
     * Rows handed to RecentCallAdapter; loadCallLogs appends to it one page at a time and then
     * notifies the adapter.
     */
    private List<RecentCallList> mRecentCallList;
    /**
     * Whole grouped call log built by readCallLogs, newest first; mRecentCallList is filled from
     * it in pages.
     */
    private List<RecentCallList> mComparedCallList;
    private RecentCallAdapter mRecentCallAdapter;

    SharedPrefHandler mSharedPrefHandler;
    SharedPreferences.Editor mEditor;

    /**
     * Kept so onDestroyView can unregister it; null while nothing is registered.
     */
    private BroadcastReceiver refreshRecyclerViewReceiver;

    boolean isAllPermissionGranted = false;
    /**
     * Position in mComparedCallList where the next page starts, equal to the number of rows
     * already moved into mRecentCallList.
     */
    private int startIndex = 0;
    private int loadCount = 20;  // Number of items to load in each scroll
    private boolean isAskedForPermissions = false;

    public HomeFragment(Context context) {
        super(R.layout.fragment_home);
        this.mContext = context;
    }

    /**
     * Used when the system re-creates the fragment; the view then takes the fragment's own context.
     */
    public HomeFragment() {
        this(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without attaching to the container, because the fragment manager attaches the
        // returned view itself.
        mHomeFragmentView = inflater.inflate(R.layout.fragment_home, container, false);
        // requireContext only succeeds once the fragment is attached, which holds by the time
        // onCreateView runs.
        if (mContext == null) mContext = requireContext();
        // Must follow inflation, since every step looks up views in mHomeFragmentView.
        runOnCreateMethods();
        return mHomeFragmentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters on the same context the receiver was registered on; clearing the field means
        // a later call finds nothing to unregister.
        if (refreshRecyclerViewReceiver != null) {
            mContext.unregisterReceiver(refreshRecyclerViewReceiver);
            refreshRecyclerViewReceiver = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        Log.d("HomeFragment", "onRequestPermissionsResult called");
        // REQUEST_ALL_PERMISSIONS is the request code used in checkForPermissions. Only a result
        // with every requested permission granted counts. setUpHomeFragment still checks
        // READ_CALL_LOG on its own before loading anything.
        if (requestCode == Constants.PermissionConstants.REQUEST_ALL_PERMISSIONS && grantResults.length == permissions.length &&
                Utils.isEveryPermissionGranted(grantResults)) {
            System.out.println("HomeFragment : Got all the Permissions");
            setAllPermissionGranted(true);
            setUpHomeFragment();
        } else {
            setAllPermissionGranted(false);
            System.out.println("HomeFragment : Something is fishy");
            Toast.makeText(mContext, "Kindly grant all required permissions", Toast.LENGTH_LONG).show();
            // Guide the user to enable the permissions from the settings
            updatePermissionWarning();
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void callMethods() {
        setUpHomeFragment();
    }

    /**
     * Reads the stored flag into isAllPermissionGranted; mSharedPrefHandler is only set by
     * setAllPermissionGranted, so that must have run first.
     */
    private void checkAllPermissionGranted() {
        isAllPermissionGranted = mSharedPrefHandler.isAllPermissionsGranted();
    }

    /**
     * If any of these six permissions is missing, the whole Defines.permissions set is requested
     * under REQUEST_ALL_PERMISSIONS. If all are held, the screen is set up straight away.
     */
    private void checkForPermissions() {
        if (ContextCompat.checkSelfPermission(mContext,
                Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED  ||
                ContextCompat.checkSelfPermission(mContext,
                        Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED  ||
                ContextCompat.checkSelfPermission(mContext,
                        Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED  ||
                ContextCompat.checkSelfPermission(mContext,
                        Manifest.permission.ANSWER_PHONE_CALLS) != PackageManager.PERMISSION_GRANTED  ||
                ContextCompat.checkSelfPermission(mContext,
                        Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED  ||
                ContextCompat.checkSelfPermission(mContext,
                        Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED  ) {

            // Request permissions.
            ActivityCompat.requestPermissions(getActivity(),
                    Defines.permissions, Constants.PermissionConstants.REQUEST_ALL_PERMISSIONS);
        } else {
            System.out.println("HomeFragment : Already have all the Permissions");
            // The screen is built before the granted flag is stored; setUpHomeFragment looks only
            // at READ_CALL_LOG, not at the flag.
            setUpHomeFragment();
            setAllPermissionGranted(true);
        }
    }

    /**
     * Only READ_CALL_LOG decides whether the list can be shown; the other five permissions are not
     * checked here.
     */
    private boolean checkPermissions() {
        return ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Gives "Today, h:mm a" or "Yesterday, h:mm a" for recent calls, and otherwise a full weekday
     * date with no time, all in the default locale and time zone.
     */
    private String formatCallTime(long timestamp) {
        Calendar callDate = Calendar.getInstance();
        callDate.setTimeInMillis(timestamp);

        Calendar today = Calendar.getInstance();
        if (today.get(Calendar.YEAR) == callDate.get(Calendar.YEAR) &&
                today.get(Calendar.DAY_OF_YEAR) == callDate.get(Calendar.DAY_OF_YEAR)) {
            return "Today, " + new SimpleDateFormat("h:mm a", Locale.getDefault()).format(callDate.getTime());
        }

        // Stepping today back one day lets Calendar roll the year, so a call on 31 December still
        // reads as yesterday when today is 1 January, which comparing DAY_OF_YEAR numbers alone
        // would miss.
        today.add(Calendar.DAY_OF_YEAR, -1);
        if (today.get(Calendar.YEAR) == callDate.get(Calendar.YEAR) &&
                today.get(Calendar.DAY_OF_YEAR) == callDate.get(Calendar.DAY_OF_YEAR)) {
            return "Yesterday, " + new SimpleDateFormat("h:mm a", Locale.getDefault()).format(callDate.getTime());
        }

        return new SimpleDateFormat("EEEE, dd MMMM yyyy", Locale.getDefault()).format(callDate.getTime());
    }

    /**
     * Any other call-log type, such as a rejected or blocked call, comes out as UNKNOWN.
     */
    private String formatCallType(int callType) {
        switch (callType) {
            case CallLog.Calls.INCOMING_TYPE:
                return "Incoming";
            case CallLog.Calls.OUTGOING_TYPE:
                return "Outgoing";
            case CallLog.Calls.MISSED_TYPE:
                return "Missed";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Builds the adapter over the empty mRecentCallList; later loads append to that list rather
     * than replacing it.
     */
    private void initializeVariables() {
        call_log_recycler_view = mHomeFragmentView.findViewById(R.id.call_log_recycler_view);
        nested_scrollview = mHomeFragmentView.findViewById(R.id.nested_scrollview);
        search_iv = mHomeFragmentView.findViewById(R.id.search_iv);
        permissions_not_granted_tv = mHomeFragmentView.findViewById(R.id.permissions_not_granted_tv);
        allow_permissions_btn = mHomeFragmentView.findViewById(R.id.allow_permissions_btn);
        mRecentCallList = new ArrayList<>();
        mComparedCallList = new ArrayList<>();
        // A new view starts again from the first page of the new lists.
        startIndex = 0;
        mRecentCallAdapter = new RecentCallAdapter(getActivity(), mRecentCallList);
    }

    /**
     * Moves the next page of at most loadCount rows into the shown list. With 45 grouped entries,
     * successive calls take rows 0 to 19, 20 to 39 and 40 to 44; once startIndex reaches 45 the
     * sublist is empty, and only the redraw happens.
     */
    private void loadCallLogs() {
        int endIndex = Math.min(startIndex + loadCount, mComparedCallList.size());
        List<RecentCallList> subList = mComparedCallList.subList(startIndex, endIndex);
        mRecentCallList.addAll(subList);
        startIndex = endIndex;
        // notifyDataSetChanged redraws every row, not only the new page.
        mRecentCallAdapter.notifyDataSetChanged();
    }

    /**
     * Reads the whole log, moves the first page into the shown list, then attaches the layout
     * manager and adapter to the RecyclerView.
     */
    private void loadRecyclerView() {
        readCallLogs();
        loadCallLogs();
        setRecyclerView();
    }

    /**
     * Suppresses the lint warning that getColumnIndex can return -1; each column read below is in
     * the projection.
     */
    @SuppressLint("Range")
    private void readCallLogs() {
        mContactsDatabase = ContactsDatabase.getContactsDatabase(mContext);

        String[] projection = {
                CallLog.Calls.CACHED_NAME,
                CallLog.Calls.NUMBER,
                CallLog.Calls.DATE,
                CallLog.Calls.TYPE
        };
        // Newest first, so repeated calls from one number that sit next to each other in time form
        // one run.
        String sortOrder = CallLog.Calls.DATE + " DESC";
        Cursor cursor = getActivity().getContentResolver().query(CallLog.Calls.CONTENT_URI, projection, null, null, sortOrder);

        // moveToFirst is false for an empty log, and then nothing is added.
        if (cursor != null && cursor.moveToFirst()) {
            int nameColumn = cursor.getColumnIndex(CallLog.Calls.CACHED_NAME);
            int numberColumn = cursor.getColumnIndex(CallLog.Calls.NUMBER);
            int dateColumn = cursor.getColumnIndex(CallLog.Calls.DATE);
            int typeColumn = cursor.getColumnIndex(CallLog.Calls.TYPE);

            // previousNumber and count track the current run; count is the number of calls after
            // the first, so a run's total is count + 1.
            String previousNumber = null;
            int count = 0;

            do {
                String name = cursor.getString(nameColumn);
                String number = cursor.getString(numberColumn);
                long dateMillis = cursor.getLong(dateColumn);
                int type = cursor.getInt(typeColumn);

                String date = formatCallTime(dateMillis);
                String callType = formatCallType(type);

                // Numbers A, A, A, B, A become three entries: A with count 3, B with 1 and A with
                // 1, since only consecutive calls are merged. Each entry keeps the name, date and
                // type of the newest call in its run.
                if (number.equals(previousNumber)) {
                    count++;
                } else {
                    // Closing a run: its entry is the last one added, so its total is written
                    // before the next number's entry is appended.
                    if (previousNumber != null && count > 0) {
                        mComparedCallList.get(mComparedCallList.size() - 1).setCount(count + 1);
                    }
                    // Check if the entry is in the blocked contacts list
                    ReportedContact blockedContact = mContactsDatabase.reportedContactsDao().getContactByNumber(number);
                    // A number counts as blocked only when the database has a record for it and
                    // that record's flag is set; an unknown number is not blocked.
                    boolean  isBlocked = blockedContact != null && blockedContact.getIsBlocked();

                    mComparedCallList.add(new RecentCallList(name, number, isBlocked, 1, date, callType));
                    count = 0; // Reset count for the new number
                }
                previousNumber = number;
            } while (cursor.moveToNext());

            // The final run has no following number to close it, so its total is written here.
            if (count > 0) {
                // Update the count for the last entry
                RecentCallList lastListItem = mComparedCallList.get(mComparedCallList.size() - 1);
                lastListItem.setCount(count + 1);
            }

        }
        // The cursor is closed whether or not it had rows.
        if (cursor != null) {
            cursor.close();
        }
    }

    @SuppressLint("Range")
    private void readCallLogsX() {
        mContactsDatabase = ContactsDatabase.getContactsDatabase(mContext);

        String[] projection = {
                CallLog.Calls.CACHED_NAME,
                CallLog.Calls.NUMBER
        };
        String sortOrder = CallLog.Calls.DATE + " DESC";
        Cursor cursor = getActivity().getContentResolver().query(CallLog.Calls.CONTENT_URI, projection, null, null, sortOrder);

        if (cursor != null && cursor.moveToFirst()) {
            int nameColumn = cursor.getColumnIndex(CallLog.Calls.CACHED_NAME);
            int numberColumn = cursor.getColumnIndex(CallLog.Calls.NUMBER);

            String previousNumber = null;
            int count = 0;

            do {
                String name = cursor.getString(nameColumn);
                String number = cursor.getString(numberColumn);

                if (number.equals(previousNumber)) {
                    count++;
                } else {
                    if (previousNumber != null && count > 0) {
                        mComparedCallList.get(mComparedCallList.size() - 1).setCount(count + 1);
                    }
                    // Check if the entry is in the blocked contacts list
                    ReportedContact blockedContact = mContactsDatabase.reportedContactsDao().getContactByNumber(number);
                    boolean  isBlocked = blockedContact != null && blockedContact.getIsBlocked();

                    mComparedCallList.add(new RecentCallList(name, number, isBlocked, 1, "",""));
                    count = 0; // Reset count for the new number
                }
                previousNumber = number;
            } while (cursor.moveToNext());

            if (count > 0) {
                // Update the count for the last entry
                RecentCallList lastListItem = mComparedCallList.get(mComparedCallList.size() - 1);
                lastListItem.setCount(count + 1);
            }

        }
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Order matters: views and lists must exist before listeners are set and before
     * setUpHomeFragment loads data into them.
     */
    private void runOnCreateMethods() {
        initializeVariables();
        setListeners();
        callMethods();
    }

    /**
     * Writes the flag with apply, which changes the in-memory preferences at once and writes to
     * disk in the background.
     */
    private void setAllPermissionGranted(boolean flag) {
        mSharedPrefHandler = SharedPrefHandler.getInstance(mContext);
        mEditor = mSharedPrefHandler.getEditor();
        mEditor.putBoolean("IS_ALL_PERMISSION_GRANTED", flag);
        mEditor.apply();
    }

    private void setListeners() {
        nested_scrollview.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // The view is at its bottom when the offset equals content height minus visible
                // height; for content 3000 px tall in a 1200 px view that is scrollY 1800, and
                // each such event appends one more page.
                if (scrollY == (v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight())) {
                    loadCallLogs();
                }
            }
        });

        search_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                startActivity(intent);
            }
        });

        allow_permissions_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Requests the permissions again, or sets up the screen at once if every
                // permission is already held.
                checkForPermissions();
            }
        });
    }

    private void setRecyclerView() {
        // With nested scrolling off, the RecyclerView does not scroll on its own inside the
        // NestedScrollView; the outer view scrolls, and its listener drives paging.
        ViewCompat.setNestedScrollingEnabled(call_log_recycler_view, false);
        call_log_recycler_view.setLayoutManager(new LinearLayoutManager(getActivity()));
        call_log_recycler_view.setAdapter(mRecentCallAdapter);
    }

    private void setRefreshRecyclerViewReceiver() {
        refreshRecyclerViewReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // On REFRESH_RECENT_CALL the receiver writes a log line.
                if (intent.getAction() != null && intent.getAction().equals("REFRESH_RECENT_CALL")) {
                    System.out.println("HomeFragment : setRefreshRecyclerViewReceiver()");
                }
            }
        };
        // Register broadcast receiver
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("REFRESH_RECENT_CALL");
        // From Android 13, a receiver registered at runtime takes an export flag;
        // RECEIVER_EXPORTED lets broadcasts from other apps reach it. Older versions take no flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(refreshRecyclerViewReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        } else {
            mContext.registerReceiver(refreshRecyclerViewReceiver, intentFilter);
        }
    }

    private void setUpHomeFragment() {
        // Without READ_CALL_LOG the warning text and allow button are shown and no query is made.
        if (checkPermissions()) {
            permissions_not_granted_tv.setVisibility(View.GONE);
            allow_permissions_btn.setVisibility(View.GONE);
            loadRecyclerView();
            setRefreshRecyclerViewReceiver();
        } else {
            permissions_not_granted_tv.setVisibility(View.VISIBLE);
            allow_permissions_btn.setVisibility(View.VISIBLE);
        }
    }

    private void updatePermissionWarning() {
        // Hides the allow button, which leaves the system settings as the way to grant the
        // permissions.
        permissions_not_granted_tv.setText("To enable permissions : \nGo to Settings > Apps > Fraud Alert > Enable required permissions");
        allow_permissions_btn.setVisibility(View.GONE);
    }
}

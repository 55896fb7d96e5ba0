/*
 * Looks up a typed phone number, shows one verdict row with caller name and category, and keeps a
 * local history of past lookups in a Room database. A lookup first checks locally stored reported
 * contacts; if no usable entry is found it asks ApiClient, and a "Likely Spam" answer gets a
 * second operator-mapping request that can change the verdict to "-". The fields status,
 * caller_name and searchedNumber are written along that path and read by setSearchedResult and
 * updateSearchedHistory, so they hold the latest lookup. Database and network work runs on
 * background threads, and UI updates are posted back with runOnUiThread.
 */
package com.ixnebex.callblocker.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.room.Room;

import com.ixnebex.callblocker.MainActivity;
import com.ixnebex.callblocker.R;
import com.ixnebex.callblocker.adapters.RecentCallList;
import com.ixnebex.callblocker.adapters.SearchNumberAdapter;
import com.ixnebex.callblocker.database.ApiClient;
import com.ixnebex.callblocker.database.helpers.ContactsDatabase;
import com.ixnebex.callblocker.database.helpers.SearchHistoryDatabase;
import com.ixnebex.callblocker.database.model.Contacts;
import com.ixnebex.callblocker.database.model.GetNumberDetails;
import com.ixnebex.callblocker.database.model.ReportedContact;
import com.ixnebex.callblocker.database.model.SaveNumberRequest;
import com.ixnebex.callblocker.database.model.SearchHistoryEntity;
import com.ixnebex.callblocker.utils.Constants;
import com.ixnebex.callblocker.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends AppCompatActivity {

    /**
     * mContext and mSearchActivity both hold this activity. They are set in onCreate before any
     * other setup and are used for dialogs, adapters and intents.
     */
    Context mContext;
    SearchActivity mSearchActivity;
    EditText search_number_et;
    LinearLayout search_icon, back_arrow;
    TextView search_history_tv, clear_history_tv;
    NestedScrollView nested_scrollview_search;
    RecyclerView search_recycler_view;
    ProgressBar loading_pb;
    /**
     * mSearchedHistory backs the history adapter and mSearchedResult backs the one-row result
     * adapter. Both are created once in initializeVariables, then only cleared and refilled.
     */
    private List<RecentCallList> mSearchedHistory;
    private List<RecentCallList> mSearchedResult;
    /**
     * Per-lookup state shared across threads. tenDigitContactNumber stays set after
     * getNumberDetails and is read later by checkLikelySpamNumber and saveUnknownNumberApi on
     * background threads.
     */
    String status, caller_name, searchedNumber, tenDigitContactNumber;
    SearchNumberAdapter mSearchNumberAdapter;
    SearchHistoryDatabase mSearchHistoryDatabase;

    /**
     * Both are created in setOperatorHandler during onCreate, and onDestroy quits handlerThread.
     */
    private Handler networkHandler;
    private HandlerThread handlerThread;
    private static final int MSG_PROCESS_OPERATOR_MAPPING = 1;

    /**
     * Runs after initializeVariables, because setSearchedHistory needs the RecyclerView and the
     * history list to exist.
     */
    private void callMethods() {
        setSearchedHistory();
        setOperatorHandler();
    }

    // A number with an operator mapping is treated as unknown; otherwise it stays "Likely Spam"
    private void checkLikelySpamNumber (String phoneNumber) {
        // Runs on a fresh single-thread executor, shut down once its one task ends, so the request
        // stays off the main thread. Both failure branches here set status and call showResult,
        // which posts the UI work back to the main thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                OkHttpClient client = new OkHttpClient().newBuilder().build();
                MediaType mediaType = MediaType.parse("application/json");
                RequestBody body = RequestBody.create(mediaType, "{\"serviceNumber\":\"" + phoneNumber + "\",\"productCode\":\"MR\"}");
                Request request = new Request.Builder()
                        .url(Constants.operatorMappingUrl())
                        .method("POST", body)
                        .addHeader("Content-Type", "application/json")
                        .build();
                try (Response response = client.newCall(request).execute()) {
                    if (response.isSuccessful()) {
                        String responseData = response.body().string();
                        processOperatorMapping(responseData);
                    } else {
                        status = "Likely Spam";
                        showResult();
                        Log.e("NetworkError", "Request was not successful: " + response.message());
                    }
                } catch (IOException e) {
                    status = "Likely Spam";
                    showResult();
                    Log.e("NetworkError", "Error occurred during network operation", e);
                }
            }
        });
        executor.shutdown();
    }

    /**
     * The Room delete runs on a new thread, and deleteAllSearchHistoryEntries then clears the
     * visible list on the UI thread.
     */
    private void clearSearchHistory() {

        Thread backgroundThread = new Thread(this::deleteAllSearchHistoryEntries);
        backgroundThread.start();
    }

    /**
     * Notifies whichever adapter mSearchNumberAdapter holds at that moment. After a search that is
     * the result adapter, because setSearchedResultRecycler replaces the field.
     */
    void clearSearchedHistoryItems() {
        mSearchedHistory.clear();
        mSearchNumberAdapter.notifyDataSetChanged();
    }

    /**
     * Runs off the main thread. The in-memory list and adapter are touched only after the delete
     * returns, via runOnUiThread.
     */
    void deleteAllSearchHistoryEntries() {
        mSearchHistoryDatabase.searchHistoryDao().deleteAll();
        this.runOnUiThread(this::clearSearchedHistoryItems);
    }

    /**
     * Called on the UI thread from the search icon or the keyboard action. Both local lookups run
     * before the empty and length checks, keyed by tenDigitContactNumber, which is derived from
     * the input by Utils.removeNonDigitChars and then Utils.getLastTenDigits.
     */
    private void getNumberDetails() {
        searchedNumber = search_number_et.getText().toString().trim();

        ContactsDatabase contactsDatabase = ContactsDatabase.getContactsDatabase(mContext);
        tenDigitContactNumber = Utils.getLastTenDigits(Utils.removeNonDigitChars(searchedNumber));
        ReportedContact contact = contactsDatabase.reportedContactsDao().getContactByLastTenDigits(tenDigitContactNumber);
        Contacts phoneContact = contactsDatabase.contactsDao().getPhoneContactByLastTenDigits(tenDigitContactNumber);


        if (!searchedNumber.isEmpty()) {
            // Counts every character of the trimmed text, spaces and signs included. For example,
            // "+91 98765" has nine characters and gets the invalid-number dialog.
            if (searchedNumber.length() >= 10) {

                // The spinner stays visible until setSearchedResultRecycler hides it. The two
                // dialog branches below do not show it.
                loading_pb.setVisibility(View.VISIBLE);

                // A reported contact whose name is "-" is treated as not found and falls through
                // to the API lookup. A matching phone contact can still replace the name below,
                // while the category stays from the reported entry.
                if (contact != null && !contact.getContactName().equals("-")) {
                    caller_name = contact.getContactName();
                    status = contact.getCategory();

                    searchedNumber = search_number_et.getText().toString().trim();

                    if (phoneContact != null) {
                        caller_name = phoneContact.getContactName();
                    }

                    setSearchedResult();
                    updateSearchedHistory();

                } else {

                    // The API receives the digits-only form. Each callback below resets
                    // searchedNumber to the field's trimmed text, so the displayed and saved
                    // number keep the typed formatting.
                    searchedNumber = Utils.removeNonDigitChars(searchedNumber);

                    ApiClient.getInstance().numberStatusDetail(Constants.DEVICE_ID, searchedNumber, new ApiClient.NumberStatusCallback() {
                        @Override
                        public void onSuccess(String category, String contactName, Map<String, GetNumberDetails.CategoryDetails> categoryDetailsMap) {

                            status = category;
                            caller_name = contactName;

                            // The text is read from the field at callback time, so any edit made
                            // while the request was pending is what gets displayed and saved.
                            searchedNumber = search_number_et.getText().toString().trim();

                            // Only the exact string "Likely Spam" triggers the second check. In
                            // that case the result and the history save happen later, through
                            // showResult.
                            if (status.equals("Likely Spam")) {
                                checkLikelySpamNumber(tenDigitContactNumber);
                            } else {
                                setSearchedResult();
                                updateSearchedHistory();
                            }
                        }

                        @Override
                        public void onFailure(String error) {
                            System.out.println("Failed: onClickSearch : " + error);
                            status = "-";
                            caller_name = "-";
                            searchedNumber = search_number_et.getText().toString().trim();

                            setSearchedResult();
                            updateSearchedHistory();
                        }
                    });

                }

            } else {
                showDialog("Please enter a valid number.");
            }

        } else {
            showDialog("Please enter a number.");
        }
    }

    /**
     * onTextChanged calls this on every edit. afterTextChanged shows the views again only when the
     * field ends up empty.
     */
    private void hideHistoryTextViews() {
        search_history_tv.setVisibility(View.GONE);
        clear_history_tv.setVisibility(View.GONE);
        search_recycler_view.setVisibility(View.GONE);
    }

    private void initializeVariables() {
        back_arrow = findViewById(R.id.back_arrow);
        search_icon = findViewById(R.id.search_icon);
        search_number_et = findViewById(R.id.search_number_et);
        search_history_tv = findViewById(R.id.search_history_tv);
        nested_scrollview_search = findViewById(R.id.nested_scrollview_search);
        search_recycler_view = findViewById(R.id.search_recycler_view);
        clear_history_tv = findViewById(R.id.clear_history_tv);
        loading_pb = findViewById(R.id.loading_pb);

        mSearchedHistory = new ArrayList<>();
        mSearchedResult = new ArrayList<>();

    }

    /**
     * Called on a background thread from setSearchedHistory. The query result is handed to the UI
     * thread because the list and adapter are changed there.
     */
    void loadSearchHistoryFromDb() {
        List<SearchHistoryEntity> searchHistoryList = mSearchHistoryDatabase.searchHistoryDao().getAllSearchHistory();
        this.runOnUiThread(() -> populateSearchedHistory(searchHistoryList));
    }

    /**
     * Replaces the whole list rather than appending, so repeated loads do not duplicate rows.
     * History rows pass true as the third RecentCallList argument, whereas the result row passes
     * false.
     */
    private void populateSearchedHistory (List<SearchHistoryEntity> searchHistoryEntities) {
        mSearchedHistory.clear(); // Clear existing data
        for (SearchHistoryEntity historyEntity : searchHistoryEntities) {
            mSearchedHistory.add(new RecentCallList(historyEntity.getCallerName(), historyEntity.getSearchedNumber(), true, historyEntity.getStatus(), ""));
        }
        mSearchNumberAdapter.notifyDataSetChanged(); // Notify the adapter about data changes
    }

    private void onCLickClearHistory() {
        clear_history_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                clearSearchHistory();

            }
        });
    }

    private void onCLickSearch() {
        search_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                getNumberDetails();

            }
        });
    }

    /**
     * Starts MainActivity and finishes this activity, instead of only returning to the previous
     * screen.
     */
    private void onClickBack() {
        back_arrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mSearchActivity, MainActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    private void onClickSearchEditText() {
        search_number_et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Accepts either the IME Done action or a hardware Enter key-down. Returning true
                // consumes the event; any other action returns false so default handling
                // continues.
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        keyEvent != null &&
                                keyEvent.getAction() == KeyEvent.ACTION_DOWN &&
                                keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

                    getNumberDetails();

                    return true;
                }
                return false;
            }
        });

        search_number_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                hideHistoryTextViews();
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Clearing the field restores the history view. The label switches back from the
                // result text, and setSearchedHistory builds a new history adapter and reloads
                // from the database, undoing the adapter swap made by setSearchedResultRecycler.
                // onTextChanged runs before this, so an emptied field ends with the views visible.
                if (editable.toString().isEmpty()) {
                    search_history_tv.setText(R.string.searched_history);
                    search_recycler_view.setVisibility(View.VISIBLE);
                    showHistoryTextViews();
                    setSearchedHistory();
                }
            }
        });
    }

    /**
     * Runs on a background thread. A non-null "data" always turns the verdict into "-", whether or
     * not the ids are present. The number is saved only when both ids are present, with -1 marking
     * an absent id. A null "data", or a reply that is not such JSON, keeps "Likely Spam".
     */
    private void processOperatorMapping(String responseData) {
        try {
            JSONObject jsonObject = new JSONObject(responseData);
            if (!jsonObject.isNull("data")) {
                JSONObject dataObject = jsonObject.getJSONObject("data");
                // For example, {"data":{"circleId":5}} gives circleId 5 and operatorId -1, so
                // nothing is saved, but the verdict still becomes "-".
                int circleId = dataObject.optInt("circleId", -1);
                int operatorId = dataObject.optInt("operatorId", -1);
                String productCode = dataObject.optString("productCode", "");
                String productType = dataObject.optString("productType", "");

                printData(circleId, operatorId, productCode, productType);

                if (circleId != -1 && operatorId != -1) {
                    saveUnknownNumberApi(circleId, operatorId, productCode, productType);
                }

                status = "-";
                showResult();

            } else {
                status = "Likely Spam";
                showResult();
                Log.e("JSONError", "Data field is null in the JSON response");
            }

        } catch (JSONException e) {
            status = "Likely Spam";
            showResult();
        }
    }

    /**
     * Public and static; it only writes the four values to standard output.
     */
    public static void printData(int circleId, int operatorId, String productCode, String productType) {
        System.out.println("Circle ID: " + circleId);
        System.out.println("Operator ID: " + operatorId);
        System.out.println("productCode: " + productCode);
        System.out.println("productType: " + productType);
    }

    private void runOnCreateMethods() {
        initializeVariables();
        setListeners();
        callMethods();
    }

    /**
     * The outcome is only logged and does not change status or the displayed result. The number
     * sent is tenDigitContactNumber from the current lookup, and Details receives operatorId
     * before circleId, both as strings.
     */
    private void saveUnknownNumberApi (int circleId, int operatorId, String productCode, String productType) {

        SaveNumberRequest.Details details = new SaveNumberRequest.Details(
                String.valueOf(operatorId),
                String.valueOf(circleId),
                productType
        );

        SaveNumberRequest saveNumberRequest = new SaveNumberRequest(
                tenDigitContactNumber,
                details
        );

        ApiClient.getInstance().saveNumber(saveNumberRequest, new ApiClient.SaveNumberCallback() {
            @Override
            public void onSuccess() {
                Log.d("SearchActivity", "saveUnknownNumberApi: Number saved successfully");
            }

            @Override
            public void onFailure(String errorMessage) {
                Log.e("SearchActivity", "saveUnknownNumberApi: Error: " + errorMessage);
            }
        });
    }

    void saveSearchHistoryRecord(String searchedNumber, String caller_name, String status) {
        // Upsert keyed by searchedNumber as stored. Typed forms differ, so "9876543210" and "+91
        // 9876543210" become separate entries. The values are those of the search that started
        // this save, not of a later one.
        SearchHistoryEntity existingEntry = mSearchHistoryDatabase.searchHistoryDao().findBySearchedNumber(searchedNumber);
        if (existingEntry == null) {
            // Entry doesn't exist, create and insert a new one
            SearchHistoryEntity searchHistoryEntity = new SearchHistoryEntity(searchedNumber, caller_name, status);
            mSearchHistoryDatabase.searchHistoryDao().insert(searchHistoryEntity);
        } else {
            // Entry already exists, update the status and caller name
            existingEntry.setStatus(status);
            existingEntry.setCallerName(caller_name);
            mSearchHistoryDatabase.searchHistoryDao().update(existingEntry);
        }
    }

    private void setListeners() {
        onClickSearchEditText();
        onClickBack();
        onCLickSearch();
        onCLickClearHistory();
    }

    /**
     * The handler runs on the looper of a new background thread. Messages with any other what
     * value, or with a non-String obj, are ignored.
     */
    private void setOperatorHandler() {
        handlerThread = new HandlerThread("NetworkThread");
        handlerThread.start();

        networkHandler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_PROCESS_OPERATOR_MAPPING) {
                    if (msg.obj instanceof String) {
                        String responseData = (String) msg.obj;
                        processOperatorMapping(responseData);
                    }
                }
            }
        };
    }

    /**
     * The database is built once and reused. Each call makes a new history adapter over
     * mSearchedHistory and starts a thread to reload it; populateSearchedHistory later notifies
     * that adapter on the UI thread.
     */
    private void setSearchedHistory() {

        mSearchNumberAdapter = new SearchNumberAdapter(mSearchActivity, mSearchedHistory);
        if (mSearchHistoryDatabase == null) {
            mSearchHistoryDatabase = Room.databaseBuilder(getApplicationContext(), SearchHistoryDatabase.class, "search_history_database").build();
        }
        Thread backgroundThread = new Thread(this::loadSearchHistoryFromDb);
        backgroundThread.start();

        RecyclerView.LayoutManager recentCallManager = new LinearLayoutManager(mSearchActivity);
        search_recycler_view.setLayoutManager(recentCallManager);
        search_recycler_view.setAdapter(mSearchNumberAdapter);


    }

    /**
     * The current adapter is notified first and then replaced by setSearchedResultRecycler, which
     * binds mSearchedResult to a fresh adapter and hides the spinner.
     */
    private void setSearchedResult() {

        hideHistoryTextViews();
        search_history_tv.setText(R.string.searched_result);
        search_history_tv.setVisibility(View.VISIBLE);
        search_recycler_view.setVisibility(View.VISIBLE);

        // Clearing first keeps the result list at exactly one row when searches repeat.
        mSearchedResult.clear();
        mSearchedResult.add(new RecentCallList(
                caller_name,
                searchedNumber,
                false,
                status,
                ""
        ));

        Log.d("SearchedActivity", "setSearchedResult: mobileNumber : " + searchedNumber);
        Log.d("SearchedActivity", "setSearchedResult: caller_name : " + caller_name);
        Log.d("SearchedActivity", "setSearchedResult: status : " + status);

        mSearchNumberAdapter.notifyDataSetChanged();

        setSearchedResultRecycler();
    }

    private void setSearchedResultRecycler() {

        loading_pb.setVisibility(View.GONE);

        mSearchNumberAdapter = new SearchNumberAdapter(mSearchActivity, mSearchedResult);
        RecyclerView.LayoutManager recentCallManager = new LinearLayoutManager(mSearchActivity);
        search_recycler_view.setLayoutManager(recentCallManager);
        search_recycler_view.setAdapter(mSearchNumberAdapter);

    }

    /**
     * Uses mContext, so it can only run after onCreate has assigned it.
     */
    private void showDialog(String msg) {
        AlertDialog alertDialogBuilder = new AlertDialog.Builder(mContext)
                .setMessage(msg)
                .setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }).create();
        alertDialogBuilder.show();

    }

    private void showHistoryTextViews() {
        search_history_tv.setVisibility(View.VISIBLE);
        clear_history_tv.setVisibility(View.VISIBLE);
    }

    /**
     * Called from background threads (the executor in checkLikelySpamNumber, and
     * processOperatorMapping). It posts the work because setSearchedResult changes views.
     */
    private void showResult() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setSearchedResult();
                updateSearchedHistory();
            }
        });
    }

    private void updateSearchedHistory() {

        // The fields are copied into locals before the thread starts, because a later lookup or
        // callback can overwrite them before the save runs.
        String number = searchedNumber, name = caller_name, verdict = status;
        Thread backgroundThread = new Thread(() -> saveSearchHistoryRecord(number, name, verdict));
        backgroundThread.start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        mContext = this;
        mSearchActivity = this;

        runOnCreateMethods();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // handlerThread is created during onCreate, so it exists here. Quitting stops its looper,
        // so the thread does not outlive the activity.
        handlerThread.quit();
    }
}

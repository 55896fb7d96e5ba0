/*
 * Shows a draggable caller-ID card over other apps while a call is in progress, then a full-screen
 * post-call card once the call goes idle. onCreate inflates both layouts, starts the service in
 * the foreground, registers three app-local broadcast receivers and waits for the first layout
 * pass. onStartCommand stores the incoming number and device id, then starts a lookup. The lookup
 * tries the local reported-contacts table, then the remote number-status API, and for a "Likely
 * Spam" answer an operator-mapping POST. Each path sets callerIdentity and numberStatus and
 * redraws the card, and the post-call card reuses those results without a new lookup.
 */
package com.ixnebex.callblocker.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.ixnebex.callblocker.R;
import com.ixnebex.callblocker.database.ApiClient;
import com.ixnebex.callblocker.database.helpers.ContactsDatabase;
import com.ixnebex.callblocker.database.model.Contacts;
import com.ixnebex.callblocker.database.model.GetNumberDetails;
import com.ixnebex.callblocker.database.model.ReportedContact;
import com.ixnebex.callblocker.database.model.SaveNumberRequest;
import com.ixnebex.callblocker.receivers.ReportBroadcastReceiver;
import com.ixnebex.callblocker.utils.Constants;
import com.ixnebex.callblocker.utils.Utils;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both a started service (onStartCommand delivers the number) and a bound one (onBind hands out
 * this instance). The view fields are shared by the two cards, so they point into whichever layout
 * was bound last.
 */
public class CallerIdPopupService extends Service {

    private static final int NOTIFICATION_ID = 1234;
    /**
     * The only message code networkHandler acts on; messages with any other code, or with a
     * non-String obj, are ignored.
     */
    private static final int MSG_PROCESS_OPERATOR_MAPPING = 1;
    /**
     * Bound by initializeCallerId or initializePostCallerId. The two layouts use the same view
     * ids, so after the post-call rebinding these fields refer to views in the post-call card.
     */
    TextView number_status_tv;
    ImageView number_status_large_icon_iv;
    ImageView unlist_icon_postcall_iv;
    TextView caller_identity_tv;
    TextView unlist_title_postcall_tv;
    LinearLayout cancel_btn_iv;
    ImageView call_status_bg_iv;
    TextView initial_name_tv;
    TextView likely_spam_tv;
    TextView likely_fraud_tv;
    TextView likely_robocall_tv;
    /**
     * These three are bound only from the post-call layout and stay null until
     * initializePostCallerId runs.
     */
    LinearLayout unlist_btn;
    LinearLayout report_btn;
    LinearLayout root_container;
    /**
     * mCallerIdViewGroup is set to null when the in-call card is removed, and onStartCommand then
     * skips its lookup; mPostCallerIdViewGroup is nulled only after the post-call card closes.
     */
    ViewGroup mCallerIdViewGroup, mPostCallerIdViewGroup;
    private final IBinder mBinder = new CallerIdPopupServiceBinder();
    private Context mContext;
    private Notification mNotification;
    private Intent mIntent;
    private BroadcastReceiver callerIdReceiver, postCallerIdReceiver;
    private ReportBroadcastReceiver reportReceiver;
    private HandlerThread handlerThread;
    private Handler networkHandler;
    /**
     * incomingNo is the raw extra from the start intent. incomingDigitsOnly keeps only its digits
     * and is what the number-status API receives; with no number it holds a placeholder text
     * instead.
     */
    private String incomingNo, incomingDigitsOnly;
    /**
     * "-" is the default and the "no category" value, so setCallerId falls through to setUnknown
     * until a lookup sets something else.
     */
    private String callerIdentity="-", numberStatus="-";
    private NotificationManager mNotificationManager;
    Boolean isValid = true;
    /**
     * Gates both show methods; it turns true only in getNumber when a non-null number was
     * delivered.
     */
    Boolean isNumFound = false;
    ContactsDatabase mContactsDatabase;
    /**
     * The matching local reported row, or null. While it is non-null, setCallerId and
     * setPostCallerId read name and category from it and ignore numberStatus.
     */
    ReportedContact databaseContact;
    /**
     * Key for both local DAO lookups and for the operator-mapping and save-number requests. The
     * status API gets the full digit string instead.
     */
    String tenDigitContactNumber;
    /**
     * One flag for both cards. Either show method sets it when it adds its card,
     * removeCallerIdPopup clears it, and removePostCallerIdPopup leaves it as it is.
     */
    private boolean isPopupAdded = false;
    /**
     * removeCallerIdPopup sets this to null, so the post-call receiver fetches the window manager
     * again before it draws.
     */
    private WindowManager mWindowManager;
    /**
     * Replaced only by a non-empty map from the status API, so an earlier map stays when a later
     * response carries no categories.
     */
    private Map<String, GetNumberDetails.CategoryDetails> mReportedCategories;


    /**
     * Puts the service in the foreground from onCreate. The notification's tap action wraps an
     * empty Intent, and FLAG_IMMUTABLE supplies the mutability flag that recent Android versions
     * require on PendingIntents.
     */
    private void checkActions() {
        Intent intent = new Intent();
        PendingIntent pendingIntent = PendingIntent.getService(mContext, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        startMyForegroundService(mContext, pendingIntent);
    }

    // Looks up the operator mapping for the number; a failed lookup marks it as likely spam.
    private void checkLikelySpamNumber(final String phoneNumber) {
        // A new single-thread executor is made for each call, so each lookup runs on its own
        // thread and never on the main thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();

        executor.execute(new Runnable() {
            @Override
            public void run() {
                // A fresh client is built for each lookup rather than shared across calls.
                OkHttpClient client = new OkHttpClient().newBuilder().build();
                MediaType mediaType = MediaType.parse("application/json");
                // The JSON is built by concatenation: for "9876543210" the body is
                // {"serviceNumber":"9876543210","productCode":"MR"}.
                RequestBody body = RequestBody.create(mediaType, "{\"serviceNumber\":\"" + phoneNumber + "\",\"productCode\":\"MR\"}");
                Request request = new Request.Builder()
                        .url(Constants.operatorMappingUrl())
                        .method("POST", body)
                        .addHeader("Content-Type", "application/json")
                        .build();
                Response response = null;
                try {
                    // execute() blocks this worker thread until the response or an IOException
                    // arrives.
                    response = client.newCall(request).execute();
                    if (response.isSuccessful()) {
                        // string() reads the whole body and closes it. processOperatorMapping then
                        // runs on this worker thread and passes UI work back through
                        // checkNumberStatusOnThread.
                        String responseBody = response.body().string();
                        processOperatorMapping(responseBody);
                    } else {
                        // Only this path closes the response explicitly; the success path closes
                        // it through string().
                        response.close();
                        // A non-2xx reply counts the same as a failed lookup, and the card is
                        // redrawn on the main thread with the new status.
                        numberStatus = "Likely Spam";
                        Log.e("NetworkError", "Request was not successful: " + response.message());
                        checkNumberStatusOnThread();
                    }

                } catch (IOException e) {
                    // A network failure (no connection, timeout) also results in "Likely Spam",
                    // followed by a redraw on the main thread.
                    numberStatus = "Likely Spam";
                    Log.e("NetworkError", "Error occurred during network operation", e);
                    checkNumberStatusOnThread();
                }
            }
        });
        // The thread ends once the lookup has run.
        executor.shutdown();
    }

    /**
     * Redraws the in-call card from the current fields. It touches views, so callers on worker
     * threads go through checkNumberStatusOnThread.
     */
    private void checkNumberStatus() {
        setCallerId();
    }

    /**
     * Posts the redraw to the main looper so that the worker thread in checkLikelySpamNumber never
     * touches views directly. A new Handler is created on each call.
     */
    private void checkNumberStatusOnThread() {
        Handler handlerRunnable = new Handler(getMainLooper());
        handlerRunnable.post(new Runnable() {
            @Override
            public void run() {
                checkNumberStatus();
            }
        });
    }

    /**
     * Creates an IMPORTANCE_MIN channel with no vibration or lights, builds an ongoing
     * notification on it and promotes the service with startForeground. The notification is also
     * kept in mNotification.
     */
    private void createNotification(Context context, PendingIntent pendingIntent, int notificationId, String channelId, int icon, String title, String contentText, String name, String channelName, String channelDescription) {

        NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_MIN);
        channel.enableVibration(false);
        channel.enableLights(false);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.createNotificationChannel(channel);

        Notification notification = new NotificationCompat.Builder(context, channelId)
                .setContentTitle(title)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setAutoCancel(false)
                .setTicker("TICKER")
                .setOngoing(true)
                .setContentIntent(pendingIntent).build();

        mNotification = notification;
        // This assignment replaces every flag bit the builder set with FLAG_ONGOING_EVENT alone.
        notification.flags = Notification.FLAG_ONGOING_EVENT;

        startForeground(notificationId, notification);
    }

    /**
     * With no number, this stops the lookup chain; the show methods then do nothing because
     * isNumFound is false. With a number, it fills the digit fields and re-enters getNumberStatus,
     * which now takes its isNumFound branch, so the two methods call each other at most once.
     */
    private void getNumber() {

        if (incomingNo == null) {
            isNumFound = false;
            incomingDigitsOnly = "Number not found";
        } else {
            incomingDigitsOnly = Utils.removeNonDigitChars(incomingNo);
            isNumFound = true;
            getNumberStatus();
        }
    }

    /**
     * Resolves name and status for the number. A local reported row wins and is drawn at once.
     * Otherwise the status API answers asynchronously, and a "Likely Spam" answer triggers the
     * operator check before anything is drawn.
     */
    private void getNumberStatus() {

        if(isNumFound) {
            mContactsDatabase = ContactsDatabase.getContactsDatabase(mContext);
            tenDigitContactNumber = Utils.getLastTenDigits(Utils.removeNonDigitChars(incomingNo));

            // A non-null row skips every network lookup for this number.
            databaseContact = mContactsDatabase.reportedContactsDao().getContactByLastTenDigits(tenDigitContactNumber);

            if (databaseContact != null) {
                callerIdentity = databaseContact.getContactName();
                numberStatus = databaseContact.getCategory();
                checkNumberStatus();
            } else {
                ApiClient.getInstance().numberStatusDetail(Constants.DEVICE_ID, incomingDigitsOnly, new ApiClient.NumberStatusCallback() {
                    @Override
                    public void onSuccess(String numberStatus, String name, Map<String, GetNumberDetails.CategoryDetails> recognizeCategories) {
                        System.out.println("CallTest : CallerIdPopupService : getNumberStatus() : numberStatusApi :" + numberStatus);
                        System.out.println("CallTest : CallerIdPopupService : getNumberStatus() : nameApi :" + name);

                        callerIdentity = name;
                        // The qualified name is needed because the callback parameter numberStatus
                        // shadows the field.
                        CallerIdPopupService.this.numberStatus = numberStatus;
                        if (recognizeCategories != null && !recognizeCategories.isEmpty()) {
                            mReportedCategories = recognizeCategories;
                        }

                        // Example: the API answers "Likely Spam". If operator mapping then returns
                        // data with circleId and operatorId, processOperatorMapping resets the
                        // status to "-" and the card shows as unknown; any other outcome keeps
                        // "Likely Spam".
                        if (numberStatus.equals("Likely Spam")) {
                            checkLikelySpamNumber(tenDigitContactNumber);
                        } else {
                            checkNumberStatus();
                        }
                    }

                    @Override
                    public void onFailure(String errorMessage) {
                        System.out.println("CallTest : CallerIdPopupService : getNumberStatus() : errorMessage :" + errorMessage);
                        // On failure, the card is drawn with whatever the fields already hold,
                        // which is "-" for both on a first lookup.
                        checkNumberStatus();
                    }
                });

                System.out.println("CallTest : CallerIdPopupService : getNumberStatus() : caller_identity :" + callerIdentity);
                System.out.println("CallTest : CallerIdPopupService : getNumberStatus() : number_status :" + numberStatus);
            }
        } else {
            // Reached when initializeCallerId runs before isNumFound was set; getNumber derives
            // the digits and comes back here if a number exists.
            System.out.println("CallTest : CallerIdPopupService : getNumberStatus() : isNumFound : False");
            getNumber();
        }
    }

    public static void printData(int circleId, int operatorId, String productCode, String productType) {
        System.out.println("Circle ID: " + circleId);
        System.out.println("Operator ID: " + operatorId);
        System.out.println("productCode: " + productCode);
        System.out.println("productType: " + productType);
    }

    /**
     * Expects a body like {"data":{"circleId":5,"operatorId":3,"productType":"..."}}. isNull is
     * true both for a missing "data" key and for a JSON null, and either case yields "Likely
     * Spam". A non-numeric circleId or operatorId makes getInt throw, which the catch turns into
     * "Likely Spam" as well.
     */
    private void processOperatorMapping(String responseBody) {
        try {
            JSONObject parentJsonObject = new JSONObject(responseBody);
            if (!parentJsonObject.isNull("data")) {
                JSONObject dataObject = parentJsonObject.getJSONObject("data");
                if (dataObject.has("circleId") && dataObject.has("operatorId")) {
                    int circleId = dataObject.getInt("circleId");
                    int operatorId = dataObject.getInt("operatorId");
                    // Both product fields are optional and become null when absent.
                    String productCode = dataObject.has("productCode") ? dataObject.getString("productCode") : null;
                    String productType = dataObject.has("productType") ? dataObject.getString("productType") : null;

                    printData(circleId, operatorId, productCode, productType);

                    // A recognised operator clears the status, so setCallerId falls to its
                    // setUnknown branch.
                    numberStatus = "-";
                    saveUnknownNumberApi(circleId, operatorId, productCode, productType);
                    // The redraw is posted right after the save request is handed to ApiClient,
                    // without waiting for the save to complete.
                    checkNumberStatusOnThread();
                } else {
                    numberStatus = "Likely Spam";
                    checkNumberStatusOnThread();
                }
            } else {
                numberStatus = "Likely Spam";
                Log.e("JSONError", "Data field is null in the JSON response");
                checkNumberStatusOnThread();
            }

        } catch (JSONException e) {
            // A malformed body counts as a failed lookup.
            numberStatus = "Likely Spam";
            checkNumberStatusOnThread();
        }
    }

    /**
     * Registers the number, with its operator, circle and product type sent as strings, under
     * tenDigitContactNumber. The result is only logged and does not change the card.
     */
    private void saveUnknownNumberApi(int circleId, int operatorId, String productCode, String productType) {
        SaveNumberRequest.Details details = new SaveNumberRequest.Details(String.valueOf(operatorId), String.valueOf(circleId), productType);
        SaveNumberRequest requestInstance = new SaveNumberRequest(tenDigitContactNumber, details);

        ApiClient.getInstance().saveNumber(requestInstance, new ApiClient.SaveNumberCallback() {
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

    /**
     * Fills the in-call card and adds it. The category chips are set first, and the status setters
     * that follow may hide some of them again. A local row decides the display when one exists;
     * otherwise numberStatus does.
     */
    private void setCallerId() {

        setRecognisedCategories();

        if (databaseContact != null) {

            // The name view is used only when the row has a real name and the category is "-" or
            // "Likely Genuine". For example, a row with name "Alex" and category "-" shows the
            // name, while the same row with "Likely Spam" shows the category. The non-empty check
            // keeps charAt(0) in range.
            if (!databaseContact.getContactName().isEmpty() && !Objects.equals(databaseContact.getContactName(), "-") && (databaseContact.getCategory().equals("-") || databaseContact.getCategory().equals("Likely Genuine"))) {
                Contacts contact = mContactsDatabase.contactsDao().getPhoneContactByLastTenDigits(tenDigitContactNumber);
                // A phone contact with a real name takes priority over the reported row's name,
                // both for the text and for the initial.
                if (contact != null && !contact.getContactName().isEmpty() && !contact.getContactName().equals("-")) {
                    callerIdentity = contact.getContactName();
                    initial_name_tv.setText(String.valueOf(contact.getContactName().charAt(0)));
                } else {
                    initial_name_tv.setText(String.valueOf(databaseContact.getContactName().charAt(0)));
                }

                System.out.println("CallTest : CallerIdPopupService : setPostCallerId() : caller_identity :" + callerIdentity);
                // Unless the phone contact replaced it, callerIdentity already holds the row's
                // name, set in getNumberStatus.
                number_status_tv.setText(callerIdentity);
                initial_name_tv.setVisibility(View.VISIBLE);
            } else {
                if (databaseContact.getCategory().equals("Likely Genuine")) {
                    setLikelyGenuine();
                } else if (databaseContact.getCategory().equals("Likely Spam")) {
                    setLikelySpam();
                } else if (databaseContact.getCategory().equals("Likely Fraud")) {
                    setLikelyFraud();
                } else if (databaseContact.getCategory().equals("Likely Robocall")) {
                    setLikelyRobocall();
                } else {
                    setUnknown();
                }
                // Shows the stored category as text, for example "Likely Fraud"; any unrecognised
                // category uses the unknown icon.
                number_status_tv.setText(databaseContact.getCategory());
            }

            // The selected state turns on only for the spam, fraud and robocall categories;
            // "Likely Genuine" and "-" leave it off.
            setFlag(databaseContact.getCategory().equals("Likely Spam") || databaseContact.getCategory().equals("Likely Fraud") || databaseContact.getCategory().equals("Likely Robocall"));

            System.out.println("CallTest : CallerIdPopupService : setCallerId() : databaseContact : getContactName : " + databaseContact.getContactName());
            System.out.println("CallTest : CallerIdPopupService : setCallerId() : databaseContact : getContactNumber :" + databaseContact.getContactNumber());
            System.out.println("CallTest : CallerIdPopupService : setCallerId() : databaseContact.getCategory:" + numberStatus);

            showCallerIdPopup();

        } else {
            System.out.println("CallTest : CallerIdPopupService : setCallerId() : noDatabaseContact");
            if (numberStatus.equals("Likely Genuine")) {
                setLikelyGenuine();
            } else if (numberStatus.equals("Likely Spam")) {
                setLikelySpam();
            } else if (numberStatus.equals("Likely Fraud")) {
                setLikelyFraud();
            } else if (numberStatus.equals("Likely Robocall")) {
                setLikelyRobocall();
            } else {
                setUnknown();
            }

            System.out.println("CallTest : CallerIdPopupService : setCallerId() : number_status:" + numberStatus);

            number_status_tv.setText(numberStatus);

            setFlag(numberStatus.equals("Likely Spam") || numberStatus.equals("Likely Fraud") || numberStatus.equals("Likely Robocall"));

            showCallerIdPopup();
        }

        // This line always shows the raw incoming number, whichever path drew the name or status.
        caller_identity_tv.setText(incomingNo);

        System.out.println("CallTest : CallerIdPopupService : setCallerId() : incoming_no :" + incomingNo);
        System.out.println("CallTest : CallerIdPopupService : setCallerId() : number_status :" + numberStatus);
    }

    /**
     * Toggles the selected state on the card's background, texts and chips together, so
     * selector-based resources switch as one.
     */
    private void setFlag(Boolean flag) {
        if (flag) {
            call_status_bg_iv.setSelected(true);
            number_status_tv.setSelected(true);
            initial_name_tv.setSelected(true);
            caller_identity_tv.setSelected(true);
            likely_spam_tv.setSelected(true);
            likely_fraud_tv.setSelected(true);
            likely_robocall_tv.setSelected(true);
        } else {
            call_status_bg_iv.setSelected(false);
            number_status_tv.setSelected(false);
            initial_name_tv.setSelected(false);
            caller_identity_tv.setSelected(false);
            likely_spam_tv.setSelected(false);
            likely_fraud_tv.setSelected(false);
            likely_robocall_tv.setSelected(false);
        }
    }

    /**
     * Shows the fraud icon and hides the initial and the fraud chip. The spam and robocall chips
     * keep the visibility that setRecognisedCategories gave them.
     */
    private void setLikelyFraud() {
        initial_name_tv.setVisibility(View.GONE);
        likely_fraud_tv.setVisibility(View.GONE);
        number_status_large_icon_iv.setImageResource(R.drawable.likely_fraud_large_icon);
    }

    /**
     * Genuine numbers get the unknown icon and leave every chip as it was.
     */
    private void setLikelyGenuine() {
        initial_name_tv.setVisibility(View.GONE);
        number_status_large_icon_iv.setImageResource(R.drawable.unknown_large_icon);
    }

    private void setLikelyRobocall() {
        initial_name_tv.setVisibility(View.GONE);
        likely_robocall_tv.setVisibility(View.GONE);
        number_status_large_icon_iv.setImageResource(R.drawable.likely_robocall_large_icon);
    }

    private void setLikelySpam() {
        initial_name_tv.setVisibility(View.GONE);
        likely_spam_tv.setVisibility(View.GONE);
        number_status_large_icon_iv.setImageResource(R.drawable.likely_spam_large_icon);
    }

    /**
     * Starts a background looper named "NetworkThread" and a handler on it that parses
     * operator-mapping responses delivered as messages. onDestroy quits the thread.
     */
    private void setOperatorHandler() {
        handlerThread = new HandlerThread("NetworkThread");
        handlerThread.start();
        networkHandler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_PROCESS_OPERATOR_MAPPING) {
                    if (msg.obj instanceof String) {
                        String responseBody = (String) msg.obj;
                        processOperatorMapping(responseBody);
                    }
                }
            }
        };
    }

    /**
     * Besides the selected state, this swaps the buttons: flagged numbers show only "unlist", all
     * others show only "report".
     */
    private void setPostCallFlag(Boolean flag) {
        if (flag) {
            call_status_bg_iv.setSelected(true);
            number_status_tv.setSelected(true);
            initial_name_tv.setSelected(true);
            caller_identity_tv.setSelected(true);
            report_btn.setVisibility(View.GONE);
            unlist_btn.setVisibility(View.VISIBLE);
        } else {
            call_status_bg_iv.setSelected(false);
            number_status_tv.setSelected(false);
            initial_name_tv.setSelected(false);
            caller_identity_tv.setSelected(false);
            report_btn.setVisibility(View.VISIBLE);
            unlist_btn.setVisibility(View.GONE);
        }
    }

    /**
     * Each flagged post-call state also sets the unlist button's label to match the category it
     * would undo.
     */
    private void setPostCallLikelyFraud() {
        initial_name_tv.setVisibility(View.GONE);
        unlist_title_postcall_tv.setText("Not Fraud");
        number_status_large_icon_iv.setImageResource(R.drawable.likely_fraud_large_icon);
    }

    /**
     * Genuine and unknown keep the layout's default unlist label, which is hidden anyway because
     * setPostCallFlag shows "report" for them.
     */
    private void setPostCallLikelyGenuine() {
        initial_name_tv.setVisibility(View.GONE);
        number_status_large_icon_iv.setImageResource(R.drawable.unknown_large_icon);
    }

    private void setPostCallLikelyRobocall() {
        initial_name_tv.setVisibility(View.GONE);
        unlist_title_postcall_tv.setText("Not Robocall");
        number_status_large_icon_iv.setImageResource(R.drawable.likely_robocall_large_icon);
    }

    private void setPostCallLikelySpam() {
        initial_name_tv.setVisibility(View.GONE);
        number_status_large_icon_iv.setImageResource(R.drawable.likely_spam_large_icon);
        unlist_title_postcall_tv.setText("Not Spam");
    }

    private void setPostCallUnknown() {
        initial_name_tv.setVisibility(View.GONE);
        number_status_large_icon_iv.setImageResource(R.drawable.unknown_large_icon);
    }

    /**
     * Redraws from the values the in-call lookup left behind and does not look anything up again.
     * It must run after initializePostCallerId, because it writes to the rebound fields and to the
     * unlist and report buttons. It does not touch the category chips, and it ends by adding the
     * post-call card.
     */
    private void setPostCallerId() {
        if (databaseContact != null) {

            if (!databaseContact.getContactName().isEmpty() && !Objects.equals(databaseContact.getContactName(), "-") && (databaseContact.getCategory().equals("-") || databaseContact.getCategory().equals("Likely Genuine"))) {
                // mContactsDatabase is set whenever databaseContact is non-null, because both are
                // assigned in the same branch of getNumberStatus.
                Contacts contact = mContactsDatabase.contactsDao().getPhoneContactByLastTenDigits(tenDigitContactNumber);
                if (contact != null && !contact.getContactName().isEmpty() && !contact.getContactName().equals("-")) {
                    callerIdentity = contact.getContactName();
                    initial_name_tv.setText(String.valueOf(contact.getContactName().charAt(0)));
                } else {
                    initial_name_tv.setText(String.valueOf(databaseContact.getContactName().charAt(0)));
                }

                System.out.println("CallTest : CallerIdPopupService : setPostCallerId() : caller_identity :" + callerIdentity);
                number_status_tv.setText(callerIdentity);
                initial_name_tv.setVisibility(View.VISIBLE);
            } else {
                if (databaseContact.getCategory().equals("Likely Genuine")) {
                    setPostCallLikelyGenuine();
                } else if (databaseContact.getCategory().equals("Likely Spam")) {
                    setPostCallLikelySpam();
                } else if (databaseContact.getCategory().equals("Likely Fraud")) {
                    setPostCallLikelyFraud();
                } else if (databaseContact.getCategory().equals("Likely Robocall")) {
                    setPostCallLikelyRobocall();
                } else {
                    setPostCallUnknown();
                }
                number_status_tv.setText(databaseContact.getCategory());
            }

            // This decides which of the report and unlist buttons the post-call card offers.
            setPostCallFlag(databaseContact.getCategory().equals("Likely Spam") || databaseContact.getCategory().equals("Likely Fraud") || databaseContact.getCategory().equals("Likely Robocall"));

            System.out.println("CallTest : CallerIdPopupService : setPostCallerId() : databaseContact : getContactName : " + databaseContact.getContactName());
            System.out.println("CallTest : CallerIdPopupService : setPostCallerId() : databaseContact : getContactNumber :" + databaseContact.getContactNumber());
            System.out.println("CallTest : CallerIdPopupService : setPostCallerId() : databaseContact.getCategory:" + numberStatus);
        } else {
            System.out.println("CallTest : CallerIdPopupService : setPostCallerId() : noDatabaseContact");
            if (numberStatus.equals("Likely Genuine")) {
                setPostCallLikelyGenuine();
            } else if (numberStatus.equals("Likely Spam")) {
                setPostCallLikelySpam();
            } else if (numberStatus.equals("Likely Fraud")) {
                setPostCallLikelyFraud();
            } else if (numberStatus.equals("Likely Robocall")) {
                setPostCallLikelyRobocall();
            } else {
                setPostCallUnknown();
            }

            setPostCallFlag(numberStatus.equals("Likely Spam") || numberStatus.equals("Likely Fraud") || numberStatus.equals("Likely Robocall"));

            System.out.println("CallTest : CallerIdPopupService : setPostCallerId() : number_status:" + numberStatus);

            number_status_tv.setText(numberStatus);
        }

        caller_identity_tv.setText(incomingNo);

        System.out.println("CallTest : CallerIdPopupService : setPostCallerId() : incoming_no :" + incomingNo);
        System.out.println("CallTest : CallerIdPopupService : setPostCallerId() : number_status :" + numberStatus);

        // The card is added only after every view has been filled, so it never appears half-drawn.
        showPostCallerIdPopup();

    }

    /**
     * Listens for the app's "post_caller_id_popup" broadcast and acts only when its state extra is
     * IDLE, meaning the call has ended. RECEIVER_NOT_EXPORTED keeps broadcasts from other apps
     * out.
     */
    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    private void setPostCallerIdReceiver() {
        postCallerIdReceiver = new BroadcastReceiver() {
            @SuppressLint("UnsafeProtectedBroadcastReceiver")
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction() != null) {
                    if (intent.getAction().equals("post_caller_id_popup")) {
                        String stateStr = intent.getStringExtra("state");
                        if (stateStr != null) {
                            if (stateStr.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                                // removeCallerIdPopup sets mWindowManager to null when the call is
                                // answered or ends, and without this lookup showPostCallerIdPopup
                                // could not add its card.
                                mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
                                initializePostCallerId();
                            }
                        }
                    }
                }
            }
        };


        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("post_caller_id_popup");
        ContextCompat.registerReceiver(this, postCallerIdReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Without a category map, all three chips are hidden. With one, all are hidden first and then
     * shown again by matching entries. The spam chip depends on an entry's status value, while the
     * fraud and robocall chips depend on its key; for example {"Fraud": status "Spam"} shows both
     * the spam and the fraud chip.
     */
    private void setRecognisedCategories() {
        if (mReportedCategories != null && !mReportedCategories.isEmpty()) {
            // A chip shows when any entry sets it.
            likely_spam_tv.setVisibility(View.GONE);
            likely_fraud_tv.setVisibility(View.GONE);
            likely_robocall_tv.setVisibility(View.GONE);
            for (Map.Entry<String, GetNumberDetails.CategoryDetails> entry : mReportedCategories.entrySet()) {
                String categoryName = entry.getKey();
                GetNumberDetails.CategoryDetails categoryDetails = entry.getValue();

                String status = categoryDetails.getStatus();
                String count = categoryDetails.getCount();

                System.out.println("CallTest : CallerIdPopupService: setRecognisedCategories : categoryName :" + categoryName);
                System.out.println("CallTest : CallerIdPopupService: setRecognisedCategories : status :" + status);
                System.out.println("CallTest : CallerIdPopupService: setRecognisedCategories : count :" + count);

                if (status.equals("Spam")) {
                    likely_spam_tv.setVisibility(View.VISIBLE);
                }
                if (categoryName.equals("Fraud")) {
                    likely_fraud_tv.setVisibility(View.VISIBLE);
                }
                if (categoryName.equals("Robocall")) {
                    likely_robocall_tv.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // Also taken when no lookup has filled the map yet.
            likely_spam_tv.setVisibility(View.GONE);
            likely_fraud_tv.setVisibility(View.GONE);
            likely_robocall_tv.setVisibility(View.GONE);
        }
    }

    /**
     * Removes the in-call card when the broadcast's state is OFFHOOK (call answered or placed) or
     * IDLE (call ended); RINGING is ignored. Only broadcasts from this app reach it.
     */
    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    private void setRemoveCallerIdReceiver() {
        callerIdReceiver = new BroadcastReceiver() {
            @SuppressLint("UnsafeProtectedBroadcastReceiver")
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction() != null) {
                    if (intent.getAction().equals("remove_caller_id_popup")) {
                        String stateStr = intent.getStringExtra("state");
                        if (stateStr != null) {
                            if (stateStr.equals(TelephonyManager.EXTRA_STATE_OFFHOOK) || stateStr.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                                removeCallerIdPopup();
                            }
                        }
                    }
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("remove_caller_id_popup");
        ContextCompat.registerReceiver(this, callerIdReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * The report button in the post-call card sends this same action with setPackage set to this
     * app, and this receiver takes it.
     */
    private void setReportBottomSheetReceiver() {
        reportReceiver = new ReportBroadcastReceiver();
        IntentFilter reportIntentFilter = new IntentFilter("REPORT_BOTTOM_SHEET");
        ContextCompat.registerReceiver(this, reportReceiver, reportIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * The only status setter that also hides all three chips, so an unknown result clears whatever
     * setRecognisedCategories showed.
     */
    private void setUnknown() {
        initial_name_tv.setVisibility(View.GONE);
        number_status_large_icon_iv.setImageResource(R.drawable.unknown_large_icon);
        likely_spam_tv.setVisibility(View.GONE);
        likely_fraud_tv.setVisibility(View.GONE);
        likely_robocall_tv.setVisibility(View.GONE);
    }

    /**
     * Registers a one-shot layout listener on the in-call card, which binds the views, starts a
     * lookup and creates the network handler thread.
     */
    private void setViewGroup() {
        if (mCallerIdViewGroup != null) {
            // The card is not attached until showCallerIdPopup adds it, so this first runs after
            // the first layout pass of the attached card. The network handler thread below does
            // not exist before that.
            mCallerIdViewGroup.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removed first so that later layout passes, such as each drag calling
                    // updateViewLayout, do not start another lookup or another handler thread.
                    mCallerIdViewGroup.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (mCallerIdViewGroup != null) {
                        initializeCallerId();
                    } else {
                        mCallerIdViewGroup = (ViewGroup) View.inflate(mContext, R.layout.caller_id_card, null);
                        initializeCallerId();
                    }
                    // Each time this listener fires, a new "NetworkThread" is started and assigned
                    // to handlerThread.
                    setOperatorHandler();
                    Log.d("CallerIdPopupService", "onCreate(): Caller ID card inflated successfully");
                }
            });
        } else {
            Log.e("CallerIdPopupService", "onCreate(): mViewGroup is null, failed to inflate caller ID card layout");
        }
    }

    private void startMyForegroundService(Context context, PendingIntent pendingIntent) {
        // Fixed foreground-service notification id and channel id.
        createNotification(context, pendingIntent, Constants.NOTIFICATION_IDS.FOREGROUND_SERVICE_NOTIFICATION_ID, Constants.NOTIFICATION_IDS.FOREGROUND_SERVICE_NOTIFICATION_CHANNEL_ID, R.mipmap.ic_launcher, "Caller ID", null, null, "Notification Channel", "Notification Channel Description");
    }

    /**
     * Binds the in-call card's views and starts a lookup. It runs from onStartCommand and again
     * from the layout listener, so one start can trigger two lookups. The catch also absorbs a
     * NullPointerException thrown anywhere in the lookup and drawing chain, and the card is then
     * not shown.
     */
    public void initializeCallerId() {
        System.out.println("CallTest : CallerIdPopupService : initializeCallerId()");
        try {

            number_status_tv = mCallerIdViewGroup.findViewById(R.id.number_status_tv);
            number_status_large_icon_iv = mCallerIdViewGroup.findViewById(R.id.number_status_large_icon_iv);
            caller_identity_tv = mCallerIdViewGroup.findViewById(R.id.caller_identity_tv);
            initial_name_tv = mCallerIdViewGroup.findViewById(R.id.initial_name_tv);
            cancel_btn_iv = mCallerIdViewGroup.findViewById(R.id.close_btn_iv);
            call_status_bg_iv = mCallerIdViewGroup.findViewById(R.id.call_status_bg_iv);
            likely_spam_tv = mCallerIdViewGroup.findViewById(R.id.likely_spam_tv);
            likely_fraud_tv = mCallerIdViewGroup.findViewById(R.id.likely_fraud_tv);
            likely_robocall_tv = mCallerIdViewGroup.findViewById(R.id.likely_robocall_tv);

            getNumberStatus();

        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Points the shared view fields at the post-call card and draws it. The chip fields are not
     * rebound and still refer to the in-call card's views.
     */
    public void initializePostCallerId() {
        System.out.println("CallTest : CallerIdPopupService : initializeCallerId()");
        number_status_tv = mPostCallerIdViewGroup.findViewById(R.id.number_status_tv);
        number_status_large_icon_iv = mPostCallerIdViewGroup.findViewById(R.id.number_status_large_icon_iv);
        caller_identity_tv = mPostCallerIdViewGroup.findViewById(R.id.caller_identity_tv);
        initial_name_tv = mPostCallerIdViewGroup.findViewById(R.id.initial_name_tv);
        cancel_btn_iv = mPostCallerIdViewGroup.findViewById(R.id.close_btn_iv);
        call_status_bg_iv = mPostCallerIdViewGroup.findViewById(R.id.call_status_bg_iv);
        unlist_title_postcall_tv = mPostCallerIdViewGroup.findViewById(R.id.unlist_title_postcall_tv);
        unlist_icon_postcall_iv = mPostCallerIdViewGroup.findViewById(R.id.unlist_icon_postcall_iv);
        unlist_btn = mPostCallerIdViewGroup.findViewById(R.id.unlist_linear_layout);
        report_btn = mPostCallerIdViewGroup.findViewById(R.id.report_linear_layout);
        root_container = mPostCallerIdViewGroup.findViewById(R.id.root_container);
        setPostCallerId();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Hands bound clients this service instance through CallerIdPopupServiceBinder.getService.
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Both layouts are inflated before the receivers are registered, so the post-call receiver
        // always finds mPostCallerIdViewGroup ready.
        mContext = this;
        mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        mCallerIdViewGroup = (ViewGroup) View.inflate(mContext, R.layout.caller_id_card, null);
        mPostCallerIdViewGroup = (ViewGroup) View.inflate(mContext, R.layout.post_call_caller_id_card, null);
        // The service enters the foreground before anything else that could take time runs.
        checkActions();
        // Registered here, so call state changes that come before the card is shown still reach
        // the service.
        setRemoveCallerIdReceiver();
        setPostCallerIdReceiver();
        setReportBottomSheetReceiver();
        // Only queues the layout listener; the card itself is first added by showCallerIdPopup.
        setViewGroup();
        System.out.println("CallTest : CallerIdPopupService : onCreate()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // All three receivers are registered in onCreate, so none of them is null here.
        unregisterReceiver(callerIdReceiver);
        unregisterReceiver(postCallerIdReceiver);
        unregisterReceiver(reportReceiver);
        // The handler thread exists only if the layout listener has run, which requires the
        // in-call card to have been shown.
        if (handlerThread != null) {
            handlerThread.quitSafely();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        System.out.println("CallTest : CallerIdPopupService : onStartCommand()");
        // START_STICKY restarts can deliver a null intent, and in that case the previous number
        // and device id are kept.
        if (intent != null) {
            incomingNo = intent.getStringExtra("INCOMING_NUMBER");
            // Writes the device id to a shared static field that the API calls in this service
            // read later.
            Constants.DEVICE_ID = intent.getStringExtra("DEVICE_ID");
            System.out.println("CallTest : CallerIdPopupService : onStartCommand() : incomingNo :" + incomingNo);
        }
        // After the in-call card has been removed this field is null, so a repeated start does not
        // start a new lookup.
        if (mCallerIdViewGroup != null) {
            initializeCallerId();
        }
        // Asks the system to recreate the service after it is killed.
        return Service.START_STICKY;
    }

    /**
     * Runs only when the card was added and is still attached, which a non-null window token
     * shows. It empties the card, removes its window and clears the references, so this service
     * instance cannot show the in-call card again. Clearing isPopupAdded lets the post-call card
     * be added.
     */
    public void removeCallerIdPopup() {
        if (isPopupAdded && mCallerIdViewGroup != null && mCallerIdViewGroup.getWindowToken() != null) {
            mCallerIdViewGroup.removeAllViewsInLayout();
            if (mWindowManager != null) {
                mWindowManager.removeView(mCallerIdViewGroup);
                System.out.println("CallTest : CallerIdPopupService : removeCallerIdPopup()");
            }

            mCallerIdViewGroup = null;
            mWindowManager = null;
            isPopupAdded = false;
        } else {
            System.out.println("CallTest : CallerIdPopupService: removeCallerIdPopup : View is not attached to window manager");
        }
    }

    /**
     * Detaches the post-call card when it is attached. stopSelf runs in every case, so any way of
     * closing this card ends the service.
     */
    public void removePostCallerIdPopup() {
        if (isPopupAdded && mPostCallerIdViewGroup != null && mPostCallerIdViewGroup.getWindowToken() != null) {
            mPostCallerIdViewGroup.removeAllViewsInLayout();
            if (mWindowManager != null) {
                mWindowManager.removeView(mPostCallerIdViewGroup);
                System.out.println("CallTest : CallerIdPopupService : removePostCallerIdPopup()");
            }

            mPostCallerIdViewGroup = null;
            mWindowManager = null;
        } else {
            System.out.println("CallTest : CallerIdPopupService: removePostCallerIdPopup : View is not attached to window manager");
        }
        stopSelf();
    }

    /**
     * Adds the in-call card once and re-arms its close button on every redraw. Without a found
     * number or a status, it retries the lookup instead; when no number was delivered, that retry
     * ends quietly in getNumber.
     */
    public void showCallerIdPopup() {

        if (isNumFound && numberStatus != null) {
            System.out.println("CallTest : CallerIdPopupService : showCallerIdPopup()");

            if (!isPopupAdded) {
                // A wrap-content overlay window above other apps; TYPE_APPLICATION_OVERLAY
                // requires the draw-over-other-apps permission. FLAG_NOT_FOCUSABLE sends key input
                // to the windows behind it, so the card never takes the keyboard or the back key.
                WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                        PixelFormat.TRANSLUCENT);

                params.gravity = Gravity.CENTER;

                mWindowManager.addView(mCallerIdViewGroup, params);
                isPopupAdded = true;

                // Drag handling: ACTION_DOWN records the window offset and the raw touch point,
                // and ACTION_MOVE adds the finger's travel to that offset. For example, a DOWN at
                // raw (500, 800) with offset (0, 0) followed by a MOVE to (530, 760) gives offset
                // (30, -40) from the centred position.
                mCallerIdViewGroup.findViewById(R.id.root_container).setOnTouchListener(new View.OnTouchListener() {
                    private int initialX;
                    private int initialY;
                    private float initialTouchX;
                    private float initialTouchY;

                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        Log.d("AD", "Action E" + motionEvent);
                        switch (motionEvent.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                Log.d("AD", "Action Down");
                                initialX = params.x;
                                initialY = params.y;
                                initialTouchX = motionEvent.getRawX();
                                initialTouchY = motionEvent.getRawY();
                                return true;
                            case MotionEvent.ACTION_UP:
                                Log.d("AD", "Action Up");
                                return true;
                            case MotionEvent.ACTION_MOVE:
                                Log.d("AD", "Action Move");
                                params.x = initialX + (int) (motionEvent.getRawX() - initialTouchX);
                                params.y = initialY + (int) (motionEvent.getRawY() - initialTouchY);
                                // params is the same object passed to addView, so each move
                                // updates that window in place.
                                mWindowManager.updateViewLayout(mCallerIdViewGroup, params);
                                return true;
                        }
                        return false;
                    }
                });
            }

            // Placed outside the isPopupAdded check because a redraw can rebind cancel_btn_iv, and
            // the listener must be attached to the current view.
            cancel_btn_iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    System.out.println("CallTest : CallerIdPopupService : onClick: cancel_btn_iv");
                    removeCallerIdPopup();
                }
            });
        } else {
            getNumberStatus();
        }
    }

    /**
     * Adds the post-call card full-screen, without FLAG_NOT_FOCUSABLE so that it can receive the
     * back key, and wires its four close paths. If isPopupAdded is already true, nothing is added,
     * but the listeners are still attached.
     */
    public void showPostCallerIdPopup() {
        if (isNumFound && numberStatus != null) {
            System.out.println("CallTest : CallerIdPopupService : showPostCallerIdPopup()");
            WindowManager.LayoutParams params;
            if (!isPopupAdded) {
                params = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                        PixelFormat.TRANSLUCENT);

                params.gravity = Gravity.CENTER;
                mWindowManager.addView(mPostCallerIdViewGroup, params);
                isPopupAdded = true;
            }
            cancel_btn_iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    System.out.println("CallTest : CallerIdPopupService : showPostCallerIdPopup : onClick: cancel_btn_iv");
                    removePostCallerIdPopup();
                }
            });
            // Unlisting records the number as "Likely Genuine" both locally and on the server. The
            // server result is ignored, the thank-you toast is shown immediately, and the card
            // closes, which stops the service.
            unlist_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    incomingDigitsOnly = Utils.removeNonDigitChars(incomingNo);
                    String contactName = callerIdentity;

                    // A phone contact's non-empty name replaces callerIdentity as the name that
                    // gets saved.
                    Contacts contact = mContactsDatabase.contactsDao().getPhoneContactByLastTenDigits(tenDigitContactNumber);

                    if (contact != null) {
                        if (!contact.getContactName().isEmpty()) {
                            contactName = contact.getContactName();
                        }
                    }

                    Utils.markAsLikelyGenuine(mContext, contactName, incomingNo, false, "", "");

                    ApiClient.getInstance().markNumberAsGenuine(mContext, Constants.DEVICE_ID, incomingDigitsOnly, contactName, new ApiClient.MarkNumberAsGenuineCallback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onFailure(String errorMessage) {

                        }
                    });

                    Toast.makeText(mContext, "Thank you for your valuable input.", Toast.LENGTH_SHORT).show();

                    removePostCallerIdPopup();
                }
            });
            report_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    System.out.println("CallTest : CallerIdPopupService : onClick: report_linear_layout");
                    System.out.println("CallTest : CallerIdPopupService : onClick: report_linear_layout : incomingNo :" + incomingNo);
                    System.out.println("CallTest : CallerIdPopupService : onClick: report_linear_layout : callerIdentity :" + callerIdentity);
                    System.out.println("CallTest : CallerIdPopupService : onClick: report_linear_layout : DEVICE_ID :" + Constants.DEVICE_ID);
                    // Passes the name and number to the report receiver, which is limited to this
                    // package, then closes the card and stops the service.
                    if (isPopupAdded) {
                        Intent intent = new Intent("REPORT_BOTTOM_SHEET");
                        intent.setPackage(mContext.getPackageName());
                        intent.putExtra("CONTACT_NAME", callerIdentity);
                        intent.putExtra("CONTACT_NUMBER", incomingNo);
                        mContext.sendBroadcast(intent);
                        removePostCallerIdPopup();
                    }
                }
            });

            // Tapping the card's background also closes it.
            root_container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removePostCallerIdPopup();
                }
            });

            // Making the root focusable lets it receive key events, so the back key reaches the
            // listener below.
            mPostCallerIdViewGroup.setFocusable(true);
            mPostCallerIdViewGroup.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Acting only on ACTION_UP closes the card once per press, not on both the
                    // down and the up event.
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                        Log.d("AD", "Back button pressed");
                        removePostCallerIdPopup();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Local binder that gives in-process clients direct access to this service instance.
     */
    public class CallerIdPopupServiceBinder extends Binder {
        public CallerIdPopupService getService() {
            return CallerIdPopupService.this;
        }
    }
}

/*
 * Runs as a foreground service that draws a full-screen overlay where the user reports a caller as
 * Spam, Fraud or Robocall, optionally with a subcategory. onCreate posts the foreground
 * notification, inflates the layout and shows it. onStartCommand reads the number, caller name and
 * device id from the intent and shows or refreshes the overlay. Click handlers keep the chosen
 * category and subcategory in fields. Block writes the report locally and to the API; Block and
 * Cancel both remove the overlay, which stops the service.
 */
package com.ixnebex.callblocker.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.ixnebex.callblocker.R;
import com.ixnebex.callblocker.database.ApiClient;
import com.ixnebex.callblocker.database.helpers.ContactsDatabase;
import com.ixnebex.callblocker.utils.Constants;
import com.ixnebex.callblocker.utils.Utils;

public class ReportBottomSheetService extends Service {

    private final static int NOTIFICATION_ID = 1234;
    private Notification mNotification;
    private NotificationManager mNotificationManager;
    private WindowManager mWindowManager;
    ViewGroup mReportBottomSheetViewGroup;
    LinearLayout spam_category_btn, fraud_category_btn, robocall_category_btn, real_estate_btn,
            education_btn, health_btn, others_btn, finance_btn, sub_categories_linear1, sub_categories_linear2,
            block_btn, cancel_btn;
    TextView contact_name_tv, select_sub_cat_title_tv,block_btn_tv;
    Context mContext;
    ContactsDatabase mContactsDatabase;
    /**
     * True between addView in showCallerIdPopup and removeView in removeReportPopup. Repeated
     * start commands check it so the same view is never added to the window manager twice, which
     * would throw.
     */
    boolean isPopupAdded = false;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Inflated here. onStartCommand reuses this view group and inflates it again once
        // removeReportPopup has cleared it.
        mReportBottomSheetViewGroup = (ViewGroup) View.inflate(mContext, R.layout.dialog_report_bottomsheet, null);
        // The notification is posted first, so the service is already in the foreground before any
        // overlay work begins.
        checkActions();
        initializeReportPopup();
        System.out.println("CallTest : ReportBottomSheetService : onCreate()");
    }

    private void checkActions() {
        Intent intent = new Intent();
        PendingIntent pendingIntent = PendingIntent.getService(mContext, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        startMyForegroundService(mContext, pendingIntent);
    }

    private void startMyForegroundService(Context context, PendingIntent pendingIntent) {
        // The foreground-service notification id goes on its channel. Of the text arguments, only
        // body reaches the notification, as its title.
        createNotification(context, pendingIntent, Constants.NOTIFICATION_IDS.FOREGROUND_SERVICE_NOTIFICATION_ID,
                Constants.NOTIFICATION_IDS.FOREGROUND_SERVICE_NOTIFICATION_CHANNEL_ID, R.mipmap.ic_launcher, "Caller ID",
                null, null, "Notification Channel", "Notification Channel Description");
    }

    private void createNotification(Context context, PendingIntent pendingIntent,
                                      int notificationId, String channelId, int icon, String body, String title, String text,
                                      String channelName, String channelDescription) {
        // Minimum importance, with vibration and lights disabled on the channel, so the ongoing
        // foreground notification makes no sound, buzz or light.
        int importance = NotificationManager.IMPORTANCE_MIN;
        NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
        channel.enableVibration(false);
        channel.enableLights(false);
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel whose id already exists does not add a second one, so each service
        // creation reuses the same channel.
        notificationManager.createNotificationChannel(channel);
        Notification notification = new NotificationCompat.Builder(context, channelId)
                .setContentTitle(body)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setAutoCancel(false)
                .setTicker("TICKER")
                .setOngoing(true)
                .setContentIntent(pendingIntent)
                .build();
        mNotification = notification;
        mNotification.flags = Notification.FLAG_ONGOING_EVENT;
        // Posts the notification under notificationId and marks the service as foreground.
        startForeground(notificationId, notification);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        System.out.println("CallTest : ReportBottomSheetService : onStartCommand()");
        // A START_STICKY restart can deliver a null intent; in that case the number, name and
        // device id keep whatever the fields already hold.
        if(intent != null) {
            mContactNumber = intent.getStringExtra("INCOMING_NUMBER");
            mContactName = intent.getStringExtra("CALLER_IDENTITY");
            // Overwrites the shared static device id that PhoneCallListener also sets.
            // updateDatabase declines to report while this is null or empty.
            Constants.DEVICE_ID = intent.getStringExtra("DEVICE_ID");
            System.out.println("CallTest : ReportBottomSheetService : onStartCommand() : mContactNumber :"+mContactNumber);
            System.out.println("CallTest : ReportBottomSheetService : onStartCommand() : mContactName :"+mContactName);
        }
        // removeReportPopup nulls the window manager along with the view group, so both must be
        // recreated here before the overlay is shown again.
        if (mReportBottomSheetViewGroup == null) {
            mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            mReportBottomSheetViewGroup = (ViewGroup) View.inflate(mContext, R.layout.dialog_report_bottomsheet, null);
        }
        initializeReportPopup();
        return START_STICKY;
    }

    /**
     * Looks up every control in the current view group. It must rerun whenever the group is
     * reinflated, because older references point into the discarded layout. Block starts disabled
     * until a category is chosen.
     */
    private void initializeReportPopup() {
        System.out.println("CallTest : ReportBottomSheetService : initializeReportPopup()");
        contact_name_tv = mReportBottomSheetViewGroup.findViewById(R.id.contact_name_tv);
        select_sub_cat_title_tv = mReportBottomSheetViewGroup.findViewById(R.id.select_sub_cat_title_tv);
        sub_categories_linear1 = mReportBottomSheetViewGroup.findViewById(R.id.sub_categories_spam_linear1);
        sub_categories_linear2 = mReportBottomSheetViewGroup.findViewById(R.id.sub_categories_spam_linear2);
        spam_category_btn = mReportBottomSheetViewGroup.findViewById(R.id.spam_category_btn);
        fraud_category_btn = mReportBottomSheetViewGroup.findViewById(R.id.fraud_category_btn);
        robocall_category_btn = mReportBottomSheetViewGroup.findViewById(R.id.robocall_category_btn);
        real_estate_btn = mReportBottomSheetViewGroup.findViewById(R.id.spam_real_estate_btn);
        education_btn = mReportBottomSheetViewGroup.findViewById(R.id.spam_education_btn);
        health_btn = mReportBottomSheetViewGroup.findViewById(R.id.spam_health_btn);
        finance_btn = mReportBottomSheetViewGroup.findViewById(R.id.fraud_finance_btn);
        block_btn = mReportBottomSheetViewGroup.findViewById(R.id.block_btn);
        block_btn_tv = mReportBottomSheetViewGroup.findViewById(R.id.block_btn_tv);
        cancel_btn = mReportBottomSheetViewGroup.findViewById(R.id.cancel_btn);
        others_btn = mReportBottomSheetViewGroup.findViewById(R.id.others_btn);
        block_btn.setEnabled(false);
        showCallerIdPopup();
    }

    public void showCallerIdPopup() {
        System.out.println("CallTest : ReportBottomSheetService : showPostCallerIdPopup()");

        if(!isPopupAdded) {
            // A full-screen application overlay, which needs the draw-over-other-apps permission.
            // It is shown even over the lock screen, and the translucent format lets areas without
            // content show through.
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                    PixelFormat.TRANSLUCENT);
            layoutParams.gravity = Gravity.CENTER;
            mWindowManager.addView(mReportBottomSheetViewGroup, layoutParams);
            isPopupAdded = true;
        }

        // Listeners are reattached on every call. setOnClickListener replaces the previous
        // listener, so each button keeps exactly one.
        setListeners();
    }

    public void removeReportPopup() {
        // A null window token means the view is not attached. There is then nothing to remove, and
        // the service keeps running.
        if(!isPopupAdded || mReportBottomSheetViewGroup == null || mReportBottomSheetViewGroup.getWindowToken() == null) {
            System.out.println("CallTest : ReportBottomSheetService: removeCallerIdPopup : View is not attached to window manager");
            return;
        }
        // Clearing the children leaves the group empty and unusable for another show, which is why
        // the field is nulled below.
        mReportBottomSheetViewGroup.removeAllViewsInLayout();
        if(mWindowManager != null) {
            mWindowManager.removeView(mReportBottomSheetViewGroup);
            System.out.println("CallTest : ReportBottomSheetService : removeCallerIdPopup()");
        }
        mReportBottomSheetViewGroup = null;
        mWindowManager = null;
        isPopupAdded = false;
        // Ending the overlay also ends the service, so a later report needs a new start command.
        stopSelf();
    }

    private void hideSubCategories() {
        sub_categories_linear1.setVisibility(View.GONE);
        sub_categories_linear2.setVisibility(View.GONE);
    }

    /**
     * Report state written by the click handlers and read by updateDatabase. mContactName and
     * mContactNumber come from the start intent.
     */
    String mCallType, mSubType, mContactName, mContactNumberLocalDb;
    private String mContactNumber;
    private String incomingDigitsOnly;

    private void onClickSpam() {
        spam_category_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The three categories are mutually exclusive: all are cleared before the tapped
                // one is selected.
                unselectCategories();
                spam_category_btn.setSelected(true);
                select_sub_cat_title_tv.setVisibility(View.VISIBLE);
                // Spam does not reset mSubType, so a subcategory picked earlier still counts; only
                // Fraud clears it.
                mCallType = "Spam";
                showSubCategories();
                // Enabling the button is what lets the Block handler go on to updateDatabase.
                block_btn.setEnabled(true);
                block_btn_tv.setEnabled(true);
            }
        });
    }

    private void onClickFraud() {
        fraud_category_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                unselectCategories();
                fraud_category_btn.setSelected(true);
                // Fraud hides the subcategory rows and clears any subcategory picked earlier.
                select_sub_cat_title_tv.setVisibility(View.GONE);
                mCallType = "Fraud";
                mSubType = null;
                unselectSpamCategories();
                hideSubCategories();
                block_btn.setEnabled(true);
                block_btn_tv.setEnabled(true);
            }
        });
    }

    private void onClickRobocall() {
        robocall_category_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                unselectCategories();
                robocall_category_btn.setSelected(true);
                // Robocall shows the subcategory rows as Spam does, but hides their title.
                select_sub_cat_title_tv.setVisibility(View.GONE);
                mCallType = "Robocall";
                showSubCategories();
                block_btn.setEnabled(true);
                block_btn_tv.setEnabled(true);
            }
        });
    }

    private void onClickSubCategories() {
        // Subcategories are also exclusive: each handler clears all five before selecting itself
        // and storing its label in mSubType, replacing any earlier one.
        real_estate_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                unselectSpamCategories();
                real_estate_btn.setSelected(true);
                mSubType = "Real Estate";
            }
        });
        finance_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                unselectSpamCategories();
                finance_btn.setSelected(true);
                mSubType = "Finance";
            }
        });
        education_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                unselectSpamCategories();
                education_btn.setSelected(true);
                mSubType = "Education";
            }
        });
        health_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                unselectSpamCategories();
                health_btn.setSelected(true);
                mSubType = "Health";
            }
        });
        others_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                unselectSpamCategories();
                others_btn.setSelected(true);
                mSubType = "Others";
            }
        });
    }

    private void onClickBlockBtn() {
        block_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Acts only once a category tap has enabled the button.
                if (block_btn.isEnabled()) {
                    updateDatabase();
                }
            }
        });
    }

    private void updateDatabase() {
        // If the number, the device id or the category is missing, Block does nothing and the
        // overlay stays open.
        if(mContactNumber == null || mContactNumber.isEmpty()) return;
        if(Constants.DEVICE_ID == null || Constants.DEVICE_ID.isEmpty()) return;
        if(mCallType == null || mCallType.isEmpty()) return;
        // Order matters here. updateLocalDatabase prefixes the category and may replace the name,
        // and printData and updateApiDatabase then use those changed values. For example, choosing
        // Spam stores, logs and sends "Likely Spam".
        updateLocalDatabase();
        printData();
        updateApiDatabase();
        removeReportPopup();
    }

    private void printData() {
        System.out.println("BlockBottomSheetFragment : ApiParams : deviceID :" + Constants.DEVICE_ID);
        System.out.println("BlockBottomSheetFragment : ApiParams : mContactNumber :" + mContactNumber);
        System.out.println("BlockBottomSheetFragment : ApiParams : callType :" + mCallType);
        System.out.println("BlockBottomSheetFragment : ApiParams : callSubCat :" + mSubType);
        System.out.println("BlockBottomSheetFragment : ApiParams : mContactName :" + mContactName);
    }

    private void updateApiDatabase() {
        // Only the API call gets the number after removeNonDigitChars; the local store already
        // received it as it came in. The field keeps the filtered value afterwards.
        mContactNumber = Utils.removeNonDigitChars(mContactNumber);
        // Both callbacks are empty, so updateDatabase goes straight on to removeReportPopup
        // without waiting for the result.
        ApiClient.getInstance().blockNumber(mContext, Constants.DEVICE_ID,
                mContactNumber, mCallType,
                mSubType, mContactName, new ApiClient.BlockNumberCallback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onFailure(String error) {
                    }
                });
    }

    private void updateLocalDatabase() {
        // The prefix is written into the field itself, which is how the later API call receives
        // the prefixed category.
        mCallType = "Likely " + mCallType;
        // When the name extra equals the number, the caller is treated as having no name and "-"
        // is stored. mContactNumber is non-null here because updateDatabase checked it.
        if(mContactNumber.equals(mContactName))
            mContactName = "-";
        Utils.updateDatabaseWithContactService(mContext, mContactName, mContactNumber,
            true, mCallType, mSubType);
    }

    /**
     * Wires every button; showCallerIdPopup calls it each time the overlay is shown or refreshed.
     */
    private void setListeners() {
        onClickSpam();
        onClickFraud();
        onClickRobocall();
        onClickSubCategories();
        onClickBlockBtn();
        onClickCancelBtn();
    }

    private void onClickCancelBtn() {
        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes without reporting; removing the overlay also stops the service.
                removeReportPopup();
            }
        });
    }

    /**
     * Shared by all three category handlers so that only the tapped category stays selected.
     */
    private void unselectCategories() {
        spam_category_btn.setSelected(false);
        fraud_category_btn.setSelected(false);
        robocall_category_btn.setSelected(false);
    }

    private void unselectSpamCategories() {
        real_estate_btn.setSelected(false);
        finance_btn.setSelected(false);
        education_btn.setSelected(false);
        health_btn.setSelected(false);
        others_btn.setSelected(false);
    }

    /**
     * Used by Spam and Robocall; Fraud calls hideSubCategories to undo it.
     */
    private void showSubCategories() {
        sub_categories_linear1.setVisibility(View.VISIBLE);
        sub_categories_linear2.setVisibility(View.VISIBLE);
    }
}

/*
 * Shows a translucent report screen for one caller, where the user picks Spam, Fraud or Robocall
 * and, for Spam or Robocall, a subcategory, then saves the report locally and through ApiClient
 * before closing. onCreate sets the layout, openReportDialog reads the name and number from the
 * launching intent, initializeReportPopup looks up the views, and showCallerIdPopup attaches the
 * listeners and fills the title. The click handlers share state through mCallType and mSubType,
 * which updateDatabase reads later. The block button stays disabled until a category handler
 * enables it.
 */
package com.ixnebex.callblocker.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.ixnebex.callblocker.R;
import com.ixnebex.callblocker.database.ApiClient;
import com.ixnebex.callblocker.database.helpers.ContactsDatabase;
import com.ixnebex.callblocker.utils.Constants;
import com.ixnebex.callblocker.utils.Utils;

public class ReportActivity extends AppCompatActivity {

    TextView contact_name_tv,select_sub_cat_title_tv, block_btn_tv;
    LinearLayout sub_categories_linear1,sub_categories_linear2;
    LinearLayout block_btn,cancel_btn;
    LinearLayout spam_category_btn,fraud_category_btn,robocall_category_btn, others_btn;
    LinearLayout real_estate_btn,education_btn,health_btn,finance_btn;
    /**
     * mCallType is null until a category is tapped. mSubType stays null for Fraud or when no
     * subcategory is tapped. Both are passed as they are to the local and remote saves.
     */
    String mContactName,mContactNumberLocalDb, mCallType,mSubType;
    private String mContactNumber;
    Context mContext;
    boolean isPopupAdded = false;
    ContactsDatabase mContactsDatabase;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so the layout is inflated into
        // a transparent window with no title bar.
        setTheme(android.R.style.Theme_Translucent_NoTitleBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_report_bottomsheet);
        mContext=this;
        openReportDialog();
        System.out.println("CallTest : ReportActivity : onCreate()");
    }

    private void openReportDialog() {
        // Both extras must be non-null, since setContactTitle and updateDatabase call equals and
        // isEmpty on these values.
        mContactName = getIntent().getStringExtra("CONTACT_NAME");
        mContactNumber = getIntent().getStringExtra("CONTACT_NUMBER");
        System.out.println("CallTest : ReportActivity : onStartCommand() : mContactNumber :"+mContactNumber);
        System.out.println("CallTest : ReportActivity : onStartCommand() : mContactName :"+mContactName);
        initializeReportPopup();
    }

    private void initializeReportPopup() {

        System.out.println("CallTest : ReportActivity : initializeReportPopup()");
        contact_name_tv = findViewById(R.id.contact_name_tv);
        select_sub_cat_title_tv = findViewById(R.id.select_sub_cat_title_tv);
        sub_categories_linear1 = findViewById(R.id.sub_categories_spam_linear1);
        sub_categories_linear2 = findViewById(R.id.sub_categories_spam_linear2);
        spam_category_btn = findViewById(R.id.spam_category_btn);
        fraud_category_btn = findViewById(R.id.fraud_category_btn);
        robocall_category_btn = findViewById(R.id.robocall_category_btn);
        real_estate_btn = findViewById(R.id.spam_real_estate_btn);
        education_btn = findViewById(R.id.spam_education_btn);
        health_btn = findViewById(R.id.spam_health_btn);
        finance_btn = findViewById(R.id.fraud_finance_btn);
        block_btn = findViewById(R.id.block_btn);
        block_btn_tv = findViewById(R.id.block_btn_tv);

        cancel_btn = findViewById(R.id.cancel_btn);
        others_btn = findViewById(R.id.others_btn);

        // The button starts disabled, and only a category click enables it, so no report can be
        // sent without mCallType.
        block_btn.setEnabled(false);
        showCallerIdPopup();
    }

    public void showCallerIdPopup() {
        System.out.println("CallTest : ReportActivity : showPostCallerIdPopup()");
        setListeners();
        callMethods();
    }

    private void setListeners() {
        onClickSpam();
        onClickFraud();
        onClickRobocall();
        onClickSubCategories();
        onClickBlockBtn();
        onClickCancelBtn();
    }

    private void callMethods() {
        setContactTitle();
        block_btn.setEnabled(false);
    }

    private void setContactTitle() {
        // A name of "-" or "" counts as no name, so the number is shown instead. For example, name
        // "-" with number "5550100" shows "5550100".
        if (mContactName.equals("-") || mContactName.isEmpty()) {
            contact_name_tv.setText(mContactNumber);
        } else {
            contact_name_tv.setText(mContactName);
        }
    }

    private void onClickSpam(){
        // Spam and Robocall both show the prompt and the subcategory rows. mSubType is not cleared
        // here, so a subcategory picked under Spam stays selected and is still sent after
        // switching to Robocall.
        spam_category_btn.setOnClickListener(v ->  {
            unselectCategories();
            spam_category_btn.setSelected(true);
            select_sub_cat_title_tv.setVisibility(View.VISIBLE);
            mCallType = "Spam";
            showSubCategories();
            block_btn.setEnabled(true);
            block_btn_tv.setEnabled(true);
        });
    }

    private void onClickFraud(){
        fraud_category_btn.setOnClickListener(v->{
            unselectCategories();
            fraud_category_btn.setSelected(true);
            // Fraud has no subcategories, so one picked under another category is dropped and
            // mSubType is null.
            select_sub_cat_title_tv.setVisibility(View.GONE);
            mCallType="Fraud";
            unselectSubCategories();
            mSubType = null;
            hideSubCategories();
            block_btn.setEnabled(true);
            block_btn_tv.setEnabled(true);
        });
    }

    private void onClickRobocall(){
        robocall_category_btn.setOnClickListener(v->{
            unselectCategories();
            robocall_category_btn.setSelected(true);
            select_sub_cat_title_tv.setVisibility(View.VISIBLE);
            mCallType="Robocall";
            showSubCategories();
            block_btn.setEnabled(true);
            block_btn_tv.setEnabled(true);
        });
    }

    private void onClickSubCategories(){
        // Each subcategory click clears all five subcategory buttons first, so only one stays
        // selected and mSubType holds its label.
        real_estate_btn.setOnClickListener(v->{
            unselectSubCategories();
            real_estate_btn.setSelected(true);
            mSubType = "Real Estate";
        });
        finance_btn.setOnClickListener(v->{
            unselectSubCategories();
            finance_btn.setSelected(true);
            mSubType = "Finance";
        });
        education_btn.setOnClickListener(v->{
            unselectSubCategories();
            education_btn.setSelected(true);
            mSubType = "Education";
        });
        health_btn.setOnClickListener(v->{
            unselectSubCategories();
            health_btn.setSelected(true);
            mSubType = "Health";
        });
        others_btn.setOnClickListener(v->{
            unselectSubCategories();
            others_btn.setSelected(true);
            mSubType = "Others";
        });
    }

    private void onClickBlockBtn(){
        block_btn.setOnClickListener(v->{
            // The enabled check means a click before any category is chosen does nothing.
            if(block_btn.isEnabled()) {
                updateDatabase();
            }
        });

    }

    private void onClickCancelBtn(){
        cancel_btn.setOnClickListener(v->{
            removeReportPopup();
        });
    }

    private void unselectCategories(){
        spam_category_btn.setSelected(false);
        fraud_category_btn.setSelected(false);
        robocall_category_btn.setSelected(false);
    }

    private void unselectSubCategories(){
        real_estate_btn.setSelected(false);
        finance_btn.setSelected(false);
        education_btn.setSelected(false);
        health_btn.setSelected(false);
        others_btn.setSelected(false);
    }

    private void hideSubCategories(){
        sub_categories_linear1.setVisibility(View.GONE);
        sub_categories_linear2.setVisibility(View.GONE);
    }

    private void showSubCategories(){
        sub_categories_linear1.setVisibility(View.VISIBLE);
        sub_categories_linear2.setVisibility(View.VISIBLE);
    }

    private void updateDatabase() {
        // A report needs a non-empty number, a non-null and non-empty Constants.DEVICE_ID, and a
        // chosen category. If any is missing, nothing is saved and the screen stays open.
        if (!mContactNumber.isEmpty() && Constants.DEVICE_ID != null && !Constants.DEVICE_ID.isEmpty() && mCallType != null && !mCallType.isEmpty()) {
            // The order matters. The local save runs first with the number as received and may
            // rewrite mContactNumber's companion name to "-", so printData and the API call see
            // that name. updateApiDatabase then rewrites mContactNumber, which is why it runs
            // after the local save and the log.
            updateLocalDatabase();
            printData();
            updateApiDatabase();
            removeReportPopup();
        }
    }

    private void updateLocalDatabase(){
        // The stored category text is prefixed, so "Spam" becomes "Likely Spam". The API gets the
        // bare mCallType.
        String callTypeText = "Likely " + mCallType;
        // A name equal to the number carries nothing extra, so it is replaced with "-", the
        // no-name marker setContactTitle checks for. This also changes the name sent to the API
        // afterwards.
        if(mContactNumber.equals(mContactName)){
            mContactName = "-";
        }
        Utils.updateDatabaseWithContactService(mContext, mContactName, mContactNumber, true, callTypeText, mSubType);
        Toast.makeText(mContext, "Thank you for your valuable input.", Toast.LENGTH_SHORT).show();
    }

    private void updateApiDatabase(){
        // The number goes through Utils.removeNonDigitChars only for the API request. The local
        // save has already used it as received.
        mContactNumber = Utils.removeNonDigitChars(mContactNumber);

        // updateDatabase closes the screen right after this call returns, and neither callback
        // method touches the screen.
        ApiClient.getInstance().blockNumber(
                ReportActivity.this,
                Constants.DEVICE_ID,
                mContactNumber,
                mCallType,
                mSubType,
                mContactName,
                new ApiClient.BlockNumberCallback() {
                    @Override
                    public void onSuccess() {


                    }

                    @Override
                    public void onFailure(String errorMessage) {
                    }
                }
        );
    }

    private void printData(){
        System.out.println("BlockBottomSheetFragment : ApiParams : deviceID :"+ Constants.DEVICE_ID);
        System.out.println("BlockBottomSheetFragment : ApiParams : mContactNumber :"+mContactNumber);
        System.out.println("BlockBottomSheetFragment : ApiParams : callType :"+mCallType);
        System.out.println("BlockBottomSheetFragment : ApiParams : callSubCat :"+mSubType);
        System.out.println("BlockBottomSheetFragment : ApiParams : mContactName :"+mContactName);
    }

    /**
     * Both cancel and a completed report end here. Finishing the activity drops any selection
     * made.
     */
    public void removeReportPopup() {
        finish();
    }

}

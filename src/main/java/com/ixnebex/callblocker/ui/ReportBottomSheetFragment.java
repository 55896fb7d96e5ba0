/*
 * Shows a bottom sheet where the user picks Spam, Fraud or Robocall and, for Spam or Robocall, a
 * subcategory. The block button saves the report to the local contacts store and, only if that
 * save returns true, sends it through ApiClient. onCreateView inflates the layout, and
 * runOnCreateMethods then looks up the views, attaches the listeners and sets the title, so none
 * of the view fields exist before onCreateView. The click handlers share mCallType and mSubType,
 * which updateDatabase reads. Two copies of the number are kept: mContactNumberLocalDb as received
 * for the local store, and mContactNumber, which is passed through Utils.removeNonDigitChars on
 * block for the log and the API.
 */
package com.ixnebex.callblocker.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.ixnebex.callblocker.R;
import com.ixnebex.callblocker.database.ApiClient;
import com.ixnebex.callblocker.database.helpers.ContactsDatabase;
import com.ixnebex.callblocker.utils.Constants;
import com.ixnebex.callblocker.utils.Utils;

/**
 * Bottom-sheet form of the report screen. The name and number come through the constructor, which
 * also keeps them as fragment arguments for a sheet the system re-creates.
 */
public class ReportBottomSheetFragment  extends BottomSheetDialogFragment {

    TextView contact_name_tv,select_sub_cat_title_tv;
    LinearLayout sub_categories_linear1,sub_categories_linear2,loading_pb;
    Button spam_category_btn,fraud_category_btn,robocall_category_btn,block_btn,cancel_btn,others_btn,bank_btn;
    Button real_estate_btn,education_btn,health_btn,finance_btn;
    Context mContext;
    /**
     * mCallType is null until a category is tapped. mSubType stays null when no subcategory is
     * picked, and is cleared by Fraud.
     */
    String mContactName,mContactNumber, mCallType,mSubType;

    View mDialogBlockFragmentView;
    /**
     * This holds the number exactly as given and is used for the local save, while mContactNumber
     * is rewritten when block is tapped.
     */
    String mContactNumberLocalDb;
    ContactsDatabase mContactsDatabase;


    public ReportBottomSheetFragment(Context context, String contactName, String contactNumber) {
        // The layout id given to super is also inflated by hand in onCreateView, and the view
        // returned there is the one used.
        super(R.layout.bottomfragment_dialog_report);
        this.mContext = context;
        this.mContactName = contactName;
        this.mContactNumber = contactNumber;

        mContactNumberLocalDb = contactNumber;
        Bundle arguments = new Bundle();
        arguments.putString("name", contactName);
        arguments.putString("number", contactNumber);
        setArguments(arguments);
    }

    /**
     * The system uses this no-argument constructor when it re-creates the fragment. onCreate then
     * fills the context, name and number, which are left null here.
     */
    public ReportBottomSheetFragment() {
        super(R.layout.bottomfragment_dialog_report);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A sheet re-created by the system takes its own context and the name and number from
        // its arguments.
        if (mContext == null) {
            mContext = requireContext();
            mContactName = requireArguments().getString("name");
            mContactNumber = mContactNumberLocalDb = requireArguments().getString("number");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view itself.
        mDialogBlockFragmentView = inflater.inflate(R.layout.bottomfragment_dialog_report, container,false);
        runOnCreateMethods();
        return mDialogBlockFragmentView;
    }


    /**
     * The order matters: the listeners and the title both need the views that initializeVariables
     * looks up.
     */
    private void runOnCreateMethods(){
        initializeVariables();
        setListeners();
        callMethods();
    }

    private void initializeVariables(){
        contact_name_tv = mDialogBlockFragmentView.findViewById(R.id.contact_name_tv);
        select_sub_cat_title_tv = mDialogBlockFragmentView.findViewById(R.id.select_sub_cat_title_tv);
        sub_categories_linear1 = mDialogBlockFragmentView.findViewById(R.id.sub_categories_spam_linear1);
        sub_categories_linear2 = mDialogBlockFragmentView.findViewById(R.id.sub_categories_spam_linear2);
        spam_category_btn = mDialogBlockFragmentView.findViewById(R.id.spam_category_btn);
        fraud_category_btn = mDialogBlockFragmentView.findViewById(R.id.fraud_category_btn);
        robocall_category_btn = mDialogBlockFragmentView.findViewById(R.id.robocall_category_btn);
        real_estate_btn = mDialogBlockFragmentView.findViewById(R.id.spam_real_estate_btn);
        education_btn = mDialogBlockFragmentView.findViewById(R.id.spam_education_btn);
        health_btn = mDialogBlockFragmentView.findViewById(R.id.spam_health_btn);
        finance_btn = mDialogBlockFragmentView.findViewById(R.id.fraud_finance_btn);
        bank_btn = mDialogBlockFragmentView.findViewById(R.id.fraud_bank_btn);
        // The bank button is hidden from the start, and showCategories hides it again each time it
        // runs.
        bank_btn.setVisibility(View.GONE);
        block_btn = mDialogBlockFragmentView.findViewById(R.id.block_btn);
        cancel_btn = mDialogBlockFragmentView.findViewById(R.id.cancel_btn);
        others_btn = mDialogBlockFragmentView.findViewById(R.id.others_btn);
        loading_pb = mDialogBlockFragmentView.findViewById(R.id.loading_pb);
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

        // The block button stays disabled until a category is picked, so mCallType is set before
        // any report is sent.
        block_btn.setEnabled(false);
    }

    private void setContactTitle() {
        // A name of "-" or "" counts as no name, so the number is shown. For example, name "" with
        // number "5550100" shows "5550100".
        if (mContactName.equals("-") || mContactName.isEmpty()) {
            contact_name_tv.setText(mContactNumber);
        } else {
            contact_name_tv.setText(mContactName);
        }
    }

    private void onClickSpam(){
        // Spam and Robocall both show the subcategory rows. mSubType is kept here, so a
        // subcategory picked under one category stays in place after switching to the other.
        spam_category_btn.setOnClickListener(v ->  {
            unselectCategories();
            spam_category_btn.setSelected(true);
            select_sub_cat_title_tv.setVisibility(View.VISIBLE);
            mCallType = "Spam";
            showCategories();
            block_btn.setEnabled(true);
        });
    }

    private void onClickFraud(){
        fraud_category_btn.setOnClickListener(v->{
            unselectCategories();
            fraud_category_btn.setSelected(true);
            select_sub_cat_title_tv.setVisibility(View.GONE);
            mCallType="Fraud";
            // Fraud has no subcategory, so one picked under another category is dropped.
            unselectSubCategories();
            mSubType = null;
            hideCategories();
            block_btn.setEnabled(true);
        });
    }

    private void onClickRobocall(){
        robocall_category_btn.setOnClickListener(v->{
            unselectCategories();
            robocall_category_btn.setSelected(true);
            select_sub_cat_title_tv.setVisibility(View.VISIBLE);
            mCallType="Robocall";
            showCategories();
            block_btn.setEnabled(true);
        });
    }

    private void onClickSubCategories(){
        // Each of these clicks clears the five other subcategory buttons first, so one stays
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
        bank_btn.setOnClickListener(v->{
            bank_btn.setSelected(true);
            mSubType = "Banking";
        });
    }

    private void onClickBlockBtn(){
        block_btn.setOnClickListener(v->{
            if(block_btn.isEnabled()) {
                // The progress view is shown before validation. If the check in updateDatabase
                // fails, it stays visible and the sheet stays open.
                loading_pb.setVisibility(View.VISIBLE);
                // From here on, mContactNumber holds the form that is logged and sent to the API.
                // The local save still uses mContactNumberLocalDb.
                mContactNumber = Utils.removeNonDigitChars(mContactNumber);
                updateDatabase();
            }
        });

    }

    private void onClickCancelBtn(){
        cancel_btn.setOnClickListener(v->{
            // Cancel only dismisses the sheet, so nothing is saved.
            dismiss();
        });
    }

    private void unselectCategories(){
        spam_category_btn.setSelected(false);
        fraud_category_btn.setSelected(false);
        robocall_category_btn.setSelected(false);
        bank_btn.setSelected(false);
    }

    private void unselectSubCategories(){
        real_estate_btn.setSelected(false);
        education_btn.setSelected(false);
        health_btn.setSelected(false);
        finance_btn.setSelected(false);
        others_btn.setSelected(false);
    }

    private void hideCategories(){
        sub_categories_linear1.setVisibility(View.GONE);
        sub_categories_linear2.setVisibility(View.GONE);
    }

    private void showCategories(){
        sub_categories_linear1.setVisibility(View.VISIBLE);
        sub_categories_linear2.setVisibility(View.VISIBLE);
        bank_btn.setVisibility(View.GONE);
    }



    private void updateDatabase() {
        // A report needs a non-empty number, a non-null and non-empty Constants.DEVICE_ID, and a
        // chosen category. Otherwise, none of the steps below run.
        if (!mContactNumber.isEmpty() && Constants.DEVICE_ID != null && !Constants.DEVICE_ID.isEmpty() && mCallType != null && !mCallType.isEmpty()) {
            printData();
            // The sheet is hidden and dismissed after the local save, whether or not the API
            // request was made.
            updateLocalDatabase();
            loading_pb.setVisibility(View.GONE);
            dismiss();

        }
    }

    private void updateLocalDatabase(){
        String callTypeText = "Likely " + mCallType;
        // The API request is sent only when the local save returns true. The stored category text
        // is prefixed, so "Robocall" becomes "Likely Robocall", while the API gets the bare
        // mCallType.
        if(Utils.updateDatabaseWithContact(mContext, mContactName, mContactNumberLocalDb, true, callTypeText, mSubType)){
            updateApiDatabase();
        }

    }



    private void updateApiDatabase(){
        // mContext is the context passed to the constructor, or requireContext() after the
        // fragment was re-created.
        ApiClient.getInstance().blockNumber(
                mContext,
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



}

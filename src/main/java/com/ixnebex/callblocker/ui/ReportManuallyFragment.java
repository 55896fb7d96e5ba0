/*
 * Presents a form where the user types a phone number and optional name, picks a call type and
 * sub-category, and reports the number as blocked. A tap on the block button copies the form into
 * fields, validates it, then looks the number up among the phone contacts. A match first asks for
 * confirmation. A successful local write clears the form and sends the report through the API
 * client. The spinners are rebuilt from fixed lists at start and after each clear, and each
 * placeholder is dropped the first time its spinner is touched.
 */
package com.ixnebex.callblocker.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.ixnebex.callblocker.R;
import com.ixnebex.callblocker.database.ApiClient;
import com.ixnebex.callblocker.database.helpers.ContactsDatabase;
import com.ixnebex.callblocker.database.model.Contacts;
import com.ixnebex.callblocker.utils.Constants;
import com.ixnebex.callblocker.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the state of one report between the click handler and the dialogs: blockContact fills the
 * fields below, and the database and API steps read them later.
 */
public class ReportManuallyFragment extends Fragment {
    Context mContext;
    View mBlockManuallyFragmentView;
    private Button cancel_btn, block_btn;
    private List<String> callType, subCategory, subFraudCategory, subCategoryDefault;
    private ArrayAdapter<String> callTypeAdapter, subCategoryAdapter;
    private EditText add_number_et, add_name_et;
    private Spinner call_type_spinner, sub_category_spinner;
    private boolean isFraud = false;
    String mLikelyCallType, mCallType, mSubType, mContactName, mContactNumber, mContactNumberLocalDb;
    Boolean mIsBlocked;
    Boolean isBlockSuccessful;

    /**
     * The given context serves the dialogs, adapters and database. It may be null, in which case
     * onCreateView replaces it with the fragment's own context. The layout id passed to super is
     * also inflated directly in onCreateView.
     */
    public ReportManuallyFragment(Context context) {
        super(R.layout.fragment_report_manually);
        this.mContext = context;
    }

    /**
     * Used when the system re-creates the fragment; the view then takes the fragment's own context.
     */
    public ReportManuallyFragment() {
        this(null);
    }

    /**
     * Must run after the view is inflated, since each lookup searches that view; the four lists
     * start empty and are filled by setSpinnerLists.
     */
    private void initializeVariables() {
        add_number_et = mBlockManuallyFragmentView.findViewById(R.id.add_number_et);
        add_name_et = mBlockManuallyFragmentView.findViewById(R.id.add_name_et);
        call_type_spinner = mBlockManuallyFragmentView.findViewById(R.id.call_type_spinner);
        sub_category_spinner = mBlockManuallyFragmentView.findViewById(R.id.sub_category_spinner);
        cancel_btn = mBlockManuallyFragmentView.findViewById(R.id.cancel_btn);
        block_btn = mBlockManuallyFragmentView.findViewById(R.id.block_btn);
        callType = new ArrayList<>();
        subCategory = new ArrayList<>();
        subFraudCategory = new ArrayList<>();
        subCategoryDefault = new ArrayList<>();
    }

    private void setListeners() {
        onClickCancelBtn();
        onClickBlockBtn();
    }

    /**
     * Order matters: views must be found before listeners are attached and the spinners filled.
     */
    private void runOnCreateMethods() {
        initializeVariables();
        setListeners();
        callMethods(); // OnCreate methods called here
    }

    private void callMethods() {
        setSpinners();
    }

    private void printData() {
        System.out.println("BlockBottomSheetFragment : ApiParams : deviceID :" + Constants.DEVICE_ID);
        System.out.println("BlockBottomSheetFragment : ApiParams : mContactNumber :" + mContactNumber);
        System.out.println("BlockBottomSheetFragment : ApiParams : callType :" + mCallType);
        System.out.println("BlockBottomSheetFragment : ApiParams : callSubCat :" + mSubType);
        System.out.println("BlockBottomSheetFragment : ApiParams : mContactName :" + mContactName);
    }

    private void blockNumberLocalDataBase() {
        checkNumberInContacts();
    }

    /**
     * Looks up the phone contact by the digits of the raw entry, reduced by
     * Utils.getLastTenDigits. A match fills in a blank or "-" name from the contact and leaves the
     * write to the confirmation dialog. Otherwise the number is written locally right away, and
     * only a successful write clears the form and calls the API.
     */
    private void checkNumberInContacts() {
        ContactsDatabase contactsDb = ContactsDatabase.getContactsDatabase(mContext);
        String contactNumberDigits = Utils.removeNonDigitChars(mContactNumberLocalDb);
        String lastTenDigits = Utils.getLastTenDigits(contactNumberDigits);
        Contacts contact = contactsDb.contactsDao().getPhoneContactByLastTenDigits(lastTenDigits);
        if (contact != null) {
            // The contact's name replaces the entered one only when the user left it empty or "-";
            // a typed name is kept.
            if (mContactName.isEmpty() || mContactName.equals("-")) {
                this.mContactName = contact.getContactName().trim();
            }
            showConfirmationDialog(contact.getContactName());
        } else {
            // The local record stores the number as typed and the "Likely" call type, while the
            // API later gets the digits-only number and the plain call type.
            isBlockSuccessful = Utils.updateDatabaseWithContact(mContext, mContactName, mContactNumberLocalDb, Boolean.TRUE, mLikelyCallType, mSubType);
            if (isBlockSuccessful) {
                // Clearing before the API call resets the inputs, but the report uses values
                // already copied into the fields, so the request is unaffected.
                clearFields();
                runBlockNumberApi();
            }
        }
    }

    /**
     * Sends the report with the values captured by blockContact. Both callbacks are empty, so the
     * outcome of the request doesn't change the screen.
     */
    private void runBlockNumberApi() {
        ApiClient.getInstance().blockNumber(mContext, Constants.DEVICE_ID, mContactNumber, mCallType, mSubType, mContactName, new ApiClient.BlockNumberCallback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onFailure(String errorMessage) {

            }
        });
    }

    /**
     * Rebuilds both spinners rather than just reselecting, which restores the placeholder entries
     * that a touch may have removed.
     */
    private void clearFields() {
        add_name_et.setText("");
        add_number_et.setText("");
        setSpinners();
    }

    /**
     * Copies the form into the fields before any check. Two forms of the number are kept: digits
     * only for validation and the API, and the trimmed text as typed for the contact lookup and
     * the local record.
     */
    private void blockContact() {
        mContactName = add_name_et.getText().toString().trim();

        mContactNumber = add_number_et.getText().toString().trim();
        mContactNumber = Utils.removeNonDigitChars(mContactNumber);

        mContactNumberLocalDb = add_number_et.getText().toString().trim();

        mIsBlocked = true;

        // "-" stands for no selection, so the later string checks never see null.
        mCallType = "-";
        mSubType = "-";
        if (call_type_spinner.getSelectedItem() != null) {
            mCallType = call_type_spinner.getSelectedItem().toString();
        }
        // A hidden sub-category spinner may still hold the choice made for another call type.
        if (sub_category_spinner.getSelectedItem() != null && sub_category_spinner.getVisibility() == View.VISIBLE) {
            mSubType = sub_category_spinner.getSelectedItem().toString();
            // The untouched placeholder counts as no sub-category and becomes an empty string,
            // unlike the "-" kept when the spinner is hidden or empty.
            if (mSubType.equals("Sub-category")) mSubType = "";
        }
        updateDatabase();
    }

    //UPDATE DATABASE
    private void updateDatabase() {
        // With no device id nothing happens at all, not even a message. The checks run in order
        // and only the first failing one is shown; the length test counts digits only, so
        // "555-1234" gives 7 digits and the valid-number message.
        if (!Constants.DEVICE_ID.isEmpty()) {
            if (mContactNumber.isEmpty()) {
                showDialog("Please enter a number.");
            } else if ((mCallType.isEmpty()) || mCallType.equals("Type of call")) {
                showDialog("Please select call-type.");
            } else if (mContactNumber.length() < 10) {
                showDialog("Please enter a valid number.");
            } else {
                printData();
                // For example, a call type of Spam is stored locally as "Likely Spam".
                mLikelyCallType = "Likely " + mCallType;
                blockNumberLocalDataBase();
            }
        }
    }

    /**
     * Shows a one-button message; used for the validation errors.
     */
    private void showDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage(message).setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Called at start and on every clear, and each call makes new adapters and listeners. The
     * sub-category spinner holds only its placeholder until a call-type selection refills it.
     */
    private void setSpinners() {
        setSpinnerLists();

        callTypeAdapter = new ArrayAdapter<>(mContext, R.layout.call_type_spinner_selected_item, callType);
        callTypeAdapter.setDropDownViewResource(R.layout.spinner_drop_down_item);
        call_type_spinner.setAdapter(callTypeAdapter);
        call_type_spinner.setPrompt("Type of call");

        // Each selection refills the sub-category list for the selected position.
        call_type_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                updateSubcategorySpinner(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        // Drop the placeholder entry once the user opens the spinner
        call_type_spinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only a touch-down that finds the placeholder at index 0 removes it, so later
                // touches leave the list alone. Returning false lets the spinner still handle the
                // touch and open.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (callTypeAdapter.getCount() > 0 && callTypeAdapter.getItem(0).equals("Type of call")) {
                        callTypeAdapter.remove("Type of call");
                        callTypeAdapter.notifyDataSetChanged();
                    }
                }
                return false;
            }
        });

        sub_category_spinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Same placeholder removal for the sub-category list, checked against
                    // whichever adapter is current at touch time.
                    if (subCategoryAdapter.getCount() > 0 && subCategoryAdapter.getItem(0).equals("Sub-category")) {
                        subCategoryAdapter.remove("Sub-category");
                        subCategoryAdapter.notifyDataSetChanged();
                    }
                }
                return false;
            }
        });

        // A fresh list, because the adapter below is built on it and updateSubcategorySpinner
        // later clears and refills that adapter.
        subCategoryDefault = new ArrayList<>();
        subCategoryDefault.add("Sub-category");
        subCategoryAdapter = new ArrayAdapter<>(mContext, R.layout.sub_category_spinner_selected_item, subCategoryDefault);

        subCategoryAdapter.setDropDownViewResource(R.layout.spinner_drop_down_item);
        sub_category_spinner.setAdapter(subCategoryAdapter);
        sub_category_spinner.setPrompt("Sub-category");
    }

    /**
     * Clears before adding, so repeated calls from clearFields don't duplicate entries. Index 0 in
     * each list is the placeholder that the touch listeners remove and the validation checks for.
     */
    private void setSpinnerLists() {
        callType.clear();
        callType.add(0, "Type of call");
        callType.add(1, "Spam");
        callType.add(2, "Fraud");
        callType.add(3, "Robocall");

        subCategory.clear();
        subCategory.add(0, "Sub-category");
        subCategory.add(1, "Real Estate");
        subCategory.add(2, "Finance");
        subCategory.add(3, "Health");
        subCategory.add(4, "Education");
        subCategory.add(5, "Others");

        subFraudCategory.clear();
        subFraudCategory.add(0, "Sub-category");
        subFraudCategory.add(1, "Banking");
    }

    /**
     * Position is the adapter index, which shifts down by one once the call-type placeholder has
     * been removed. Positions 0 and 2 show the sub-category spinner and 1 hides it; other
     * positions leave its visibility unchanged. The list is then replaced by the full sub-category
     * list, or by the banking list when isFraud is set, and both begin with the placeholder again.
     */
    private void updateSubcategorySpinner(int position) {
        switch (position) {

            case 0:
                sub_category_spinner.setVisibility(View.VISIBLE);
                isFraud = false;
                break;
            case 1:
                sub_category_spinner.setVisibility(View.GONE);
                break;
            case 2:
                sub_category_spinner.setVisibility(View.VISIBLE);
                isFraud = false;
                break;
        }

        subCategoryAdapter.clear();
        if (isFraud) {
            subCategoryAdapter.addAll(subFraudCategory);
        } else {
            subCategoryAdapter.addAll(subCategory);
        }
        subCategoryAdapter.notifyDataSetChanged();
    }

    private void onClickCancelBtn() {
        cancel_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                clearFields();
            }
        });
    }

    private void onClickBlockBtn() {
        block_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                blockContact();
            }
        });
    }

    private void onPressedEnterAddName() {
        add_name_et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Hiding the keyboard and returning true consumes the done action; other
                    // actions return false so default handling continues.
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(add_name_et.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });
    }

    private void onPressedEnterAddNumber() {
        add_number_et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(add_number_et.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Confirm performs the write that checkNumberInContacts skips for a known contact, again
     * calling the API only after a successful write. Cancel leaves the form filled.
     */
    private void showConfirmationDialog(String existingContactName) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("Number exists in your contact list as " + existingContactName);

        builder.setMessage("Confirm to report anyway?");

        builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                isBlockSuccessful = Utils.updateDatabaseWithContact(mContext, mContactName, mContactNumberLocalDb, Boolean.TRUE, mLikelyCallType, mSubType);
                if (isBlockSuccessful) {
                    clearFields();
                    runBlockNumberApi();
                }
                dialog.dismiss();
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stored before runOnCreateMethods runs, because that method looks up every view inside
        // it.
        mBlockManuallyFragmentView = inflater.inflate(R.layout.fragment_report_manually, container, false);
        // Covers the no-argument constructor, where no context was passed.
        if (mContext == null) mContext = requireContext();

        runOnCreateMethods();
        return mBlockManuallyFragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    @Override
    public void onPause() {
        super.onPause();
    }
}

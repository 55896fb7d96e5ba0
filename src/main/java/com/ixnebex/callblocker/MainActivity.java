package com.ixnebex.callblocker;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentContainerView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.work.Configuration;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.ixnebex.callblocker.database.helpers.ContactsDatabase;
import com.ixnebex.callblocker.database.model.Contacts;
import com.ixnebex.callblocker.database.model.ReportedContact;
import com.ixnebex.callblocker.services.CallBackgroundService;
import com.ixnebex.callblocker.ui.CallReportFragment;
import com.ixnebex.callblocker.ui.HomeFragment;
import com.ixnebex.callblocker.ui.ReportManuallyFragment;
import com.ixnebex.callblocker.ui.SettingsFragment;
import com.ixnebex.callblocker.utils.Constants;
import com.ixnebex.callblocker.utils.Defines;
import com.ixnebex.callblocker.utils.SharedPrefHandler;
import com.ixnebex.callblocker.utils.Utils;
import com.ixnebex.callblocker.workers.RetryFailedApiNumbersWorker;
import com.ixnebex.callblocker.workers.UploadContactWorker;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Single activity hosting four bottom tabs in nav_host_fragment; on creation it also persists the
 * device ID, syncs phone contacts, schedules background work and may start the call service.
 */
public class MainActivity extends AppCompatActivity {

    ImageView home_nav_iv;
    ImageView call_block_nav_iv;
    ImageView block_manually_nav_iv;
    ImageView settings_nav_iv;

    TextView home_nav_tv;
    TextView call_block_nav_tv;
    TextView block_manually_nav_tv;
    TextView settings_nav_tv;

    Typeface poppins_medium;
    Typeface poppins_regular;

    FragmentContainerView nav_host_fragment;

    Context mContext;
    MainActivity mMainActivity;
    SharedPrefHandler mSharedPrefHandler;
    SharedPreferences.Editor mEditor;
    ContactsDatabase mContactsDatabase;


    /**
     * Must match the check in onActivityResult.
     */
    private static final int OVERLAY_PERMISSION_REQUEST_CODE = 1234;
    boolean isAppearOnTopDialogShown ;

    private MainViewModel mainViewModel;

    boolean isAllPermissionGranted = false;

    List<Contacts> phoneContactsList;
    List<ReportedContact> reportedContactList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        System.out.print("LifeTest: MainActivity : onCreate : " );

        mContext = this;
        mMainActivity = this;

        // Created before runMethodsAfterGettingPermissions because updateContactsDatabase calls
        // into it during that chain.
        mainViewModel = new ViewModelProvider(this,
                ViewModelProvider.AndroidViewModelFactory
                        .getInstance(this.getApplication())).get(MainViewModel.class);

        Utils.deleteCache(mContext);

        runMethodsAfterGettingPermissions();
        System.out.print("LifeTest: MainActivity : onCreate : DEVICE_ID:"+Constants.DEVICE_ID );

    }

    /**
     * Views must be looked up before listeners are attached and before callMethods uses them. This
     * chain can run again after a permission grant, which re-attaches listeners, shows the home
     * tab again and reschedules the workers.
     */
    private void runMethodsAfterGettingPermissions() {
        initializeVariables();
        setListeners();
        callMethods();
    }

    private void initializeVariables(){
        System.out.print("LifeTest: LoginActivity : onCreate : Initialize " );

        poppins_medium = ResourcesCompat.getFont(mContext, R.font.poppins_medium);
        poppins_regular = ResourcesCompat.getFont(mContext, R.font.poppins_regular);

        //Get Elements from layout
        nav_host_fragment = findViewById(R.id.nav_host_fragment);
        home_nav_iv = findViewById(R.id.home_nav_iv);
        call_block_nav_iv = findViewById(R.id.call_block_nav_iv);
        block_manually_nav_iv = findViewById(R.id.block_manually_nav_iv);
        settings_nav_iv = findViewById(R.id.settings_nav_iv);
        home_nav_tv = findViewById(R.id.home_nav_tv);
        call_block_nav_tv = findViewById(R.id.call_block_nav_tv);
        block_manually_nav_tv = findViewById(R.id.block_manually_nav_tv);
        settings_nav_tv = findViewById(R.id.settings_nav_tv);

    }
    /**
     * Each tab clears all four first so exactly one stays selected, then shows a new fragment
     * instance.
     */
    private void setListeners(){
        home_nav_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                unselectAll();
                home_nav_iv.setSelected(true);
                home_nav_tv.setSelected(true);
                home_nav_tv.setTypeface(poppins_medium);
                replaceFragment(new HomeFragment(mContext));
            }
        });

        call_block_nav_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                unselectAll();
                call_block_nav_iv.setSelected(true);
                call_block_nav_tv.setSelected(true);
                call_block_nav_tv.setTypeface(poppins_medium);
                replaceFragment(new CallReportFragment(mContext));
            }
        });

        block_manually_nav_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                unselectAll();
                block_manually_nav_iv.setSelected(true);
                block_manually_nav_tv.setSelected(true);
                block_manually_nav_tv.setTypeface(poppins_medium);
                replaceFragment(new ReportManuallyFragment(mContext));
            }
        });

        settings_nav_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                unselectAll();
                settings_nav_iv.setSelected(true);
                settings_nav_tv.setSelected(true);
                settings_nav_tv.setTypeface(poppins_medium);
                replaceFragment(new SettingsFragment());
            }
        });
    }

    /**
     * Order matters: getDeviceID assigns mSharedPrefHandler in both branches, and
     * uploadContactsWorker reads that field without assigning it, so getDeviceID must stay first.
     * checkCallerIdOverlayPermission runs last because it may start the call service.
     */
    private void callMethods() {
        getDeviceID();
        setHomeFragment();
        updateContactsDatabase();
        uploadContactsWorker();
        retryFailedApiNumbersWorker();
        checkCallerIdOverlayPermission();
    }

    private void callService() {
        Log.v("Call", "callService()...............................MyBgService.class starting!!!");
        Intent serviceIntent = new Intent(MainActivity.this, CallBackgroundService.class);
        startService(serviceIntent);
    }

    private void setHomeFragment(){
        home_nav_iv.setSelected(true);
        home_nav_tv.setSelected(true);
        home_nav_tv.setTypeface(poppins_medium);
        replaceFragment(new HomeFragment(mContext));
    }

    /**
     * commit() applies the swap asynchronously and throws if called after the activity state is
     * saved, so call it only from onCreate or user input. replace removes whatever fragment
     * currently fills the container.
     */
    public void replaceFragment(Fragment replaceFragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        fragmentTransaction.replace(R.id.nav_host_fragment, replaceFragment);

        fragmentTransaction.commit();
    }

    private void unselectAll() {
        home_nav_iv.setSelected(false);
        home_nav_tv.setSelected(false);
        home_nav_tv.setTypeface(poppins_regular);

        call_block_nav_iv.setSelected(false);
        call_block_nav_tv.setSelected(false);
        call_block_nav_tv.setTypeface(poppins_regular);

        block_manually_nav_iv.setSelected(false);
        block_manually_nav_tv.setSelected(false);
        block_manually_nav_tv.setTypeface(poppins_regular);

        settings_nav_iv.setSelected(false);
        settings_nav_tv.setSelected(false);
        settings_nav_tv.setTypeface(poppins_regular);
    }

    private void getDeviceID() {
        // The secure Android ID is stored under "DEVICE_ID" so the same value can be read back
        // from preferences later.
        if(Constants.DEVICE_ID==null) {
            String deviceId = Utils.getSecureAndroidID(mContext);
            Constants.DEVICE_ID = deviceId;
            setDeviceId(deviceId);
        }
        else{
            mSharedPrefHandler = SharedPrefHandler.getInstance(mContext);
            Constants.DEVICE_ID = mSharedPrefHandler.getDeviceId();
        }
    }

    private void setDeviceId(String android_id) {
        mSharedPrefHandler = SharedPrefHandler.getInstance(mContext);
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        mEditor = mSharedPrefHandler.getEditor();
        mEditor.putString("DEVICE_ID" , android_id);
        mEditor.apply();
    }

    private void setAllPermissionGranted(boolean isAllPermissionGranted) {
        mSharedPrefHandler = SharedPrefHandler.getInstance(mContext);
        mEditor = mSharedPrefHandler.getEditor();
        mEditor.putBoolean("IS_ALL_PERMISSION_GRANTED" ,isAllPermissionGranted);
        mEditor.apply();
    }

    //TODO Remove if not used
    private void checkAllPermissionGranted() {
        isAllPermissionGranted = mSharedPrefHandler.isAllPermissionsGranted();
    }

    private void checkForPermissions() {
        // INTERNET is granted at install, so the outcome rests on the runtime permissions; a
        // request uses REQUEST_ALL_PERMISSIONS, which onRequestPermissionsResult matches.
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.INTERNET)
                == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_CALL_LOG)
                        == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE)
                        == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(mContext, Manifest.permission.ANSWER_PHONE_CALLS)
                        == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_CONTACTS)
                        == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_CONTACTS)
                        == PackageManager.PERMISSION_GRANTED) {

            System.out.println("MainActivity : Already have all the Permissions");
            setAllPermissionGranted(true);
            runMethodsAfterGettingPermissions();
        } else {
            ActivityCompat.requestPermissions(mMainActivity, Defines.permissions, Constants.PermissionConstants.REQUEST_ALL_PERMISSIONS);
        }
    }

    private void checkCallerIdOverlayPermission(){
        mSharedPrefHandler = SharedPrefHandler.getInstance(mContext);
        isAppearOnTopDialogShown = mSharedPrefHandler.getAppearOnTopDialogStatus();

        // The dialog opens at most once per install: the flag is saved as soon as it is shown,
        // whichever button is pressed or if it is cancelled. While it is shown the service is not
        // started in this run; on later launches the flag is set, so the service starts whether or
        // not the overlay was granted.
        if (!Settings.canDrawOverlays(mContext) && !isAppearOnTopDialogShown) {
            showDialog("Caller ID permission is not granted :", "Grant", "Okay",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            takeCallerIdOverlayPermission();
                            dialog.dismiss();
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            setAppearOnTopDialogStatus(true);
        }
        else{
            callService();
        }
    }

    private void retryFailedApiNumbersWorker() {
        // Create constraints for the periodic work request
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        PeriodicWorkRequest periodicWorkRequest = new PeriodicWorkRequest.Builder(RetryFailedApiNumbersWorker.class, 1, TimeUnit.DAYS)
                .setConstraints(constraints)
                .build();

        // The unique name with CANCEL_AND_REENQUEUE means every onCreate cancels the existing
        // schedule, including a running instance, and starts a fresh one-day period that waits for
        // a network connection.
        WorkManager.getInstance(mContext).enqueueUniquePeriodicWork("RetryFailedApiNumbersWorker"
                , ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE, periodicWorkRequest);
    }

    private void updateContactsDatabase(){
        if(checkPermissions()){
            mainViewModel.fetchContacts(mContext);
        }
    }
    private void uploadContactsWorker() {
        // The WORKER_STATE flag makes this block run once per install; after setWorkerState(true)
        // later launches skip it.
        boolean isWorkInitialized = mSharedPrefHandler.getWorkerState();
        if(!isWorkInitialized){
            // Create constraints for the periodic work request
            Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build();

            // Request repeating every 3 days
            PeriodicWorkRequest periodicWorkRequest = new PeriodicWorkRequest.Builder(UploadContactWorker.class, 3, TimeUnit.DAYS)
                    .setConstraints(constraints)
                    .build();

             WorkManager.getInstance(mContext).enqueueUniquePeriodicWork("UploadContactWorker"
                     , ExistingPeriodicWorkPolicy.KEEP, periodicWorkRequest);
             if(!WorkManager.isInitialized())
                 WorkManager.initialize(this, new Configuration.Builder().build());
            setWorkerState(true);
        }
    }

    private void setWorkerState(boolean isWorkInitialized) {
        mSharedPrefHandler = SharedPrefHandler.getInstance(mContext);
        mEditor = mSharedPrefHandler.getEditor();
        mEditor.putBoolean("WORKER_STATE" , isWorkInitialized);
        mEditor.apply();
    }
    private void updateDatabase(List<ReportedContact> reportedContactList )

    {
        mContactsDatabase = ContactsDatabase.getContactsDatabase(getApplicationContext());
        // Only numbers not already stored are inserted; existing rows are left as they are. Spaces
        // are stripped before both lookup and insert, so "555 123" and "555123" map to the same
        // row.
        for(ReportedContact reportedContact:reportedContactList){
            ReportedContact contact = mContactsDatabase.reportedContactsDao().getContactByNumber(Utils.removeBlankSpaces(reportedContact.getContactNumber()));
            if(contact==null){
                reportedContact.setContactNumber(Utils.removeBlankSpaces(reportedContact.getContactNumber()));
                mContactsDatabase.reportedContactsDao().insert(reportedContact);
            }
        }
    }
    private void updatePhoneContactsDatabase(List<Contacts> contactList )
    {
        mContactsDatabase = ContactsDatabase.getContactsDatabase(getApplicationContext());

        // Delete contacts not present in the new list
        List<Contacts> contactsFromDao = mContactsDatabase.contactsDao().getAllContacts();
        // Pass one deletes stored contacts whose number, ignoring spaces, is absent from the new
        // list; an empty list deletes every stored contact. Each stored row scans the whole list,
        // so cost grows with the product of both sizes.
        for (Contacts daoContact : contactsFromDao) {
            boolean found = false;
            for (Contacts listContact : contactList) {
                if (Utils.removeBlankSpaces(daoContact.getContactNumber()).equals(Utils.removeBlankSpaces(listContact.getContactNumber()))) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                mContactsDatabase.contactsDao().delete(daoContact);
            }
        }

        // Pass two inserts new numbers with spaces removed so later lookups match, and rewrites an
        // existing row only when its name differs.
        for(Contacts contact:contactList){
            Contacts contactPresent = mContactsDatabase.contactsDao().getPhoneContactByNumber(Utils.removeBlankSpaces(contact.getContactNumber()));
            if(contactPresent==null){
                contact.setContactNumber(Utils.removeBlankSpaces(contact.getContactNumber()));
                mContactsDatabase.contactsDao().insert(contact);
            }else if(!contactPresent.getContactName().equals(contact.getContactName())){
                contactPresent.setContactName(contact.getContactName());
                mContactsDatabase.contactsDao().update(contactPresent);
            }
        }
    }
    private void getContacts() {
        reportedContactList = new ArrayList<>();
        phoneContactsList = new ArrayList<>();

        ContentResolver cr = getContentResolver();
        Cursor cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                null,
                null,
                null,
                null);

        if (cursor != null && cursor.getCount() > 0) {
            // Each phone row adds one entry to both lists, so they stay equal in length and order;
            // a contact with several numbers appears once per number.
            while (cursor.moveToNext()) {
                String name = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                String phoneNumber = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));
                ReportedContact reportContact=new ReportedContact(name,phoneNumber,false,"-","-");
                Contacts contacts=new Contacts(name,phoneNumber);
                reportedContactList.add(reportContact);
                phoneContactsList.add(contacts);
            }
            cursor.close();
        }
    }
    /**
     * Both contacts permissions are required before contacts are fetched.
     */
    private boolean checkPermissions() {
        return ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    private void setAppearOnTopDialogStatus(boolean isShown) {
        mSharedPrefHandler = SharedPrefHandler.getInstance(mContext);
        mEditor = mSharedPrefHandler.getEditor();
        mEditor.putBoolean("APPEAR_ON_TOP_DIALOG_STATUS" , isShown);
        mEditor.apply();
    }

    /**
     * The settings screen returns through onActivityResult with OVERLAY_PERMISSION_REQUEST_CODE,
     * where Settings.canDrawOverlays is read instead of the result code.
     */
    private void takeCallerIdOverlayPermission(){
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getPackageName()));
        startActivityForResult(intent, OVERLAY_PERMISSION_REQUEST_CODE);
    }

    private void showDialog(String message, String positiveButton, String negativeButton, DialogInterface.OnClickListener positiveClickListener, DialogInterface.OnClickListener negativeClickListener) {
        // Cancelable, so back or an outside tap closes it without either listener running.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(positiveButton, positiveClickListener)
                .setNegativeButton(negativeButton, negativeClickListener)
                .setCancelable(true)
                .show();
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for any other request code are also reported as not granted
        if (requestCode != OVERLAY_PERMISSION_REQUEST_CODE || !Settings.canDrawOverlays(this)) {
            Toast.makeText(this, "Caller ID permission is not granted", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only REQUEST_ALL_PERMISSIONS with every requested permission granted counts; anything
        // else stores false and shows the toast.
        if (requestCode == Constants.PermissionConstants.REQUEST_ALL_PERMISSIONS && grantResults.length == permissions.length && Utils.isEveryPermissionGranted(grantResults)) {
            System.out.println("PassiveDataActivity : Got all the Permissions");
            setAllPermissionGranted(true);
            runMethodsAfterGettingPermissions();

        } else {
            setAllPermissionGranted(false);
            System.out.println("PassiveDataActivity : Something is fishy");
            Toast.makeText(mContext, "Kindly grant all required permissions", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        System.out.print("LifeTest: MainActivity : onStart() : " );
    }

    @Override
    public void onResume() {
        // Runs on every resume, including right after onCreate, so the first launch fetches
        // contacts twice; contact changes made outside the app are picked up on return.
        super.onResume();
        System.out.print("LifeTest: MainActivity : onResume() : " );
        updateContactsDatabase();
    }

}

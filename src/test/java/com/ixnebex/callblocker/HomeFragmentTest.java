package com.ixnebex.callblocker;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.CallLog.Calls;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixnebex.callblocker.database.helpers.ContactsDatabase;
import com.ixnebex.callblocker.database.model.ReportedContact;
import com.ixnebex.callblocker.ui.HomeFragment;
import com.ixnebex.callblocker.ui.ReportBottomSheetFragment;
import com.ixnebex.callblocker.ui.SearchActivity;
import com.ixnebex.callblocker.utils.Defines;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** Home (the call log) and reporting a number from it. */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private MockWebServer server;
    private HostProvider callLog;

    /** The host's call-log, contacts or blocked-numbers provider: the rows a test inserts, in an in-memory table. */
    public static class HostProvider extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE t(_id INTEGER PRIMARY KEY, name, number, date INTEGER, type INTEGER, display_name, data1, original_number)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return db.query("t", projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, db.insert("t", null, values));
        }

        @Override
        public void shutdown() {
            db.close();
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        TestSupport.startWorkManager();
        server = TestSupport.startServer();
        callLog = Robolectric.setupContentProvider(HostProvider.class, CallLog.AUTHORITY);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        callLog.shutdown();
    }

    private void call(String name, String number, long date, int type) {
        ContentValues values = new ContentValues();
        values.put(Calls.CACHED_NAME, name);
        values.put(Calls.NUMBER, number);
        values.put(Calls.DATE, date);
        values.put(Calls.TYPE, type);
        app.getContentResolver().insert(Calls.CONTENT_URI, values);
    }

    private void blocked(String number) {
        ContactsDatabase.getContactsDatabase(app).reportedContactsDao().insert(new ReportedContact("-", number, true, "Likely Spam", "-"));
    }

    private static MainActivity launchHome() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        return main;
    }

    private static View row(MainActivity main, int position) {
        return ((RecyclerView) main.findViewById(R.id.call_log_recycler_view)).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int icon(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.call_type_iv)).getDrawable()).getCreatedFromResId();
    }

    private static String format(String pattern, long time) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }

    private static ReportBottomSheetFragment sheet(MainActivity main) {
        shadowOf(getMainLooper()).idle();
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ReportBottomSheetFragment) {
                return (ReportBottomSheetFragment) fragment;
            }
        }
        return null;
    }

    @Test
    public void callLogIsGroupedLabelledFlaggedAndPaged() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG);
        long now = System.currentTimeMillis();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, -1);
        long yesterday = day.getTimeInMillis();
        day.add(Calendar.DAY_OF_YEAR, -2);
        long older = day.getTimeInMillis();
        call("Alice", "5550001", now, Calls.INCOMING_TYPE);
        call("Alice", "5550001", now - 1000, Calls.INCOMING_TYPE);
        call(null, "5550002", yesterday, Calls.OUTGOING_TYPE);
        call("Alice", "5550001", older, Calls.MISSED_TYPE);
        for (int i = 0; i < 22; i++) {
            call(null, "700000" + i, older - 60_000L * (i + 1), Calls.INCOMING_TYPE);
        }
        blocked("5550002");

        MainActivity main = launchHome();
        RecyclerView list = main.findViewById(R.id.call_log_recycler_view);
        assertEquals(20, list.getAdapter().getItemCount());

        View first = row(main, 0);
        assertEquals("Alice", text(first, R.id.name_tv));
        assertEquals("(2)", text(first, R.id.count_tv));
        assertEquals("Today, " + format("h:mm a", now), text(first, R.id.time_of_call_tv));
        assertEquals(R.drawable.incoming_call_icon, icon(first));
        assertFalse(first.findViewById(R.id.report_status_iv).isSelected());

        View second = row(main, 1);
        assertEquals("-", text(second, R.id.name_tv));
        assertEquals(View.GONE, second.findViewById(R.id.count_tv).getVisibility());
        assertEquals("Yesterday, " + format("h:mm a", yesterday), text(second, R.id.time_of_call_tv));
        assertEquals(R.drawable.outgoing_call_icon, icon(second));
        assertTrue(second.findViewById(R.id.report_status_iv).isSelected());

        View third = row(main, 2);
        assertEquals(View.GONE, third.findViewById(R.id.count_tv).getVisibility());
        assertEquals(format("EEEE, dd MMMM yyyy", older), text(third, R.id.time_of_call_tv));
        assertEquals(R.drawable.missed_call_icon, icon(third));

        NestedScrollView scroll = main.findViewById(R.id.nested_scrollview);
        scroll.scrollTo(0, scroll.getChildAt(0).getMeasuredHeight() - scroll.getMeasuredHeight());
        assertEquals(25, list.getAdapter().getItemCount());

        main.findViewById(R.id.search_iv).performClick();
        assertEquals(SearchActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutCallLogPermissionAllowAsksAndTheGrantShowsCalls() {
        call("Alice", "5550001", System.currentTimeMillis(), Calls.INCOMING_TYPE);
        MainActivity main = launchHome();
        assertEquals(View.VISIBLE, main.findViewById(R.id.permissions_not_granted_tv).getVisibility());
        assertNull(((RecyclerView) main.findViewById(R.id.call_log_recycler_view)).getAdapter());

        main.findViewById(R.id.allow_permissions_btn).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(1001, request.requestCode);
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.READ_CALL_LOG));

        shadowOf(app).grantPermissions(request.requestedPermissions);
        main.onRequestPermissionsResult(1001, request.requestedPermissions, new int[request.requestedPermissions.length]);
        shadowOf(getMainLooper()).idle();
        assertEquals(View.GONE, main.findViewById(R.id.allow_permissions_btn).getVisibility());
        assertEquals(1, ((RecyclerView) main.findViewById(R.id.call_log_recycler_view)).getAdapter().getItemCount());
    }

    @Test
    public void tappingAnUnblockedCallReportsItThroughTheSheet() throws Exception {
        shadowOf(app).grantPermissions(Defines.permissions);
        server.enqueue(new MockResponse().setBody("{\"status\":\"success\"}"));
        long now = System.currentTimeMillis();
        call("Carol", "+91 98765 43210", now, Calls.INCOMING_TYPE);
        call(null, "5550002", now - 1000, Calls.INCOMING_TYPE);
        blocked("5550002");
        MainActivity main = launchHome();

        row(main, 1).performClick();
        assertNull(sheet(main));

        row(main, 0).performClick();
        ReportBottomSheetFragment sheet = sheet(main);
        assertEquals("Carol", text(sheet.requireView(), R.id.contact_name_tv));
        sheet.requireView().findViewById(R.id.cancel_btn).performClick();
        assertNull(sheet(main));
        assertEquals(0, server.getRequestCount());

        row(main, 0).performClick();
        View form = sheet(main).requireView();
        assertFalse(form.findViewById(R.id.block_btn).isEnabled());
        form.findViewById(R.id.spam_category_btn).performClick();
        form.findViewById(R.id.block_btn).performClick();
        assertNull(sheet(main));
        assertEquals("Number reported successfully", ShadowToast.getTextOfLatestToast());
        ReportedContact stored = ContactsDatabase.getContactsDatabase(app).reportedContactsDao().getContactByLastTenDigits("9876543210");
        assertEquals("Likely Spam", stored.getCategory());
        assertTrue(stored.getIsBlocked());

        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("POST /block-number", request.getMethod() + " " + request.getPath());
        JSONObject body = new JSONObject(request.getBody().readUtf8());
        assertEquals("Spam", body.getString("callType"));
        assertEquals("919876543210", body.getString("number"));
        assertEquals("Carol", body.getString("name"));
        assertEquals(TestSupport.DEVICE_ID, body.getString("deviceId"));
    }

    @Test
    public void rebuiltHomeAndReCreatedSheetWorkAndFraudDropsTheSpamSubcategory() throws Exception {
        shadowOf(app).grantPermissions(Defines.permissions);
        server.enqueue(new MockResponse().setBody("{\"status\":\"success\"}"));
        call("Carol", "9876543210", System.currentTimeMillis(), Calls.INCOMING_TYPE);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        shadowOf(getMainLooper()).idle();
        FragmentManager fragments = main.getSupportFragmentManager();
        Fragment home = fragments.findFragmentById(R.id.nav_host_fragment);
        fragments.beginTransaction().detach(home).commitNow();
        fragments.beginTransaction().attach(home).commitNow();
        shadowOf(getMainLooper()).idle();
        assertEquals(1, ((RecyclerView) main.findViewById(R.id.call_log_recycler_view)).getAdapter().getItemCount());

        row(main, 0).performClick();
        sheet(main);
        main = controller.recreate().get();
        View form = sheet(main).requireView();
        assertEquals("Carol", text(form, R.id.contact_name_tv));
        form.findViewById(R.id.spam_category_btn).performClick();
        form.findViewById(R.id.spam_real_estate_btn).performClick();
        form.findViewById(R.id.fraud_category_btn).performClick();
        form.findViewById(R.id.block_btn).performClick();
        ReportedContact stored = ContactsDatabase.getContactsDatabase(app).reportedContactsDao().getContactByLastTenDigits("9876543210");
        assertEquals("Likely Fraud", stored.getCategory());
        assertNull(stored.getSubCategory());
        JSONObject body = new JSONObject(server.takeRequest(5, TimeUnit.SECONDS).getBody().readUtf8());
        assertEquals("Fraud", body.getString("callType"));
        assertFalse(body.has("subType"));
    }

    @Test
    public void aDeniedPermissionIsNotStoredAsAllGranted() {
        MainActivity main = launchHome();
        HomeFragment home = (HomeFragment) main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        int[] results = new int[Defines.permissions.length];
        results[1] = PackageManager.PERMISSION_DENIED;
        home.onRequestPermissionsResult(1001, Defines.permissions, results);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("IS_ALL_PERMISSION_GRANTED", true));
        assertEquals("Kindly grant all required permissions", ShadowToast.getTextOfLatestToast());
        // Allow asks through the activity, so the system hands the results to MainActivity.
        main.onRequestPermissionsResult(1001, Defines.permissions, results);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("IS_ALL_PERMISSION_GRANTED", true));
    }
}

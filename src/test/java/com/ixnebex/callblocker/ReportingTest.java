/*
 * Covers MainActivity's two report tabs: the Call report list with its category filters and Unlist
 * action, and the Report manually form. Each test gets fresh process state, a started WorkManager,
 * a mock server and the Room database. openTab builds MainActivity, taps a bottom-nav item and
 * returns the nav host view. Tests then seed rows, tap through the UI and check the list, dialogs,
 * toast, stored rows and the JSON the server received.
 */
package com.ixnebex.callblocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.ixnebex.callblocker.database.dao.ReportedContactsDao;
import com.ixnebex.callblocker.database.helpers.ContactsDatabase;
import com.ixnebex.callblocker.database.model.Contacts;
import com.ixnebex.callblocker.database.model.ReportedContact;
import com.ixnebex.callblocker.ui.HomeFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** Call report tab and Report manually, inside MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class ReportingTest {

    private MockWebServer server;
    private MainActivity activity;
    private ContactsDatabase db;

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        TestSupport.startWorkManager();
        server = TestSupport.startServer();
        db = ContactsDatabase.getContactsDatabase(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * The activity is kept in a field so later checks can read its string resources; idle() lets
     * the tab's fragment transaction run.
     */
    private View openTab(int navId) {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(navId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(R.id.nav_host_fragment);
    }

    private static List<String> rows(View root) {
        // Idling first applies adapter updates and layout posted by the last click. Only laid-out
        // children are read, so the list reflects what is on screen.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = root.findViewById(R.id.call_block_recycler_view);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Each row becomes "name|number", for example "Sam|9000000001".
            rows.add(((TextView) row.findViewById(R.id.name_tv)).getText() + "|" + ((TextView) row.findViewById(R.id.contact_number_tv)).getText());
        }
        return rows;
    }

    private static String message(Dialog dialog) {
        // android.R.id.message is the text view an AlertDialog shows its message in.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void callReportListsEachCategoryAndUnlistMarksGenuine() throws Exception {
        ReportedContactsDao dao = db.reportedContactsDao();
        // One row per category, plus an unblocked Genuine row and a row with "-" everywhere. The
        // default Spam filter shows only Sam, and a "-" name is shown as "Unknown".
        dao.insert(new ReportedContact("Sam", "9000000001", true, "Likely Spam", "Finance"));
        dao.insert(new ReportedContact("-", "9000000002", true, "Likely Fraud", "Banking"));
        dao.insert(new ReportedContact("Rob", "9000000003", true, "Likely Robocall", "-"));
        dao.insert(new ReportedContact("Gen", "9000000004", false, "Likely Genuine", "-"));
        dao.insert(new ReportedContact("Pal", "9000000005", false, "-", "-"));
        server.enqueue(new MockResponse().setBody("{\"status\":\"success\"}"));

        View tab = openTab(R.id.call_block_nav_iv);
        assertEquals(Arrays.asList("Sam|9000000001"), rows(tab));
        tab.findViewById(R.id.fraud_call_block_linear).performClick();
        assertEquals(Arrays.asList("Unknown|9000000002"), rows(tab));
        tab.findViewById(R.id.robocall_call_block_linear).performClick();
        assertEquals(Arrays.asList("Rob|9000000003"), rows(tab));

        RecyclerView list = tab.findViewById(R.id.call_block_recycler_view);
        // Unlisting Rob removes the row from the adapter at once. It also rewrites the stored row
        // as Likely Genuine and unblocked, and sends /mark-genuine.
        list.getChildAt(0).findViewById(R.id.unlist_calltype_linear).performClick();
        assertEquals(0, list.getAdapter().getItemCount());
        ReportedContact row = dao.getContactByNumber("9000000003");
        assertEquals("Likely Genuine", row.getCategory());
        assertFalse(row.getIsBlocked());

        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/mark-genuine", request.getPath());
        JSONObject body = new JSONObject(request.getBody().readUtf8());
        assertEquals("9000000003", body.getString("number"));
        assertEquals("Rob", body.getString("name"));
        assertEquals(TestSupport.DEVICE_ID, body.getString("deviceId"));
        // Tapping the Robocall filter again finds nothing, because the row's stored category
        // changed.
        tab.findViewById(R.id.robocall_call_block_linear).performClick();
        assertTrue(rows(tab).isEmpty());
    }

    @Test
    public void reportManuallyValidatesInOrder() throws Exception {
        View form = openTab(R.id.block_manually_nav_iv);
        EditText number = form.findViewById(R.id.add_number_et);
        // Each case gives the number text, the spinner position and the expected message. The
        // order shows the empty-number check comes before the call-type check, which comes before
        // validity; "12345" with a type chosen fails as not a valid number.
        String[][] cases = {{"", "0", "Please enter a number."}, {"12345", "0", "Please select call-type."},
                {"12345", "1", "Please enter a valid number."}};
        for (String[] c : cases) {
            number.setText(c[0]);
            ((Spinner) form.findViewById(R.id.call_type_spinner)).setSelection(Integer.parseInt(c[1]));
            shadowOf(Looper.getMainLooper()).idle();
            form.findViewById(R.id.block_btn).performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals(c[2], message(dialog));
            // Dismissing each dialog and checking it closed makes sure the next getLatestDialog is
            // the new one.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(dialog.isShowing());
        }
        // None of the three attempts stored a row or reached the server.
        assertNull(db.reportedContactsDao().getContactByLastTenDigits("12345"));
        assertEquals(0, server.getRequestCount());
    }

    private void fill(View form, String number, String name) {
        ((EditText) form.findViewById(R.id.add_number_et)).setText(number);
        ((EditText) form.findViewById(R.id.add_name_et)).setText(name);
        ((Spinner) form.findViewById(R.id.call_type_spinner)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertCleared(View form) {
        assertEquals("", ((EditText) form.findViewById(R.id.add_number_et)).getText().toString());
        assertEquals("", ((EditText) form.findViewById(R.id.add_name_et)).getText().toString());
        // A cleared form shows the placeholder entry selected again.
        assertEquals("Type of call", ((Spinner) form.findViewById(R.id.call_type_spinner)).getSelectedItem());
    }

    private JSONObject takeBlockRequest() throws Exception {
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/block-number", request.getPath());
        return new JSONObject(request.getBody().readUtf8());
    }

    @Test
    public void reportManuallyStoresSendsAndClearsFormAndCancelClears() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"status\":\"success\"}"));
        View form = openTab(R.id.block_manually_nav_iv);
        // The space in "98765 43210" is dropped: the row is found by "9876543210" and the same ten
        // digits are sent.
        fill(form, "98765 43210", "Bob");
        form.findViewById(R.id.block_btn).performClick();

        // Success is announced with the blocked_successfully_msg string as a toast.
        assertEquals(activity.getString(R.string.blocked_successfully_msg), ShadowToast.getTextOfLatestToast());
        ReportedContact row = db.reportedContactsDao().getContactByLastTenDigits("9876543210");
        assertEquals("Likely Spam", row.getCategory());
        assertEquals("Bob", row.getContactName());
        assertTrue(row.getIsBlocked());
        assertCleared(form);
        JSONObject body = takeBlockRequest();
        assertEquals("9876543210", body.getString("number"));
        assertEquals("Spam", body.getString("callType"));
        assertEquals("Bob", body.getString("name"));
        assertEquals(TestSupport.DEVICE_ID, body.getString("deviceId"));

        // Cancel on a filled form clears it and stores nothing.
        fill(form, "9123456789", "Eve");
        form.findViewById(R.id.cancel_btn).performClick();
        assertCleared(form);
        assertNull(db.reportedContactsDao().getContactByLastTenDigits("9123456789"));
    }

    @Test
    public void reportManuallyAsksBeforeReportingAStoredContact() throws Exception {
        // The saved contact "+919876543210" shares its last ten digits with the number typed,
        // which triggers the confirm dialog.
        db.contactsDao().insert(new Contacts("Alice", "+919876543210"));
        server.enqueue(new MockResponse().setBody("{\"status\":\"success\"}"));
        View form = openTab(R.id.block_manually_nav_iv);

        // The name is left empty; after confirming, the stored row and the request both carry the
        // contact's name "Alice".
        fill(form, "9876543210", "");
        form.findViewById(R.id.block_btn).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Confirm to report anyway?", message(dialog));
        // Declining the confirmation stores nothing.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(db.reportedContactsDao().getContactByLastTenDigits("9876543210"));

        form.findViewById(R.id.block_btn).performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ReportedContact row = db.reportedContactsDao().getContactByLastTenDigits("9876543210");
        assertEquals("Likely Spam", row.getCategory());
        assertEquals("Alice", row.getContactName());
        assertCleared(form);
        JSONObject body = takeBlockRequest();
        assertEquals("Alice", body.getString("name"));
        // Exactly one request means the declined attempt sent nothing.
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void aSecondUnlistTapDuringTheRemovalIsIgnored() throws Exception {
        db.reportedContactsDao().insert(new ReportedContact("Sam", "9000000001", true, "Likely Spam", "-"));
        db.reportedContactsDao().insert(new ReportedContact("Ann", "9000000002", true, "Likely Spam", "-"));
        // Only one reply is queued, matching a single Unlist action.
        server.enqueue(new MockResponse().setBody("{\"status\":\"success\"}"));
        View tab = openTab(R.id.call_block_nav_iv);
        rows(tab);
        View unlist = ((RecyclerView) tab.findViewById(R.id.call_block_recycler_view)).getChildAt(0).findViewById(R.id.unlist_calltype_linear);
        unlist.performClick();
        // The second tap lands on the same row view while its removal is in progress. One row
        // remaining and Ann still blocked show the tap did nothing, not even to the row moving
        // into its place.
        unlist.performClick();
        assertEquals(1, ((RecyclerView) tab.findViewById(R.id.call_block_recycler_view)).getAdapter().getItemCount());
        assertTrue(db.reportedContactsDao().getContactByNumber("9000000002").getIsBlocked());
    }

    @Test
    public void reportTabsSurviveTheActivityBeingReCreated() {
        // Runs once per report tab: open it, recreate the activity, then check the nav host holds
        // a HomeFragment.
        for (int nav : new int[]{R.id.call_block_nav_iv, R.id.block_manually_nav_iv}) {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            controller.get().findViewById(nav).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            controller.recreate();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(controller.get().getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment) instanceof HomeFragment);
        }
    }
}

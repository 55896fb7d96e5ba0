/*
 * Drives the report form in its two hosts, ReportActivity and the ReportBottomSheetService
 * overlay, and checks Block and Cancel in each. Every test starts from fresh process state with a
 * mock server that has one success reply queued. Outcomes are read back two ways: from the Room
 * row looked up by the last ten digits, and from the request the server recorded. reportActivity
 * and reportOverlay open the form; sheet finds the overlay's form among the views in the
 * WindowManager and returns null once it has been removed.
 */
package com.ixnebex.callblocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;

import com.ixnebex.callblocker.database.helpers.ContactsDatabase;
import com.ixnebex.callblocker.database.model.ReportedContact;
import com.ixnebex.callblocker.services.CallBackgroundService;
import com.ixnebex.callblocker.services.ReportBottomSheetService;
import com.ixnebex.callblocker.ui.ReportActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** ReportActivity and ReportBottomSheetService: the report form, Block and Cancel. */
@RunWith(RobolectricTestRunner.class)
public class ReportOverlayTest {

    /**
     * Written with country code and spaces. The tests expect the stored row under its last ten
     * digits, "9876543210", and the sent number as every digit, "919876543210".
     */
    private static final String NUMBER = "+91 98765 43210";
    private final Application app = RuntimeEnvironment.getApplication();
    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        server = TestSupport.startServer();
        // A single reply is queued because each test expects at most one /block-number call.
        server.enqueue(new MockResponse().setBody("{\"status\":\"success\"}"));
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void activityBlocksOnlyAfterCategoryThenStoresAndSends() throws Exception {
        ReportActivity activity = reportActivity();
        View block = activity.findViewById(R.id.block_btn);
        // Block starts disabled until a category is chosen; it is clicked anyway to prove the
        // click stores nothing and leaves the activity open.
        assertFalse(block.isEnabled());
        block.performClick();
        assertNull(reported());
        assertFalse(activity.isFinishing());

        // A category and then a subcategory must both be tapped before Block acts.
        activity.findViewById(R.id.spam_category_btn).performClick();
        activity.findViewById(R.id.spam_real_estate_btn).performClick();
        block.performClick();
        ReportedContact row = reported();
        // The stored category is the long form "Likely Spam", while the activity sends the short
        // "Spam" as callType.
        assertEquals("Likely Spam", row.getCategory());
        assertEquals("Real Estate", row.getSubCategory());
        assertTrue(row.getIsBlocked());
        // The activity finishes right after blocking; the request is checked afterwards because it
        // is sent asynchronously.
        assertTrue(activity.isFinishing());
        String sent = blockRequest();
        assertTrue(sent, sent.contains("\"callType\":\"Spam\"") && sent.contains("\"subType\":\"Real Estate\"")
                && sent.contains("\"number\":\"919876543210\"") && sent.contains("\"deviceId\":\"" + TestSupport.DEVICE_ID + "\""));
    }

    @Test
    public void activityCancelFinishesWithoutStoring() throws Exception {
        ReportActivity activity = reportActivity();
        activity.findViewById(R.id.fraud_category_btn).performClick();
        activity.findViewById(R.id.cancel_btn).performClick();
        assertTrue(activity.isFinishing());
        assertNull(reported());
        // takeRequest returns null when nothing arrives within 200 ms, so this proves Cancel sent
        // no request.
        assertNull(server.takeRequest(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void overlayBlocksOnlyAfterCategoryThenStoresSendsAndCloses() throws Exception {
        ReportBottomSheetService service = reportOverlay();
        View sheet = sheet(service);
        View block = sheet.findViewById(R.id.block_btn);
        assertFalse(block.isEnabled());
        block.performClick();
        assertNull(reported());

        sheet.findViewById(R.id.spam_category_btn).performClick();
        sheet.findViewById(R.id.spam_education_btn).performClick();
        block.performClick();
        ReportedContact row = reported();
        assertEquals("Likely Spam", row.getCategory());
        assertEquals("Education", row.getSubCategory());
        assertTrue(row.getIsBlocked());
        // The form being gone from the WindowManager shows the overlay closed itself after Block.
        assertNull(sheet(service));
        String sent = blockRequest();
        // Unlike the activity, the overlay sends the long category "Likely Spam" as callType, and
        // it sends the caller name passed in CALLER_IDENTITY.
        assertTrue(sent, sent.contains("\"callType\":\"Likely Spam\"") && sent.contains("\"subType\":\"Education\"")
                && sent.contains("\"number\":\"919876543210\"") && sent.contains("\"name\":\"Ravi\""));
    }

    @Test
    public void overlayCancelClosesWithoutStoring() throws Exception {
        ReportBottomSheetService service = reportOverlay();
        sheet(service).findViewById(R.id.robocall_category_btn).performClick();
        sheet(service).findViewById(R.id.cancel_btn).performClick();
        assertNull(sheet(service));
        assertNull(reported());
        assertNull(server.takeRequest(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void overlayWithoutNumberIgnoresBlockAndOpensAgainAfterCancel() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        // First start carries a device id but no INCOMING_NUMBER, so a chosen category and a Block
        // click must store nothing.
        ServiceController<ReportBottomSheetService> controller = Robolectric.buildService(ReportBottomSheetService.class,
                new Intent(app, ReportBottomSheetService.class).putExtra("DEVICE_ID", TestSupport.DEVICE_ID));
        ReportBottomSheetService service = controller.create().startCommand(0, 1).get();
        sheet(service).findViewById(R.id.spam_category_btn).performClick();
        sheet(service).findViewById(R.id.block_btn).performClick();
        assertNull(reported());
        sheet(service).findViewById(R.id.cancel_btn).performClick();
        assertNull(sheet(service));
        // The same service gets a second start command, now with a number; the form must be added
        // again after Cancel removed the first one.
        controller.withIntent(new Intent(app, ReportBottomSheetService.class).putExtra("INCOMING_NUMBER", NUMBER)
                .putExtra("DEVICE_ID", TestSupport.DEVICE_ID)).startCommand(0, 2);
        assertNotNull(sheet(service).findViewById(R.id.spam_category_btn));
    }

    /**
     * ReportActivity as ReportBroadcastReceiver starts it, after a ringing call has given the app
     * its device id (PhoneCallListener sets it) and the caller ID work has been handed to Android.
     */
    private ReportActivity reportActivity() throws Exception {
        TestSupport.startWorkManager();
        // The call service is created before the ringing broadcast is sent.
        Robolectric.buildService(CallBackgroundService.class).create();
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, NUMBER));
        // Polls until the app records a started service, so the ringing broadcast has been handled
        // before the activity opens.
        TestSupport.waitUntil(() -> shadowOf(app).getNextStartedService() != null);
        Intent intent = new Intent(app, ReportActivity.class)
                .putExtra("CONTACT_NAME", "Ravi")
                .putExtra("CONTACT_NUMBER", NUMBER)
                .putExtra("shouldExecuteMethod", true);
        return Robolectric.buildActivity(ReportActivity.class, intent).setup().get();
    }

    private ReportBottomSheetService reportOverlay() {
        // Overlay permission is granted so the service can add its form to the WindowManager.
        ShadowSettings.setCanDrawOverlays(true);
        Intent intent = new Intent(app, ReportBottomSheetService.class)
                .putExtra("INCOMING_NUMBER", NUMBER)
                .putExtra("CALLER_IDENTITY", "Ravi")
                .putExtra("DEVICE_ID", TestSupport.DEVICE_ID);
        ReportBottomSheetService service = Robolectric.buildService(ReportBottomSheetService.class, intent)
                .create().startCommand(0, 1).get();
        // Runs main-thread work posted during startCommand, so the form is attached before a test
        // looks for it.
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /** The report form added to the WindowManager, or null. */
    private static View sheet(Context service) {
        WindowManager wm = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        // Robolectric's window manager keeps every added view; the one holding a block_btn is
        // taken as the report form.
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().stream()
                .filter(v -> v.findViewById(R.id.block_btn) != null).findFirst().orElse(null);
    }

    private ReportedContact reported() {
        // Rows are looked up by the last ten digits, the part both hosts are expected to store by.
        return ContactsDatabase.getContactsDatabase(app).reportedContactsDao().getContactByLastTenDigits("9876543210");
    }

    private String blockRequest() throws InterruptedException {
        // Waits up to five seconds because the send is asynchronous; when nothing arrives the
        // request is null and the next line fails the test.
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/block-number", request.getPath());
        return request.getBody().readUtf8();
    }
}

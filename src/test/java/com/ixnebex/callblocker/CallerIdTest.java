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
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.ixnebex.callblocker.database.helpers.ContactsDatabase;
import com.ixnebex.callblocker.database.model.Contacts;
import com.ixnebex.callblocker.database.model.ReportedContact;
import com.ixnebex.callblocker.services.CallBackgroundService;
import com.ixnebex.callblocker.services.CallerIdPopupService;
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

import java.time.Duration;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** Caller ID card, its status branches, and the post-call card, from the phone-state broadcast on. */
@RunWith(RobolectricTestRunner.class)
public class CallerIdTest {

    private static final String NUMBER = "+91 98765 43210";
    private final Application app = RuntimeEnvironment.getApplication();
    private final Queue<String> requests = new ConcurrentLinkedQueue<>();
    private MockWebServer server;
    private volatile String statusAnswer;
    private volatile String operatorAnswer = "{\"data\":null}";
    /** Holds back the number-status answers until counted down. */
    private volatile CountDownLatch statusGate = new CountDownLatch(0);
    private ServiceController<CallerIdPopupService> popup;

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        TestSupport.startWorkManager();
        ShadowSettings.setCanDrawOverlays(true);
        server = TestSupport.startServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                String path = request.getPath();
                if (path.endsWith("/number-status")) {
                    statusGate.await(30, TimeUnit.SECONDS);
                }
                requests.add(path + " " + request.getBody().readUtf8());
                return new MockResponse().setBody(path.endsWith("/number-status") ? statusAnswer
                        : path.endsWith("/operator-mapping") ? operatorAnswer : "{\"status\":\"success\"}");
            }
        });
        Robolectric.buildService(CallBackgroundService.class).create();
    }

    @After
    public void tearDown() throws Exception {
        statusGate.countDown();
        server.shutdown();
    }

    @Test
    public void localReportedRowShowsItsVerdictUntilOffhook() throws Exception {
        db().reportedContactsDao().insert(new ReportedContact("X", "9876543210", true, "Likely Fraud", "-"));
        ring(() -> true);
        View card = card(R.id.likely_fraud_tv);
        TextView status = card.findViewById(R.id.number_status_tv);
        assertEquals("Likely Fraud", status.getText().toString());
        assertTrue(status.isSelected());
        assertEquals(NUMBER, text(card, R.id.caller_identity_tv));
        assertEquals(View.GONE, card.findViewById(R.id.likely_fraud_tv).getVisibility());
        assertTrue(requests.isEmpty());
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        assertNull(card(R.id.likely_fraud_tv));
    }

    @Test
    public void phoneContactShowsItsNameAndCloseRemovesCard() throws Exception {
        db().reportedContactsDao().insert(new ReportedContact("Asha", "+919876543210", false, "-", "-"));
        db().contactsDao().insert(new Contacts("Ravi Kumar", "098765 43210"));
        ring(() -> true);
        View card = card(R.id.likely_fraud_tv);
        TextView status = card.findViewById(R.id.number_status_tv);
        assertEquals("Ravi Kumar", status.getText().toString());
        assertFalse(status.isSelected());
        assertEquals("R", text(card, R.id.initial_name_tv));
        assertEquals(View.VISIBLE, card.findViewById(R.id.initial_name_tv).getVisibility());
        card.findViewById(R.id.close_btn_iv).performClick();
        assertNull(card(R.id.likely_fraud_tv));
    }

    @Test
    public void serverVerdictShowsChipsOfReportedCategories() throws Exception {
        statusAnswer = "{\"category\":\"Likely Robocall\",\"name\":\"Telemarketer\",\"categories\":{\"Fraud\":{\"status\":\"Fraud\",\"count\":\"2\"}}}";
        ring(() -> count("/number-status") == 2);
        View card = card(R.id.likely_fraud_tv);
        TextView status = card.findViewById(R.id.number_status_tv);
        assertEquals("Likely Robocall", status.getText().toString());
        assertTrue(status.isSelected());
        assertEquals(View.VISIBLE, card.findViewById(R.id.likely_fraud_tv).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.likely_spam_tv).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.likely_robocall_tv).getVisibility());
        assertTrue(requests.peek(), requests.peek().contains("\"deviceId\":\"" + TestSupport.DEVICE_ID + "\""));
        assertTrue(requests.peek(), requests.peek().contains("\"number\":\"919876543210\""));
    }

    @Test
    public void unreadableOperatorAnswerKeepsSpamAndEveryReportedCategoryShowsItsChip() throws Exception {
        statusAnswer = "{\"category\":\"Likely Spam\",\"name\":\"-\",\"categories\":"
                + "{\"Fraud\":{\"status\":\"Fraud\",\"count\":\"2\"},\"Robocall\":{\"status\":\"Spam\",\"count\":\"1\"}}}";
        operatorAnswer = "<html>busy</html>";
        ring(() -> count("/operator-mapping") == 2);
        View card = card(R.id.likely_fraud_tv);
        assertEquals("Likely Spam", text(card, R.id.number_status_tv));
        assertEquals(View.VISIBLE, card.findViewById(R.id.likely_fraud_tv).getVisibility());
        assertEquals(View.VISIBLE, card.findViewById(R.id.likely_robocall_tv).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.likely_spam_tv).getVisibility());
    }

    @Test
    public void callEndedDuringLookupShowsPostCallCardInsteadOfCallerIdCard() throws Exception {
        statusAnswer = "{\"category\":\"Likely Fraud\",\"name\":\"-\"}";
        statusGate = new CountDownLatch(1);
        ring(() -> true);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        statusGate.countDown();
        int[] rounds = {0};
        settle(() -> count("/number-status") == 1 && ++rounds[0] == 10); // the answer arrives
        assertNull(card(R.id.likely_fraud_tv));
        assertNotNull(card(R.id.unlist_linear_layout));
    }

    @Test
    public void serviceStartedWithoutNumberIsDestroyedCleanly() {
        Robolectric.buildService(CallerIdPopupService.class, new Intent(app, CallerIdPopupService.class))
                .create().startCommand(0, 1).destroy();
    }

    @Test
    public void spamVerdictWithOperatorMappingBecomesUnknownAndSavesNumber() throws Exception {
        statusAnswer = "{\"category\":\"Likely Spam\",\"name\":\"-\"}";
        operatorAnswer = "{\"data\":{\"circleId\":5,\"operatorId\":2,\"productCode\":\"MR\",\"productType\":\"Prepaid\"}}";
        ring(() -> count("/save-number") == 2 && "-".equals(text(card(R.id.likely_fraud_tv), R.id.number_status_tv)));
        assertFalse(card(R.id.likely_fraud_tv).findViewById(R.id.number_status_tv).isSelected());
        assertTrue(find("/operator-mapping").contains("\"serviceNumber\":\"9876543210\""));
        String save = find("/save-number");
        assertTrue(save, save.contains("\"number\":\"9876543210\"") && save.contains("\"operatorId\":\"2\"")
                && save.contains("\"circleId\":\"5\"") && save.contains("\"productType\":\"Prepaid\""));
    }

    @Test
    public void spamVerdictWithoutOperatorMappingStaysSpam() throws Exception {
        statusAnswer = "{\"category\":\"Likely Spam\",\"name\":\"-\"}";
        ring(() -> count("/operator-mapping") == 2);
        View card = card(R.id.likely_fraud_tv);
        assertEquals("Likely Spam", text(card, R.id.number_status_tv));
        assertTrue(card.findViewById(R.id.number_status_tv).isSelected());
        assertEquals(0, count("/save-number"));
    }

    @Test
    public void postCallUnlistMarksFlaggedNumberGenuine() throws Exception {
        db().reportedContactsDao().insert(new ReportedContact("X", "9876543210", true, "Likely Spam", "Health"));
        ring(() -> true);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        assertNull(card(R.id.likely_fraud_tv));
        View card = card(R.id.unlist_linear_layout);
        assertEquals("Likely Spam", text(card, R.id.number_status_tv));
        assertEquals(View.GONE, card.findViewById(R.id.report_linear_layout).getVisibility());
        card.findViewById(R.id.unlist_linear_layout).performClick();
        ReportedContact row = db().reportedContactsDao().getContactByLastTenDigits("9876543210");
        assertEquals("Likely Genuine", row.getCategory());
        assertFalse(row.getIsBlocked());
        settle(() -> count("/mark-genuine") == 1);
        String genuine = find("/mark-genuine");
        assertTrue(genuine, genuine.contains("\"number\":\"919876543210\"") && genuine.contains("\"deviceId\":\"" + TestSupport.DEVICE_ID + "\""));
        assertTrue(shadowOf(popup.get()).isStoppedBySelf());
        assertNull(card(R.id.unlist_linear_layout));
    }

    @Test
    public void postCallReportOpensReportActivity() throws Exception {
        statusAnswer = "{\"category\":\"-\",\"name\":\"-\"}";
        ring(() -> count("/number-status") == 2);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        View card = card(R.id.report_linear_layout);
        assertEquals(View.GONE, card.findViewById(R.id.unlist_linear_layout).getVisibility());
        card.findViewById(R.id.report_linear_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent report = shadowOf(app).getNextStartedActivity();
        assertEquals(ReportActivity.class.getName(), report.getComponent().getClassName());
        assertEquals(NUMBER, report.getStringExtra("CONTACT_NUMBER"));
        assertNull(card(R.id.report_linear_layout));
    }

    @Test
    public void postCallCardClosesByCloseTapAndBack() throws Exception {
        db().reportedContactsDao().insert(new ReportedContact("X", "9876543210", false, "Likely Robocall", "-"));
        for (int way = 0; way < 3; way++) {
            ring(() -> true);
            phoneState(TelephonyManager.EXTRA_STATE_IDLE);
            View card = card(R.id.unlist_linear_layout);
            assertNotNull(card);
            if (way == 0) {
                card.findViewById(R.id.close_btn_iv).performClick();
            } else if (way == 1) {
                card.findViewById(R.id.root_container).performClick();
            } else {
                card.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                card.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            }
            assertNull("way " + way, card(R.id.unlist_linear_layout));
            assertTrue(shadowOf(popup.get()).isStoppedBySelf());
            popup.destroy();
        }
    }

    private ContactsDatabase db() {
        return ContactsDatabase.getContactsDatabase(app);
    }

    /**
     * Rings with NUMBER, starts the service the worker asked for as Android would, and waits for
     * its receivers and the given condition.
     */
    private void ring(BooleanSupplier done) throws Exception {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        Intent[] started = new Intent[1];
        TestSupport.waitUntil(() -> (started[0] = shadowOf(app).getNextStartedService()) != null);
        assertEquals(CallerIdPopupService.class.getName(), started[0].getComponent().getClassName());
        popup = Robolectric.buildService(CallerIdPopupService.class, started[0]).create().startCommand(0, 1);
        settle(() -> shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(w -> w.intentFilter.hasAction("post_caller_id_popup")) && done.getAsBoolean());
        int[] rounds = {0};
        settle(() -> ++rounds[0] == 10); // lets the last server answers arrive
    }

    /** Lets the clock run (layout passes) and background threads work until the condition holds. */
    private static void settle(BooleanSupplier condition) throws InterruptedException {
        TestSupport.waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.getAsBoolean();
        });
    }

    private void phoneState(String state) throws InterruptedException {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, NUMBER));
        settle(() -> true);
    }

    private long count(String path) {
        return requests.stream().filter(r -> r.startsWith(path + " ")).count();
    }

    private String find(String path) {
        return requests.stream().filter(r -> r.startsWith(path + " ")).findFirst().orElse("");
    }

    private static String text(View card, int id) {
        return card == null ? null : ((TextView) card.findViewById(id)).getText().toString();
    }

    /** The overlay window that holds a view with this id, or null. */
    private View card(int id) {
        WindowManager wm = (WindowManager) popup.get().getSystemService(Context.WINDOW_SERVICE);
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
        return views.stream().filter(v -> v.findViewById(id) != null).findFirst().orElse(null);
    }
}

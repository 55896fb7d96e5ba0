package com.ixnebex.callblocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ixnebex.callblocker.database.dao.ContactsDao;
import com.ixnebex.callblocker.database.dao.ReportedContactsDao;
import com.ixnebex.callblocker.database.helpers.ContactsDatabase;
import com.ixnebex.callblocker.database.model.Contacts;
import com.ixnebex.callblocker.database.model.ReportedContact;
import com.ixnebex.callblocker.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Utils' number helpers and report rules, and the reported/phone contact queries. */
@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {

    private Application app;
    private ReportedContactsDao reported;

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        app = RuntimeEnvironment.getApplication();
        reported = ContactsDatabase.getContactsDatabase(app).reportedContactsDao();
    }

    private static List<String> numbers(List<ReportedContact> rows) {
        List<String> numbers = new ArrayList<>();
        for (ReportedContact row : rows) {
            numbers.add(row.getContactNumber());
        }
        return numbers;
    }

    @Test
    public void numberHelpers() {
        assertEquals("+919876543210", Utils.removeBlankSpaces(" +91 98765\t43210\n"));
        assertEquals("919876543210", Utils.removeNonDigitChars("+91 (98765)-43210"));
        assertEquals("9876543210", Utils.getLastTenDigits("00919876543210"));
        assertEquals("9876543210", Utils.getLastTenDigits("9876543210"));
        assertEquals("12345", Utils.getLastTenDigits("12345"));
    }

    @Test
    public void reportStoresOnceAndAGenuineNumberCanBeReportedAgain() {
        assertTrue(Utils.updateDatabaseWithContact(app, "Bob", "+91 98765 43210", true, "Likely Fraud", "Banking"));
        assertEquals(app.getString(R.string.blocked_successfully_msg), ShadowToast.getTextOfLatestToast());
        ReportedContact row = reported.getContactByNumber("+919876543210");
        assertEquals("Bob", row.getContactName());
        assertEquals("Likely Fraud", row.getCategory());
        assertEquals("Banking", row.getSubCategory());
        assertTrue(row.getIsBlocked());

        assertFalse(Utils.updateDatabaseWithContact(app, "Other", "98765-43210", true, "Likely Spam", "-"));
        assertEquals(app.getString(R.string.this_number_already_blocked), ShadowToast.getTextOfLatestToast());
        assertEquals("Likely Fraud", reported.getContactByNumber("+919876543210").getCategory());
        assertNull(reported.getContactByNumber("98765-43210"));

        Utils.markAsLikelyGenuine(app, "Bob", "9876543210", false, "-", "-");
        assertTrue(Utils.updateDatabaseWithContact(app, "", "9876543210", true, "Likely Spam", "Finance"));
        row = reported.getContactByNumber("+919876543210");
        assertEquals("Likely Spam", row.getCategory());
        assertEquals("Bob", row.getContactName());
        assertTrue(row.getIsBlocked());
    }

    @Test
    public void markAsLikelyGenuineCoversEveryRowOfTheNumberOrInsertsOne() {
        reported.insert(new ReportedContact("A", "+919876543210", true, "Likely Spam", "Finance"));
        reported.insert(new ReportedContact("B", "98765 43210", true, "Likely Fraud", "Banking"));
        reported.insert(new ReportedContact("C", "9876543211", true, "Likely Spam", "-"));

        Utils.markAsLikelyGenuine(app, "A", "098765-43210", false, "Spam", "-");
        for (String number : new String[]{"+919876543210", "98765 43210"}) {
            assertEquals("Likely Genuine", reported.getContactByNumber(number).getCategory());
            assertFalse(reported.getContactByNumber(number).getIsBlocked());
        }
        assertEquals("Likely Spam", reported.getContactByNumber("9876543211").getCategory());

        Utils.markAsLikelyGenuine(app, "New", "+91 91234 56789", false, "Spam", "-");
        ReportedContact inserted = reported.getContactByLastTenDigits("9123456789");
        assertEquals("Likely Genuine", inserted.getCategory());
        assertFalse(inserted.getIsBlocked());
        assertEquals("New", inserted.getContactName());
    }

    @Test
    public void lookupsAndCategoryLists() {
        reported.insert(new ReportedContact("A", "+91 98765-43210", true, "Likely Spam", "-"));
        reported.insert(new ReportedContact("B", "9123456789", true, "Likely Fraud", "-"));
        reported.insert(new ReportedContact("C", "9000000003", true, "Likely Robocall", "-"));
        reported.insert(new ReportedContact("D", "9000000004", true, "Likely Spam", "-"));
        reported.insert(new ReportedContact("E", "9000000005", false, "Likely Genuine", "-"));
        reported.insert(new ReportedContact("F", "9000000006", false, "-", "-"));

        assertEquals("B", reported.getContactByNumber("9123456789").getContactName());
        assertNull(reported.getContactByNumber("919123456789"));
        assertNull(reported.getContactByNumber("9876543210"));
        assertEquals("A", reported.getContactByLastTenDigits("9876543210").getContactName());
        assertEquals("B", reported.getContactByLastTenDigits("919123456789").getContactName());
        assertNull(reported.getContactByLastTenDigits("9876543219"));

        ContactsDao contacts = ContactsDatabase.getContactsDatabase(app).contactsDao();
        contacts.insert(new Contacts("Alice", "(+91) 98765 43210"));
        contacts.insert(new Contacts("Carol", "9123456789"));
        assertEquals("Alice", contacts.getPhoneContactByLastTenDigits("9876543210").getContactName());
        assertEquals("Carol", contacts.getPhoneContactByLastTenDigits("919123456789").getContactName());
        assertNull(contacts.getPhoneContactByNumber("919123456789"));
        assertEquals("Carol", contacts.getPhoneContactByNumber("9123456789").getContactName());

        assertEquals(Arrays.asList("+91 98765-43210", "9000000004"), numbers(reported.getSpamContacts()));
        assertEquals(Arrays.asList("9123456789"), numbers(reported.getFraudContacts()));
        assertEquals(Arrays.asList("9000000003"), numbers(reported.getRobocallContacts()));
    }
}

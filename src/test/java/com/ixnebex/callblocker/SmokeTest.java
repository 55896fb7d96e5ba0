package com.ixnebex.callblocker;

import static org.junit.Assert.assertEquals;

import com.ixnebex.callblocker.database.helpers.ContactsDatabase;
import com.ixnebex.callblocker.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void storesReport() throws Exception {
        TestSupport.newProcess();
        TestSupport.startWorkManager();
        Utils.updateDatabaseWithContactService(RuntimeEnvironment.getApplication(), "A", "+91 98765 43210", true, "Likely Spam", "-");
        assertEquals("Likely Spam", ContactsDatabase.getContactsDatabase(RuntimeEnvironment.getApplication()).reportedContactsDao().getContactByLastTenDigits("9876543210").getCategory());
    }
}

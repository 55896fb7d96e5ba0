package com.ixnebex.callblocker;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import androidx.startup.InitializationProvider;

import com.ixnebex.callblocker.database.helpers.ContactsDatabase;
import com.ixnebex.callblocker.utils.Constants;
import com.ixnebex.callblocker.utils.SharedPrefHandler;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockWebServer;

/**
 * What each test needs of the host: a fresh process's singletons, ANDROID_ID, the startup provider
 * that initialises WorkManager, a server double behind the URL settings, and time for background
 * threads.
 */
public final class TestSupport {

    public static final String DEVICE_ID = "test-device-1";

    private TestSupport() {
    }

    /**
     * Clears the app's process-wide state (database, preferences handler, device id) as a new
     * process would start, and gives the device its ANDROID_ID.
     */
    public static void newProcess() throws Exception {
        Field database = ContactsDatabase.class.getDeclaredField("contactsDatabase");
        database.setAccessible(true);
        if (database.get(null) != null) {
            ((ContactsDatabase) database.get(null)).close();
        }
        database.set(null, null);
        Field prefs = SharedPrefHandler.class.getDeclaredField("sharedPrefHandler");
        prefs.setAccessible(true);
        prefs.set(null, null);
        Constants.DEVICE_ID = null;
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
    }

    /**
     * Creates the manifest's androidx.startup provider as Android would at process start, which
     * initialises WorkManager.
     */
    public static void startWorkManager() throws Exception {
        Class<?> workManagerImpl = Class.forName("androidx.work.impl.WorkManagerImpl");
        for (String name : new String[]{"sDelegatedInstance", "sDefaultInstance"}) {
            Field field = workManagerImpl.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        Field initializer = Class.forName("androidx.startup.AppInitializer").getDeclaredField("sInstance");
        initializer.setAccessible(true);
        initializer.set(null, null);
        Robolectric.setupContentProvider(InitializationProvider.class, "com.ixnebex.callblocker.androidx-startup");
    }

    /**
     * A started server double; the app's server URL and the operator-mapping URL point at it
     * (operator requests arrive on path /operator-mapping).
     */
    public static MockWebServer startServer() throws Exception {
        MockWebServer server = new MockWebServer();
        server.start();
        System.setProperty("callblocker.api.url", server.url("/").toString());
        System.setProperty("callblocker.operator.url", server.url("/operator-mapping").toString());
        return server;
    }

    /**
     * Runs the main looper until the condition holds, letting background threads work between
     * turns; fails after five seconds.
     */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not reached in 5 s");
    }
}

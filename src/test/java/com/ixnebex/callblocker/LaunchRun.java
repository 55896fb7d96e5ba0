/*
 * Launches the launcher activity under Robolectric and follows it by hand. The launcher is
 * resolved through the package manager and built with its launcher intent. The main looper is then
 * pumped in real time so network replies can land, and the visible texts are printed. If a dialog
 * is showing, the run stops there. Otherwise the clock is pushed past the splash delay and
 * whichever activity was started next is built and printed the same way.
 */
package com.ixnebex.callblocker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.startup.InitializationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

/**
 * The README's start run, not a test: Robolectric plays Android, launches the manifest's launcher
 * activity, lets the splash timer run and prints the texts each screen shows. The server URLs come
 * from the callblocker.api.url and callblocker.operator.url system properties.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchRun {

    @Test
    public void launch() throws Exception {
        // The application gives both the package name for the provider authority and the package
        // manager used to resolve the launcher.
        android.content.Context context = RuntimeEnvironment.getApplication();
        // What a merged manifest's startup provider does on a device: WorkManager initialises.
        Robolectric.setupContentProvider(InitializationProvider.class, context.getPackageName() + ".androidx-startup");

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        // Only activities of this package that answer MAIN with the LAUNCHER category come back;
        // an empty list makes get(0) throw, so the run fails when the manifest declares no
        // launcher.
        List<ResolveInfo> entries = context.getPackageManager().queryIntentActivities(launcher, 0);
        String launcherName = entries.get(0).activityInfo.name;
        // The intent is pinned to the resolved class, so the activity receives the launcher intent
        // it would get from a home screen; setup() takes it through create, start and resume.
        Activity activity = Robolectric.buildActivity(Class.forName(launcherName).asSubclass(Activity.class),
                launcher.setClassName(context, launcherName)).setup().get();
        // The force-update answer comes over the network.
        for (int i = 0; i < 20; i++) {
            // The sleep gives the network thread real time to answer, and idle() then runs
            // whatever it posted to the main thread; twenty rounds of 100 ms allow about two
            // seconds in all.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        print(activity);
        // Robolectric keeps the most recently created dialog, or null when none was made; it is
        // printed only while still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            printTexts(dialog.getWindow().getDecorView());
            // With the dialog up the run ends here, so no next screen is looked for.
            return;
        }
        // Advances the looper's clock by five seconds, which runs delayed posts such as the splash
        // timer without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The intent the activity started, taken from Robolectric's record; null if nothing was
        // started, which makes the next line throw.
        Intent next = shadowOf(activity).getNextStartedActivity();
        // The next screen is built from the started intent's component class, so it gets exactly
        // the extras the splash passed.
        print(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get());
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        printTexts(activity.getWindow().getDecorView());
    }

    private static void printTexts(View view) {
        // isShown() is false when this view or any ancestor is not visible, so a hidden subtree is
        // skipped whole.
        if (!view.isShown()) {
            return;
        }
        // Any TextView subclass, buttons and edit fields included, is printed with three spaces of
        // indent; empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        // Children are visited depth first in their layout order, which fixes the print order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

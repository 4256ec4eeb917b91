/*
 * Resolves the app's launcher activity through the package manager and builds it under
 * Robolectric; launch() is also how ParentTest enters the app.
 */
package com.zendelor.childmanager;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start of the app here: the manifest's launcher activity, created under Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /** Creates the activity that the manifest's launcher intent resolves to. */
    public static Activity launch() throws Exception {
        // Returns null unless the manifest declares a launcher activity for this package.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.zendelor.childmanager");
        return Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName())
                .asSubclass(Activity.class), launcher).setup().get();
    }

    @Test
    public void launcherStartsLoginActivity() throws Exception {
        LoginActivity activity = (LoginActivity) launch();
        // The view pager gets its adapter during setup.
        assertNotNull(activity.viewPager.getAdapter());
    }
}

/*
 * Robolectric tests of how the update checkers open the store. The launcher's update dialog falls
 * back to the store's web page when no app handles the market link. The backend checker reports
 * that an update is needed and opens a download link carrying the origin and the current version.
 */
package com.privalix.mobilegamingonline.updatechecker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import com.privalix.mobilegamingonline.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest extends Phone {
    @Before
    public void forceUpdate() {
        // A required version above the app's own version code makes every launch show the update
        // dialog.
        setConfig("force_update_required", "true", "force_update_current_version_code", "2");
    }

    @Test
    public void storeFallsBackToTheWebPageWithoutAMarketApp() throws Exception {
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.privalix.mobilegamingonline"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Only this web intent resolves to an activity.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(web, browser);
        // With activity checking on, starting an intent that no activity resolves fails. The
        // market intent therefore fails, and the checker has to fall back to the web page.
        shadowOf(app()).checkActivities(true);
        Activity launcher = launchApp().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(launcher::isFinishing);
        assertEquals(web.getDataString(), shadowOf(launcher).getNextStartedActivity().getDataString());
    }

    @Test
    public void backendCheckerOpensTheDownloadUrlWithOriginAndVersion() {
        boolean[] updateNeeded = {false};
        UpdateChecker checker = new BackendUpdateChecker();
        // The checker is used directly, so its context and listener are set by hand before check.
        checker.mContext = app();
        checker.mOnUpdateCheckListener = new UpdateChecker.OnUpdateCheckListener() {
            public void onUpdateNeeded() {
                updateNeeded[0] = true;
            }

            public void onUpToDate() {
            }
        };
        checker.check();
        checker.goToStore();
        assertEquals(true, updateNeeded[0]);
        // origin=googlePlay and fromVer=1, the app's version code, are appended to the backend's
        // download path.
        assertEquals("http://127.0.0.1:8377/download/app.apk?origin=googlePlay&fromVer=1", shadowOf(app()).getNextStartedActivity().getDataString());
    }
}

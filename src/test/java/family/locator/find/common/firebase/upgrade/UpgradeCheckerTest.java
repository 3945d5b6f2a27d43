/*
 * Checks the upgrade prompt MainActivity shows at start and the release log shown after an update.
 * startWith writes the upgrade config as JSON into the json_app_upgrade_config system property
 * before building MainActivity, and it is cleared after each test. A config whose version code is
 * above the app's own shows the dialog, a compulsory one closes the app when declined, and a lower
 * one shows nothing.
 */
package family.locator.find.common.firebase.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import family.locator.find.MainActivity;
import family.locator.find.R;
import family.locator.find.TestBackend;
import family.locator.find.util.PrefsHelper;

/** The upgrade config from remote config (a setting here) as MainActivity checks it at start. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeCheckerTest {
    @Rule
    public final TestBackend.Server server = new TestBackend.Server();

    @Before
    public void signIn() throws Exception {
        TestBackend.signInApp(RuntimeEnvironment.getApplication(), "ann", "Ann");
    }

    @After
    public void stop() {
        // System properties outlive the test, so the config is removed to keep the next test's
        // MainActivity from reading it.
        System.clearProperty("json_app_upgrade_config");
    }

    private MainActivity startWith(int versionCode, int compulsory) {
        // int_compulsory_upgrading is 1 for a compulsory upgrade and 0 otherwise; str_whatsnew
        // lists its items separated by semicolons.
        System.setProperty("json_app_upgrade_config", "{\"int_versioncode\":" + versionCode
                + ",\"str_versionname\":\"9.0\",\"str_whatsnew\":\"Faster;Smaller\",\"int_compulsory_upgrading\":" + compulsory + "}");
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static Dialog upgradeDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Only a showing dialog that has an update_now view counts; null means no upgrade
            // dialog is up.
            if (dialog.isShowing() && dialog.findViewById(R.id.update_now) != null) {
                return dialog;
            }
        }
        return null;
    }

    @Test
    public void newerVersionShowsTheDialog() {
        MainActivity main = startWith(5, 0);
        Dialog dialog = upgradeDialog();
        // Each semicolon item becomes a line ending in a newline, the last one too:
        // "Faster;Smaller" becomes "Faster\nSmaller\n".
        assertEquals("Faster\nSmaller\n", ((TextView) dialog.findViewById(R.id.whats_new)).getText().toString());
        // The version text includes str_versionname, 9.0.
        assertTrue(((TextView) dialog.findViewById(R.id.version_code)).getText().toString().contains("9.0"));
        dialog.findViewById(R.id.update_later).performClick();
        // The upgrade is not compulsory, so declining leaves MainActivity running.
        assertFalse(main.isFinishing());
    }

    @Test
    public void compulsoryUpgradeDeclinedClosesTheApp() {
        MainActivity main = startWith(5, 1);
        upgradeDialog().findViewById(R.id.update_later).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void olderVersionShowsNothing() {
        // Version code 0 is not newer, so even a compulsory config shows nothing.
        startWith(0, 1);
        assertNull(upgradeDialog());
    }

    @Test
    public void afterAnUpdateTheSummaryShowsTheReleaseLog() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Storing 0 as the recorded version makes the installed version count as new, as it would
        // right after an update.
        PrefsHelper.settingPrefs(app).edit().putInt("VersionChecker_current_version_code", 0).apply();
        UpgradeChecker.recordVersionChange(app); // the application's start after an update
        Robolectric.buildActivity(MainActivity.class).setup();
        String shown = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // The text comes from the last shown dialog that has a tvClearHistory view.
            if (dialog.findViewById(R.id.tvClearHistory) != null) {
                shown = ((TextView) dialog.findViewById(R.id.tvClearHistory)).getText().toString();
            }
        }
        try (InputStream in = app.getAssets().open("release.log")) {
            // The text must equal the release.log asset exactly, read as UTF-8.
            assertEquals(new String(in.readAllBytes(), StandardCharsets.UTF_8), shown);
        }
        // It must also have more than two lines, so an empty or one-line text would not pass.
        assertTrue(shown.split("\n").length > 2);
    }
}

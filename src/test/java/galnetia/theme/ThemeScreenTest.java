/*
 * Drives MainActivity under Robolectric against a local HttpServer that serves the catalog field
 * at the host, port and path of catalog_url. Each test starts the activity and pumps the main
 * looper until the background load has posted its results. It then checks views, started intents,
 * dialogs and default preferences. Because the catalog field can change mid-test and the server
 * can be stopped, a single test can cover a good load, a bad body and an unreachable server. The
 * launcher counts as installed only after installLauncher registers it with the shadow package
 * manager.
 */
package galnetia.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ThemeScreenTest {
    /**
     * The launcher package named in CATALOG; apply checks whether it is installed.
     */
    private static final String LAUNCHER = "com.example.launcher";
    /**
     * Two themes, so the list is expected to hold two rows, with Forest at position 1.
     */
    private static final String CATALOG = "{\"componentPackage\": \"" + LAUNCHER + "\","
            + " \"componentClass\": \"com.example.launcher.ApplyThemeActivity\", \"themes\": ["
            + "{\"name\": \"Neon\", \"packageName\": \"com.example.theme.neon\", \"urlThumb\": \"http://127.0.0.1:1/neon.webp\"},"
            + "{\"name\": \"Forest\", \"packageName\": \"com.example.theme.forest\", \"urlThumb\": \"http://127.0.0.1:1/forest.webp\"}]}";

    private final Context app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    /**
     * Volatile because the server's handler thread reads it while the test thread replaces it.
     */
    private volatile String catalog = CATALOG;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void serveCatalog() throws Exception {
        // Cleared so that a value from an earlier load cannot satisfy an assertion about this
        // test's load.
        WebHandler.COMPONENT_PACKAGE = null;
        WebHandler.COMPONENT_CLASS = null;
        URI address = URI.create(app.getString(R.string.catalog_url));
        // Binding to catalog_url's own host and port lets the app fetch from this server
        // unchanged; a backlog of 0 asks for the system default.
        server = HttpServer.create(new InetSocketAddress(address.getHost(), address.getPort()), 0);
        // Every request to that path gets status 200 and the current catalog, whatever its method.
        server.createContext(address.getPath(), exchange -> {
            byte[] body = catalog.getBytes(StandardCharsets.UTF_8);
            // The length is the byte count of the UTF-8 body, not its character count.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void start() {
        // setup() takes the activity through create, start, resume and visible; the tests then see
        // the catalog arrive without calling load themselves.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Runs the main looper until the condition holds: the catalog and the images load off it. */
    private void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 20 ms, about 10 seconds; the sleep gives the worker threads time,
        // and idle() runs what they posted to the paused main looper.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more after the loop, so a timeout fails here and not at a later, less clear
        // assertion.
        assertTrue(condition.getAsBoolean());
    }

    private void idleUntilListIs(int visibility) throws InterruptedException {
        idleUntil(() -> activity.findViewById(R.id.list).getVisibility() == visibility);
    }

    private void installLauncher() {
        PackageInfo info = new PackageInfo();
        info.packageName = LAUNCHER;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * Installing alone does not change the screen; the reload makes the activity check again, and
     * the wait ends when the button switches to the plain apply text.
     */
    private void reloadWithLauncher() throws InterruptedException {
        installLauncher();
        activity.load();
        idleUntil(() -> buttonText().equals(app.getString(R.string.btn_apply_this_theme)));
    }

    private String buttonText() {
        return ((Button) activity.findViewById(R.id.btn_apply_text)).getText().toString();
    }

    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * Idling after the click runs whatever the button posted to the main looper before the caller
     * asserts.
     */
    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    @Test
    public void launcherOpensTheThemeScreen() {
        start();
        assertFalse(activity.isFinishing());
        // Five slideshow pages; the list and top layout each take 0.32 of the screen width,
        // truncated, so a 1000 px screen gives 320.
        assertEquals(5, ((ViewPager) activity.findViewById(R.id.pager)).getAdapter().getCount());
        int column = (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.32f);
        assertEquals(column, activity.findViewById(R.id.list).getLayoutParams().width);
        assertEquals(column, activity.findViewById(R.id.top_layout).getLayoutParams().width);
    }

    @Test
    public void catalogListsThemesAndTheApplyButtonFollowsTheLauncher() throws Exception {
        start();
        idleUntilListIs(View.VISIBLE);
        ListView list = activity.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Forest", ((TextView) row.findViewById(R.id.text_name)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.shadow).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.top_layout).getVisibility());
        // With no launcher installed, the button shows the ad variant of the apply text.
        assertEquals(app.getString(R.string.btn_apply_this_theme_ad), buttonText());
        reloadWithLauncher();
        // Loading again with the launcher installed opens no dialog.
        assertNull(latestDialog());
    }

    @Test
    public void emptyOrFailedCatalogHidesTheList() throws Exception {
        start();
        idleUntilListIs(View.VISIBLE);
        // Three failures in turn: CATALOG with its themes array emptied (the greedy regex spans
        // from the first "[" to the last "]"), a non-JSON body, and a stopped server; each must
        // hide the list, shadow and top layout.
        for (String failing : new String[]{CATALOG.replaceAll("\\[.*]", "[]"), "<html>", null}) {
            if (failing == null)
                server.stop(0);
            else
                catalog = failing;
            activity.load();
            idleUntilListIs(View.GONE);
            assertEquals(View.GONE, activity.findViewById(R.id.shadow).getVisibility());
            assertEquals(View.GONE, activity.findViewById(R.id.top_layout).getVisibility());
            // The list is made visible again between cases, so the next wait for GONE sees a real
            // change; the stopped server is last and is not restored.
            if (failing != null) {
                catalog = CATALOG;
                activity.load();
                idleUntilListIs(View.VISIBLE);
            }
        }
    }

    @Test
    public void tappingARowOpensThatThemeInTheMarket() throws Exception {
        start();
        idleUntilListIs(View.VISIBLE);
        ListView list = activity.findViewById(R.id.list);
        // Waits for both rows to be laid out before the click.
        idleUntil(() -> list.getChildCount() == 2);
        shadowOf(list).performItemClick(1);
        // Row 1 is Forest, so its package goes into the market link.
        assertEquals("market://details?id=com.example.theme.forest", nextStarted().getDataString());
    }

    @Test
    public void applyStartsTheLauncherWithThisTheme() throws Exception {
        // Installed before start, so the first load already sees the launcher.
        installLauncher();
        start();
        idleUntilListIs(View.VISIBLE);
        activity.findViewById(R.id.btn_apply_text).performClick();
        Intent intent = nextStarted();
        assertEquals(LAUNCHER, intent.getComponent().getPackageName());
        assertEquals("com.example.launcher.ApplyThemeActivity", intent.getComponent().getClassName());
        // The launcher receives this app's own id as "package"; applying also stores _apply_time
        // and finishes the activity.
        assertEquals(BuildConfig.APPLICATION_ID, intent.getStringExtra("package"));
        assertTrue(prefs().getLong("_apply_time", 0) > 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void applyWithoutTheLauncherOffersToInstallIt() throws Exception {
        start();
        idleUntilListIs(View.VISIBLE);
        activity.findViewById(R.id.btn_apply_text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = latestDialog();
        assertEquals(app.getString(R.string.title_dialog_nolauncher), title(dialog));
        // The positive button opens the launcher's market page and leaves the activity open.
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=" + LAUNCHER, nextStarted().getDataString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void applyBeforeTheCatalogLoadsShowsErrorOrNoNetworkAndRetries() throws Exception {
        // An unparsable catalog leaves the COMPONENT fields null, so the first click shows the
        // error dialog.
        catalog = "<html>";
        start();
        activity.findViewById(R.id.btn_apply_text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog error = latestDialog();
        assertEquals(app.getString(R.string.title_dialog_error), title(error));

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network the second click shows the no-internet dialog instead and starts
        // nothing.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity.findViewById(R.id.btn_apply_text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.title_dialog_nointernet), title(latestDialog()));
        assertNull(nextStarted());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        catalog = CATALOG;
        // With network and catalog restored, the first error dialog's positive button retries the
        // load, which now sets the launcher package.
        click(error, AlertDialog.BUTTON_POSITIVE);
        idleUntilListIs(View.VISIBLE);
        assertEquals(LAUNCHER, WebHandler.COMPONENT_PACKAGE);
    }

    @Test
    public void slideshowTurnsEveryTwoSecondsAndStopsWhilePaused() {
        start();
        ViewPager pager = activity.findViewById(R.id.pager);
        // One page every 2 seconds, wrapping from page 4 back to 0 after five steps.
        for (int page : new int[]{1, 2, 3, 4, 0}) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertEquals(page, pager.getCurrentItem());
        }
        controller.pause();
        // Paused for 6 seconds, three periods, the pager does not move; after resume the next 2
        // seconds move it to page 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(0, pager.getCurrentItem());
        controller.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void tappingAPageOpensItFullScreenUntilTappedOrBack() {
        start();
        ViewPager pager = activity.findViewById(R.id.pager);
        View full = activity.findViewById(R.id.screen_full);
        View content = activity.findViewById(R.id.theme_content);
        // The same round is run twice, closing once by tapping the full view and once with back.
        for (Runnable close : new Runnable[]{full::performClick, activity::onBackPressed}) {
            pager.getChildAt(0).performClick();
            assertEquals(View.VISIBLE, full.getVisibility());
            ImageView image = activity.findViewById(R.id.image_full);
            assertEquals(View.VISIBLE, image.getVisibility());
            assertEquals(pager.getWidth(), image.getLayoutParams().width);
            // After 2.5 seconds the content is hidden and the pager is still on page 0, so the
            // slideshow does not turn while the full view is open.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
            assertEquals(View.INVISIBLE, content.getVisibility());
            assertEquals(0, pager.getCurrentItem());

            close.run();
            assertEquals(View.VISIBLE, content.getVisibility());
            // Back while the full view is open closes it after the 1.5 second wait instead of
            // finishing the activity.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
            assertEquals(View.GONE, full.getVisibility());
            assertFalse(activity.isFinishing());
        }
        // The slideshow runs again, and back with no full view finishes the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, pager.getCurrentItem());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void coverIsDrawnThroughTheBlurAtAThirdOfItsSize() throws Exception {
        start();
        ImageView background = activity.findViewById(R.id.background_blur);
        idleUntil(() -> background.getDrawable() != null);
        Bitmap cover = BitmapFactory.decodeStream(app.getAssets().open("preview/cover.webp"));
        Bitmap blurred = ((BitmapDrawable) background.getDrawable()).getBitmap();
        // Each side is 0.33 of the cover's, rounded: a 300 px side gives 99.
        assertEquals(Math.round(cover.getWidth() * 0.33f), blurred.getWidth());
        assertEquals(Math.round(cover.getHeight() * 0.33f), blurred.getHeight());
        // the image library still owns the bitmap it hands in
        new BlurTransform(activity).transform(null, cover, cover.getWidth(), cover.getHeight());
        assertFalse(cover.isRecycled());
    }

    /**
     * Opens the more menu, calls its listener directly for the given item and returns the intent
     * that was started.
     */
    private Intent pickFromMoreMenu(int item) {
        activity.findViewById(R.id.btn_more).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        return nextStarted();
    }

    @Test
    public void moreMenuItemsOpenTheirPages() {
        start();
        assertEquals("market://details?id=" + BuildConfig.APPLICATION_ID, pickFromMoreMenu(R.id.menu_feedback).getDataString());
        // Feedback also counts a rating and stores its time.
        assertEquals(1, prefs().getInt("_rate_count", 0));
        assertTrue(prefs().getLong("_rate_time", 0) > 0);

        assertEquals("http://203.0.113.10/privacypolicy.txt", pickFromMoreMenu(R.id.menu_policy).getDataString());

        Intent uninstall = pickFromMoreMenu(R.id.menu_unistall);
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:" + BuildConfig.APPLICATION_ID, uninstall.getDataString());

        Intent share = pickFromMoreMenu(R.id.menu_share);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals(app.getString(R.string.share_using), share.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        // The chooser wraps the share intent, whose text must contain "Download now".
        Intent shared = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("Download now"));
    }

    private AlertDialog ratePromptAfterAnApply() throws InterruptedException {
        // A stored apply time makes the activity show the rate prompt when it starts; the helper
        // waits until a dialog appears.
        prefs().edit().putLong("_apply_time", System.currentTimeMillis()).commit();
        start();
        idleUntil(() -> latestDialog() != null);
        return latestDialog();
    }

    @Test
    public void ratePromptNamesTheAppAndWaitsTenMinutes() throws Exception {
        AlertDialog rate = ratePromptAfterAnApply();
        String name = app.getString(R.string.app_name);
        assertEquals(app.getString(R.string.title_dialog_rate, name), title(rate));
        assertEquals(app.getString(R.string.message_dialog_rate, name), shadowOf(rate).getMessage().toString());
        // The negative button closes the prompt without starting anything, and a reload with the
        // launcher opens no new dialog.
        click(rate, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(rate.isShowing());
        assertNull(nextStarted());
        reloadWithLauncher();
        assertSame(rate, latestDialog());
    }

    @Test
    public void rateRunsFeedbackAndHoldsThePromptBackAfterIt() throws Exception {
        AlertDialog rate = ratePromptAfterAnApply();
        // The positive button runs the same feedback as the menu item: the market page and a rate
        // count of 1.
        click(rate, AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=" + BuildConfig.APPLICATION_ID, nextStarted().getDataString());
        assertEquals(1, prefs().getInt("_rate_count", 0));
        // Even with show_time removed, a reload opens no new prompt once a rating is counted.
        prefs().edit().remove("show_time").commit();
        reloadWithLauncher();
        assertSame(rate, latestDialog());
    }
}

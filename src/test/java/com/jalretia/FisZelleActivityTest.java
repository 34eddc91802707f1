/*
 * Tests the screen that the page opens through MainActivity.openZelle. It loads the given HTML
 * into its own WebView and talks back through an SDKManager registered on that WebView as
 * "FisDigitalPayments". setUp launches the main activity, and openFromPage turns the intent
 * openZelle starts into a running FisZelleActivity. Tests post events through channel() and check
 * the progress bar, whether the screen finishes, the log, and the script run on the main page.
 * Events are handled on the main looper, so each burst is followed by idle().
 */
package com.jalretia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;

import com.fis.digitalpayments.sdk.SDKManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.fakes.RoboMenuItem;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class FisZelleActivityTest {

    MainActivity main;

    @Before
    public void setUp() {
        main = MainActivityTest.launch(null);
    }

    /**
     * openZelle starts the screen at once, so the intent is read with no idle. The controller is
     * returned so a test can destroy the screen.
     */
    ActivityController<FisZelleActivity> openFromPage(String html, String url) {
        ((MainActivity) shadowOf(main.getWebView()).getJavascriptInterface("MainActivity")).openZelle(html, url);
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(FisZelleActivity.class, intent).setup();
    }

    /**
     * Returns null once the screen is destroyed, because the interface is removed then.
     */
    static SDKManager channel(FisZelleActivity screen) {
        return (SDKManager) shadowOf((WebView) screen.findViewById(R.id.webview)).getJavascriptInterface("FisDigitalPayments");
    }

    @Test
    public void pageOpensTheWidgetAndItsStartReachesTheMainPage() {
        // The HTML includes '#' and '%' to check that the page reaches the WebView byte-for-byte
        // through base64.
        String html = "<html><body>Zelle #1 100%</body></html>";
        FisZelleActivity screen = openFromPage(html, "https://widget.payments.example/zelle").get();
        ShadowWebView widget = shadowOf((WebView) screen.findViewById(R.id.webview));
        // The expected data is the UTF-8 bytes in Base64.DEFAULT form, which adds line breaks to
        // long output, so the activity must encode the same way.
        assertEquals(Base64.encodeToString(html.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT), widget.getLastLoadData().data);
        assertEquals("base64", widget.getLastLoadData().encoding);
        // The spinner shows until the widget reports STARTED.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.progress_bar).getVisibility());

        // STARTED hides the spinner, shows the widget, and runs handleZelleSuccess() on the main
        // activity's page, not on the widget's.
        channel(screen).postEvent("STARTED", "");
        MainActivityTest.idle();
        assertEquals(View.GONE, screen.findViewById(R.id.progress_bar).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.webview).getVisibility());
        assertEquals("handleZelleSuccess()", shadowOf(main.getWebView()).getLastEvaluatedJavascript());
    }

    @Test
    public void backAndUpCloseTheScreenAndErrorsAreOnlyLogged() {
        ActivityController<FisZelleActivity> controller = openFromPage("<p>w</p>", "https://widget.payments.example/");
        FisZelleActivity screen = controller.get();
        // ERROR is only logged, with its message appended, and an unknown event type is ignored.
        // Neither closes the screen.
        channel(screen).postEvent("ERROR", "session expired");
        channel(screen).postEvent("NOT_A_TYPE", "x");
        MainActivityTest.idle();
        assertFalse(screen.isFinishing());
        assertTrue(ShadowLog.getLogsForTag("FisZelleActivity").stream()
                .anyMatch(l -> l.msg.equals("handleZelleError() : session expired")));

        // BACK_BUTTON finishes the screen.
        channel(screen).postEvent("BACK_BUTTON", "");
        MainActivityTest.idle();
        assertTrue(screen.isFinishing());

        // Destroying the screen removes the interface, so the widget can no longer post events
        // into a dead activity.
        controller.destroy();
        assertNull(shadowOf((WebView) screen.findViewById(R.id.webview)).getJavascriptInterface("FisDigitalPayments"));

        // A new screen checks that the toolbar's home item also finishes it.
        FisZelleActivity again = openFromPage("<p>w</p>", "https://widget.payments.example/").get();
        again.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(again.isFinishing());
    }

    @Test
    public void noHtmlGivesAnEmptyPageAndABadUrlStillOpens() {
        // An intent with no HTML extra loads empty data instead of failing.
        Intent intent = new Intent(main, FisZelleActivity.class);
        FisZelleActivity empty = Robolectric.buildActivity(FisZelleActivity.class, intent).setup().get();
        assertEquals("", shadowOf((WebView) empty.findViewById(R.id.webview)).getLastLoadData().data);

        // An unparsable URL is logged, and the screen still opens.
        FisZelleActivity badUrl = openFromPage("<p>w</p>", "not a url").get();
        assertFalse(badUrl.isFinishing());
        assertTrue(ShadowLog.getLogsForTag("FisZelleActivity").stream()
                .anyMatch(l -> l.msg.equals("ZelleActivity could not parse url")));
    }
}

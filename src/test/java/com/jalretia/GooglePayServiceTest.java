/*
 * Tests GooglePayService, the page's interface for adding a card to the device wallet. addToWallet
 * first creates a wallet when none exists, on screen ACTION_CREATE_WALLET with code 200, and then
 * asks the page for encrypted card data through getEncryptedCardData. The page's answer, sent
 * through getEncryptedCardDataCompletionHandler, opens the push screen ACTION_PUSH_TOKENIZE with
 * code 201, and accepting that marks the card's last four digits as in the wallet. Wallet state
 * lives in the TapAndPay client, not the activity, so relaunching within a test keeps it.
 * generateXpaytoken is checked against an HMAC-SHA256 computed here.
 */
package com.jalretia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.tapandpay.TapAndPay;
import com.google.android.gms.tapandpay.TapAndPayClient;
import com.google.android.gms.tapandpay.issuer.TokenInfo;
import com.jalretia.GPay.GooglePayService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class GooglePayServiceTest {

    /**
     * A card as the page sends it. Tests make further cards by replacing "1234" or "visa" in it.
     */
    static final String CARD = "{\"paymentNetwork\":\"visa\",\"cardholderName\":\"Ada Lovelace\",\"cardNickname\":\"Travel\","
            + "\"lastFour\":\"1234\",\"luminAccountId\":\"acct-9\"}";

    MainActivity activity;
    GooglePayService service;

    /**
     * Launches a fresh activity and takes its service. Calling it again drops the old service but
     * keeps the client's wallet state.
     */
    void start() {
        activity = MainActivityTest.launch(null);
        service = (GooglePayService) shadowOf(activity.getWebView()).getJavascriptInterface("GooglePayService");
        MainActivityTest.idle();
    }

    Intent nextWalletScreen() {
        return nextWalletScreen(TapAndPayClient.ACTION_CREATE_WALLET, 200);
    }

    /**
     * Drains started screens until one has both the action and the request code, discarding the
     * others. It returns null when none matches.
     */
    Intent nextWalletScreen(String action, int requestCode) {
        for (ShadowActivity.IntentForResult started; (started = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            if (action.equals(started.intent.getAction()) && started.requestCode == requestCode) {
                return started.intent;
            }
        }
        return null;
    }

    /** The page's getEncryptedCardData(payload) call, parsed. */
    JSONObject pageRequest() throws Exception {
        // The payload is passed to the page as a JSON string literal. Wrapping the literal as
        // {"p":...} lets the JSON parser undo its escapes: getEncryptedCardData("{\"a\":1}");
        // yields p = {"a":1}, which is then parsed itself.
        Matcher m = Pattern.compile("getEncryptedCardData\\((.*)\\);").matcher(shadowOf(activity.getWebView()).getLastEvaluatedJavascript());
        assertTrue(m.matches());
        return new JSONObject(new JSONObject("{\"p\":" + m.group(1) + "}").getString("p"));
    }

    @Test
    public void withoutAWalletTheWalletIsCreatedThenTheCardIsPushed() throws Exception {
        start();
        service.addToWallet(CARD);
        Intent walletScreen = nextWalletScreen();
        // Accepting the wallet creation lets the service carry on to the page request with no
        // further call.
        shadowOf(activity).receiveResult(walletScreen, Activity.RESULT_OK, null);
        MainActivityTest.idle();

        JSONObject payload = pageRequest();
        assertEquals("acct-9", payload.getString("luminAccountId"));
        JSONObject walletData = new JSONObject(payload.getString("walletData"));
        // walletData carries the ids from the same client the test queries, so they must match
        // exactly.
        assertEquals(TapAndPay.getClient(activity).getActiveWalletId().getResult(), walletData.getString("walletId"));
        assertEquals(TapAndPay.getClient(activity).getStableHardwareId().getResult(), walletData.getString("stableHardwareId"));

        // The card is not in the wallet until its push screen is accepted.
        assertFalse(service.isCardInWallet("1234"));
        pushAnswered(Activity.RESULT_OK);
        assertTrue(service.isCardInWallet("1234"));
        MainActivityTest.idle();
        // The status reaches the page as a quoted string, 'true', not a boolean.
        assertEquals("cardInWalletStatus(\"1234\", 'true');", shadowOf(activity.getWebView()).getLastEvaluatedJavascript());

        // a second card is in the wallet right after its push too; a card never added is not
        service.addToWallet(CARD.replace("1234", "5678"));
        // The wallet exists now, so the request goes straight to the page and only idling is
        // needed before the answer.
        MainActivityTest.idle();
        pushAnswered(Activity.RESULT_OK);
        assertTrue(service.isCardInWallet("5678"));
        assertTrue(service.isCardInWallet("1234"));
        assertFalse(service.isCardInWallet("9999"));
        // a push whose screen is cancelled leaves the status as it was
        service.addToWallet(CARD.replace("1234", "4242"));
        MainActivityTest.idle();
        pushAnswered(Activity.RESULT_CANCELED);
        assertFalse(service.isCardInWallet("4242"));
    }

    /** The bank answers the page with the encrypted card, which is pushed; the wallet's screen answers. */
    void pushAnswered(int walletAnswer) {
        // Both resultCode OK and encryptedCardData are needed; errorsShowTheirToastAndPushNothing
        // shows either one alone pushing nothing.
        service.getEncryptedCardDataCompletionHandler("{\"resultCode\":\"OK\",\"encryptedCardData\":\"ZW5jcnlwdGVk\"}");
        // Answers the first push screen started since the last drain. A null here would mean the
        // handler opened no push.
        shadowOf(activity).receiveResult(nextWalletScreen(TapAndPayClient.ACTION_PUSH_TOKENIZE, 201), walletAnswer, null);
        MainActivityTest.idle();
    }

    @Test
    public void withAWalletTheRequestGoesStraightToThePage() throws Exception {
        start();
        // Creates the wallet through the client directly, then relaunches, so the new service
        // finds one already there.
        TapAndPay.getClient(activity).createWallet(activity, 7);
        start();
        service.addToWallet(CARD);
        MainActivityTest.idle();
        // No create-wallet screen was started.
        assertNull(nextWalletScreen());
        assertEquals("acct-9", pageRequest().getString("luminAccountId"));
    }

    @Test
    public void cardInWalletRules() {
        start();
        // With no tokens listed, no card is in the wallet.
        assertFalse(service.cardInWallet("1234"));
        // Sets the service's token list directly. Only TOKEN_STATE_ACTIVE counts: "1111" needs
        // verification and is out, and "3333" appears first in another state and then active.
        ReflectionHelpers.setField(service, "tokenInfo", Arrays.asList(
                new TokenInfo("1111", TapAndPay.TOKEN_STATE_NEEDS_IDENTITY_VERIFICATION),
                new TokenInfo("2222", TapAndPay.TOKEN_STATE_ACTIVE),
                new TokenInfo("3333", 4),
                new TokenInfo("3333", TapAndPay.TOKEN_STATE_ACTIVE)));
        assertFalse(service.cardInWallet("1111"));
        assertTrue(service.cardInWallet("2222"));
        // an active token counts, whatever comes before it
        assertTrue(service.cardInWallet("3333"));
        assertFalse(service.cardInWallet("9999"));
    }

    @Test
    public void errorsShowTheirToastAndPushNothing() {
        start();
        TapAndPay.getClient(activity).createWallet(activity, 7);
        start();
        // A resultCode other than OK shows one toast, and OK without encryptedCardData shows
        // another. Neither pushes a token, so the client lists none afterwards.
        service.getEncryptedCardDataCompletionHandler("{\"resultCode\":\"DECLINED\"}");
        assertEquals("Google Pay Add Error", ShadowToast.getTextOfLatestToast());
        service.getEncryptedCardDataCompletionHandler("{\"resultCode\":\"OK\"}");
        assertEquals("GPay Add Error", ShadowToast.getTextOfLatestToast());
        service.listTokens();
        MainActivityTest.idle();
        assertEquals(0, TapAndPay.getClient(activity).listTokens().getResult().size());

        // Unparsable card JSON and an unknown payment network both end in the same toast. The
        // reset between them keeps the second assert from passing on the first toast.
        service.addToWallet("{not json");
        assertEquals("addToWallet Error", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        service.addToWallet(CARD.replace("visa", "carrier-pigeon"));
        assertEquals("addToWallet Error", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void xpayTokenIsTheTimedHmac() throws Exception {
        // The token has the form xv2:<seconds>:<64 lowercase hex digits>, and the seconds must be
        // within 2 of the test's clock.
        String token = GooglePayService.generateXpaytoken("opaque", "login", "txkey", "secret");
        Matcher m = Pattern.compile("xv2:(\\d+):([0-9a-f]{64})").matcher(token);
        assertTrue(token, m.matches());
        assertTrue(Math.abs(Long.parseLong(m.group(1)) - System.currentTimeMillis() / 1000) <= 2);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("secret".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        // The MAC is keyed by the last argument and covers the timestamp, opaque, login and txkey
        // concatenated with no separators, for example "1700000000" + "opaque" + "login" +
        // "txkey".
        byte[] expected = mac.doFinal((m.group(1) + "opaque" + "login" + "txkey").getBytes(StandardCharsets.UTF_8));
        assertEquals(Utils.toHexString(expected), m.group(2));
    }
}

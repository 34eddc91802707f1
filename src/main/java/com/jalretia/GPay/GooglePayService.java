/*
 * Bridges a WebView page and the Tap and Pay client so the page can check whether a card is in the
 * wallet and push a new card to it. Page scripts call the JavascriptInterface methods.
 * isCardInWallet answers from a token list cached by listTokens and also posts the status back
 * into the page. addToWallet runs in stages: with no wallet id it has IDIGoogleUtils create a
 * wallet and keeps the payload, init then fetches the wallet and hardware ids, refreshes tokens
 * and re-enters addToWallet, which finally hands the card fields to IDIGoogleUtils, and the
 * encrypted card data comes back through getEncryptedCardDataCompletionHandler. Static helpers
 * build a timestamped HMAC-SHA256 token string.
 */
package com.jalretia.GPay;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tapandpay.TapAndPay;
import com.google.android.gms.tapandpay.TapAndPayClient;
import com.google.android.gms.tapandpay.issuer.TokenInfo;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.jalretia.BankingApplication;
import com.jalretia.Log;
import com.jalretia.MainActivity;
import com.jalretia.WebViewA3;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SignatureException;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * One instance holds the wallet id, cached tokens and pending add payload, which are shared
 * between the page-facing methods and the asynchronous client callbacks.
 */
public class GooglePayService {

    private static final String TAG = "GooglePayService";

    /**
     * Stays null until init or getWalletId succeeds; addToWallet uses null here to decide whether
     * it must create or initialise the wallet before it reads the card.
     */
    public String walletId = null;
    /**
     * Written only by getStableHardwareId; init and testConnection read the hardware id into
     * locals and leave this field as it is.
     */
    public String stableHardwareId = null;
    /**
     * Last four digits of the most recent card that addToWallet parsed, overwritten each time a
     * call gets that far.
     */
    public String lastFour = "";

    /**
     * Payload held across wallet creation, so a later addToWallet(null) can resume with the same
     * card.
     */
    private String addToWalletData = null;
    /**
     * Token list from the latest successful listTokens; null until then, which makes cardInWallet
     * report false.
     */
    private List<TokenInfo> tokenInfo = null;
    private TapAndPayClient tapAndPayClient = null;

    WebViewA3 webView;

    /**
     * Must run after MainActivity has its instance and WebView, since the view handle is taken
     * here once and reused by every later callback.
     */
    public GooglePayService() {
        tapAndPayClient = TapAndPay.getClient(BankingApplication.getAppContext());
        // Get a handle to the WebViewA3 from the global MainActivity instance
        webView = MainActivity.getmInstanceActivity().getWebView();
    }

    /**
     * Answers synchronously and also calls the page's cardInWalletStatus with the same result,
     * passing the boolean as a quoted string such as 'true'; JSONObject.quote turns 1234 into the
     * string literal "1234". Before the first listTokens completes the answer is false.
     */
    @JavascriptInterface
    public boolean isCardInWallet(final String lastFour) {
        Log.i(TAG, "enter isCardInWallet('"+lastFour+"')");
        boolean statusBool = false;
        try {
            statusBool = cardInWallet(lastFour);
            final String js = "cardInWalletStatus("+JSONObject.quote(lastFour)+", '"+statusBool+"');";
            Log.i(TAG, js);
            // Javascript interface calls arrive off the WebView's thread, so post the script to it
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.evaluateJavascript(js,null);
                }
            });
        } catch (Exception e) {
            // On failure the page gets no status callback and the method returns false.
            Toast.makeText(BankingApplication.getAppContext(), "GPay Add Error", Toast.LENGTH_LONG).show();
            Log.e(TAG, "Google Pay Add Error: missing data", e);
        }
        return statusBool;
    }

    /**
     * Entered three ways: by the page with card JSON, with null to resume the held payload, and by
     * init once the wallet id is known.
     */
    @JavascriptInterface
    public void addToWallet(String data) {
        try {
            // First stage: with no wallet and fresh data, keep the payload and start wallet
            // creation instead of reading the card. Example: a page call with walletId null stores
            // data and returns; a later call with null skips this branch and reads the stored
            // JSON.
            if (walletId == null && data != null) {
                addToWalletData = data;
                IDIGoogleUtils idiGoogleUtils = IDIGoogleUtils.getInstance(MainActivity.getmInstanceActivity());
                // if walletId == null, create wallet then call back into this function
                idiGoogleUtils.createWallet();
                return;
            }

            // A null argument means resume; if nothing was stored, parsing below fails and the
            // catch shows the error toast.
            if (data == null) {
                data = addToWalletData;
            }

            Log.i(TAG, "enter addToWallet('"+data+"')");
            // Each getString throws if its key is absent, so all five fields are required; any
            // missing one ends in the catch toast before IDIGoogleUtils is called.
            JSONObject jsonObj = new JSONObject(data);
            final String cardNetwork =  jsonObj.getString("paymentNetwork");
            final String name = jsonObj.getString("cardholderName");
            final String nickname = jsonObj.getString("cardNickname");
            lastFour = jsonObj.getString("lastFour");
            final String luminAccountTokenId = jsonObj.getString("luminAccountId");

            IDIGoogleUtils idiGoogleUtils = IDIGoogleUtils.getInstance(MainActivity.getmInstanceActivity());

            // Reached with walletId null only when resuming stored data; init fetches the id and
            // re-enters with the same JSON, which then passes both wallet checks because walletId
            // is set.
            if (walletId == null) {
                // init the wallet id, then call back into this function
                Log.i(TAG, "walletId == null, calling init(data)");
                init(data);

            } else {
                // The network string is mapped through IDIGoogleUtils.getPaymentNetwork before the
                // card fields are handed on.
                idiGoogleUtils.getWalletInformation(IDIGoogleUtils.getPaymentNetwork(cardNetwork), name, nickname, lastFour, luminAccountTokenId);
            }
        } catch (Exception e) {
            Toast.makeText(BankingApplication.getAppContext(), "addToWallet Error", Toast.LENGTH_LONG).show();
            Log.e(TAG, "addToWallet Error: missing data", e);
        }
    }

    /**
     * Page callback carrying the encrypted card data; only a resultCode of exactly OK lets it go
     * on to pushToWallet.
     */
    @JavascriptInterface
    public void getEncryptedCardDataCompletionHandler(String data) {
        Log.i(TAG, "enter getEncryptedCardDataCompletionHandler data: " + data);

        try {
            IDIGoogleUtils idiGoogleUtils = IDIGoogleUtils.getInstance(MainActivity.getmInstanceActivity());
            JSONObject jsonObj = new JSONObject(data);
            String result = jsonObj.getString("resultCode");
            Log.i(TAG, "getEncryptedCardDataCompletionHandler response: "+result);
            // An empty or differing code, such as "ERROR" or "ok", stops here with a toast, since
            // equals is case-sensitive.
            if (TextUtils.isEmpty(result) || !result.equals("OK")) {
                Log.e(TAG, "getEncryptedCardDataCompletionHandler Error: "+data);
                Toast.makeText(BankingApplication.getAppContext(), "Google Pay Add Error", Toast.LENGTH_LONG).show();
                return;
            } else {
                Log.i(TAG, "getEncryptedCardDataCompletionHandler Success: "+data);
            }
            // Read only after the OK check, so an OK reply without encryptedCardData fails in the
            // catch rather than reaching pushToWallet.
            String encryptedCardData = jsonObj.getString("encryptedCardData");
            idiGoogleUtils.pushToWallet(encryptedCardData);
        } catch (Exception e) {
            Toast.makeText(BankingApplication.getAppContext(), "GPay Add Error", Toast.LENGTH_LONG).show();
            Log.e(TAG, "Google Pay Add Error: missing data", e);
        }
    }

    /**
     * Chains two client calls: walletId is stored as soon as the first succeeds, and the hardware
     * id lookup then gates the token refresh and the resume of addToWallet. A failure at either
     * step only logs, so the pending add does not continue.
     */
    public void init(final String addToWalletDataJson) {
        try {
            tapAndPayClient.getActiveWalletId().addOnCompleteListener(new OnCompleteListener<String>() {
                @SuppressLint("LongLogTag")
                @Override
                public void onComplete(Task<String> task) {
                    if (task.isSuccessful()) {
                        walletId = task.getResult();
                        tapAndPayClient.getStableHardwareId().addOnCompleteListener(new OnCompleteListener<String>() {
                            @SuppressLint("LongLogTag")
                            @Override
                            public void onComplete(Task<String> task) {
                                if (task.isSuccessful()) {
                                    final String hardwareId = task.getResult();
                                    final String msg = "testConnection(): walletId: "+ walletId +", stableHardwareId: "+hardwareId;
                                    Log.i(TAG, msg);
                                    // Load tokenInfo once the wallet is available
                                    listTokens();
                                    // if addToWalletDataJson != null, call back into addToWallet()
                                    if (addToWalletDataJson != null) {
                                        Log.i(TAG, "init complete, calling back to addToWallet()");
                                        // walletId is set by now, so this call skips both wallet
                                        // branches and reaches getWalletInformation; listTokens
                                        // has only been started, so the token cache may not be
                                        // refreshed yet at this point.
                                        addToWallet(addToWalletDataJson);
                                    }

                                } else {
                                    Log.i(TAG, "getStableHardwareId() failed");
                                }
                            }
                        });
                    } else { Log.i(TAG, "getActiveWalletId() failed"); }
                }
            });
        } catch (Exception e) {
            // Only exceptions raised while starting the call land here; the callbacks run later
            // and are outside this block.
            Log.e(TAG, "testConnection Failed: "+e.getLocalizedMessage());
        }
    }

    /**
     * Same two lookups as init, but results go only to toasts and the log; no field is changed and
     * no token refresh follows.
     */
    public void testConnection() {
        try {
            tapAndPayClient.getActiveWalletId().addOnCompleteListener(new OnCompleteListener<String>() {
                @SuppressLint("LongLogTag")
                @Override
                public void onComplete(Task<String> task) {
                    if (task.isSuccessful()) {
                        final String activeWalletId = task.getResult();
                        tapAndPayClient.getStableHardwareId().addOnCompleteListener(new OnCompleteListener<String>() {
                            @SuppressLint("LongLogTag")
                            @Override
                            public void onComplete(Task<String> task) {
                                if (task.isSuccessful()) {
                                    String stableHardwareId = task.getResult();
                                    final String msg = "testConnection(): walletId: "+activeWalletId+", stableHardwareId: "+stableHardwareId;
                                    Toast.makeText(BankingApplication.getAppContext(), msg, Toast.LENGTH_LONG).show();
                                    Log.i(TAG, msg);

                                } else {
                                    Toast.makeText(BankingApplication.getAppContext(), "getStableHardwareId() failed", Toast.LENGTH_LONG).show();
                                    Log.i(TAG, "testConnection() failed");
                                }
                            }
                        });
                    } else {
                        Toast.makeText(BankingApplication.getAppContext(), "getActiveWalletId() failed", Toast.LENGTH_LONG).show();
                        Log.i(TAG, "getActiveWalletId() failed");
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "testConnection Failed: "+e.getLocalizedMessage());
        }
    }

    /**
     * Refreshes walletId alone, with no hardware id lookup, token refresh or resume of a pending
     * add.
     */
    public void getWalletId() {
            Log.i(TAG, "getWalletId()");
            tapAndPayClient.getActiveWalletId().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    if (task.isSuccessful()) {
                        walletId = task.getResult();
                        Log.i(TAG, "walletId: "+walletId);
                    } else {
                        Log.i(TAG, "failed to get walletId");
                    }
                }
            });
    }

    /**
     * Stores the hardware id in its field and shows it next to the current walletId, which prints
     * null if no wallet lookup has succeeded yet.
     */
    @SuppressLint("LongLogTag")
    public void getStableHardwareId() {
        try {
            tapAndPayClient.getStableHardwareId().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    if (task.isSuccessful()) {
                        stableHardwareId = task.getResult();
                        final String msg = "testConnection(): walletId: "+walletId+", stableHardwareId: "+stableHardwareId;
                        Toast.makeText(BankingApplication.getAppContext(), msg, Toast.LENGTH_LONG).show();
                        Log.i(TAG, "stableHardwareId: "+stableHardwareId);
                    } else {
                        Toast.makeText(BankingApplication.getAppContext(), "getStableHardwareId() failed", Toast.LENGTH_LONG).show();
                        Log.i(TAG, "getStableHardwareId() failed "+task.getException());
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "testConnection Failed: "+e.getLocalizedMessage());
        }
    }

    /**
     * Starts wallet creation on the client with MainActivity hosting the flow and receiving its
     * result.
     */
    public void createWallet() {
        // The wallet-creation result returns to that activity under this request code, which its
        // result handler must match.
        tapAndPayClient.createWallet(MainActivity.getmInstanceActivity(), IDIGoogleUtils.REQUEST_CREATE_WALLET);
    }

    /**
     * Reports the client environment through a toast and the log; a failed task's exception is
     * read as an ApiException.
     */
    public void getEnvironment() {
        tapAndPayClient.getEnvironment().addOnCompleteListener(new OnCompleteListener<String>() {
            @SuppressLint("LongLogTag")
            @Override
            public void onComplete(Task<String> task) {
                Log.i(TAG, "getEnvironment().onComplete()");
                Toast.makeText(BankingApplication.getAppContext(), "getEnvironment().onComplete()", Toast.LENGTH_LONG).show();
                if (task.isSuccessful()) {
                    Log.i(TAG, "environment: "+task.getResult());
                    Toast.makeText(BankingApplication.getAppContext(), "environment: "+task.getResult(), Toast.LENGTH_LONG).show();
                } else {
                    ApiException e = (ApiException) task.getException();
                    Toast.makeText(BankingApplication.getAppContext(), "getEnvironment(): " + e.toString(), Toast.LENGTH_LONG).show();
                    Log.i(TAG, "getEnvironment(): " + e.toString());
                }
            }
        });
    }

    /**
     * Refreshes the cache read by cardInWallet; a failed call returns early and keeps whatever
     * list was cached before, while an empty list is stored and only logged.
     */
    public void listTokens() {
        tapAndPayClient.listTokens().addOnCompleteListener(tokenList -> {
            Log.i(TAG, "listTokens().onComplete()");
            if (!tokenList.isSuccessful()) {
                Log.i(TAG, "listTokens() failed");
                return;
            }
            tokenInfo = tokenList.getResult();
            if ((tokenInfo!= null) && tokenList.getResult().isEmpty()) {
                Log.i(TAG, "No tokens found");
            } else if(tokenInfo == null) {
                Log.i(TAG, "tokenInfo == null");
            }
        });
    }

    /**
     * Works only on the cached list, so it reflects the last listTokens result rather than a live
     * query; TextUtils.equals also treats two nulls as a match.
     */
    public boolean cardInWallet(String cardLastFour) {
        if (tokenInfo == null) return false;
        // The card is in the wallet when any token whose FPAN last four match is active.
        for (TokenInfo t : tokenInfo) {
            if (!TextUtils.equals(cardLastFour, t.getFpanLastFour())) {
                continue;
            }
            int tokenState = t.getTokenState();

            // A token awaiting identity verification is logged but not counted; for example,
            // tokens for 1234 in that state followed by an ACTIVE one still give true, while the
            // first alone gives false.
            if (tokenState == TapAndPay.TOKEN_STATE_NEEDS_IDENTITY_VERIFICATION) {
                Log.i(TAG, "Card ending in "+cardLastFour+" is in the wallet, but requires Identity Verification");

            } else if (tokenState == TapAndPay.TOKEN_STATE_ACTIVE) {
                return true;
            }
            // Any state other than active does not count; a later token may be active.
        }
        return false;
    }

    private void visa() {
    }

    /**
     * Wraps the two values in one JSON object such as {"walletData":"w","luminAccountId":"a"}; on
     * a JSON error the empty string is returned instead.
     */
    public String getPayload(String walletData, String loggedInAccountTokenId) {
        String json = "";
        try {
            JSONObject mpay = new JSONObject();
            mpay.put("walletData", walletData);
            mpay.put("luminAccountId", loggedInAccountTokenId);
            json = mpay.toString();
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
        return json;
    }

    /********************* xpay value **********************/
    public static String generateXpaytoken(final String encryptedOpaque, final String loginId, final String transactionKey, final String consumerKey) throws SignatureException {

        // The signed message is the seconds timestamp, opaque data, login id and transaction key
        // joined with no separators, keyed by consumerKey, and the same timestamp is placed in the
        // token; the result looks like xv2:12345:<64 lowercase hex characters>.
        final String timeStamp = timeStamp();

        //HMAC-SHA256 signature
        final String signature = hmacSha256Digest(timeStamp + encryptedOpaque + loginId + transactionKey, consumerKey);
       	return ("xv2:" + timeStamp + ":" + signature);

    }

    //xPAYToken timestamp
    private static String timeStamp() {

        // Whole seconds, truncated by integer division; for example 12345678 ms gives "12345".
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    private static String hmacSha256Digest(final String theMessage, final String theKey) throws SignatureException {
        return getDigest("HmacSHA256", theKey, theMessage, true);
    }

    /**
     * Any failure, such as an unknown algorithm name or a null key or message, is rethrown as
     * SignatureException, so callers handle a single checked type.
     */
    private static String getDigest(final String encoding, final String theKey, final String theMessage, boolean toLowerCase) throws SignatureException {

        try {
            final Mac mac = Mac.getInstance(encoding);
            // Key and message are both encoded as UTF-8, so the digest does not depend on the
            // device's default charset.
            mac.init(new SecretKeySpec(theKey.getBytes(StandardCharsets.UTF_8), encoding));
            final byte[] rawHmac = mac.doFinal(theMessage.getBytes(StandardCharsets.UTF_8));
            String result = toHex(rawHmac);
            if (toLowerCase) {
                result = result.toLowerCase();
            }
            return result;
        }catch (Exception e) {
            throw new SignatureException(e);
        }
    }

    /**
     * Signum 1 reads the bytes as unsigned, and a width of twice the byte count restores leading
     * zeros; for example {0x00, 0x0A} gives format %04X and "000A", and a 32-byte HMAC-SHA256
     * gives 64 characters.
     */
    private static String toHex(final byte[] theBytes) {
        final BigInteger bigInteger = new BigInteger(1, theBytes);
        return String.format("%0" + (theBytes.length << 1) + "X", bigInteger);
    }
    // End xpay value


}

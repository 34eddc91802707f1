/*
 * Keeps one helper per MainActivity around a TapAndPayClient. getWalletInformation must run before
 * pushToWallet: it stores the card's network, names and last four digits, then chains two
 * asynchronous lookups, the active wallet id and then the stable hardware id. Both results go
 * through the activity's GooglePayService into a payload that is passed to the page. pushToWallet
 * builds the tokenize request from the stored fields, and the results of createWallet and
 * pushTokenize come back to MainActivity.onActivityResult under the two request codes.
 */
package com.jalretia.GPay;

import android.app.Activity;

import com.google.android.gms.tapandpay.TapAndPay;
import com.google.android.gms.tapandpay.TapAndPayClient;
import com.google.android.gms.tapandpay.issuer.PushTokenizeRequest;
import com.jalretia.Log;
import com.jalretia.MainActivity;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Drives the Tap and Pay client for GooglePayService: creates the wallet, gathers the wallet
 * details the bank needs to encrypt the card (asked from the page with getEncryptedCardData) and
 * pushes the encrypted card to the wallet.
 */
public class IDIGoogleUtils {

    private static final String TAG = "IDIGoogleUtils";
    // the wallet-creation result returns to MainActivity under this request code
    public static final int REQUEST_CREATE_WALLET = 200;
    public static final int REQUEST_PUSH_TOKENIZE = 201;

    private static IDIGoogleUtils instance;

    private final MainActivity activity;
    private final TapAndPayClient tapAndPayClient;

    // the card being added, kept from getWalletInformation for pushToWallet
    private int network;
    private String name;
    private String nickname;
    private String lastFour;

    private IDIGoogleUtils(Activity activity) {
        // Because of this cast, getInstance throws ClassCastException for any activity that is not
        // a MainActivity.
        this.activity = (MainActivity) activity;
        tapAndPayClient = TapAndPay.getClient(activity);
    }

    public static synchronized IDIGoogleUtils getInstance(Activity activity) {
        // A new helper is made whenever a different activity is passed, so the stored card fields
        // do not carry over to it.
        if (instance == null || instance.activity != activity) {
            instance = new IDIGoogleUtils(activity);
        }
        return instance;
    }

    public void createWallet() {
        tapAndPayClient.createWallet(activity, REQUEST_CREATE_WALLET);
    }

    /** The page's network name (any case) to the client's network constant. */
    public static int getPaymentNetwork(String networkName) {
        // Upper-casing with Locale.US lets "visa" or "Visa" match whatever the device locale; a
        // null name throws NullPointerException.
        switch (networkName.toUpperCase(Locale.US)) {
            case "VISA":
                return TapAndPay.CARD_NETWORK_VISA;
            case "MASTERCARD":
                return TapAndPay.CARD_NETWORK_MASTERCARD;
            case "AMEX":
                return TapAndPay.CARD_NETWORK_AMEX;
            case "DISCOVER":
                return TapAndPay.CARD_NETWORK_DISCOVER;
            default:
                throw new IllegalArgumentException("unknown payment network: " + networkName);
        }
    }

    public void getWalletInformation(int network, String name, String nickname, String lastFour, String accountId) {
        this.network = network;
        this.name = name;
        this.nickname = nickname;
        this.lastFour = lastFour;

        // The hardware id is asked for only after the wallet id succeeds; a failure at either step
        // is only logged, and the page is never called.
        tapAndPayClient.getActiveWalletId().addOnCompleteListener(walletTask -> {
            if (!walletTask.isSuccessful()) {
                Log.e(TAG, "getWalletInformation: no active wallet", walletTask.getException());
                return;
            }
            tapAndPayClient.getStableHardwareId().addOnCompleteListener(hardwareTask -> {
                if (!hardwareTask.isSuccessful()) {
                    Log.e(TAG, "getWalletInformation: no stable hardware id", hardwareTask.getException());
                    return;
                }
                try {
                    JSONObject walletData = new JSONObject();
                    // getPayload receives this JSON object as a string, holding walletId and
                    // stableHardwareId, together with the account id.
                    walletData.put("walletId", walletTask.getResult());
                    walletData.put("stableHardwareId", hardwareTask.getResult());
                    String payload = activity.getGooglePayService().getPayload(walletData.toString(), accountId);
                    // JSONObject.quote turns the payload into a quoted, escaped string literal for
                    // the script.
                    activity.getWebView().evaluateJavascript("getEncryptedCardData(" + JSONObject.quote(payload) + ");", null);
                } catch (Exception e) {
                    Log.e(TAG, "", e);
                }
            });
        });
    }

    public void pushToWallet(String encryptedCardData) {
        // The encrypted text is sent as its UTF-8 bytes, and the display name falls back to the
        // card name when the nickname is null or empty.
        PushTokenizeRequest request = new PushTokenizeRequest.Builder()
                .setOpaquePaymentCard(encryptedCardData.getBytes(StandardCharsets.UTF_8))
                .setNetwork(network)
                .setDisplayName(nickname == null || nickname.isEmpty() ? name : nickname)
                .setLastDigits(lastFour)
                .build();
        tapAndPayClient.pushTokenize(activity, request, REQUEST_PUSH_TOKENIZE);
    }
}

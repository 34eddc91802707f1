// Stand-in for the Google Pay Tap and Pay issuer client (closed, not served). It keeps an
// in-memory wallet for this device (one per application): none until createWallet(); then a
// wallet id and the tokens pushed to it, each active. Calls that need a wallet fail their Task
// with an ApiException. createWallet() and pushTokenize() show the wallet app's screen, whose
// result returns to the calling activity under the given request code.
package com.google.android.gms.tapandpay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tapandpay.issuer.PushTokenizeRequest;
import com.google.android.gms.tapandpay.issuer.TokenInfo;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

public class TapAndPayClient {

    public static final String ACTION_CREATE_WALLET = "com.google.android.gms.tapandpay.CREATE_WALLET";
    public static final String ACTION_PUSH_TOKENIZE = "com.google.android.gms.tapandpay.PUSH_TOKENIZE";

    private static final Map<Context, TapAndPayClient> DEVICES = new WeakHashMap<>();

    /**
     * A random id per client, new for each process, while the real client's id stays stable for
     * the device.
     */
    private final String stableHardwareId = UUID.randomUUID().toString();
    private String walletId;
    private final List<TokenInfo> tokens = new ArrayList<>();

    static synchronized TapAndPayClient of(Context application) {
        TapAndPayClient client = DEVICES.get(application);
        if (client == null) {
            client = new TapAndPayClient();
            DEVICES.put(application, client);
        }
        return client;
    }

    private <T> Task<T> needsWallet(T result) {
        if (walletId == null) {
            return Tasks.forException(new ApiException(new Status(TapAndPay.TAP_AND_PAY_NO_ACTIVE_WALLET, "no active wallet")));
        }
        return Tasks.forResult(result);
    }

    public synchronized Task<String> getActiveWalletId() {
        return needsWallet(walletId);
    }

    public synchronized Task<String> getStableHardwareId() {
        return Tasks.forResult(stableHardwareId);
    }

    public synchronized Task<String> getEnvironment() {
        // Always SANDBOX here, while the real client reports the environment of the device's
        // wallet.
        return Tasks.forResult("SANDBOX");
    }

    public synchronized Task<List<TokenInfo>> listTokens() {
        return needsWallet(new ArrayList<>(tokens));
    }

    public synchronized void createWallet(Activity activity, int requestCode) {
        if (walletId == null) {
            // Unlike the real client, which creates the wallet only through its screen, this stub
            // makes the wallet at once, whatever that screen's result.
            walletId = UUID.randomUUID().toString();
        }
        activity.startActivityForResult(new Intent(ACTION_CREATE_WALLET), requestCode);
    }

    /**
     * Adds the card to this device's wallet, active (without a wallet nothing is added), and shows
     * the wallet app's screen.
     */
    public synchronized void pushTokenize(Activity activity, PushTokenizeRequest request, int requestCode) {
        if (walletId != null) {
            tokens.add(new TokenInfo(request.getLastDigits(), TapAndPay.TOKEN_STATE_ACTIVE));
        }
        activity.startActivityForResult(new Intent(ACTION_PUSH_TOKENIZE), requestCode);
    }
}

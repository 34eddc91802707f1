// Stand-in for the Google Pay Tap and Pay issuer API (com.google.android.gms.tapandpay), a closed
// payment-wallet SDK that no registry serves. Called members only; the wallet it drives is kept in
// memory for this device (see TapAndPayClient).
package com.google.android.gms.tapandpay;

import android.content.Context;

public class TapAndPay {

    public static final int CARD_NETWORK_AMEX = 1;
    public static final int CARD_NETWORK_DISCOVER = 2;
    public static final int CARD_NETWORK_MASTERCARD = 3;
    public static final int CARD_NETWORK_VISA = 4;

    public static final int TOKEN_STATE_NEEDS_IDENTITY_VERIFICATION = 3;
    public static final int TOKEN_STATE_ACTIVE = 5;

    /** Status code of a call that needs a wallet while this device has none. */
    public static final int TAP_AND_PAY_NO_ACTIVE_WALLET = 15002;

    public static TapAndPayClient getClient(Context context) {
        return TapAndPayClient.of(context.getApplicationContext());
    }
}

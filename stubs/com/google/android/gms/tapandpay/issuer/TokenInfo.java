// Stand-in for the Google Pay Tap and Pay issuer API (closed, not served): one card token in the
// wallet.
package com.google.android.gms.tapandpay.issuer;

public class TokenInfo {

    private final String fpanLastFour;
    private final int tokenState;

    public TokenInfo(String fpanLastFour, int tokenState) {
        this.fpanLastFour = fpanLastFour;
        this.tokenState = tokenState;
    }

    public String getFpanLastFour() {
        return fpanLastFour;
    }

    public int getTokenState() {
        return tokenState;
    }
}

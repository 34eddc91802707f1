// Stand-in for the Google Pay Tap and Pay issuer API (closed, not served): the card that the
// issuer pushes to the wallet (its encrypted data from the bank, network, name and last digits).
package com.google.android.gms.tapandpay.issuer;

public class PushTokenizeRequest {

    private byte[] opaquePaymentCard;
    private int network;
    private String displayName;
    private String lastDigits;

    public String getLastDigits() {
        return lastDigits;
    }

    public static class Builder {
        private final PushTokenizeRequest request = new PushTokenizeRequest();

        public Builder setOpaquePaymentCard(byte[] opaquePaymentCard) {
            request.opaquePaymentCard = opaquePaymentCard;
            return this;
        }

        public Builder setNetwork(int network) {
            request.network = network;
            return this;
        }

        public Builder setDisplayName(String displayName) {
            request.displayName = displayName;
            return this;
        }

        public Builder setLastDigits(String lastDigits) {
            request.lastDigits = lastDigits;
            return this;
        }

        public PushTokenizeRequest build() {
            if (request.opaquePaymentCard == null || request.opaquePaymentCard.length == 0) {
                throw new IllegalStateException("opaque payment card is required");
            }
            return request;
        }
    }
}

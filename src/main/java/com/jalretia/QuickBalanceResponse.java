/*
 * Gson model of the quick balance service reply. Fields are filled by reflection and read only
 * through the getters. Absent JSON keys leave references null and booleans false.
 */
package com.jalretia;

import java.util.List;

/**
 * The quick balance response (Gson model): a result code, the refresh interval in minutes and the
 * member's accounts.
 */
public class QuickBalanceResponse {

    private String resultCode;
    /**
     * Kept as text; callers have to parse it into a number themselves.
     */
    private String refreshMinutes;
    /**
     * Null when the reply has no data key, which the list factory checks before looping.
     */
    private List<QuickBalanceData> data;

    public String getResultCode() {
        return resultCode;
    }

    public String getRefreshMinutes() {
        return refreshMinutes;
    }

    public List<QuickBalanceData> getData() {
        return data;
    }

    public static class QuickBalanceData {
        private String accountId;
        private String accountName;
        private String balance;
        private String balanceLabel;
        // UTC, yyyy-MM-dd'T'HH:mm:ss.SSS'Z'
        private String asOfDate;
        /**
         * False when the reply leaves the key out.
         */
        private boolean showLockCard;

        public String getAccountId() {
            return accountId;
        }

        public String getAccountName() {
            return accountName;
        }

        public String getBalance() {
            return balance;
        }

        public String getBalanceLabel() {
            return balanceLabel;
        }

        public String getAsOfDate() {
            return asOfDate;
        }

        public boolean isShowLockCard() {
            return showLockCard;
        }

        @Override
        public String toString() {
            // Lists every field except balance.
            return "QuickBalanceData{accountId=" + accountId + ", accountName=" + accountName + ", balanceLabel="
                    + balanceLabel + ", asOfDate=" + asOfDate + ", showLockCard=" + showLockCard + "}";
        }
    }
}

/*
 * Supplies the rows of the widget's account picker list. The factory keeps the quick balance JSON
 * it was started with. On each data change it parses that JSON again and keeps only the accounts
 * whose id is not a value in the widget preferences file, meaning accounts no widget shows. Each
 * row carries its account, serialized again with Gson, as a fill-in extra for the list's click
 * template.
 */
package com.jalretia;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Backs the widget's account list: one row for each account of the service response that no
 * widget shows yet. A row's click fills the ACCOUNT_SELECTED template with that account's JSON.
 */
public class QuickBalanceListViewService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new AccountListFactory(getApplicationContext(), intent);
    }

    static class AccountListFactory implements RemoteViewsFactory {
        private final Context context;
        private final String response;
        private final List<QuickBalanceResponse.QuickBalanceData> accounts = new ArrayList<>();
        private final Gson gson = new Gson();

        AccountListFactory(Context context, Intent intent) {
            this.context = context;
            // Read once here, so later refreshes re-filter the same balances and do not fetch new
            // ones.
            this.response = intent.getStringExtra(QuickBalanceService.EXTRA_SERVICE_RESPONSE);
        }

        @Override
        public void onCreate() {
        }

        @Override
        public void onDataSetChanged() {
            accounts.clear();
            // A missing extra is a null string, for which Gson returns null, so a missing extra
            // gives an empty list.
            QuickBalanceResponse balanceResponse = gson.fromJson(response, QuickBalanceResponse.class);
            if (balanceResponse == null || balanceResponse.getData() == null) {
                return;
            }
            // Every stored value is compared by equals with the account id; a stored value that is
            // not the same string type never matches.
            Collection<?> shown = context.getSharedPreferences(context.getPackageName() + QuickBalanceWidget.PREFERENCES_FILE,
                    Context.MODE_PRIVATE).getAll().values();
            for (QuickBalanceResponse.QuickBalanceData account : balanceResponse.getData()) {
                if (!shown.contains(account.getAccountId())) {
                    accounts.add(account);
                }
            }
        }

        @Override
        public void onDestroy() {
            accounts.clear();
        }

        @Override
        public int getCount() {
            return accounts.size();
        }

        @Override
        public RemoteViews getViewAt(int position) {
            QuickBalanceResponse.QuickBalanceData account = accounts.get(position);
            RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.quick_balance_account_row);
            row.setTextViewText(R.id.row_account_name, account.getAccountName());
            row.setTextViewText(R.id.row_balance, account.getBalance());
            Intent fillIn = new Intent();
            fillIn.putExtra(QuickBalanceWidget.EXTRA_ACCOUNT_RESPONSE, gson.toJson(account));
            // The fill-in extra is merged into the list's pending intent template when the row is
            // tapped.
            row.setOnClickFillInIntent(R.id.account_row, fillIn);
            return row;
        }

        @Override
        public RemoteViews getLoadingView() {
            return null;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public long getItemId(int position) {
            // Item ids are positions and hasStableIds is false, because filtering can shift an
            // account to another position between refreshes.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }
    }
}

package com.jalmevio.songfanatik.login;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Account picker where Play services are missing (Amazon devices): lists the platform's Google
 * accounts and answers RESULT_OK with the picked one under AccountManager.KEY_ACCOUNT_NAME.
 */
public class AccountSelectActivity extends ListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		for (Account account : AccountManager.get(this).getAccountsByType("com.google")) {

			adapter.add(account.name);
		}
		setListAdapter(adapter);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		Intent data = new Intent();
		data.putExtra(AccountManager.KEY_ACCOUNT_NAME, (String) l.getItemAtPosition(position));
		data.putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google");
		setResult(RESULT_OK, data);
		finish();
	}
}

/*
 * Runs the wait screen of an account-adding flow. The intent extras start an auth loader, which
 * sends progress text to onMessage and a Result to onLoadFinished. A successful result whose
 * userId matches a stored account hands that account back to the account manager. Otherwise
 * addAccount registers the new account and stores its avatar link, or returns the failure text.
 * Each branch ends by setting the authenticator result and finishing, and subclasses draw progress
 * through showProgress.
 */
package me.zaltato.android.activity;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;

import androidx.annotation.Keep;

import me.zaltato.android.ZaltatoMeSdk;
import me.zaltato.android.account.ZaltatoMeAccount;
import me.zaltato.android.classes.ZaltatoMeProfile;
import me.zaltato.android.classes.ZaltatoMeProfileCallback;

import tv.zaltato.android.R;

@Keep
public abstract class WaitActivityAbstract extends AccountAuthenticatorActivity implements LoaderManager.LoaderCallbacks<ZaltatoMeAuthLoader.Result>,
			ZaltatoMeAuthLoader.ProgressListener { 

	/*package*/ static final int WAIT_LOADER = 1;

	/**
	 * Last progress text, null until the first onMessage call; onResume passes it to onMessage
	 * again so the progress view shows it after the activity returns.
	 */
	private String mMessage;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Only a fresh start with extras starts the loader, and the extras become the loader's
		// args; with no extras nothing loads and the screen just waits.
		if(savedInstanceState == null && getIntent() != null) {
			Bundle bundle = getIntent().getExtras();
			if(bundle != null) {
				getLoaderManager().initLoader(WAIT_LOADER, bundle,
						this);
			}
		} else if (savedInstanceState != null && getLoaderManager().getLoader(WAIT_LOADER) != null) {
			// A loader kept across recreation reports to this instance from now on.
			ZaltatoMeAuthLoader loader = (ZaltatoMeAuthLoader) getLoaderManager().initLoader(WAIT_LOADER, null, this);
			loader.setProgressListener(this);
		}
	}


	@Override
	protected void onResume() {
		super.onResume();

		if (mMessage != null) {
			onMessage(mMessage);
		}
	}




	@Override
	public ZaltatoMeAuthLoader onCreateLoader(int id, Bundle args) {
		// args are the intent extras handed to initLoader in onCreate.
		ZaltatoMeAuthLoader loader = new ZaltatoMeAuthLoader(this, this, args);
		// show progress with message
		loader.setProgressListener(this);

		return loader;
	}


	// переопределил для вызова финиша активити
	@Override
	public void onLoadFinished(Loader loader, ZaltatoMeAuthLoader.Result result) {
		// Failed results skip every check and go straight to addAccount, which reports
		// result.message.
		if (result.status) {
			if(result.account == null) {
				// A missing account or account name turns success into failure, so addAccount
				// reports this text instead of calling addAccountExplicitly.
				result.status = false;
				result.message = "Account is null. Try later.";
			} else
				if(result.account.name == null) {
					result.status = false;
					result.message = "Account name is null. Try later.";
				} else {
					// The loader's userId is compared with each stored account's "userId" value; a
					// null userId matches nothing, so a new account is added.
					String userId = result.bundle.getString("userId");

					Account[] accounts = ZaltatoMeSdk.getInstance(this).getAccounts();
					for (Account account : accounts) {
						String accountName = account.name;

						if (userId != null && userId.equals(ZaltatoMeSdk.getInstance(this).getValueFromAccount(accountName, "userId"))) {
							Bundle res = new Bundle();

							// pass the existing account back to the account manager
							res.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
							res.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);

							setAccountAuthenticatorResult(res);
							setResult(RESULT_OK);
							finish();
							// Returning here keeps addAccount from also running for an account
							// that already exists.
							return;
						}
					}
				}
		}

		addAccount(result);
	}


	/**
	 * При успешном результате добавляет аккаунт и завершает активити
	 * При неуспешном возвращает ошибку и завершает активити
	 */
	private void addAccount(final ZaltatoMeAuthLoader.Result result) {
		final Bundle res = new Bundle();
		if (result.status) {
			// Registers the account with an empty password and the loader's bundle as its user
			// data; false leads to the "account already exists" message.
			boolean ok = AccountManager.get(this).addAccountExplicitly(result.account, "", result.bundle);
			if (ok) {
				res.putString(AccountManager.KEY_ACCOUNT_NAME, result.account.name);
				res.putString(AccountManager.KEY_ACCOUNT_TYPE, result.account.type);

				// сохраняем ссылку на аватар пользователя
				ZaltatoMeSdk.getInstance(this).getProfile(result.account.name, true, new ZaltatoMeProfileCallback() {
					@Override
					public void onSuccess(ZaltatoMeProfile data) {
						// The avatar link is saved only when the profile loads, but both callbacks
						// finish with the same result, so a failed profile load still completes
						// the add.
						ZaltatoMeSdk.getInstance(getApplicationContext())
								.setValueToAccount(result.account.name, "Avatar_url", data.avatar_url);

						setAccountAuthenticatorResult(res);
						setResult(RESULT_OK);
						finish();
					}

					@Override
					public void onError(String error) {
						setAccountAuthenticatorResult(res);
						setResult(RESULT_OK);
						finish();
					}
				});
			} else {
				res.putString(AccountManager.KEY_ERROR_MESSAGE, getString(R.string.account_already_exists));

				setAccountAuthenticatorResult(res);
				setResult(RESULT_OK);
				finish();
			}
		} else {
			// For example, message "Timeout" with code 0 gives "Timeout", and with code 401 gives
			// "Timeout, Code: 401".
			res.putString(AccountManager.KEY_ERROR_MESSAGE, result.message +
					(result.code == 0 ? "" : ", Code: " + result.code));

			setAccountAuthenticatorResult(res);
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	public void onLoaderReset(Loader loader) {

	}


	@Override
	public void onMessage(final String message) {
		// The text is stored before posting, and runOnUiThread lets this be called from any thread
		// while showProgress itself runs on the UI thread.
		mMessage = message;

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showProgress(message);
			}
		});
	}

	/**
	 * Subclasses draw the progress message; it is called on the UI thread.
	 */
	protected abstract void showProgress(String message);
}

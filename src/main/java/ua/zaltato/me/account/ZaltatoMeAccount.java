/*
 * Android Account whose type is always TYPE; callers give only the name.
 */
package ua.zaltato.me.account;

import android.accounts.Account;
import android.annotation.SuppressLint;

@SuppressLint("ParcelCreator")
public class ZaltatoMeAccount extends Account {
	final public static String TYPE = "ua.zaltato.me2";

	public ZaltatoMeAccount(String name) {
		super(name, TYPE);
	}

}

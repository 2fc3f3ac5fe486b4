/*
 * Gives an empty body to every ZaltatoMeCallback2 method, so callers can extend it and override
 * only the callbacks they need.
 */
package me.zaltato.android.classes;

public class ZaltatoMeCallbackSimple implements ZaltatoMeCallback2 {
	@Override
	public void onSuccess(String s) {

	}

	@Override
	public void onError(String error) {

	}

	@Override
	public void onCancel(String info) {

	}

	@Override
	public void onSuccess(String[] data) {

	}

	@Override
	public void onError(ZaltatoMeCallbackError error) {

	}

	@Override
	public void onSuccess(ZaltatoMeNetResult[] data) {

	}
}

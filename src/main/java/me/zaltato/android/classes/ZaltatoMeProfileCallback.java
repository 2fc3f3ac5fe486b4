package me.zaltato.android.classes;

import androidx.annotation.Keep;

/**
 * Receives either the parsed profile or an error text.
 */
@Keep
public interface ZaltatoMeProfileCallback {
	/**
	 * Вызывается в случае успешного выполнения запроса
	 * @param  data - профиль пользователя
	 */
	public void onSuccess(ZaltatoMeProfile data);

	/**
	 * Вызывается в случае ошибки при выполнении запроса
	 * @param  error - ошибка
	 */
	public void onError(String error);
}

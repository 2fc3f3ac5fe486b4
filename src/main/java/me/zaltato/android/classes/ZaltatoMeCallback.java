package me.zaltato.android.classes;

import androidx.annotation.Keep;

/**
 * Result callbacks for one request: the raw server reply on success, an error text, or cancel
 * info.
 */
@Keep
public interface ZaltatoMeCallback {

	/**
	 * Вызывается в случае успешного выполнения запроса
	 * @param data - ответ сервера
	 */
	void onSuccess(String data);


	/**
	 * Вызывается в случае ошибки при выполнении запроса
	 * В качестве аргумента может передаваться ошибка, пришедшая с сервера (из поля error)
	 * или ошибка, возникшая при выполнении самого запроса
	 * @param error - ошибка, возникшая при выполнении запроса
	 */
	void onError(String error);

	/**
	 * Вызывается в случае отмены выполнения запроса
	 * @param info - информация об отмене
	 */
	void onCancel(String info);
}

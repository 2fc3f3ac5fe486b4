package me.zaltato.android.classes;

import androidx.annotation.Keep;

/**
 * 'Упрощенная' версия для обработки коллбеков, в которой упрощена обработка пакетных запросов,
 *  а также добавлена обработка ошибок с кодом.
 */
@Keep
public interface ZaltatoMeCallback2 extends ZaltatoMeCallback {
		/**
		 * Вызывается в случае успешного выполнения запроса
		 * @param data - ответы сервера
		 */
		void onSuccess(String[] data);
		/**
		 * The empty default lets implementers ignore the structured result form.
		 */
		default void onSuccess(ZaltatoMeNetResult[] data) {}


		/**
		 * @param error  сбой выполнения запроса
		 */
		void onError(ZaltatoMeCallbackError error);


		/*
		  Ошибка, возвращаемая интерфейсом ZaltatoMeCallback2
		 */
		public static class ZaltatoMeCallbackError {
				public final String error;
				public final String result;
				public final int code;

				public ZaltatoMeCallbackError(String error, String result, int code) {
						this.error = error;
						this.result = result;
						this.code = code;
				}


				@Override
				public String toString() {
						// Produces two lines. For example, code 404, error "Not found" and result
						// "{}" give "Code: 404, Error: Not found" and then "Result: {}".
						return "Code: " + code + ", Error: " + error + "\nResult: " + result;
				}
		}
}

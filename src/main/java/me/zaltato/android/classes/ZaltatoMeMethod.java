package me.zaltato.android.classes;

/**
 * Описание одного вызова api для пакетных запросов: сервис, метод и его параметры.
 * ZaltatoMeNetwork передает каждый такой вызов в ZaltatoMePostBuilder.addCall и сопоставляет
 * ответы с вызовами по имени метода; сервер (cabinet или cabinet tv) выбирает вызывающий метод SDK.
 */
public class ZaltatoMeMethod {
		/** сервис, в котором вызываемый метод доступен */
		public final String service;
		/** вызываемый метод */
		public final String method;
		/** параметры метода; null или пустой массив - без параметров */
		public final Object[] params;

		public ZaltatoMeMethod(String service, String method, Object[] params) {
				this.service = service;
				this.method = method;
				this.params = params;
		}

}

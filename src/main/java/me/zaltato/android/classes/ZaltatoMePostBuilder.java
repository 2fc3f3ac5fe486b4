package me.zaltato.android.classes;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Класс, предназначенный для создания JSON-строки вызовов api для пакетных запросов
 */
public class ZaltatoMePostBuilder {
		private final JSONObject mJson = new JSONObject();
		private final JSONArray mCalls = new JSONArray();


		/**
		 * The calls array is put in place once and filled later through mCalls, since the object
		 * holds that same array instance.
		 */
		public ZaltatoMePostBuilder() {
				try {
						// добавляем пустой массив, который будет заполнятся добавленнями вызовами
						mJson.put("calls", mCalls);
				} catch(JSONException e) {
						e.printStackTrace();
				}
		}


		/**
		 * Добавляет вызов к методам
		 * @param service - сервис, в котором вызываемый метод доступен
		 * @param method - вызываемый метод
		 * @param parameters - переданные вызываемому методу параметры
		 * @return - данный объект
		 */
		public ZaltatoMePostBuilder addCall(String service, String method, Object[] parameters) {
				try {
						// заполняем параметры
						JSONObject call = new JSONObject();
						call.put("service", service);
						call.put("method", method);
						// Null or empty parameters leave out the "parameters" key instead of
						// sending an empty array.
						if(parameters != null && parameters.length > 0) {
								JSONArray params = new JSONArray();
								for(Object param : parameters) {
										params.put(param);
								}
								call.put("parameters", params);
						}
						// добавляем в массив
						mCalls.put(call);
				} catch(JSONException e) {
						// A JSON error is only printed. The call is then not added, and the
						// builder is still returned.
						e.printStackTrace();
				}
				return this;
		}


		/**
		 * Преобразовывает JSON in String
		 * @return - JSON-строку
		 */
		public String build() {
				// For example, addCall("user", "get", {5}) gives
				// {"calls":[{"service":"user","method":"get","parameters":[5]}]}.
				return mJson.toString();
		}
}

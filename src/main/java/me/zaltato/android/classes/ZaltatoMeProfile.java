package me.zaltato.android.classes;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.Keep;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Класс для хранения сетевого профиля пользователя
 */
@Keep
public class ZaltatoMeProfile {
	/**
	 * The id is appended as the avatar_id query value.
	 */
	static public String makeAvatarUrl(String avatar_id) {
		return "https://api.profile-service.example/avatar.php?avatar_id=" + avatar_id;
	}


	/** Идентификационный номер пользователя в системе*/
	public final String id;
	/** Имя аккаунта пользователя **/
	public String name;
	/** Фамилия аккаунта пользователя*/
	public String last_name;
	/** Имя аккаунта пользователя*/
	public String first_name;
	/** Отчество аккаунта пользователя*/
	public String middle_name;
	/** Юникальное имя аккаунта пользователя*/
	public String user;
	/** Пол аккаунта*/
	public final String gender;
	/** Код пола **/
	public int gender_int;
	/** Дата рождения пользователя
	 * 0 - День, 1 - Месяц, 2 - Год*/
	public int[] birthday;
	/** Было ли изменено поле birthday от последнего получения результата*/
	public boolean birthday_changed;
	/** Город проживания пользователя*/
	public String location;
	/** Логин пользователя, чтобы ему авторизоваться*/
	public final String login;
	/** Телефон пользователя*/
	public String phone;
	/** Почта пользователя*/
	public final String email;

	/** Данные связанного аккаунта Facebook*/
	public LinkedProfile fb;
	/** Данные связанного аккаунта ВКонтакте*/
	public LinkedProfile vk;
	/** Данные связанного аккаунта Google*/
	public LinkedProfile google;

	/** Разрешение входа пользователя лишь с определенных IP */
	public boolean ip_enter;
	/** Массив разрешенных IP */
	public String[] ip;

	/** Ссылка на аватар пользователя. */
	public final String avatar_url;
	/** Аватар пользователя. Равен null, если загрузка аватара пропущена или не удалась. */
	public final Bitmap avatar;

	/*
	  Класс, инкапсулирующий в себе данные связанного профиля
	 */
	public class LinkedProfile {
		/** Существование аккаунта*/
		public final boolean exist;

		/** Идентификационный номер профиля*/
		public final String id;
		/** Имя профиля*/
		public final String name;
		/** Ссылка на изображение профиля*/
		public final String image_url;


		public LinkedProfile(String json) throws JSONException {
			// A null value or the string "null" means no linked account. The fields are then empty
			// strings, never null.
			if(json != null && !json.equals("null")) {
				JSONObject obj = new JSONObject(json);
				exist = true;
				id = obj.getString("id");
				name = obj.getString("name");
				image_url = obj.getString("image_url");
			} else {
				exist = false;
				id = "";
				name = "";
				image_url = "";
			}
		}
	}




		/**
		 * @param json ответ сервера
		 * @param skipAvatar не загружать аватар
		 */
		public ZaltatoMeProfile(String json, boolean skipAvatar) throws JSONException {
				// The keys id, name, the three linked-account keys, ip_enter, authorized_ip and
				// avatar_id are required; a missing one throws JSONException. The other string
				// fields fall back to "" when null or absent.
				JSONObject obj = new JSONObject(json);

				id = obj.getString("id");
				name = obj.getString("name");

				if(obj.isNull("real_name")) {
						last_name = "";
						first_name = "";
						middle_name = "";
				} else {
						JSONObject real_name = obj.getJSONObject("real_name");
						last_name = real_name.isNull("last_name") ? ""
								: real_name.getString("last_name");
						first_name = real_name.isNull("first_name") ? ""
								: real_name.getString("first_name");
						middle_name = real_name.isNull("middle_name") ? ""
								: real_name.getString("middle_name");
				}

				user = obj.isNull("unique_name") ? "" : obj.getString("unique_name");

				gender = obj.isNull("gender") ? "" : obj.getString("gender");
				// -1 marks a missing gender code.
				gender_int = obj.isNull("gender_code_1") ? -1 : obj.getInt("gender_code_1");
				if(obj.isNull("birthday")) {
						birthday = null;
				} else {
						JSONObject birthday_obj = obj.getJSONObject("birthday");
						// порядок: день, месяц, год
						birthday = new int[3];
						birthday[0] = birthday_obj.getInt("day");
						// For example, day 5, month 3, year 1990 is stored as {5, 2, 1990}.
						birthday[1] = birthday_obj.getInt("month") - 1; // месяц хранится с нумерацией с 0
						birthday[2] = birthday_obj.getInt("year");
				}
				location = obj.isNull("location") ? "" : obj.getString("location");
				login = obj.isNull("login") ? "" : obj.getString("login");
				phone = obj.isNull("phone") ? "" : obj.getString("phone");
				email = obj.isNull("email") ? "" : obj.getString("email");

				// getString on a JSON null yields "null", which LinkedProfile treats as no linked
				// account.
				fb = new LinkedProfile(obj.getString("facebook_account"));
				vk = new LinkedProfile(obj.getString("vk_account"));
				google = new LinkedProfile(obj.getString("google_account"));

				ip_enter = obj.getBoolean("ip_enter");
				JSONArray arr = obj.getJSONArray("authorized_ip");
				ip = new String[arr.length()];
				for(int i = 0; i < arr.length(); i++) {
						ip[i] = arr.getString(i);
				}

				avatar_url = makeAvatarUrl(obj.getString("avatar_id"));
				// получаем аватар, если не отключено включение аватара
				Bitmap avatar_temp = null;
				// The download is synchronous, so with skipAvatar false this constructor must run
				// off the main thread.
				if(!skipAvatar) {
						OkHttpClient client = new OkHttpClient();
						Request request = new Request.Builder().url(avatar_url).build();
						try {
								Response response = client.newCall(request).execute();
								try {
										// A failed response or IOException leaves avatar null while the
										// profile is still built.
										if(response.isSuccessful()) {
												avatar_temp = BitmapFactory.decodeStream(response.body()
														.byteStream());
										}
								} finally {
										response.body().close();
								}
						} catch(IOException e) {
								e.printStackTrace();
						}
				}
				avatar = avatar_temp;
		}
}

/*
 * Sends service/method calls built by ZaltatoMePostBuilder to three HTTPS endpoints. Each call
 * goes through post as a JSON body, and the envelope's result string is parsed as a JSON array of
 * answers, each carrying status, result and, on failure, an error object with code, type and
 * message. Session state lives in per-endpoint cookies held in mCookies and mirrored into the
 * account's user data, so a login call must pass through post before cabinet calls carry a
 * session. Cabinet wrappers retry once after code 3001 by getting an app token with getToken and
 * exchanging it via loginByAuthToken. getToken recovers from codes 1001, 1007 and 1008 through
 * Connect, which signs a server challenge with the account's stored RSA key.
 */
package me.zaltato.android;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.zaltato.android.account.ZaltatoMeAccount;
import me.zaltato.android.classes.ZaltatoMeMethod;
import me.zaltato.android.classes.ZaltatoMeNetResult;
import me.zaltato.android.classes.ZaltatoMePostBuilder;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.zaltato.android.AppSingleton;

@SuppressWarnings("WeakerAccess")
class ZaltatoMeNetwork {
	/**
	 * Outcome of one post: state is true only when the response envelope reported status true, and
	 * res then holds its result string. Otherwise res holds error text, which is empty for a false
	 * envelope status or an interrupted I/O.
	 */
	private class PostRes{
		final boolean state;
		final String res;
		PostRes(boolean state, String res) {
			this.state = state;
			this.res = res;
		}
	}

	/**
	 * Main endpoint, used for token, challenge login, logoff, password-restoring and IP-info
	 * calls.
	 */
	static final String URL_ME = "https://api.zaltato.me";
	/**
	 * Cabinet endpoint; its session cookie is also sent with file uploads, whatever URL they go
	 * to.
	 */
	static final String URL_CABINET = "https://api-cabinet.zaltato.me";
	/**
	 * TV cabinet endpoint, logged into by loginTvCabinet and used by cabinetTvMethod and
	 * cabinetTvMethods.
	 */
	static final String URL_CABINET_TV = "https://api-billing.zaltato.tv/cabinet.php";

	/**
	 * May be null; then cookies are neither loaded nor saved, and Connect cannot sign in.
	 */
	private final Account mAccount;
	private final AccountManager mAccountManager;
	private final String mDeviceId;
	/**
	 * One cookie per endpoint URL, holding the name=value part of the last Set-Cookie seen for
	 * that URL; keys are compared as exact URL strings.
	 */
	private HashMap<String, String> mCookies = new HashMap<>();

	ZaltatoMeNetwork(Account acc, AccountManager accountManager, String deviceId) {
		mAccount = acc;
		mAccountManager = accountManager;
		mDeviceId = deviceId;
		if (mAccount != null) {
			String cookies = accountManager.getUserData(mAccount, "cookies");
			if (cookies != null ) {
				String[] sp = cookies.split(",");
				for (String line: sp) {
					String[] line0 = line.split(";");
					// Entries without a semicolon are skipped, and any text after a second
					// semicolon is dropped.
					if (line0.length > 1)
						mCookies.put(line0[0], line0[1]);
				}
			}
		}
	}


	/**
	 * Sends one JSON body to url and unwraps the response envelope {status, result}, blocking the
	 * calling thread until the reply arrives.
	 */
	private PostRes post(String param, String url) {
		MediaType JSON = MediaType.parse("application/json; charset=utf-8");

		RequestBody body = RequestBody.create(JSON, param);
		Request.Builder request = new Request.Builder()
				.url(url)
				.post(body);

		// Only the cookie stored for this exact URL is sent, so each endpoint keeps its own
		// session.
		String cookie = mCookies.get(url);
		if (cookie != null)
			request.addHeader("Cookie", cookie);

		// A new client is built for every call here, while uploads use the shared AppSingleton
		// client.
		OkHttpClient client = new OkHttpClient.Builder().build();

		// Sets the thread's traffic-stats tag to 0 before the call, so sockets opened by this
		// request are counted under that tag.
		TrafficStats.setThreadStatsTag(0);
		try {
			Response response = client.newCall(request.build()).execute();
			// Each Set-Cookie overwrites this URL's entry with the text before its first
			// semicolon, so only the last one is kept when several arrive. The whole map is
			// persisted after each one.
			List<String> cookies = response.headers("Set-Cookie");
			if (cookies.size() > 0){
				for (String sCook: cookies) {
					mCookies.put(url, sCook.split(";")[0]);
					saveCookies();
				}
			}

			// The body must be a JSON object with a boolean status and a result; a non-JSON body
			// or a missing key ends in the JSONError branch.
			JSONObject json = new JSONObject(response.body().string());			

			response.body().close();
			response.close();

			// A false status falls through to the final return, giving state false with an empty
			// message.
			if (json.getBoolean("status"))
				return new PostRes(true, json.getString("result"));

		} catch (IOException e) {
			String err = "";
			if (null != e.getMessage()) {
				// An I/O message that mentions interrupt becomes an empty error, so interrupted
				// requests surface with no text.
				if (!e.getMessage().contains("interrupt"))
					err = "IOError: " + e.getMessage();
			} else {
				err = "IOError with null message ";
			}
			return new PostRes(false, err);
		} catch (JSONException e) {
			return new PostRes(false, "JSONError: " + e.getMessage());
		}
		return new PostRes(false, "");
	}

	@SuppressWarnings("StringConcatenationMissingWhitespace")
	private void saveCookies() {
		Set<Map.Entry<String, String>> entries = mCookies.entrySet();
		ArrayList<String> cArr = new ArrayList<>();
		for (Map.Entry entr: entries) {
			cArr.add(entr.getKey() + ";" + entr.getValue());
		}
		if (cArr.size() > 0)
			if (mAccount != null) {
				mAccountManager.setUserData(mAccount, "cookies", TextUtils.join(",", cArr));
			}
	}

	/**
	 * Opens a cabinet session by getting an app token through getToken, which may itself
	 * reconnect, then sending it to loginByAuthToken on the cabinet endpoint so post stores that
	 * endpoint's cookie. On success the returned result still holds the token. If getToken fails,
	 * its own code is kept, so callers see that code rather than 3001.
	 */
	private ZaltatoMeNetResult loginCabinet(boolean debug) {
		ZaltatoMeNetResult res = getToken(ZaltatoMeAccount.APP_CABINET, debug);
		if (res.getStatus()) {
			ZaltatoMePostBuilder builder = new ZaltatoMePostBuilder();
			builder.addCall("loginService", "loginByAuthToken", new String[] {res.getResult()});

			PostRes post = post(builder.build(), URL_CABINET);
			if (!post.state) {
				res.setStatus(false);
				res.setError(post.res);
				return res;
			}
			String result = post.res;
			if (result != null) {
				try {
					JSONArray jr = new JSONArray(result);
					// Only the first answer is checked, since the batch holds a single call; a
					// true status leaves res as the successful token result.
					JSONObject job = jr.getJSONObject(0);
					if (!job.getBoolean("status")) {
						res.setStatus(false);
						job = job.getJSONObject("result");
						res.setCode(job.getInt("code"));
						res.setError("loginByAuthToken " + job.getString("type") + ": " + job.getString("message") + ", code: " + res.getCode());
						return res;
					}

				} catch (JSONException e) {
					e.printStackTrace();
					res.setStatus(false);
					res.setError("JSON Exception: " + e.getMessage() + " in " + result);
				}
			} else {
				res.setStatus(false);
				res.setError("loginByAuthToken post return null");
			}
		} else
			res.setError("Can't getToken for Cabinet: " + res.getError());

		return res;
	}

	/**
	 * Same sequence as loginCabinet for the TV cabinet: a token for APP_CABINET_TV, then
	 * loginByAuthToken on URL_CABINET_TV, whose cookie post stores separately. debug only affects
	 * logging inside getToken.
	 */
	private ZaltatoMeNetResult loginTvCabinet(boolean debug) {
		ZaltatoMeNetResult res = getToken(ZaltatoMeAccount.APP_CABINET_TV, debug);
		if (res.getStatus()) {
			ZaltatoMePostBuilder builder = new ZaltatoMePostBuilder();
			// The service name here is spelled LoginService, unlike the loginService used by
			// loginCabinet.
			builder.addCall("LoginService", "loginByAuthToken", new String[] {res.getResult()});

			PostRes post = post(builder.build(), URL_CABINET_TV);
			if (!post.state) {
				res.setStatus(false);
				res.setError(post.res);
				return res;
			}
			String result = post.res;
			if (result != null) {
				try {
					JSONArray jr = new JSONArray(result);
					JSONObject job = jr.getJSONObject(0);
					if (!job.getBoolean("status")) {
						res.setStatus(false);
						job = job.getJSONObject("result");
						res.setCode(job.getInt("code"));
						res.setError("loginByAuthToken " + job.getString("type") + ": " + job.getString("message") + ", code: " + res.getCode());
						return res;
					}

				} catch (JSONException e) {
					e.printStackTrace();
					res.setStatus(false);
					res.setError("JSON Exception: " + e.getMessage() + " in " + result);
				}
			} else {
				res.setStatus(false);
				res.setError("loginByAuthToken post return null");
			}
		} else
			res.setError("Can't getToken for Cabinet: " + res.getError());

		return res;
	}

	/**
	 * Runs the call once, and code 3001 triggers one loginCabinet and one retry. If that login
	 * fails, its result is returned instead of the first error.
	 */
	ZaltatoMeNetResult changeMyName(String name) {
		ZaltatoMeNetResult res = tryCabinetMethod("myProfileManager","changeMyName",new String[] {name});
		if (!res.getStatus() && res.getCode() == 3001) {
			res = loginCabinet(false);
			if (res.getStatus()) {
				res = tryCabinetMethod("myProfileManager","changeMyName",new String[] {name});
			}
		}
		return res;
	}


	/**
	 * Same single 3001 re-login and retry as changeMyName, for the email confirmation request.
	 */
	public ZaltatoMeNetResult sendEmailConfirmationRequest(String email) {
		ZaltatoMeNetResult res = tryCabinetMethod("verificationService","sendEmailConfirmationRequest",new String[] {email});
		if (!res.getStatus() && res.getCode() == 3001) {
			res = loginCabinet(false);
			if (res.getStatus()) {
				res = tryCabinetMethod("verificationService","sendEmailConfirmationRequest",new String[] {email});
			}
		}
		return res;
	}

	/**
	 * Posts file as a multipart part named file, typed text/plain whatever it holds, plus a fixed
	 * extra field. It sends the cabinet cookie regardless of url and does not store any Set-Cookie
	 * from the reply. Status becomes true for any response that arrives, whatever its HTTP code,
	 * and only an IOException gives false.
	 */
	private ZaltatoMeNetResult uploadFileCabinet(String url, File file) {
		ZaltatoMeNetResult res = new ZaltatoMeNetResult();

		MediaType MEDIA_TYPE = MediaType.parse("text/plain");

		RequestBody requestBody = new MultipartBody.Builder()
				.setType(MultipartBody.FORM)
				.addFormDataPart("file", file.getName(),
						RequestBody.create(MEDIA_TYPE, file))
				.addFormDataPart("other_field", "other_field_value")
				.build();

		Request.Builder request = new Request.Builder()
				.url(url)
				.post(requestBody);

		String cookie = mCookies.get(URL_CABINET);
		if (cookie != null)
			request.addHeader("Cookie", cookie);

		OkHttpClient client = AppSingleton.getHttpClient();

		try {
			Response response = client.newCall(request.build()).execute();
			//noinspection ConstantConditions
			res.setStatus(true);
			// The raw body text becomes the result, with no JSON parsing.
			res.setResult(response.body().string());
		} catch (IOException e) {
			res.setStatus(false);
			res.setError(e.getMessage());
		}

		return res;
	}


	/**
	 * Adds a failure for a null or empty reply body on top of uploadFileCabinet. There is no 3001
	 * retry here, so an expired cabinet session is not renewed.
	 */
	public ZaltatoMeNetResult uploadAvatar(File file) {
		ZaltatoMeNetResult res = uploadFileCabinet(URL_CABINET + "/avatar.php", file);
		if (res.getStatus()) {
			if (res.getResult() == null) {
				res.setStatus(false);
				res.setError("result string is null");
			}
			else if (res.getResult().equals("")) {
				res.setStatus(false);
				res.setError("result string is empty");
			}
		}

		return res;
	}

	/**
	 * Single call on the cabinet endpoint, with no debug logging and no login retry.
	 */
	private ZaltatoMeNetResult tryCabinetMethod(String service, String method, Object[] param) {
		return tryMethod(service, method, param, URL_CABINET);
	}

	private ZaltatoMeNetResult tryMethod(String service, String method, Object[] param, String urlService) {
		return tryMethod(service, method, param, urlService, false);
	}

	/**
	 * Sends one call and turns the first answer into a result: status true with its result string,
	 * or the error object's code plus a "type: message, code: N" text. For example
	 * {status:false,result:{code:3001,type:T,message:M}} gives code 3001 and error "T: M, code:
	 * 3001", the code the wrappers re-login on.
	 */
	private ZaltatoMeNetResult tryMethod(String service, String method, Object[] param, String urlService, boolean debug) {
		ZaltatoMeNetResult res = new ZaltatoMeNetResult();

		ZaltatoMePostBuilder builder = new ZaltatoMePostBuilder();
		builder.addCall(service, method, param);

		String post = builder.build();
		PostRes ans = post(post, urlService);
		if (!ans.state) {
			res.setStatus(false);
			res.setError(ans.res);
			return res;
		}
		String result = ans.res;
		if (debug)
			Log.e("ZaltatoMeDebug", "Send post: " + post + "\nResult: " + result);

		if (result != null) {
			try {
				JSONArray jr = new JSONArray(result);
				JSONObject job = jr.getJSONObject(0);
				if (job.getBoolean("status")) {
					res.setResult(job.getString("result"));
					res.setStatus(true);
				} else {
					job = job.getJSONObject("result");
					res.setCode(job.getInt("code"));
					res.setError(job.getString("type") + ": " + job.getString("message") + ", code: " + res.getCode());
				}

			} catch (JSONException e) {
				e.printStackTrace();
				// Status is not set here, so it keeps whatever value ZaltatoMeNetResult starts
				// with.
				res.setError("JSON Exception: " + e.getMessage() + " in " + result);
			}
		} else
			res.setResult("post return null: " + post);
		return res;
	}


	/**
	 * Sends all methods in one request and maps each answer back to its input slot by comparing
	 * only the method field, not the service. If two inputs share a method name, every matching
	 * answer lands in the first one's slot, the later overwriting the earlier, and the second slot
	 * stays null. Answers matching no input are dropped, and inputs with no answer stay null.
	 */
	ZaltatoMeNetResult [] tryMethods(ZaltatoMeMethod [] methods, String urlService) {
		ZaltatoMeNetResult[] resArr = new ZaltatoMeNetResult[methods.length];

		ZaltatoMePostBuilder builder = new ZaltatoMePostBuilder();
		for (ZaltatoMeMethod method: methods)
			builder.addCall(method.service, method.method, method.params);

		String post = builder.build();
		PostRes ans = post(post, urlService);
		// A transport or envelope failure puts the same error into every slot.
		if (!ans.state) {
			for (int i = 0; i < resArr.length; i++) {
				ZaltatoMeNetResult res = resArr[i];
				if (res == null)
					resArr[i] = res = new ZaltatoMeNetResult();
				res.setStatus(false);
				res.setError(ans.res);
			}
			return resArr;
		}
		String result = ans.res;
		if (result != null) {
			try {
				JSONArray jr = new JSONArray(result);

				// Each answer must carry a method key; a missing one throws and moves to the
				// catch.
				for (int i = 0; i < jr.length(); i++) {
					JSONObject job =  jr.getJSONObject(i);
					ZaltatoMeNetResult res = new ZaltatoMeNetResult();
					String methodName =  job.getString("method");
					if (job.getBoolean("status")) {
						res.setResult(job.getString("result"));
						res.setStatus(true);
					} else {
						job = job.getJSONObject("result");
						res.setCode(job.getInt("code"));
						res.setError(job.getString("type") + ": " + job.getString("message") + ", code: " + res.getCode());
					}
					for (int k = 0; k < methods.length; k++)
						if (methods[k].method.equals(methodName)) {
							resArr[k] = res;
							break;
						}
				}

			} catch (JSONException e) {
				e.printStackTrace();
				Log.e("ZALTATO_ME", "JSON excp post: " + post);
				Log.e("ZALTATO_ME", "JSON excp: " + e.getMessage() + "\n" + urlService + "\n" + result);
				// Slots filled before the exception keep their parsed results; only empty ones get
				// the JSON error.
				for (int i = 0; i < resArr.length; i++) {
					if (resArr[i] == null) {
						resArr[i] = new ZaltatoMeNetResult();
						resArr[i].setStatus(false);
						resArr[i].setError("JSON Exception: " + e.getMessage() + " in " + result);
					}
				}
			}
		} else {
			Log.e("ZALTATO_ME", "tryMethods post is null " + urlService + "\n" + post);
			// A null result string makes the whole return value null, which cabinetTvMethods
			// checks for.
			resArr = null;
		}


		return resArr;
	}

	/**
	 * Sends all methods in one cabinet request but builds its result from the first answer only;
	 * answers to later calls are ignored.
	 */
	private ZaltatoMeNetResult tryCabinetMethods(ZaltatoMeMethod [] methods) {
		ZaltatoMeNetResult res = new ZaltatoMeNetResult();

		ZaltatoMePostBuilder builder = new ZaltatoMePostBuilder();
		for (ZaltatoMeMethod method: methods)
			builder.addCall(method.service, method.method, method.params);

		String post = builder.build();
		PostRes ans = post(post, URL_CABINET);
		if (!ans.state) {
			res.setStatus(false);
			res.setError(ans.res);
			return res;
		}
		String result = ans.res;
		if (result != null) {
			try {
				JSONArray jr = new JSONArray(result);
				JSONObject job = jr.getJSONObject(0);
				if (job.getBoolean("status")) {
					res.setResult(job.getString("result"));
					res.setStatus(true);
				} else {
					job = job.getJSONObject("result");
					res.setCode(job.getInt("code"));
					res.setError(job.getString("type") + ": " + job.getString("message") + ", code: " + res.getCode());
				}

			} catch (JSONException e) {
				e.printStackTrace();
				res.setError("JSON Exception: " + e.getMessage() + " in " + result);
			}
		} else
			res.setResult("post return null: " + post);
		return res;
	}

	/**
	 * Calls loginService.sendEmailAuthentication once on the main endpoint, with no login retry,
	 * unpacking the first answer exactly as tryMethod does.
	 */
	ZaltatoMeNetResult sendPasswordRestoring(String email) {
		ZaltatoMeNetResult res = new ZaltatoMeNetResult();

		ZaltatoMePostBuilder builder = new ZaltatoMePostBuilder();
		builder.addCall("loginService", "sendEmailAuthentication", new String[] {email});

		String post = builder.build();
		PostRes ans = post(post, URL_ME);
		if (!ans.state) {
			res.setStatus(false);
			res.setError(ans.res);
			return res;
		}
		String result = ans.res;
		if (result != null) {
			try {
				JSONArray jr = new JSONArray(result);
				JSONObject job = jr.getJSONObject(0);
				if (job.getBoolean("status")) {
					res.setResult(job.getString("result"));
					res.setStatus(true);
				} else {
					job = job.getJSONObject("result");
					res.setCode(job.getInt("code"));
					res.setError(job.getString("type") + ": " + job.getString("message") + ", code: " + res.getCode());
				}

			} catch (JSONException e) {
				e.printStackTrace();
				res.setError("JSON Exception: " + e.getMessage() + " in " + result);
			}
		} else
			res.setResult("post return null: " + post);
		return res;
	}

	/**
	 * Calls informationService.getIpInfo with no parameters on the main endpoint, once and without
	 * login retry, unpacking the first answer as tryMethod does.
	 */
	ZaltatoMeNetResult getIpInfo() {
		ZaltatoMeNetResult res = new ZaltatoMeNetResult();

		ZaltatoMePostBuilder builder = new ZaltatoMePostBuilder();
		builder.addCall("informationService", "getIpInfo", new String[] {});

		String post = builder.build();
		PostRes ans = post(post, URL_ME);
		if (!ans.state) {
			res.setStatus(false);
			res.setError(ans.res);
			return res;
		}
		String result = ans.res;
		if (result != null) {
			try {
				JSONArray jr = new JSONArray(result);
				JSONObject job = jr.getJSONObject(0);
				if (job.getBoolean("status")) {
					res.setResult(job.getString("result"));
					res.setStatus(true);
				} else {
					job = job.getJSONObject("result");
					res.setCode(job.getInt("code"));
					res.setError(job.getString("type") + ": " + job.getString("message") + ", code: " + res.getCode());
				}

			} catch (JSONException e) {
				e.printStackTrace();
				res.setError("JSON Exception: " + e.getMessage() + " in " + result);
			}
		} else
			res.setResult("post return null: " + post);
		return res;
	}

	/**
	 * Fetches userInfo.getMyProfile with the same single 3001 re-login and retry as changeMyName.
	 */
	ZaltatoMeNetResult getProfile() {
		ZaltatoMeNetResult res = tryCabinetMethod("userInfo","getMyProfile", new String [] {});
		if (!res.getStatus() && res.getCode() == 3001) {
			res = loginCabinet(false);
			if (res.getStatus()) {
				res = tryCabinetMethod("userInfo","getMyProfile", new String []{});
			}
		}
		return res;
	}

	/**
	 * Generic cabinet call: on code 3001 it logs in once and repeats the call with the same
	 * params; any other failure is returned as it is.
	 */
	ZaltatoMeNetResult cabinetMethod(String service, String method, Object[] params) {
		ZaltatoMeNetResult res = tryCabinetMethod(service,method, params);
		if (!res.getStatus() && res.getCode() == 3001) {
			res = loginCabinet(false);
			if (res.getStatus()) {
				res = tryCabinetMethod(service, method, params);
			}
		}
		return res;
	}

	/**
	 * TV counterpart of cabinetMethod, re-logging through loginTvCabinet and passing debug to both
	 * attempts.
	 */
	ZaltatoMeNetResult cabinetTvMethod(String service, String method, Object[] params, boolean debug) {
		ZaltatoMeNetResult res = tryMethod(service, method, params, URL_CABINET_TV, debug);
		if (!res.getStatus() && res.getCode() == 3001) {
			res = loginTvCabinet(debug);
			if (res.getStatus()) {
				res = tryMethod(service, method, params, URL_CABINET_TV, debug);
			}
		}
		return res;
	}

	/**
	 * Runs the batch, and if the first failed non-null slot carries code 3001, logs into the TV
	 * cabinet and reruns the whole batch, including calls that had already succeeded. A failed
	 * re-login leaves the first batch's results in place.
	 */
	ZaltatoMeNetResult[] cabinetTvMethods(ZaltatoMeMethod[] methods, boolean debug) {
		ZaltatoMeNetResult [] res = tryMethods(methods, URL_CABINET_TV);
		if (res != null) {
			int a = -1;
			for (ZaltatoMeNetResult r : res) {
				if (r != null && !r.getStatus()) {
					a = r.getCode();
					break;
				}
			}
			// The test amounts to a == 3001; a stays -1 when no slot failed.
			if (a >= 0 && a == 3001) {
				if (loginTvCabinet(debug).getStatus())
					res = tryMethods(methods, URL_CABINET_TV);
			}
		} else
			Log.e("ZALTATO_ME", "cabinetTvMethods result is null");
		return res;
	}

	/**
	 * Batch form of cabinetMethod built on tryCabinetMethods, so the first call's answer alone
	 * decides both the returned result and the re-login.
	 */
	ZaltatoMeNetResult cabinetMethods(ZaltatoMeMethod[] methods) {
		ZaltatoMeNetResult res = tryCabinetMethods(methods);
		if (!res.getStatus() && res.getCode() == 3001) {
			res = loginCabinet(false);
			if (res.getStatus()) {
				res = tryCabinetMethods(methods);
			}
		}
		return res;
	}

	/**
	 * Asks for a token for app and repairs the session once, depending on the failure code. 1001
	 * runs the challenge login Connect; 1007 and 1008 log off and reconnect through tryReAuth. The
	 * token request is retried once, only if the repair succeeded, and a failed repair's result
	 * replaces the first failure. Any other code is returned unchanged.
	 */
	ZaltatoMeNetResult getToken(String app, boolean debug) {
		ZaltatoMeNetResult res = tryGetToken(app);
		if (debug)
			Log.e(getClass().getName(), "1 Res  " + res);

		if (!res.getStatus()) {
			switch (res.getCode()) {
				case 1001:
					res = Connect(debug);
					if (debug)
						Log.e(getClass().getName(), "1001 Connect Res  " + res);
					if (res.getStatus()) {
						res = tryGetToken(app);
						if (debug)
							Log.e(getClass().getName(), "2 Res  " + res);
					}
					break;
				case 1007:
					Log.i("ZaltatoMeToken", "AuthenticationExpired ");
					res = tryReAuth();
					if (res.getStatus())
						res = tryGetToken(app);
					break;
				case 1008:
					Log.i("ZaltatoMeToken", "AuthenticationUntrusted");
					res = tryReAuth();
					if (res.getStatus())
						res = tryGetToken(app);
					break;
			}
		}
		return res;
	}

	/**
	 * Logs off on the main endpoint and, if that succeeds, signs in again with Connect, whose
	 * result is returned. A rejected logoff returns its error code, which getToken then passes
	 * back without retrying.
	 */
	private ZaltatoMeNetResult tryReAuth() {
		ZaltatoMeNetResult res = new ZaltatoMeNetResult();

		ZaltatoMePostBuilder builder = new ZaltatoMePostBuilder();
		builder.addCall("loginService", "logoff", new String[] {});
		PostRes post = post(builder.build(), URL_ME);
		if (!post.state) {
			res.setStatus(false);
			res.setError(post.res);
			return res;
		}
		String result = post.res;
		if (result != null) {
			try {
				JSONArray jr = new JSONArray(result);
				JSONObject job = jr.getJSONObject(0);
				res.setError(job.toString() + " <-JSON");
				if (job.getBoolean("status")) {
					res = Connect();
				} else {
					job = job.getJSONObject("result");
					res.setCode(job.getInt("code"));
					res.setError(job.getString("type") + ": " + job.getString("message") + ", code: " + res.getCode());
				}

			} catch (JSONException e) {
				e.printStackTrace();
				res.setError("JSON Exception: " + e.getMessage() + " in " + result);
			}
		} else
			res.setError("LogOff post return null");
		return res;
	}

	/**
	 * Requests authTokenService.getAuthTokenForApplication for app once. The token is the first
	 * answer's result string, and a failure leaves the server's code for getToken to switch on.
	 */
	private ZaltatoMeNetResult tryGetToken(String app) {
		ZaltatoMeNetResult res = new ZaltatoMeNetResult();

		ZaltatoMePostBuilder builder = new ZaltatoMePostBuilder();
		builder.addCall("authTokenService", "getAuthTokenForApplication", new String[] {app});

		PostRes ans = post(builder.build(), URL_ME);

		if (!ans.state) {
			res.setStatus(false);
			res.setError(ans.res);
			return res;
		}
		String result = ans.res;
		if (result != null) {
			try {
				JSONArray jr = new JSONArray(result);
				JSONObject job = jr.getJSONObject(0);
				if (job.getBoolean("status")) {
					res.setResult(job.getString("result"));
					res.setStatus(true);
				} else {
					job = job.getJSONObject("result");
					res.setCode(job.getInt("code"));
					res.setError(job.getString("type") + ": " + job.getString("message") + ", code: " + res.getCode());
				}

			} catch (JSONException e) {
				e.printStackTrace();
				res.setError("JSON Exception: " + e.getMessage() + " in " + result);
			}
		} else
			res.setError("GetToken post return null");

		return res;
	}

	/**
	 * Non-debug shorthand used by tryReAuth.
	 */
	@SuppressWarnings("WeakerAccess")
	private ZaltatoMeNetResult Connect() {
		return Connect(false);
	}

	/**
	 * Challenge login: fetches a challenge from generateKeyChallenge and signs its bytes with the
	 * account's stored private key. It then sends userId, mDeviceId, the challenge and the Base64
	 * signature to loginBySignedKeyChallenge, and the session cookie comes back through post. A
	 * rejected signed login removes the account from the AccountManager.
	 */
	private ZaltatoMeNetResult Connect(boolean debug) {
		ZaltatoMeNetResult res = new ZaltatoMeNetResult();

		ZaltatoMePostBuilder builder = new ZaltatoMePostBuilder();
		builder.addCall("loginService", "generateKeyChallenge", new String[] {});

		PostRes ans = post(builder.build(), URL_ME);
		// A failed post is turned into null, so one check below covers both cases.
		String result = ans.state?ans.res:null;
		// A missing account or manager also ends in the generateKeyChallenge error text, even
		// though the request was already sent.
		if (result != null && mAccountManager != null && mAccount != null) {
			try {
				if (debug) {
					Log.e(getClass().getName(), "Connect Res  " + result);
				}

				JSONArray jr = new JSONArray(result);
				JSONObject job = jr.getJSONObject(0);
				if (job.getBoolean("status")) {
					String challenge = job.getString("result");
					// The key is stored as Base64 of a PKCS#8-encoded RSA private key and decoded
					// with default flags.
					String keyBase64 = mAccountManager.getUserData(mAccount, "private");
					if (keyBase64 == null) {
						res.setError("Account not have private key");
						return res;
					}
					byte[] pkKey = Base64.decode(keyBase64, 0);

					KeyFactory keyFactory = KeyFactory.getInstance("RSA");
					PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(pkKey);
					PrivateKey nPrivKey = keyFactory.generatePrivate(privateKeySpec);

					// getBytes uses the platform default charset, which is UTF-8 on Android.
					byte[] signature = signData(challenge.getBytes(), nPrivKey);
					// NO_WRAP keeps the Base64 signature on one line, with no newline inside the
					// parameter.
					String sign = new String(Base64.encode(signature, Base64.NO_CLOSE | Base64.NO_WRAP));

					builder = new ZaltatoMePostBuilder();
					// userId is read from the account's user data at call time; the parameter
					// order is userId, device id, challenge, signature.
					builder.addCall("loginService", "loginBySignedKeyChallenge", new String[] {mAccountManager.getUserData(mAccount, "userId"), mDeviceId, challenge, sign});
					ans = post(builder.build(), URL_ME);
					result = ans.state?ans.res:null;
					if (debug) {
						Log.e(getClass().getName(), "2 Connect Res  " + result);
					}
					if (result != null) {
						jr = new JSONArray(result);

						job = jr.getJSONObject(0);
						if (job.getBoolean("status")) {
							res.setStatus(true);
						} else {
							// The signed challenge was rejected: the stored account is no longer usable
							res.setCode(job.getJSONObject("result").getInt("code"));
							// Removal runs asynchronously through the AccountManager; this method
							// does not wait for it and sets the error straight away.
							RemoveAccount();
							res.setError("Problem with the account.\nPlease log in again.");
						}
					} else {
						res.setError("loginBySignedKeyChallenge post return null");
						return res;
					}
				} else {
					// A refused challenge request returns the server's code and text without
					// touching the account.
					job = job.getJSONObject("result");
					res.setCode(job.getInt("code"));
					res.setError(job.getString("type") + ": " + job.getString("message") + ", code: " + res.getCode());
					return res;
				}


			} catch (NoSuchAlgorithmException e) {
				// Crypto failures, such as key bytes that are not a valid PKCS#8 RSA key, are
				// reported as error text only.
				e.printStackTrace();
				res.setError("NoSuchAlgorithm Exception: " + e.getMessage());
			} catch (InvalidKeySpecException e) {
				e.printStackTrace();
				res.setError("InvalidKeySpec Exception: " + e.getMessage());
			} catch (SignatureException e) {
				res.setError("Signature Exception: " + e.getMessage());
				e.printStackTrace();
			} catch (InvalidKeyException e) {
				e.printStackTrace();
				res.setError("InvalidKey Exception: " + e.getMessage());
			} catch (JSONException e) {
				e.printStackTrace();
				res.setError("JSON Exception: " + e.getMessage() + " in " + result);
			}
		} else
			res.setError("generateKeyChallenge post return null");
		return res;
	}

	/**
	 * Removes mAccount, choosing the removeAccount overload by API level: the four-argument form
	 * with no activity from API 22, the older callback form before that. The callbacks only read
	 * the future to print any exception, and the outcome is not passed back. A null handler means
	 * they run on the main thread.
	 */
	@SuppressWarnings("deprecation")
	private void RemoveAccount() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
			mAccountManager.removeAccount(mAccount, null, new AccountManagerCallback<Bundle>() {
				@Override
				public void run(AccountManagerFuture<Bundle> future) {
					try {
						Bundle bnd = future.getResult();
					} catch (OperationCanceledException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (AuthenticatorException e) {
						e.printStackTrace();
					}
				}
			}, null);
		} else {
			mAccountManager.removeAccount(mAccount, new AccountManagerCallback<Boolean>() {
				@Override
				public void run(AccountManagerFuture<Boolean> future) {
					try {
						Boolean bnd = future.getResult();
					} catch (OperationCanceledException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (AuthenticatorException e) {
						e.printStackTrace();
					}
				}
			}, null);
		}
	}

	/**
	 * Produces a SHA-256 RSA (PKCS#1 v1.5) signature over data with key, using a new Signature
	 * instance on each call so no signer state is shared.
	 */
	private byte[] signData(byte[] data, PrivateKey key) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
		Signature signer = Signature.getInstance("SHA256withRSA");
		signer.initSign(key);
		signer.update(data);
		return (signer.sign());
	}
}

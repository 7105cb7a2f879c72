package com.pellarel.rain.factory;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.pellarel.rain.base.HfApplication;
import com.pellarel.rain.config.Consts;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Requests to the cloud service: a form POST to Consts.URL + path, carrying the application's
 * cookie, made on a worker thread. The callback is called on the main thread: responseSuccess
 * with the reply, or responseError with the HTTP status (-1 when the request or the reply
 * could not be read).
 */
public class HttpInterfaceFactory {

	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	public interface postCallBack {
		void responseSuccess(String response);

		void responseError(int errorCode);
	}

	/**
	 * The reply comes as Base64 of AES/ECB/PKCS5Padding under the key pwd, the password's
	 * MD5Util.getMD5Encoding (as login sends it and keeps it under "loginPwd"); with an empty pwd
	 * it is handed on as sent.
	 */
	public static void getPost(String path, Map<String, String> params, String pwd, postCallBack cb) {
		post(path, params, pwd, cb);
	}

	/** The reply is handed on as sent. */
	public static void getPostUnDecrypt(String path, Map<String, String> params, postCallBack cb) {
		post(path, params, null, cb);
	}

	private static void post(final String path, final Map<String, String> params, final String pwd,
			final postCallBack cb) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				int status = -1;
				String reply = null;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(Consts.URL + path).openConnection();
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(15000);
					conn.setDoOutput(true);
					conn.setRequestMethod("POST");
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
					conn.setRequestProperty("Cookie", HfApplication.getInstance().getCookies());
					OutputStream out = conn.getOutputStream();
					out.write(formBody(params).getBytes("UTF-8"));
					out.close();
					status = conn.getResponseCode();
					if (status == HttpURLConnection.HTTP_OK) {
						reply = read(conn.getInputStream());
						if (pwd != null && !pwd.equals("")) {
							reply = decrypt(reply, pwd);
						}
					}
					conn.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
					reply = null;
					if (status == HttpURLConnection.HTTP_OK) {
						status = -1;
					}
				}
				final int error = status;
				final String response = reply;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (response != null) {
							cb.responseSuccess(response);
						} else {
							cb.responseError(error);
						}
					}
				});
			}
		}).start();
	}

	private static String formBody(Map<String, String> params) throws Exception {
		StringBuilder body = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, String> e : params.entrySet()) {
				if (body.length() > 0) {
					body.append('&');
				}
				body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=');
				body.append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
			}
		}
		return body.toString();
	}

	private static String read(InputStream in) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) != -1) {
			bytes.write(buf, 0, n);
		}
		in.close();
		return bytes.toString("UTF-8");
	}

	private static String decrypt(String body, String pwd) throws Exception {
		byte[] key = pwd.getBytes("UTF-8");
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
		return new String(cipher.doFinal(Base64.decode(body.trim(), Base64.DEFAULT)), "UTF-8");
	}
}

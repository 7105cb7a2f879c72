/*
 * Exercises HttpInterfaceFactory's asynchronous posts against the cloud object from AppTest: a
 * decrypted success reply, a non-200 status and a connection failure. Each test records whatever
 * the callback receives in result[0] and waits for it to turn non-null. The value's type tells
 * which callback ran: a String means success, a boxed Integer means an error code.
 */
package com.pellarel.rain.factory;

import static org.junit.Assert.assertEquals;

import com.pellarel.rain.util.MD5Util;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

import support.AppTest;

public class HttpInterfaceFactoryTest extends AppTest {

	/**
	 * Null until a callback fires; the tests wait on that change.
	 */
	private final Object[] result = new Object[1];

	private final HttpInterfaceFactory.postCallBack cb = new HttpInterfaceFactory.postCallBack() {
		public void responseSuccess(String response) {
			result[0] = response;
		}

		public void responseError(int errorCode) {
			result[0] = errorCode;
		}
	};

	/**
	 * Registers ann and returns a parameter map holding only her session id.
	 */
	private Map<String, String> session() {
		cloud.addUser("ann@example.org", "secret1");
		Map<String, String> params = new HashMap<String, String>();
		params.put("session_id", cloud.sessionOf("ann@example.org"));
		return params;
	}

	@Test
	public void getPostDecryptsTheReplyWithThePasswordsKey() throws Exception {
		// The key is the MD5 of ann's password, and the reply is expected back as readable JSON
		// decrypted with it.
		HttpInterfaceFactory.getPost("service/service/getuserinfo?", session(), MD5Util.getMD5Encoding("secret1"), cb);
		waitUntil("reply", () -> result[0] != null);
		assertEquals("ann@example.org", new JSONObject((String) result[0]).getJSONObject("data").getString("user_name"));
	}

	@Test
	public void aNon200StatusIsAnError() {
		cloud.failNext("service/service/getuserinfo?", 503);
		HttpInterfaceFactory.getPost("service/service/getuserinfo?", session(), MD5Util.getMD5Encoding("secret1"), cb);
		waitUntil("reply", () -> result[0] != null);
		// Compared with the boxed Integer 503, so a String reply would fail this check.
		assertEquals(503, result[0]);
	}

	@Test
	public void aTransportFailureIsErrorMinusOne() throws Exception {
		// Binds an ephemeral port and closes it at once, leaving a port nothing listens on.
		ServerSocket closed = new ServerSocket(0);
		String port = String.valueOf(closed.getLocalPort());
		closed.close();
		String tunnel = System.getProperty("https.proxyPort");
		// Sending HTTPS through a proxy on the closed port makes the connection fail before any
		// status arrives.
		System.setProperty("https.proxyPort", port);
		try {
			HttpInterfaceFactory.getPostUnDecrypt("service/login/apkversion?", new HashMap<String, String>(), cb);
			waitUntil("reply", () -> result[0] != null);
		} finally {
			// Restores the earlier proxy port so later tests connect normally.
			System.setProperty("https.proxyPort", tunnel);
		}
		assertEquals(-1, result[0]);
	}
}

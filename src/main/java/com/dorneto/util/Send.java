/*
 * Asks the service to text a verification code by sending one GET whose query is the phone number,
 * URL-encoded as UTF-8, appended to the base URL. A new HTTP client runs each call, and the
 * response body comes back only for status 200.
 */
package com.dorneto.util;

import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Asks the register service to send an SMS verification code to a phone.
 */
public class Send {
	static String sendSmsLink = "http://www.register-service.example/sendsms.php?";

	/**
	 * Returns the service's answer, {"identifier":...,"create_at":...}, which the register request
	 * then names; null when the service does not answer 200.
	 */
	public static String sendSMS(String phone) throws Exception {
		HttpGet httpGet = new HttpGet(sendSmsLink + "phone=" + URLEncoder.encode(phone, "UTF-8"));
		HttpResponse httpResponse = new DefaultHttpClient().execute(httpGet);
		// The body is read before the status is checked, so the entity is consumed even when null
		// is returned.
		String result = EntityUtils.toString(httpResponse.getEntity());
		if (httpResponse.getStatusLine().getStatusCode() != 200)
			return null;
		return result;
	}
}

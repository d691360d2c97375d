/*
 * Sends two tracking rows through YQLProxy, first plain and then with compression on. Each time it
 * reads back, from BackendServer's request log, the request that reached /v1/public/yql.
 * sendAndReceive notes the log size before sending and waits for a tracking request after that
 * point, so older traffic is never taken for it. YI13N is configured before the first send because
 * the assertions look for its appname and ywaprjid in the payload.
 */
package com.yahoo.uda.yi13n;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.yahoo.mobile.client.android.appspot.AppTestSupport;
import com.yahoo.mobile.client.android.appspot.backend.BackendServer;

import java.io.ByteArrayInputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example of the tracking library: set YI13N up with a context, then send two rows with
 * YQLProxy.sendToYQL; the tracking endpoint receives them over TLS as a YQL insert.
 */
@RunWith(RobolectricTestRunner.class)
public class YQLProxyTest {

	private static JSONArray rows() throws Exception {
		JSONArray rows = new JSONArray();
		// The apostrophe in "it's" tests that the quote is escaped inside the SQL string literal
		// and comes back intact.
		rows.put(new JSONObject().put("_E", "search").put("keyword", "it's"));
		rows.put(new JSONObject().put("_E", "details").put("app", "a07"));
		return rows;
	}

	private static BackendServer.Request sendAndReceive(JSONArray rows) {
		final int before = BackendServer.received().size();
		YQLProxy.getInstance().sendToYQL(rows);
		AppTestSupport.waitFor(() -> track(before) != null);
		return track(before);
	}

	private static BackendServer.Request track(int from) {
		List<BackendServer.Request> all = BackendServer.received();
		for (BackendServer.Request request : all.subList(from, all.size())) {
			if (request.path.equals("/v1/public/yql")) {
				return request;
			}
		}
		return null;
	}

	/**
	 * Checks the INSERT prefix, cuts off the final two characters (the closing quote and
	 * parenthesis), turns each \' back into ' and parses the rest as JSON.
	 */
	private static JSONObject payload(String query) throws Exception {
		String prefix = "INSERT INTO data.track (trackdata) VALUES ('";
		assertTrue(query.startsWith(prefix));
		return new JSONObject(query.substring(prefix.length(), query.length() - 2).replace("\\'", "'"));
	}

	@Test
	public void rowsReachTheTrackingEndpointPlainAndCompressed() throws Exception {
		AppTestSupport.freshProcess();
		YI13N yi13n = YI13N.getInstance();
		yi13n.parentActivity = RuntimeEnvironment.getApplication();
		yi13n.setConfigValue("appname", "appsearch");
		yi13n.setConfigValue("appvers", "1.0");
		yi13n.setConfigValue("ywaprjid", "1000");
		yi13n.getCookieJar().put("B", "abc");

		BackendServer.Request plain = sendAndReceive(rows());
		// secure is true only for requests that arrived on the server's HTTPS listener.
		assertTrue("rows go over TLS", plain.secure);
		assertEquals("PROD", plain.params.get("yhlEnv"));
		JSONObject sent = payload(plain.params.get("q"));
		assertEquals("it's", sent.getJSONArray("r").getJSONObject(0).getString("keyword"));
		assertEquals("a07", sent.getJSONArray("r").getJSONObject(1).getString("app"));
		assertEquals("appsearch", sent.getJSONObject("bp").getString("_an"));
		assertEquals("1000", sent.getJSONObject("bp").getString("_ywa"));

		// Once compress is 1, the literal holds base64 instead of JSON. The test undoes it in
		// reverse order: base64 decode, gunzip, URL-decode, then parse.
		yi13n.setConfigValue("compress", "1");
		BackendServer.Request compressed = sendAndReceive(rows());
		assertEquals("true", compressed.params.get("yhlCompressed"));
		String query = compressed.params.get("q");
		String encoded = query.substring(query.indexOf("('") + 2, query.length() - 2);
		byte[] zipped = android.util.Base64.decode(encoded, android.util.Base64.DEFAULT);
		String json = new String(new GZIPInputStream(new ByteArrayInputStream(zipped)).readAllBytes(), StandardCharsets.UTF_8);
		JSONObject unpacked = new JSONObject(URLDecoder.decode(json, "UTF-8"));
		assertEquals("details", unpacked.getJSONArray("r").getJSONObject(1).getString("_E"));
	}
}

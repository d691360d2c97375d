/*
 * Sends batches of tracking rows to a remote query service as an HTTPS form POST that carries an
 * INSERT statement. A static initializer builds shared batch parameters (device, carrier, app and
 * project fields) and a user-agent string once per class load. sendToYQL hands each batch to a
 * background executor, which wraps the rows with those parameters into a JSON object. The executor
 * may escape or compress that JSON, builds the URL and query, and posts it. setBatchParam changes
 * the shared parameters under the class lock, and the send path takes the same lock while it
 * serializes them.
 */
package com.yahoo.uda.yi13n;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * YQLProxy -- sends batched tracking rows to YQL via HTTPS POST.
 */
public class YQLProxy {
	/* YQL url */
	private static final String YQL_ENDPOINT = "/v1/public/yql?format=json";
	// hosts
	private static final String YQL_HOST = "analytics.query.yahoo.com"; // prod
	private static final String YQL_HOST_GAMMA = "gamma.analytics.query.yahoo.com"; // staging
	private static final String YQL_HOST_DEBUG = "yql-debug.example"; // debug

	private static final String YQL_TABLE_NAME = "data.track";

	protected static final String PLATFORM_VERSION = "5";

	/**
	 * Because the queue is unbounded, the executor keeps to its single core thread, so queued
	 * batches are sent one at a time in submission order.
	 */
	private ThreadPoolExecutor threadPool 				= null;
	private LinkedBlockingQueue<Runnable> queue 		= null;
	public HttpClient httpClient						= null;
	private ClientConnectionManager clientConnectionManager = null;

	private static YI13N yi13n 							= null;
	/**
	 * Shared by every send as the "bp" object, and mutated only under the YQLProxy.class monitor.
	 */
	private static JSONObject batchParamsData 			= null;
	private static String userAgent						= null;

	static {
		batchParamsData = new JSONObject();
		// A JSONException from any put skips every field after it, and it also skips building
		// userAgent.
		try {
			yi13n = YI13N.getInstance();
			batchParamsData.put("_v", "1.7");
			batchParamsData.put("_pl", PLATFORM_VERSION);

			// The project id is added only when it passes ULTUtils.isNumber, so a non-numeric
			// config value is dropped rather than sent.
			String ywaproj = yi13n.getConfigValue("ywaprjid");
			if (ywaproj != null && ULTUtils.isNumber(ywaproj)) {
				batchParamsData.put("_ywa", ywaproj);
			}

			TelephonyManager tm =
					(TelephonyManager) yi13n.parentActivity.getSystemService(Context.TELEPHONY_SERVICE);
			String carrier = tm.getNetworkOperatorName();
			if (carrier != null) {
				batchParamsData.put("_cr", carrier);
			}

			String android_id = getDeviceID(yi13n);
			if (android_id != null) {
				batchParamsData.put("_di", android_id);
			}

			String version = yi13n.getConfigValue("appvers");
			if (version != null) {
				batchParamsData.put("_av", version);
			}

			String appname = yi13n.getConfigValue("appname");
			if (appname != null) {
				batchParamsData.put("_an", appname);
			}

			String brand= Build.MANUFACTURER;
			if (brand != null) {
				batchParamsData.put("_dm", brand);
			}

			// Build.PRODUCT is used as the model, and Build.DEVICE is used only when PRODUCT is
			// null.
			String model = Build.PRODUCT;
			if (model == null) {
				model = Build.DEVICE;
			}
			if (model != null) {
				batchParamsData.put("_dl", model);
			}


			// The fallback to the application label affects only the user agent, because "_an" was
			// already decided above from the config value.
			if (appname == null) {
				appname = yi13n.parentActivity.getPackageManager()
						.getApplicationLabel(yi13n.parentActivity.getApplicationInfo()).toString();
			}

			// String concatenation writes a null version as the text "null". The SDK integer is
			// turned into a codename by versionCodeForSDK.
			userAgent = "YahooMobile/1.0 (" + appname + "; " + version + "); " +
			"(Linux; U; Android " +  Build.VERSION.RELEASE + "; " + Build.PRODUCT + " Build/" +
			versionCodeForSDK(Build.VERSION.SDK_INT) + ");";

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * This is declared after the static block, so batchParamsData and userAgent are already set
	 * when the shared instance exists.
	 */
	private static YQLProxy _instance = new YQLProxy();

	public YQLProxy() {
		queue = new LinkedBlockingQueue<Runnable>();
		threadPool = new ThreadPoolExecutor(1, 2, 90, TimeUnit.SECONDS, queue);

		HttpParams params = new BasicHttpParams();

		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "utf-8");
		// With expect-continue off, the POST body goes out without waiting for a 100-continue
		// reply.
		params.setBooleanParameter("http.protocol.expect-continue", false);

		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(
		        new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(
		        new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

		// The thread-safe connection manager lets pool threads share the one httpClient.
		clientConnectionManager = new ThreadSafeClientConnManager(params, schemeRegistry);
		httpClient = new DefaultHttpClient(clientConnectionManager, params);

	}

	private static String getDeviceID(YI13N yi13n) {
		String android_id = Settings.Secure.getString(yi13n.parentActivity.getContentResolver(),
		                                     Settings.Secure.ANDROID_ID);

		TelephonyManager tm =
				(TelephonyManager) yi13n.parentActivity.getSystemService(Context.TELEPHONY_SERVICE);

		// noEmpty turns a missing IMEI or ANDROID_ID into "", so the concatenation is never null
		// and the null check below always passes.
		String finalid = noEmpty(tm.getDeviceId()) + noEmpty(android_id);

		String retval = null;
		if (finalid != null) {
			MessageDigest md;
			try {
				md = MessageDigest.getInstance("SHA-1");
				// ISO-8859-1 maps each char to one byte, so finalid.length() covers the whole
				// encoded array.
				md.update(finalid.getBytes("iso-8859-1"), 0, finalid.length());
			} catch (Exception e) {
				// Any digest or encoding failure yields null, and the static block then leaves
				// "_di" out.
				return retval;
			}
			// A 20-byte SHA-1 digest printed as "%02x" per byte gives a 40-character lowercase hex
			// id.
			byte[] sha1hash = md.digest();
			Formatter formatter = new Formatter();
			for (byte b : sha1hash) {
				formatter.format("%02x", b);
			}
			retval = formatter.toString();
		}
	    return retval;
	}

	private static String noEmpty(String s) {
		return (s != null ? s : "");
	}

	/**
	 * Example: devmode equal to STAGING gives the gamma host plus "&debug=true&diagnostics=true",
	 * then "&yhlEnv=" with that mode. A compressed payload also adds "&yhlCompressed=true" before
	 * yhlEnv.
	 */
	private static String makeURI(boolean isCompressed) {
		YI13N yi13n = YI13N.getInstance();
		boolean debug = false;
		String host = YQL_HOST; // prod is default
		String yql_mode;

		String devmode = yi13n.getConfigValue("devmode");
		if (devmode != null) {
			if (devmode.equals(YI13N.DevMode.STAGING.toString())) {
				host = YQL_HOST_GAMMA;
				debug = true;
				yql_mode = YI13N.DevMode.STAGING.toString();
			} else if (devmode.equals(YI13N.DevMode.DEBUG.toString())) {
				host = YQL_HOST_DEBUG;
				debug = true;
				yql_mode = YI13N.DevMode.DEBUG.toString();
			} else {
				// An unrecognized devmode keeps the production host without debug flags, but it is
				// passed through unchanged as yhlEnv.
				yql_mode = devmode;
			}
		} else {
			yql_mode = YI13N.DevMode.PROD.toString();

		}

		InternalLogger.log("host is " + host);

		StringBuilder sb = new StringBuilder("https://");
		sb.append(host);
		sb.append(YQL_ENDPOINT);
		if (debug) {
			sb.append("&debug=true&diagnostics=true");
		}

		if (isCompressed) {
			sb.append("&yhlCompressed=true");
		}

		sb.append("&yhlEnv=" + yql_mode);
		return sb.toString();
	}

	/**
	 * The payload is placed inside a single-quoted literal, so the caller must first escape quotes
	 * in uncompressed JSON.
	 */
	private static String getYQLQuery(String payload) {
		StringBuilder sb = new StringBuilder();
		sb.append("INSERT INTO ").append(YQL_TABLE_NAME).append(" (trackdata) VALUES ('")
		.append(payload)
		.append("')");
		return sb.toString();
	}

	/**
	 * "comp_best" maps to 9 and "comp_fast" maps to 1. A missing or other value keeps -1, the zlib
	 * default.
	 */
	private int getCompressionLevel() {
		int comp_level = Deflater.DEFAULT_COMPRESSION; // -1 (zlib default)
		String comp_config = yi13n.getConfigValue("complev");
		if (comp_config != null) {
			if (comp_config.equals("comp_best")) {
				comp_level = Deflater.BEST_COMPRESSION;
			} else if  (comp_config.equals("comp_fast")) {
				comp_level = Deflater.BEST_SPEED;
			}
		}
		return comp_level;
	}
	/*
	 * sendToYQL - turn the rows into a YQL query and send to the server
	 */
	public boolean sendToYQL(final JSONArray rows) {

		// Work runs on the pool thread, and the caller learns nothing about the outcome.
		threadPool.execute(new Runnable() {

			public void run() {
				JSONObject json = new JSONObject();
				try {
					// The posted JSON has the shape {"r": rows, "bp": batch parameters}.
					json.put("r", rows);
					json.put("bp", batchParamsData);
				} catch (JSONException e) {
					e.printStackTrace();
					return; // nothing to send!
				}

				String payload;
				// setBatchParam locks on YQLProxy.class, so serializing here cannot interleave
				// with a concurrent put.
				synchronized (YQLProxy.class) {
					payload = json.toString();
				}
				InternalLogger.log(payload);
				String compress = yi13n.getConfigValue("compress");
				boolean is_compressed = false;
				if (compress != null && compress.equals("1")) {
					is_compressed = true;
				}

				// Example: it's becomes it\'s. The regex replacement "\\\\'" produces a literal
				// backslash before the quote.
				if (!is_compressed) {
					// have to escape single qoutes for YQL
					payload = payload.replaceAll("'", "\\\\'");
				}

				if(is_compressed) {
					InternalLogger.log("COMPRESSING");
					try {
						// Compressed mode URL-encodes the JSON first, then gzips those bytes and
						// Base64-encodes the result.
						payload = URLEncoder.encode(payload, "UTF-8");
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						try {
							final int compress_level = getCompressionLevel();
							InternalLogger.log("compress level is " + compress_level);
							// The anonymous subclass's initializer sets the level on
							// GZIPOutputStream's protected Deflater before any data is written.
							BufferedOutputStream bufos = new BufferedOutputStream(new GZIPOutputStream(bos){
									{
										def.setLevel(compress_level);
									}
								}, 4096);
							bufos.write(payload.getBytes());
							// Closing finishes the gzip trailer. It must happen before
							// toByteArray, or the stream would be truncated.
							bufos.close();
							payload = Base64.encode(bos.toByteArray());
							if (payload.length() > 0) {
								is_compressed = true;
								InternalLogger.log("payload is now " + payload);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} catch (Exception e) {
						e.printStackTrace();
						is_compressed = false;
					}
				}
				String url = makeURI(is_compressed);
				InternalLogger.log("Sending to " + url);
				HttpPost httppost = new HttpPost(url);

				httppost.setHeader("Content-Type",
				                   "application/x-www-form-urlencoded");
				httppost.setHeader("User-Agent", userAgent);

				// create cookie header string
				ArrayList<String> cookies = new ArrayList<String>();
				// Every cookie-jar entry becomes a "key=value" item, and the items are joined with
				// ';'.
				Iterator<Map.Entry<String, String>> it = yi13n.getCookieJar().entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<String, String> pairs = it.next();
					cookies.add(pairs.getKey() + "=" + pairs.getValue());
				}
				String cookieHeader = ULTUtils.join(cookies, ';');
				// The Cookie header is omitted when join gives an empty string, such as for an
				// empty jar.
				if (!cookieHeader.equals("")) {
					httppost.setHeader("Cookie", cookieHeader);
				}

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);

				String q = getYQLQuery(payload);

				InternalLogger.log("QUERY: " + q);
				InternalLogger.log("After urlencode: " + q);

				// UrlEncodedFormEntity percent-encodes the whole query as form field q, which is
				// why the Content-Type above is form-urlencoded.
				nameValuePairs.add(new BasicNameValuePair("q", q));

				try {
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					HttpResponse response = httpClient.execute(httppost);
					// Reading the entity to a string consumes it, which lets the shared connection
					// manager reuse the connection.
					String ret = EntityUtils.toString(response.getEntity());
					InternalLogger.log("got: " + ret);
				} catch (Exception e) {
					// send failures are ignored; the rows are dropped
				}
			}
		});
		// This reports only that the batch was queued. It returns true even if the send later
		// fails.
		return true;
	}
/*
 * setBatchParam - set common params for request batch
 */
	public static synchronized void setBatchParam(String key, String value) {
		// Later sends serialize the updated map, and a later put replaces an earlier value for the
		// same key.
		try {
			batchParamsData.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	public static synchronized void setBatchParam(String key, Integer value) {
		try {
			batchParamsData.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static YQLProxy getInstance() {
		// Returns the single instance made at class load. The constructor is public, and each new
		// instance gets its own pool and HTTP client.
		return _instance;
	}
	/**
	 * Codes from BASE through HONEYCOMB, plus CUR_DEVELOPMENT, map to their constant names, and
	 * any other SDK level gives "Unknown".
	 */
	private static String versionCodeForSDK(int sdk) {
		String version = "";
		switch (sdk) {
			case android.os.Build.VERSION_CODES.BASE:
				version = "BASE";
				break;
			case android.os.Build.VERSION_CODES.BASE_1_1:
				version = "BASE_1_1";
				break;
			case android.os.Build.VERSION_CODES.CUPCAKE:
				version = "CUPCAKE";
				break;
			case android.os.Build.VERSION_CODES.CUR_DEVELOPMENT:
				version = "CUR_DEVELOPMENT";
				break;
			case android.os.Build.VERSION_CODES.DONUT:
				version = "DONUT";
				break;
			case android.os.Build.VERSION_CODES.ECLAIR:
				version = "ECLAIR";
				break;
			case android.os.Build.VERSION_CODES.ECLAIR_0_1:
				version = "ECLAIR_0_1";
				break;
			case android.os.Build.VERSION_CODES.ECLAIR_MR1:
				version = "ECLAIR_MR1";
				break;
			case android.os.Build.VERSION_CODES.FROYO:
				version = "FROYO";
				break;
			case android.os.Build.VERSION_CODES.GINGERBREAD:
				version = "GINGERBREAD";
				break;
			case android.os.Build.VERSION_CODES.GINGERBREAD_MR1:
				version = "GINGERBREAD_MR1";
				break;
			case android.os.Build.VERSION_CODES.HONEYCOMB:
				version = "HONEYCOMB";
				break;
			default:
				version = "Unknown";
			}
		return version;
	}


}

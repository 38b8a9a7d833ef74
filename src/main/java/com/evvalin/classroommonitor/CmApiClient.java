/*
 * Sends JSON POST requests to the portal for device authentication, heartbeats and unlock-code
 * checks, and turns each reply into a Result. The public request builders assemble a body and pass
 * it to postJson, which calls postJsonOnce up to four times and sleeps with growing backoff
 * between tries while a failure looks transient. postJsonOnce opens a new connection for each
 * call, writes the payload, reads the body from the success or error stream, and derives ok and a
 * message from it. Exceptions are caught and returned as a failed Result with code 0 and a
 * shortened, user-facing message.
 */
package com.evvalin.classroommonitor;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Heartbeat + authenticate HTTP client with retries. */
public final class CmApiClient {

	/**
	 * Outcome of one request: ok is true only for a 2xx JSON reply whose success flag is not
	 * false, httpCode is 0 when the request threw, and json is null for non-JSON replies.
	 */
	public static final class Result {
		public final boolean ok;
		public final int httpCode;
		public final JSONObject json;
		public final String message;

		Result(boolean ok, int httpCode, JSONObject json, String message) {
			this.ok = ok;
			this.httpCode = httpCode;
			this.json = json;
			this.message = message;
		}
	}

	private static final int CONNECT_TIMEOUT_MS = 12_000;
	private static final int READ_TIMEOUT_MS = 18_000;
	/**
	 * Total tries per request in postJson, the first one included.
	 */
	private static final int MAX_ATTEMPTS = 4;

	private CmApiClient() {}

	public static Result authenticate(String clientId, String hostname, String username) {
		try {
			// A non-empty username wins over hostname, and the chosen value fills all three name
			// fields; for example, username "" and hostname "pc-12" sends "pc-12" three times.
			String device = (username != null && !username.isEmpty()) ? username : hostname;
			JSONObject body = new JSONObject();
			body.put("client_id", clientId);
			body.put("hostname", device);
			body.put("username", device);
			body.put("device_name", device);
			body.put("os_version", CmPrefs.buildOsVersion());
			body.put("client_version", BuildConfig.VERSION_NAME);
			body.put("platform", "android");
			body.put("device_type", "Android");
			return postJson("/api/authenticate-client", body);
		} catch (Exception e) {
			String msg = e.getMessage() != null ? e.getMessage() : "Auth error";
			return new Result(false, 0, null, friendlyNetworkMessage(msg));
		}
	}

	public static Result heartbeat(String clientId, boolean goingOffline) {
		try {
			JSONObject body = new JSONObject();
			body.put("client_id", clientId);
			// The stream is always reported as inactive, and only the offline call adds the
			// going_offline flag.
			body.put("stream_active", false);
			body.put("status", goingOffline ? "offline" : "online");
			if (goingOffline) body.put("going_offline", true);
			body.put("os_version", CmPrefs.buildOsVersion());
			body.put("client_version", BuildConfig.VERSION_NAME);
			body.put("platform", "android");
			body.put("device_type", "Android");
			return postJson("/api/heartbeat", body);
		} catch (Exception e) {
			String msg = e.getMessage() != null ? e.getMessage() : "Heartbeat error";
			return new Result(false, 0, null, friendlyNetworkMessage(msg));
		}
	}

	/** Validate an unlock code with the server. */
	public static Result validateUnlock(String clientId, String code) {
		try {
			JSONObject body = new JSONObject();
			body.put("client_id", clientId);
			// A null code is sent as an empty string, and any other code is trimmed first.
			body.put("code", code == null ? "" : code.trim());
			return postJson("/api/android/validate-unlock", body);
		} catch (Exception e) {
			String msg = e.getMessage() != null ? e.getMessage() : "Unlock error";
			return new Result(false, 0, null, friendlyNetworkMessage(msg));
		}
	}

	/** Command names from the heartbeat response's "commands" array. */
	public static List<String> commandsFromHeartbeat(Result result) {
		List<String> out = new ArrayList<>();
		// A missing result or a non-JSON reply gives an empty list; entries that are not objects
		// or lack a non-empty command are skipped.
		if (result == null || result.json == null) return out;
		JSONArray arr = result.json.optJSONArray("commands");
		if (arr == null) return out;
		for (int i = 0; i < arr.length(); i++) {
			JSONObject cmd = arr.optJSONObject(i);
			if (cmd == null) continue;
			String c = cmd.optString("command", "");
			if (!c.isEmpty()) out.add(c);
		}
		return out;
	}

	public static Result postJson(String path, JSONObject body) {
		Result last = null;
		Exception lastErr = null;
		for (int attempt = 1; attempt <= MAX_ATTEMPTS; attempt++) {
			try {
				Result r = postJsonOnce(path, body);
				if (r.ok) return r;
				last = r;
				// A failure that is neither a retryable code nor retryable text is returned
				// unchanged, so a 404 returns after the first try while a 503 keeps trying.
				if (!isRetryableHttp(r.httpCode) && !isRetryableMessage(r.message)) {
					return r;
				}
			} catch (Exception e) {
				lastErr = e;
				// An exception is retried only while it looks transient and attempts remain;
				// otherwise it becomes a failed Result at once.
				if (!isRetryableException(e) || attempt >= MAX_ATTEMPTS) {
					String msg = e.getMessage() != null ? e.getMessage() : "Network error";
					return new Result(false, 0, null, friendlyNetworkMessage(msg));
				}
			}
			// Reached only after a retryable failure, including after the fourth attempt when that
			// failure was an HTTP result.
			sleepBackoff(attempt);
		}
		// Once attempts run out, the last HTTP result is preferred over an exception message.
		if (last != null) return last;
		String msg = lastErr != null && lastErr.getMessage() != null ? lastErr.getMessage() : "Network error";
		return new Result(false, 0, null, friendlyNetworkMessage(msg));
	}

	private static Result postJsonOnce(String path, JSONObject body) throws Exception {
		HttpURLConnection conn = null;
		try {
			// Turns off keep-alive for the whole process, so each call uses a fresh connection,
			// which matches the Connection: close header below.
			System.setProperty("http.keepAlive", "false");
			if (!path.startsWith("/")) path = "/" + path;
			// The JVM property cm.api.base, where set, points the app at another portal.
			URL url = new URL(System.getProperty("cm.api.base", BuildConfig.API_BASE) + path);
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
			conn.setReadTimeout(READ_TIMEOUT_MS);
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setInstanceFollowRedirects(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			conn.setRequestProperty("Accept", "application/json");
			conn.setRequestProperty("Connection", "close");
			conn.setRequestProperty("Cache-Control", "no-cache");
			conn.setRequestProperty("User-Agent", "ClassroomMonitorAndroid/" + BuildConfig.VERSION_NAME);

			byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
			// Fixed-length mode sends Content-Length and streams the body without buffering it.
			conn.setFixedLengthStreamingMode(payload.length);
			OutputStream os = conn.getOutputStream();
			try {
				os.write(payload);
				os.flush();
			} finally {
				os.close();
			}

			int code = conn.getResponseCode();
			// Replies with code 400 and up arrive on the error stream, and reading it keeps the
			// server's error text.
			InputStream stream = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
			String response = readAll(stream);
			try {
				// Drains the error stream as well when it differs from the one already read;
				// failures here are ignored.
				InputStream alt = conn.getErrorStream();
				if (alt != null && alt != stream) readAll(alt);
			} catch (Exception ignored) {
			}

			JSONObject json = null;
			// Only a body that starts with { is parsed, and a parse failure throws into postJson's
			// catch.
			if (response != null && response.trim().startsWith("{")) {
				json = new JSONObject(response);
			}
			// A missing success field counts as true, so a 200 reply of {"message":"x"} is ok,
			// while a 200 reply with an HTML body is not.
			boolean ok = code >= 200 && code < 300 && json != null && json.optBoolean("success", true);
			String message = "";
			if (json != null) message = json.optString("message", "");
			// Failed replies without a message fall back to the body if it is shorter than 120
			// chars, and to text such as "HTTP 503" otherwise.
			if (message.isEmpty() && !ok) {
				message = (response != null && !response.trim().isEmpty() && response.length() < 120)
					? response.trim()
					: ("HTTP " + code);
			}
			return new Result(ok, code, json, message);
		} finally {
			if (conn != null) conn.disconnect();
		}
	}

	private static boolean isRetryableHttp(int code) {
		return code == 0 || code == 408 || code == 425 || code == 429 ||
			code == 502 || code == 503 || code == 504;
	}

	private static boolean isRetryableMessage(String message) {
		if (message == null || message.isEmpty()) return false;
		String lower = message.toLowerCase(Locale.US);
		return lower.contains("unexpected end of stream") ||
			lower.contains("connection reset") ||
			lower.contains("connection refused") ||
			lower.contains("software caused connection abort") ||
			lower.contains("failed to connect") ||
			lower.contains("timeout") ||
			lower.contains("broken pipe");
	}

	/**
	 * Falls back to the class name, so SocketTimeoutException or UnknownHostException is retried
	 * even without matching text, while a JSONException is not.
	 */
	private static boolean isRetryableException(Exception e) {
		if (e == null) return false;
		String msg = e.getMessage();
		if (msg != null && isRetryableMessage(msg)) return true;
		String name = e.getClass().getSimpleName().toLowerCase(Locale.US);
		return name.contains("ioexception") ||
			name.contains("socket") ||
			name.contains("unknownhost") ||
			name.contains("ssl");
	}

	/**
	 * Checks known phrases in order, so "unexpected end of stream" wins over "timeout"; any other
	 * text is returned as is.
	 */
	private static String friendlyNetworkMessage(String raw) {
		if (raw == null || raw.isEmpty()) return "Network error";
		String lower = raw.toLowerCase(Locale.US);
		if (lower.contains("unexpected end of stream")) {
			return "Connection closed early (retrying). Check Wi-Fi / server.";
		}
		if (lower.contains("timeout")) return "Network timeout. Check Wi-Fi.";
		if (lower.contains("unable to resolve host") || lower.contains("unknownhost")) {
			return "DNS failed. Check internet.";
		}
		return raw;
	}

	private static void sleepBackoff(int attempt) {
		// The delay doubles from 500 ms, giving 500, 1000, 2000 and 4000 for attempts 1 to 4, and
		// is capped at 4000 ms.
		long ms = Math.min(4000L, 250L * (1L << Math.min(attempt, 4)));
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so callers can still see the interruption.
			Thread.currentThread().interrupt();
		}
	}

	private static String readAll(InputStream stream) throws Exception {
		if (stream == null) return "";
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
		StringBuilder sb = new StringBuilder();
		String line;
		// readLine drops line breaks, so a multi-line body is joined without separators.
		try {
			while ((line = reader.readLine()) != null) sb.append(line);
		} finally {
			reader.close();
		}
		String s = sb.toString();
		// Strips a leading UTF-8 byte order mark so the body can still start with {.
		if (s.length() > 0 && s.charAt(0) == '\uFEFF') s = s.substring(1);
		// Skip any leading junk before the JSON object
		int brace = s.indexOf('{');
		// Text before the first { is dropped; a body with no { is kept as is and is later left
		// unparsed.
		if (brace > 0) s = s.substring(brace);
		return s.trim();
	}
}

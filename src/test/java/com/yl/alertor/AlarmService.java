package com.yl.alertor;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Test helper: runs the alarm service stand-in (stubs/alarm_server.py) on its fixed ports, with
 * stubs/boxes.json whose first box's log records are made relative to now.
 */
final class AlarmService implements AutoCloseable {

	static final String BASE_URL = "http://127.0.0.1:8585/api/v1.5/app";
	static final String BOX = "A0B1C2D3E4F5";
	static final String OTHER_BOX = "A0B1C2D3E4A7";

	private final Process process;
	private final File data;
	private final JSONObject boxes;

	AlarmService() throws Exception {
		File stubs = new File(System.getProperty("alertor.stub"));
		boxes = new JSONObject(new String(Files.readAllBytes(new File(stubs, "boxes.json").toPath()), StandardCharsets.UTF_8));
		JSONArray logs = new JSONArray();
		logs.put(record(1, "打开", 1)).put(record(2, "关闭", 10)).put(record(3, "打开", 60));
		boxes.getJSONObject("boxes").getJSONObject(BOX).put("logs", logs);
		data = File.createTempFile("boxes", ".json");
		write();
		process = new ProcessBuilder("python3", new File(stubs, "alarm_server.py").getPath(), data.getPath())
				.redirectErrorStream(true).start();
		String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
		if (line == null || !line.startsWith("alarm service")) {
			throw new IOException("the alarm service stand-in did not start: " + line);
		}
	}

	private static JSONObject record(int id, String info, int daysAgo) throws Exception {
		Date time = new Date(System.currentTimeMillis() - Duration.ofDays(daysAgo).toMillis());
		return new JSONObject().put("id", id).put("type", "door").put("info", info)
				.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(time));
	}

	private void write() throws Exception {
		Files.write(data.toPath(), boxes.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** Changes what a box reports, e.g. its "state". */
	void report(String sn, String key, String value) throws Exception {
		boxes.getJSONObject("boxes").getJSONObject(sn).put(key, value);
		write();
	}

	@Override
	public void close() throws Exception {
		process.destroy();
		process.waitFor();
		data.delete();
	}

	/** Points the app at the stand-in and signs the user in as the app does; returns its client. */
	static HttpUtils signIn(String username) {
		ConfigUtils.saveData("baseurl", BASE_URL);
		ConfigUtils.saveData("username", username);
		HttpUtils http = new HttpUtils(YLApplication.getInstance());
		http.Command("register", new String[] { username, username });
		if (!http.Command("login", new String[] { username, username })) {
			throw new AssertionError(http.err_msg);
		}
		return http;
	}

	/** DES (ECB, PKCS5 padding) in Java, to check the native library's answers. */
	static byte[] des(int mode, byte[] key, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, "DES"));
		return cipher.doFinal(data);
	}

	/** Runs the main looper until the condition holds, for at most 20 seconds. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
	}
}

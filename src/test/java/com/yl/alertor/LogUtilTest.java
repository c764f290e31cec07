/*
 * Checks LogUtil.saveLog against alertor/yl_logs.txt in external storage. When storage is mounted,
 * each call appends one line made of a timestamp, ": " and the message. When it is unmounted, the
 * call still answers true but creates no file.
 */
package com.yl.alertor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** The log file. */
@RunWith(RobolectricTestRunner.class)
public class LogUtilTest {

	/**
	 * Deletes any file left from an earlier test so the line count starts at zero, then answers
	 * the path.
	 */
	private static File log() {
		File log = new File(Environment.getExternalStorageDirectory(), "alertor/yl_logs.txt");
		log.delete();
		return log;
	}

	@Test
	public void appendsTimestampedLinesOnMountedStorage() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File log = log();
		assertTrue(LogUtil.saveLog("first"));
		assertTrue(LogUtil.saveLog("second"));
		List<String> lines = Files.readAllLines(log.toPath());
		assertEquals(2, lines.size());
		// A passing line looks like a yyyy/MM/dd HH:mm:ss time followed by ": first".
		assertTrue(lines.get(0), lines.get(0).matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d: first"));
		assertTrue(lines.get(1), lines.get(1).endsWith(": second"));
	}

	@Test
	public void writesNothingWhenStorageIsNotMounted() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		File log = log();
		assertTrue(LogUtil.saveLog("lost"));
		assertFalse(log.exists());
	}
}

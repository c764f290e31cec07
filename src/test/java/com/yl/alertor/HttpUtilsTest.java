/*
 * Exercises HttpUtils.Command and Command_str against a fresh AlarmService in every test, covering
 * accounts, box linking and grants, box status and info, DES key pushes, log removal and the
 * network-failure path. Command answers true or false and leaves its result in public fields such
 * as err_msg, response or the command-specific fields, while Command_str returns the reply text.
 * Most tests get their client from AlarmService.signIn. accountCommands and the failure test
 * instead point "baseurl" at BASE_URL and build the client by hand.
 */
package com.yl.alertor;

import static com.yl.alertor.AlarmService.BOX;
import static com.yl.alertor.AlarmService.OTHER_BOX;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The service client against the service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HttpUtilsTest {

	/**
	 * Created in start() and closed in stop(), so no test sees another test's changes.
	 */
	private AlarmService service;

	@Before
	public void start() throws Exception {
		service = new AlarmService();
	}

	@After
	public void stop() throws Exception {
		service.close();
	}

	/**
	 * Varargs helper that lets argument arrays be written inline; args() with no values yields an
	 * empty array.
	 */
	private static String[] args(String... args) {
		return args;
	}

	/**
	 * Fetches BOX's log and concatenates the record ids in order, so "123" means records 1, 2 and
	 * 3 remain. The getlog call itself must succeed or the assertion fails.
	 */
	private static String ids(HttpUtils http) throws Exception {
		assertTrue(http.Command("getlog", args(BOX)));
		JSONArray records = new JSONObject(http._unlockLog).getJSONArray("message");
		StringBuilder ids = new StringBuilder();
		for (int i = 0; i < records.length(); i++) {
			ids.append(records.getJSONObject(i).getString("id"));
		}
		return ids.toString();
	}

	/**
	 * Encrypts data under key with the service's DES helper and returns Base64 without line
	 * breaks, which is the form compared against "<sn>_desdeskey1".
	 */
	private static String des(byte[] key, String data) throws Exception {
		return Base64.encodeToString(AlarmService.des(Cipher.ENCRYPT_MODE, key, data.getBytes("UTF-8")), Base64.NO_WRAP);
	}

	@Test
	public void accountCommands() {
		ConfigUtils.saveData("baseurl", AlarmService.BASE_URL);
		HttpUtils http = new HttpUtils(YLApplication.getInstance());
		// Logging in before registering fails, and the service's error text is copied into
		// err_msg.
		assertFalse(http.Command("login", args("u1", "u1")));
		assertEquals("用户名或密码不正确", http.err_msg);
		assertTrue(http.Command("register", args("u1", "u1")));
		assertFalse(http.Command("register", args("u1", "u1")));
		assertEquals("user exists", http.err_msg);
		assertTrue(http.Command("login", args("u1", "u1")));
		// A successful login stores a non-empty access_token. Logout later clears it to "", after
		// which update is refused as an invalid token.
		assertFalse(ConfigUtils.getData("access_token").isEmpty());

		assertTrue(http.Command("update", args("secret")));
		assertTrue(http.Command("login", args("u1", "secret")));
		assertTrue(http.Command("logout", args()));
		assertEquals("", ConfigUtils.getData("access_token"));
		assertFalse(http.Command("update", args("other")));
		assertEquals("invalid access_token", http.err_msg);
		// Quotes and backslashes in both name and password must survive the request encoding, or
		// this login would fail.
		assertTrue(http.Command("register", args("u\"2\\", "p\"w\\")));
		assertTrue(http.Command("login", args("u\"2\\", "p\"w\\")));
	}

	@Test
	public void linkCommands() throws Exception {
		AlarmService.signIn("friend");
		HttpUtils http = AlarmService.signIn("owner");
		assertFalse(http.Command("linkdev", args("owner", "000000000000")));
		assertEquals("box not exist", http.err_msg);
		assertTrue(http.Command("linkdev", args("owner", BOX)));
		// linkdev2 links with a nickname, linkdev3 links another box with a name, and linkupdate
		// renames a linked box.
		assertTrue(http.Command("linkdev2", args("owner", BOX, "前门")));
		assertTrue(http.Command("linkdev3", args("owner", OTHER_BOX, "Back")));
		assertTrue(http.Command("linkupdate", args(OTHER_BOX, "Garage")));
		// Although only BOX is passed, both linked boxes come back with their nicknames and master
		// authorization; the empty-argument call below still returns the list.
		assertTrue(http.Command("linksync", args("owner", "\"" + BOX + "\"")));
		assertEquals("[{\"sn\":\"" + BOX + "\",\"nickname\":\"前门\",\"authorization\":\"master\"},"
				+ "{\"sn\":\"" + OTHER_BOX + "\",\"nickname\":\"Garage\",\"authorization\":\"master\"}]",
				new JSONArray(http.response).toString());
		http.Command("linkdev2", args("owner", BOX, "Front door"));
		http.Command("linksync", args("owner", ""));
		assertEquals("Front door", new JSONArray(http.response).getJSONObject(0).getString("nickname"));

		// grant takes the grantee first and the granting user fourth, and an unknown grantee is
		// refused.
		assertFalse(http.Command("grant", args("nobody", BOX, "Front", "owner", "")));
		assertEquals("user not exists", http.err_msg);
		assertTrue(http.Command("grant", args("friend", BOX, "Front", "owner", "")));
		assertTrue(http.Command("delinkdev", args("owner", OTHER_BOX)));
		assertFalse(http.Command("linkupdate", args(OTHER_BOX, "Garage")));
		assertEquals("box not linked", http.err_msg);

		// The friend now sees BOX as slave under the nickname given in the grant, and may neither
		// grant it nor relink it.
		http = AlarmService.signIn("friend");
		assertTrue(http.Command("linksync", args("friend", "")));
		assertEquals("[{\"sn\":\"" + BOX + "\",\"nickname\":\"Front\",\"authorization\":\"slave\"}]",
				new JSONArray(http.response).toString());
		assertFalse(http.Command("grant", args("owner", BOX, "Front", "friend", "")));
		assertEquals("only the master may do this", http.err_msg);
		assertFalse(http.Command("linkdev", args("friend", BOX)));
		assertEquals("box linked by another user", http.err_msg);
	}

	@Test
	public void boxCommands() {
		HttpUtils http = AlarmService.signIn("owner");
		// Before linking, boxstatus answers plain "unlinked" instead of the dash-separated record.
		assertEquals("unlinked", http.Command_str("boxstatus", args(BOX)));
		assertFalse(http.Command("boxstate", args(BOX)));
		assertEquals("box not linked", http.err_msg);
		http.Command("linkdev", args("owner", BOX));

		assertEquals("3.1-3.3-2.4-1-1-00:00~00:00-on-2026/12/01 08:30:00", http.Command_str("boxstatus", args(BOX)));
		// setalarm replaces status fields 3, 4 and 5 with its third, fourth and sixth arguments:
		// "1-1-00:00~00:00" becomes "2-0-08:00~22:00". Its fifth argument does not show in the
		// status.
		assertTrue(http.Command("setalarm", args("owner", BOX, "2", "0", "1", "08:00~22:00")));
		assertEquals("3.1-3.3-2.4-2-0-08:00~22:00-on-2026/12/01 08:30:00", http.Command_str("boxstatus", args(BOX)));
		assertTrue(http.Command("boxstate", args(BOX)));
		assertEquals("close", http.state_response);
		// boxinfo fills info_response and dev_type, and that info value is the id that vendorinfo
		// looks up.
		assertTrue(http.Command("boxinfo", args(BOX)));
		assertEquals("1001", http.info_response);
		assertEquals("0x0102", http.dev_type);
		assertTrue(http.Command("vendorinfo", args("1001")));
		assertEquals("http://updates.example:8080/logo/1001.png", http.vendor_response);
		assertFalse(http.Command("vendorinfo", args("9")));
		assertEquals("vendor not exist", http.err_msg);
		assertTrue(http.Command_str("timeinfo", args()).matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertTrue(http.Command("getverinfo", args()));
		assertEquals(12, http._verInfo);
	}

	@Test
	public void deskeyCommands() throws Exception {
		HttpUtils http = AlarmService.signIn("owner");
		http.Command("linkdev", args("owner", BOX));
		// Without a stored key the keys go up under the static key, each byte shifted by the serial's last byte.
		assertTrue(http.Command("pushdeskeys", args(BOX)));
		// Adding 0xF5 wraps within each byte, for example 0x10 becomes 0x05, which rebuilds the
		// key the service expects.
		byte[] key = Base64.decode("5SVXYXMjOG0=", Base64.DEFAULT);
		for (int i = 0; i < key.length; i++) {
			key[i] += 0xF5;
		}
		// The stored "<sn>_desdeskey1" must equal the first pushed key encrypted under the shifted
		// key.
		assertEquals(des(key, http.latest_deskeys[0]), ConfigUtils.getData(BOX + "_desdeskey1"));
		assertTrue(http.Command("pushdeskeys_confirm", args(BOX)));
		// Changing the stored value makes confirm fail with "deskey mismatch".
		ConfigUtils.saveData(BOX + "_desdeskey1", "AAAAAAAAAAA=");
		assertFalse(http.Command("pushdeskeys_confirm", args(BOX)));
		assertEquals("deskey mismatch", http.err_msg);

		// Once "<sn>_deskey" is stored, it is used as the key directly, without any byte shift.
		ConfigUtils.saveData(BOX + "_deskey", "ASNFZ4mrze8=");
		assertTrue(http.Command("pushdeskeys", args(BOX)));
		assertEquals(des(Base64.decode("ASNFZ4mrze8=", Base64.DEFAULT), http.latest_deskeys[0]),
				ConfigUtils.getData(BOX + "_desdeskey1"));
		assertTrue(http.Command("pushdeskeys_confirm", args(BOX)));
	}

	@Test
	public void logCommands() throws Exception {
		HttpUtils http = AlarmService.signIn("owner");
		http.Command("linkdev", args("owner", BOX));
		// The log starts with three records. "month" removal leaves 1 and 2, "week" leaves 1, and
		// removelog deletes record 1 by id. Repeating that removal fails.
		assertEquals("123", ids(http));
		assertTrue(http.Command("allremovelog", args(BOX, "month")));
		assertEquals("12", ids(http));
		assertTrue(http.Command("allremovelog", args(BOX, "week")));
		assertEquals("1", ids(http));
		assertTrue(http.Command("removelog", args(BOX, "1", "door")));
		assertEquals("", ids(http));
		assertFalse(http.Command("removelog", args(BOX, "1", "door")));
		assertEquals("log not exist", http.err_msg);
	}

	@Test
	public void aNetworkFailureGivesTheNetworkError() throws Exception {
		// Closing the service first makes every request fail to connect: Command answers false
		// with the network_error text, and Command_str answers "false".
		service.close();
		ConfigUtils.saveData("baseurl", AlarmService.BASE_URL);
		HttpUtils http = new HttpUtils(YLApplication.getInstance());
		assertFalse(http.Command("login", args("u1", "u1")));
		assertEquals(YLApplication.getInstance().getString(R.string.network_error), http.err_msg);
		assertEquals("false", http.Command_str("timeinfo", args()));
	}
}

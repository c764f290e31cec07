/*
 * Sends account, device-binding, alarm, log and key requests to a REST server over
 * HttpURLConnection and hands the results back through public fields. Callers go through Command,
 * which returns a boolean, or Command_str, which returns a string; both reload the base URL and
 * access token from ConfigUtils and then dispatch by command name to a private method. Each
 * private method builds a URL and, for POST, a JSON body joined by hand, then calls SendCommand.
 * It checks the reply for a "status" key, which means success and copies fields out, or an
 * "errcode" key, which copies errmsg into err_msg. SendCommand turns network failures into an
 * errcode 204 JSON string, so that same branch handles them. Key uploads use native methods from a
 * library loaded when the class is initialized.
 */
package com.yl.alertor;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;

import org.json.JSONObject;

/**
 * Communicate with sever.
 */
public class HttpUtils {

    /**
     * Static, so it is shared by every instance; Command and Command_str overwrite it from the
     * stored "access_token" on each call, and login and logout write it back to ConfigUtils as
     * well.
     */
    private static String _token = "";
    /**
     * Reloaded from ConfigUtils "baseurl" at the start of every Command or Command_str call, so a
     * changed server address takes effect on the next command without a new instance.
     */
    private String _BaseUrl = null;

    //data saved for return
    static private String outParameter = null;
    /**
     * Holds the two plaintext random keys from the last successful pushdeskeys, before encryption;
     * it stays null until the first success and is not cleared when a later push fails.
     */
    public String[] latest_deskeys;
    /**
     * Receives the whole raw JSON text of a successful getLog reply, for the caller to parse; a
     * failed getLog leaves the previous value in place.
     */
    public String _unlockLog = "";
    /**
     * Set only by the "getverinfo" command; -1 means the version query failed or returned no
     * usable "version" integer.
     */
    public int _verInfo = -1;
    /**
     * Filled with the server's "message" string by the link, register, update, log-removal and
     * pushdeskeys commands on success; Command resets it to null before every dispatch.
     */
    public String response = null;
    public String dev_type;
    /**
     * Never assigned in this class; the "setalarm" command reports only through its boolean result
     * and err_msg.
     */
    public String setalarm_response = null;
    public String info_response = null;
    /**
     * Never assigned in this class, though Command resets it to null on each dispatch.
     */
    public String status_response = null;
    /**
     * Set by getBoxstate and not reset by Command, so after a failed "boxstate" it still holds the
     * state from an earlier successful query.
     */
    public String state_response = null;
    /**
     * Holds the vendor "logourl" from getVendorinfo; like state_response it is not reset by
     * Command, so check the boolean result before reading it.
     */
    public String vendor_response = null;
    /**
     * Reset to null at the start of Command and Command_str and set from the reply's "errmsg" when
     * an "errcode" reply comes back, including the synthetic network-error reply built in
     * SendCommand.
     */
    public String err_msg = null; //http error responding from sever. e.g. "user not exists"
    //Security
    static private String realKey = "5SVXYXMjOG0=";
    /**
     * Fixed input to base64_transcode; pushdeskeys derives a per-box key from it when no default
     * key is stored for that box.
     */
    static final private String staticKey = "5SVXYXMjOG0=";
    static private final String libSoName = "YLApp";
    /**
     * Used only by SendCommand to load the localized network_error text into the synthetic error
     * reply.
     */
    private Context cxt;

    static {
        // Runs once when the class is first initialized; if the native library cannot be loaded,
        // class initialization fails with an UnsatisfiedLinkError, so no instance can be created
        // and the native methods are never reachable.
        System.loadLibrary(libSoName);
    }

    public HttpUtils(Context context) {
        // Kept for resource lookup in SendCommand; a null context would make that error path throw
        // instead of producing the errcode 204 reply.
        cxt = context;
    }

    /**
     * Produces the plaintext keys that pushdeskeys encrypts and uploads.
     */
    public String getrandom() {
        // Alphabet of 62 letters and digits; each character is drawn independently and uniformly
        // from it by SecureRandom.nextInt.
        String str = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        SecureRandom rd = new SecureRandom();
        int index = 0;
        // Loop counter: the post-decrement test runs the body exactly 11 times (i goes 11 down to
        // 1), so 11 random characters are appended, and the trailing '=' makes a 12-character
        // result such as "aZ3kP9qLm0x=".
        int i = 11;

        StringBuilder sb = new StringBuilder();
        while (i-- > 0) {
            index = rd.nextInt(str.length());
            sb.append(str.charAt(index));
        }
        sb.append('=');
        return sb.toString();
    }


    /**
     * Dispatches the commands that return a string instead of a boolean; an unknown command name
     * returns null. Unlike Command, it resets only err_msg and leaves the other result fields
     * untouched.
     */
    public String Command_str(String Com, String[] arg) {
        err_msg = null;
        String ret = null;

        // Base URL and token are reloaded here on every call, so a login or logout done through
        // Command is seen on the next string command.
        _BaseUrl = ConfigUtils.getData("baseurl");
        _token = ConfigUtils.getData("access_token");

        switch (Com) {
            case "boxstatus": {
                // arg must hold at least one element; arg[0] is read here, outside any try block,
                // so a short array throws ArrayIndexOutOfBoundsException straight to the caller.
                ret = getBoxstatus(arg[0]);
                break;
            }
            case "timeinfo": {
                ret = getTimeinfo();
                break;
            }
        }
        return ret;
    }

    /**
     * Set up a request according to requested command.
     *
     * @param Com the operation which will be applied on server
     * @param arg the arguments which are needed to set up a request
     * @return true request sent successfully; false otherwise
     */
    public boolean Command(String Com, String[] arg) {
        // Stays false for any command name not matched below, so a misspelt command looks the same
        // as a failed request.
        boolean ret = false;
        err_msg = null;
        // Clears the per-request result fields so a failed command cannot be mistaken for the
        // previous command's result; state_response, vendor_response, _unlockLog and
        // latest_deskeys are not cleared here.
        response = null;
        dev_type = null;
        status_response = null;
        info_response = null;
        _BaseUrl = ConfigUtils.getData("baseurl");
        _token = ConfigUtils.getData("access_token");
        // Arguments are read from arg by position in each case before the private method runs,
        // outside any try block; an array shorter than the case needs throws
        // ArrayIndexOutOfBoundsException out of Command. For example, "grant" needs five elements
        // and "setalarm" needs six.
        switch (Com) {
            case "login": {
                ret = login(arg[0], arg[1]);
                break;
            }
            case "logout": {
                ret = logout();
                break;
            }
            case "register": {
                ret = register(arg[0], arg[1]);
                break;
            }
            case "update": {
                ret = update(arg[0]);
                break;
            }
            case "getlog": {
                ret = getLog(arg[0]);
                break;
            }
            case "removelog": {
                ret = removeLog(arg[0], arg[1], arg[2]);
                break;
            }
            case "allremovelog": {
                ret = removeAllLog(arg[0], arg[1]);
                break;
            }
            case "linkdev": {
                ret = linkdev(arg[0], arg[1]);
                break;
            }
            case "linkdev2": {
                ret = linkdev2(arg[0], arg[1], arg[2]);
                break;
            }
            case "linkdev3": {
                ret = linkdev3(arg[0], arg[1], arg[2]);
                break;
            }
            case "linksync": {
                ret = linksync(arg[0], arg[1]);
                break;
            }
            case "linkupdate": {
                ret = linkupdate(arg[0], arg[1]);
                break;
            }
            case "grant": {
                ret = grant(arg[0], arg[1], arg[2], arg[3], arg[4]);
                break;
            }
            // setalarm parses three of its arguments with Integer.parseInt before its own try
            // block, so a non-numeric sound, allowsend or openalarm string throws
            // NumberFormatException out of Command instead of returning false.
            case "setalarm": {
                ret = setalarm(arg[0], arg[1], arg[2], arg[3], arg[4], arg[5]);
                break;
            }
            case "delinkdev": {
                ret = delinkdev(arg[0], arg[1]);
                break;
            }
            case "pushdeskeys": {
                ret = pushdeskeys(arg[0]);
                break;
            }
            // Must follow a successful "pushdeskeys" for the same box, because deskeyConfirm sends
            // the encrypted key that pushdeskeys stored under sn + "_desdeskey1".
            case "pushdeskeys_confirm": {
                ret = deskeyConfirm(arg[0]);
                break;
            }
            case "boxinfo": {
                ret = getBoxinfo(arg[0]);
                break;
            }
            // The vendor id comes from a prior "boxinfo" via info_response; read it before
            // dispatching, since getVendorinfo clears info_response again before its own request.
            case "vendorinfo": {
                ret = getVendorinfo(arg[0]);
                break;
            }
            case "boxstate": {
                ret = getBoxstate(arg[0]);
                break;
            }
            case "getverinfo": {
                // Maps the integer result to a boolean: -1 means failure, any other value,
                // including 0, counts as success and stays readable in _verInfo.
                _verInfo = getVerInfo();
                if (_verInfo == -1) {
                    ret = false;
                } else {
                    ret = true;
                }
                break;
            }
        }
        return ret;
    }

    /**
     * Get status of specified box.
     *
     * @param sn box id
     * @return "false" on error happen; "unlinked" if the box is not linked;
     * else, the status fields joined by '-'.
     */
    private String getBoxstatus(String sn) {
        // Starts as the string "false", which a caller sees both when the request fails and when
        // the reply has neither "status" nor "errcode".
        String ret = "false";
        try {
            String url = _BaseUrl + "/boxstatus/" + sn + "?access_token=" + _token;
            Log.w("test", "getboxstatus-" + _BaseUrl + "/boxstatus/" + sn);
            // GET request with the token in the query string; SendCommand ignores the null body
            // for non-POST methods.
            outParameter = SendCommand(url, null, "GET");
            JSONObject json = new JSONObject(outParameter);
            // On success the fields are joined with '-' in this fixed order: voltage, maxvolt,
            // minvolt, sound, allowsend, alarmtime, hw_status, reporttime. An empty maxvolt or
            // minvolt becomes "0". For voltage "3.1", maxvolt "", minvolt "2.8", sound 2,
            // allowsend 1, alarmtime "08:00-18:00" and hw_status "ok", the result begins
            // "3.1-0-2.8-2-1-08:00~18:00-ok-".
            if (json.has("status")) {
                ret = json.getString("voltage");
                if (!json.getString("maxvolt").equals("")) {
                    ret += "-" + json.getString("maxvolt");
                } else {
                    ret += "-0";
                }
                if (!json.getString("minvolt").equals("")) {
                    ret += "-" + json.getString("minvolt");
                } else {
                    ret += "-0";
                }

                // The raw minvolt is persisted per box under sn + "_minvolt" even when it is
                // empty, so the saved value can differ from the "0" placed in the returned string.
                ConfigUtils.saveData(sn + "_minvolt", json.getString("minvolt"));

                // Only 1 and 2 are passed through; any other sound value, such as 0 or 5, is
                // written as "0".
                if (json.getInt("sound") == 1) {
                    ret += "-1";
                } else if (json.getInt("sound") == 2) {
                    ret += "-2";
                } else {
                    ret += "-0";
                }
                // Collapsed to a flag: exactly 0 gives "0", any other integer gives "1".
                if (json.getInt("allowsend") == 0) {
                    ret += "-0";
                } else {
                    ret += "-1";
                }

                // The dashes inside alarmtime are swapped for '~' so they do not clash with the
                // '-' field separator; setalarm does the reverse swap when sending. An empty value
                // becomes "00:00~00:00".
                if (json.getString("alarmtime").equals("")) {
                    ret += "-00:00~00:00";
                } else {
                    ret += "-" + json.getString("alarmtime").replace('-', '~');
                }

                if (!json.getString("hw_status").equals("")) {
                    ret += "-" + json.getString("hw_status");
                } else {
                    ret += "-unknow";
                }

                // Dashes in reporttime become '/' for the same reason; an empty value is replaced
                // by a fixed placeholder timestamp.
                if (!json.getString("reporttime").equals("")) {
                    ret += "-" + json.getString("reporttime").replace('-', '/');
                } else {
                    ret += "-2015/07/22 12:35:20";
                }
            } else if (json.has("errcode")) {
                // Error code 401 is reported as the string "unlinked" and does not set err_msg;
                // any other code copies errmsg, except that "status not exist" is dropped so it is
                // not shown as an error.
                if (json.getInt("errcode") == 401) {
                    ret = "unlinked";
                } else {
                    err_msg = json.getString("errmsg");
                    if (err_msg.equals("status not exist")) {
                        err_msg = null;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            return ret;
        }
    }

    /**
     * Query box information from sever.
     *
     * @param id box id
     * @return true request sent successfully; false otherwise
     */
    private boolean getBoxinfo(String id) {
        // Returns true only when the reply has "status" and both "vendor_id" and "dev_type" can be
        // read; a missing key throws, is caught, and leaves ret false.
        boolean ret = false;

        try {
            String url = _BaseUrl + "/boxinfo/" + id + "?access_token=" + _token;
            outParameter = SendCommand(url, null, "GET");
            JSONObject jsonResult = new JSONObject(outParameter);
            if (jsonResult.has("status")) {
                // The vendor id is stored in info_response, which is the value a caller passes to
                // the "vendorinfo" command.
                info_response = jsonResult.getString("vendor_id");
                dev_type = jsonResult.getString("dev_type");
                ret = true;
            } else if (jsonResult.has("errcode")) {
                err_msg = jsonResult.getString("errmsg");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            return ret;
        }
    }

    /**
     * Query vendor information.
     *
     * @param id The vendor id is indicated in box info.
     * @return true request sent successfully; false otherwise
     */
    private boolean getVendorinfo(String id) {
        boolean ret = false;
        // Cleared here before the request, so once getVendorinfo has been called the vendor id
        // from getBoxinfo is no longer available in info_response.
        info_response = null;

        try {
            // This request carries no access token in its URL, unlike the other GET requests in
            // this class.
            String url = _BaseUrl + "/vendor/" + id + "/info";
            outParameter = SendCommand(url, null, "GET");
            JSONObject jsonResult = new JSONObject(outParameter);
            if (jsonResult.has("status")) {
                vendor_response = jsonResult.getString("logourl");
                ret = true;
            } else if (jsonResult.has("errcode")) {
                err_msg = jsonResult.getString("errmsg");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            return ret;
        }
    }

    /**
     * Query time from server.
     *
     * @return "false" on error happen; else, system time.
     */
    private String getTimeinfo() {
        // Returns the server's "datetime" string unchanged on success; both failure paths leave
        // the string "false", and only the errcode path sets err_msg.
        String ret = "false";
        try {
            String url = _BaseUrl + "/helper/timeinfo?access_token=" + _token;
            outParameter = SendCommand(url, null, "GET");
            JSONObject jsonResult = new JSONObject(outParameter);
            if (jsonResult.has("status")) {
                ret = jsonResult.getString("datetime");
            } else if (jsonResult.has("errcode")) {
                err_msg = jsonResult.getString("errmsg");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            return ret;
        }
    }

    /**
     * Get connected status from specified box.
     *
     * @param sn box id
     * @return true request sent successfully; false otherwise
     */
    private boolean getBoxstate(String sn) {
        boolean ret = false;
        try {
            // The token goes in the query string; state_response is written only when the reply
            // has "status" and a readable "state" key.
            String url = _BaseUrl + "/boxstate/" + sn + "?access_token=" + _token;
            outParameter = SendCommand(url, null, "GET");
            JSONObject jsonResult = new JSONObject(outParameter);
            if (jsonResult.has("status")) {
                state_response = jsonResult.getString("state");
                ret = true;
            } else if (jsonResult.has("errcode")) {
                err_msg = jsonResult.getString("errmsg");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            return ret;
        }
    }

    /**
     * Bind a device to a account.
     *
     * @param fromuser a account
     * @param tosn     box id that is wanted to bind to account.
     * @return true binding operation was successful; false otherwise
     */
    private boolean linkdev(String fromuser, String tosn) {
        // Shared pattern of the POST commands: build JSON by string concatenation, send, then pick
        // the "status" or "errcode" branch; exceptions are printed and ret stays false.
        boolean ret = false;

        try {
            String url = _BaseUrl + "/users/linkdev";
            // Only the username goes through JSONObject.quote, which adds the surrounding quotes
            // and escapes characters such as '"' and '\'; sn and the token are placed raw between
            // literal quotes, so they must not contain a quote or backslash or the body stops
            // being valid JSON. ios_token is always sent as an empty string.
            String urlParameters = "{\"username\":" + JSONObject.quote(fromuser)
                    + ",\"sn\":\"" + tosn
                    + "\",\"ios_token\":\"" + ""
                    + "\",\"access_token\":\"" + _token
                    + "\"}";
            outParameter = SendCommand(url, urlParameters, "POST");
            JSONObject jsonResult = new JSONObject(outParameter);
            if (jsonResult.has("status")) {
                response = jsonResult.getString("message");
                ret = true;
            } else if (jsonResult.has("errcode")) {
                err_msg = jsonResult.getString("errmsg");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            return ret;
        }
    }

    /**
     * Binding device with a nickname.
     *
     * @param fromuser a account
     * @param tosn     box id
     * @param tonn     device name that is wanted to bind to account
     * @return true binding operation was successful; false otherwise
     */
    private boolean linkdev2(String fromuser, String tosn, String tonn) {
        boolean ret = false;

        try {
            String url = _BaseUrl + "/users/linkdev2";
            String urlParameters = "{\"username\":" + JSONObject.quote(fromuser)
                    + ",\"sn\":\"" + tosn
                    + "\",\"nickname\":\"" + URLEncoder.encode(tonn, "utf-8")
                    + "\",\"ios_token\":\"" + ""
                    + "\",\"access_token\":\"" + _token
                    + "\"}";
            outParameter = SendCommand(url, urlParameters, "POST");
            JSONObject jsonResult = new JSONObject(outParameter);
            if (jsonResult.has("status")) {
                response = jsonResult.getString("message");
                ret = true;
            } else if (jsonResult.has("errcode")) {
                err_msg = jsonResult.getString("errmsg");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            return ret;
        }
    }


    /**
     * Binding device with a nickname and app information.
     *
     * @param fromuser a account
     * @param tosn     box id
     * @param tonn     device name that is wanted to bind to account
     * @return true binding operation was successful; false otherwise
     */
    private boolean linkdev3(String fromuser, String tosn, String tonn) {
        boolean ret = false;
        // Fixed app vendor and app type strings, with the version read from the stored "version"
        // entry, are sent with the link request alongside the fields linkdev2 already sends.
        String appvendor = "yldooralertor";
        String apptype = "android";
        String appversion = ConfigUtils.getData("version");

        try {
            String url = _BaseUrl + "/users/linkdev3";
            String urlParameters = "{\"username\":" + JSONObject.quote(fromuser)
                    + ",\"sn\":\"" + tosn
                    + "\",\"nickname\":\"" + URLEncoder.encode(tonn, "utf-8")
                    + "\",\"ios_token\":\"" + ""
                    + "\",\"appvendor\":\"" + appvendor
                    + "\",\"apptype\":\"" + apptype
                    + "\",\"appversion\":\"" + appversion
                    + "\",\"access_token\":\"" + _token
                    + "\"}";
            outParameter = SendCommand(url, urlParameters, "POST");
            JSONObject jsonResult = new JSONObject(outParameter);
            if (jsonResult.has("status")) {
                response = jsonResult.getString("message");
                ret = true;
            } else if (jsonResult.has("errcode")) {
                err_msg = jsonResult.getString("errmsg");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            return ret;
        }
    }

    /**
     * Sync a account in order to get box list info.
     *
     * @param username a account
     * @param synclst  a sync list
     * @return true binding operation was successful; false otherwise
     */
    private boolean linksync(String username, String synclst) {
        boolean ret = false;

        try {
            String url = _BaseUrl + "/users/linksync";
            // synclst is inserted between '[' and ']' without quoting, so the caller must pass
            // already-formatted JSON elements; for example the input "\"A1\",\"B2\"" yields
            // "local_sn":["A1","B2"], and an empty string yields an empty array.
            String urlParameters = "{\"username\":" + JSONObject.quote(username)
                    + ",\"local_sn\":[" + synclst
                    + "],\"ios_token\":\"" + ""
                    + "\",\"access_token\":\"" + _token
                    + "\"}";
            Log.w("test", "sync-" + synclst);
            outParameter = SendCommand(url, urlParameters, "POST");
            JSONObject jsonResult = new JSONObject(outParameter);
            if (jsonResult.has("status")) {
                response = jsonResult.getString("message");
                ret = true;
            } else if (jsonResult.has("errcode")) {
                err_msg = jsonResult.getString("errmsg");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            return ret;
        }
    }

    /**
     * Update box name.
     *
     * @param tosn     box id
     * @param tonn new name of box
     * @return true binding operation was successful; false otherwise
     */
    private boolean linkupdate(String tosn, String tonn) {
        boolean ret = false;

        try {
            String url = _BaseUrl + "/users/linkupdate";

            // Unlike the other link requests, this body carries no username; the box is identified
            // by sn and the access token alone.
            String urlParameters = "{\"sn\":\"" + tosn
                    + "\",\"nickname\":\"" + URLEncoder.encode(tonn, "utf-8")
                    + "\",\"ios_token\":\"" + ""
                    + "\",\"access_token\":\"" + _token
                    + "\"}";
            outParameter = SendCommand(url, urlParameters, "POST");
            JSONObject jsonResult = new JSONObject(outParameter);
            if (jsonResult.has("status")) {
                response = jsonResult.getString("message");
                ret = true;
            } else if (jsonResult.has("errcode")) {
                err_msg = jsonResult.getString("errmsg");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            return ret;
        }
    }

    /**
     * Grant use permission for another one.
     *
     * @param touser the account granted to
     * @param tosn   box id
     * @param tonn   name of box which will be shared
     * @param fromuser account
     * @param fromios  ios token of the granting account
     * @return true binding operation was successful; false otherwise
     */
    private boolean grant(String touser, String tosn, String tonn, String fromuser, String fromios) {
        boolean ret = false;
        String appvendor = "yldooralertor";
        String apptype = "android";
        String appversion = ConfigUtils.getData("version");
        try {
            String url = _BaseUrl + "/users/grant";
            // touser and fromuser go through JSONObject.quote, while fromios is placed raw between
            // quotes; the nickname is URL-encoded as in linkdev2, and the same fixed app vendor,
            // type and version are added.
            String urlParameters = "{\"username\":" + JSONObject.quote(touser)
                    + ",\"sn\":\"" + tosn
                    + "\",\"nickname\":\"" + URLEncoder.encode(tonn, "utf-8")
                    + "\",\"ios_token\":\"" + ""
                    + "\",\"fromuser\":" + JSONObject.quote(fromuser)
                    + ",\"fromios\":\"" + fromios
                    + "\",\"appvendor\":\"" + appvendor
                    + "\",\"apptype\":\"" + apptype
                    + "\",\"appversion\":\"" + appversion
                    + "\",\"access_token\":\"" + _token
                    + "\"}";
            outParameter = SendCommand(url, urlParameters, "POST");
            JSONObject jsonResult = new JSONObject(outParameter);
            if (jsonResult.has("status")) {
                response = jsonResult.getString("message");
                ret = true;
            } else if (jsonResult.has("errcode")) {
                err_msg = jsonResult.getString("errmsg");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            return ret;
        }
    }

    /**
     * Set up alarm info.
     *
     * @param username       account
     * @param sn             box id
     * @param sound_str      sound setting as a number
     * @param allowsend_str  whether sending is allowed, as a number
     * @param openalarm_str  whether the alarm is on, as a number
     * @param alarm_time_str alarm time range, "start~end"
     * @return true Success in the settings; false otherwise
     */
    private boolean setalarm(String username, String sn, String sound_str, String allowsend_str, String openalarm_str, String alarm_time_str) {
        boolean ret = false;

        // Parsed before the try block, so a non-numeric string throws NumberFormatException to the
        // caller; the parsed ints are then written as bare JSON numbers.
        int sound_int = Integer.parseInt(sound_str);
        int allowsend_int = Integer.parseInt(allowsend_str);
        int openalarm_int = Integer.parseInt(openalarm_str);
        // Turns the "start~end" form returned by getBoxstatus back into the server's "start-end"
        // form, so "08:00~18:00" is sent as "08:00-18:00".
        String alarmtime = alarm_time_str.replace('~', '-');

        try {
            String url = _BaseUrl + "/users/setalarm";
            String urlParameters = "{\"username\":" + JSONObject.quote(username)
                    + ",\"sn\":\"" + sn
                    + "\",\"ios_token\":\"" + ""
                    + "\",\"sound\":" + sound_int
                    + ",\"allowsend\":" + allowsend_int
                    + ",\"openalarm\":" + openalarm_int
                    + ",\"alarm_time\":\"" + alarmtime
                    + "\",\"access_token\":\"" + _token
                    + "\"}";
            outParameter = SendCommand(url, urlParameters, "POST");
            JSONObject jsonResult = new JSONObject(outParameter);
            // Success is judged only by the presence of "status"; no reply field is copied into
            // response for this command.
            if (jsonResult.has("status")) {
                ret = true;
            } else if (jsonResult.has("errcode")) {
                err_msg = jsonResult.getString("errmsg");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            return ret;
        }
    }

    /**
     * Unbind a box from a account.
     *
     * @param username account
     * @param sn       box id
     * @return true binding operation was successful; false otherwise
     */
    private boolean delinkdev(String username, String sn) {
        boolean ret = false;
        try {
            String url = _BaseUrl + "/users/delinkdev";
            String urlParameters = "{\"username\":" + JSONObject.quote(username)
                    + ",\"sn\":\"" + sn
                    + "\",\"ios_token\":\"" + ""
                    + "\",\"access_token\":\"" + _token
                    + "\"}";
            outParameter = SendCommand(url, urlParameters, "POST");
            JSONObject jsonResult = new JSONObject(outParameter);
            if (jsonResult.has("status")) {
                response = jsonResult.getString("message");
                ret = true;
            } else if (jsonResult.has("errcode")) {
                err_msg = jsonResult.getString("errmsg");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            return ret;
        }
    }

    /**
     * Register a account on sever.
     *
     * @param user account
     * @param psw password
     * @return true sending register information is successful; false otherwise
     */
    private boolean register(String user, String psw) {
        boolean ret = false;
        try {
            String url = _BaseUrl + "/users/register";
            // Both the username and password go through JSONObject.quote, so quotes and
            // backslashes in them are escaped; no access token is sent.
            String urlParameters = "{\"username\":" + JSONObject.quote(user)
                    + ",\"password\":" + JSONObject.quote(psw)
                    + "}";
            outParameter = SendCommand(url, urlParameters, "POST");
            JSONObject jsonResult = new JSONObject(outParameter);
            if (jsonResult.has("status")) {
                response = jsonResult.getString("message");
                ret = true;
            } else if (jsonResult.has("errcode")) {
                err_msg = jsonResult.getString("errmsg");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            return ret;
        }
    }

    /**
     * Upload two new random deskeys to server.
     * They are encrypted with the stored default key of the box, or with a key
     * derived from the last two hex digits of the box id when none is stored.
     *
     * @param sn box id
     * @return true pushing was successful; false otherwise
     */
    private boolean pushdeskeys(String sn) {
        boolean ret = false;

        try {
            String url = _BaseUrl + "/deskeys/upload";

            // The stored per-box default key selects the branch below; an empty stored value means
            // no default key has been saved for this box.
            String defaultkey = ConfigUtils.getData(sn + "_deskey");

            Log.d(getClass().getName(), sn);

            // Two independent 12-character plaintext keys from getrandom; these plaintexts, not
            // the encrypted forms, are what a caller later reads from latest_deskeys.
            String localkey1bef = getrandom();
            String localkey2bef = getrandom();

            String localkey1 = "";
            String localkey2 = "";
            String urlParameters = "";
            if (defaultkey.equals("")) {

                // Derives the key from the last two characters of sn read as hexadecimal: an sn
                // ending in "3F" gives offset 63. An sn shorter than two characters or with
                // non-hex endings throws, and the catch leaves ret false. The result is also kept
                // in the static realKey.
                realKey = base64_transcode(staticKey, Integer.parseInt(sn.substring(sn.length() - 2), 16));
                localkey1 = desencrypt(realKey, localkey1bef);
                localkey2 = desencrypt(realKey, localkey2bef);

                // In this branch an extra '=' is appended after each encrypted key inside the
                // JSON, but the value later saved under "_desdeskey1" is the encrypted key without
                // that '='.
                urlParameters = "{\"sn\":\"" + sn
                        + "\",\"deskeys\":[{\"number\":1,\"deskey\":\"" + localkey1
                        + "=\"},{\"number\":2,\"deskey\":\"" + localkey2
                        + "=\"}],\"access_token\":\"" + _token
                        + "\"}";
            } else {
                // When a default key is stored, it encrypts both plaintexts directly and the
                // encrypted values are sent unchanged.
                localkey1 = desencrypt(defaultkey, localkey1bef);
                localkey2 = desencrypt(defaultkey, localkey2bef);

                urlParameters = "{\"sn\":\"" + sn
                        + "\",\"deskeys\":[{\"number\":1,\"deskey\":\"" + localkey1
                        + "\"},{\"number\":2,\"deskey\":\"" + localkey2
                        + "\"}],\"access_token\":\"" + _token
                        + "\"}";
            }
            outParameter = SendCommand(url, urlParameters, "POST");
            JSONObject jsonResult = new JSONObject(outParameter);
            if (jsonResult.has("status")) {
                response = jsonResult.getString("message");

                // State is updated only after the server accepts the upload: the plaintext keys go
                // into latest_deskeys and the encrypted first key is persisted for deskeyConfirm.
                // A failed upload leaves both the earlier array and the earlier stored value
                // unchanged.
                latest_deskeys = new String[2];
                latest_deskeys[0] = localkey1bef;
                latest_deskeys[1] = localkey2bef;
                ConfigUtils.saveData(sn + "_desdeskey1", localkey1);
                ret = true;
            } else if (jsonResult.has("errcode")) {
                err_msg = jsonResult.getString("errmsg");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            return ret;
        }
    }

    /**
     * Confirm the uploaded deskey on server.
     *
     * @param sn box id
     * @return true sending confirmation request is successful; false otherwise
     */
    private boolean deskeyConfirm(String sn) {
        boolean ret = false;
        try {
            String url = _BaseUrl + "/deskeys/confirm";

            // Reads the encrypted first key saved by the last successful pushdeskeys for this box;
            // if none was saved, whatever ConfigUtils returns for a missing entry is sent instead.
            String deskey1 = ConfigUtils.getData(sn + "_desdeskey1");
            String urlParameters = "{\"sn\":\"" + sn + "\"," +
                    " \"deskey\":\"" + deskey1 + "\"," +
                    " \"access_token\":\"" + _token + "\"}";
            Log.d(getClass().getName(), "deskey confirm: " + sn);
            outParameter = SendCommand(url, urlParameters, "POST");
            JSONObject jsonResult = new JSONObject(outParameter);
            if (jsonResult.has("status")) {
                ret = true;
            } else if (jsonResult.has("errcode")) {
                err_msg = jsonResult.getString("errmsg");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            return ret;
        }
    }

    /**
     * Set up a new password.
     *
     * @param psw new password
     * @return true sending setting request is successful; false otherwise
     */
    private boolean update(String psw) {
        boolean ret = false;
        try {
            String url = _BaseUrl + "/users/update";
            // Only the new password is sent, escaped by JSONObject.quote; the account is
            // identified by the access token alone.
            String urlParameters = "{\"password\":" + JSONObject.quote(psw)
                    + ",\"access_token\":\"" + _token
                    + "\"}";
            outParameter = SendCommand(url, urlParameters, "POST");
            JSONObject jsonResult = new JSONObject(outParameter);
            if (jsonResult.has("status")) {
                response = jsonResult.getString("message");
                ret = true;
            } else if (jsonResult.has("errcode")) {
                err_msg = jsonResult.getString("errmsg");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            return ret;
        }
    }

    /**
     * Login to server with specified account and password.
     *
     * @param user account
     * @param psw  password
     * @return true if things get done; false if error happened.
     */
    private boolean login(String user, String psw) {
        boolean ret = false;
        try {
            String url = _BaseUrl + "/users/login";
            // Sends quoted credentials without an access token, since the token comes back in this
            // reply.
            String urlParameters = "{\"username\":" + JSONObject.quote(user)
                    + ",\"password\":" + JSONObject.quote(psw)
                    + "}";
            outParameter = SendCommand(url, urlParameters, "POST");
            JSONObject jsonResult = new JSONObject(outParameter);
            if (jsonResult.has("status")) {
                // The new token is kept both in the static field and in ConfigUtils
                // "access_token"; later Command and Command_str calls reload it from ConfigUtils,
                // so the persisted copy is the one that matters.
                _token = jsonResult.getString("token");
                ConfigUtils.saveData("access_token", _token);
                Log.w("login-success", "token received");
                ret = true;
            } else if (jsonResult.has("errcode")) {
                err_msg = jsonResult.getString("errmsg");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            return ret;
        }
    }

    /**
     * Log out from server.
     */
    private boolean logout() {
        boolean ret = false;
        try {
            // The current token goes in the query string of a GET.
            String url = _BaseUrl + "/users/logout?access_token=" + _token;
            outParameter = SendCommand(url, null, "GET");
            JSONObject jsonResult = new JSONObject(outParameter);
            if (jsonResult.has("status")) {
                ret = true;
            } else if (jsonResult.has("errcode")) {
                err_msg = jsonResult.getString("errmsg");
            }
            // The token is cleared locally whether the server replied with status or errcode; it
            // is kept only when an exception occurs first, for example when the reply cannot be
            // parsed as JSON.
            _token = "";
            ConfigUtils.saveData("access_token", _token);
        } catch (Exception e) {
            e.printStackTrace();
            ret = false;
        } finally {
            return ret;
        }
    }

    /**
     * Get unlock log from server accordingly.
     *
     * @param sn box id
     * @return true request sent successfully; false otherwise
     */
    private boolean getLog(String sn) {
        boolean ret = false;
        try {
            String url = _BaseUrl + "/log/" + sn + "?access_token=" + _token;
            // Uses a local variable that shadows the static outParameter, so the shared
            // last-response field is not updated by this request; the empty body is ignored for
            // GET.
            String outParameter = SendCommand(url, "", "GET");

            JSONObject json = new JSONObject(outParameter);
            if (json.has("status")) {
                ret = true;
                // The whole reply text is kept rather than parsed fields, so the caller decides
                // how to read the log entries.
                _unlockLog = outParameter;
            } else if (json.has("errcode")) {
                err_msg = json.getString("errmsg");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            return ret;
        }
    }

    /**
     * Remove specified log from server.
     *
     * @param sn box id
     * @param id  log id
     * @return true request sent successfully; false otherwise
     */
    private boolean removeLog(String sn, String id, String type) {
        boolean ret = false;
        try {
            String url = _BaseUrl + "/log/remove";
            // sn, id and type are placed raw between quotes; the type value is passed through from
            // the caller without checks here.
            String urlParameters = "{\"sn\":\"" + sn
                    + "\",\"id\":\"" + id
                    + "\",\"type\":\"" + type
                    + "\", \"access_token\":\"" + _token
                    + "\"}";
            outParameter = SendCommand(url, urlParameters, "POST");
            JSONObject jsonResult = new JSONObject(outParameter);
            if (jsonResult.has("status")) {
                response = jsonResult.getString("message");
                ret = true;
            } else if (jsonResult.has("errcode")) {
                err_msg = jsonResult.getString("errmsg");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            return ret;
        }
    }

    /**
     * Remove all logs on server belongs to specified box.
     *
     * @param sn box id
     * @return true request sent successfully; false otherwise
     */
    private boolean removeAllLog(String sn, String type) {
        boolean ret = false;
        try {
            String url = _BaseUrl + "/log/allremove";
            // Same body as removeLog without the id, so the server removes every entry of the
            // given type for that box.
            String urlParameters = "{\"sn\":\"" + sn
                    + "\",\"type\":\"" + type
                    + "\", \"access_token\":\"" + _token
                    + "\"}";
            outParameter = SendCommand(url, urlParameters, "POST");
            JSONObject jsonResult = new JSONObject(outParameter);
            if (jsonResult.has("status")) {
                response = jsonResult.getString("message");
                ret = true;
            } else if (jsonResult.has("errcode")) {
                err_msg = jsonResult.getString("errmsg");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            return ret;
        }
    }

    /**
     * Get version information of android app.
     * This function is going to check update.
     *
     * @return -1 if error happens.
     */
    private int getVerInfo() {
        int ret = -1;
        try {
            // Fixed update URL with no access token, independent of the configured base URL.
            String url = "http://updates.example:8080/update/alertor_version.json";
            String outParameter = SendCommand(url, "", "GET");

            JSONObject json = new JSONObject(outParameter);
            // Reads the integer "version" from the reply; a missing or non-integer value throws,
            // is caught, and leaves -1, which Command treats as failure.
            ret = json.getInt("version");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            return ret;
        }
    }


    /**
     * Communicate with server according the given method(PUT,GET,POST) .
     *
     * @param url           http address
     * @param urlParameters request message
     * @param type          PUT/GET/POST
     * @return Response text from server.
     */
    private String SendCommand(String url, String urlParameters, String type) {

        InputStreamReader msgReader = null;
        HttpURLConnection urlConn = null;
        String RetStr = null;
        try {
            URL requestUrl = new URL(url);
            urlConn = (HttpURLConnection) requestUrl.openConnection();
            // Connect and read timeouts are both 3000 ms, so an unresponsive server fails within a
            // few seconds and lands in the catch block.
            urlConn.setConnectTimeout(3 * 1000);
            urlConn.setReadTimeout(3 * 1000);
            urlConn.setRequestMethod(type);
            // Only POST writes a body; for GET the urlParameters argument is ignored, which is why
            // callers can pass null or "".
            if (type.equals("POST")) {
                urlConn.setDoInput(true);
                urlConn.setDoOutput(true);
                urlConn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                urlConn.setRequestProperty("Charset", "utf-8");
                DataOutputStream dop = new DataOutputStream(urlConn.getOutputStream());
                // getBytes("UTF-8") matches the charset declared in the Content-Type header set
                // above.
                dop.write(urlParameters.getBytes("UTF-8"));
                dop.flush();
                dop.close();
            }
            msgReader = new InputStreamReader(urlConn.getInputStream());
            BufferedReader msgCheck = new BufferedReader(msgReader);
            StringBuilder strBuffer = new StringBuilder();
            String temp = "";
            // readLine strips line terminators, so a multi-line reply is joined into one line;
            // JSON parsing is not affected because line breaks between JSON tokens are only
            // whitespace.
            while ((temp = msgCheck.readLine()) != null) {
                strBuffer.append(temp);
            }
            RetStr = strBuffer.toString();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.saveLog("communicate with sever error\n" + e.getMessage());
            // Any failure, including a non-2xx status that makes getInputStream throw, is turned
            // into a JSON object with errcode 204 and the localized network error text. Callers
            // therefore handle network failures in their "errcode" branch, and err_msg receives
            // that text.
            RetStr = "{\"errcode\":204, \"errmsg\":\"" + cxt.getResources().getString(R.string.network_error) + "\"}";
        } finally {
            if (urlConn != null) {
                urlConn.disconnect();
            }
            if (msgReader != null) {
                try {
                    msgReader.close();
                } catch (IOException e) {
                    // A failure while closing the reader also replaces the result with the
                    // synthetic network-error reply, even if the full response had already been
                    // read.
                    RetStr = "{\"errcode\":204, \"errmsg\":\"" + cxt.getResources().getString(R.string.network_error) + "\"}";
                }
            }
        }

        return RetStr;
    }

    /**
     * Native method from the library loaded in the static block; pushdeskeys passes it staticKey
     * and the offset taken from the box id.
     */
    public native String base64_transcode(String key, int offset);

    /**
     * Native method from the same library; pushdeskeys calls it with the key first and the
     * plaintext second, and its result is what gets uploaded and saved.
     */
    public native String desencrypt(String key, String data);
}

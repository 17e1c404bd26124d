/*
 * Builds the JSON payloads an SDK reports about the device, the player's role and the user, and
 * keeps the caller's area details from a remote IP lookup. initAreaInfo fills the four static area
 * fields on a background thread. makeUserInfo later copies whatever those fields hold at that
 * moment, so a user report built before the lookup finishes carries empty strings.
 * makeDeviceInfo's object is nested under the "device" key by both makeUserInfo and
 * makeRoleInfoEx, and makeRoleInfoEx extends the flat role object from makeRoleInfo.
 * SubmitRoleInfo and SubmitUserInfo hand the work to RoleInfoTask and UserInfoTask through
 * execute.
 */
package com.evletix.mzsdk.data;

import android.text.TextUtils;
import android.util.Log;

import com.evletix.mzsdk.MZSDK;
import com.evletix.mzsdk.UserExtraData;
import com.evletix.mzsdk.utils.MZHttpUtils;
import com.evletix.mzsdk.utils.PhoneUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MZSDKData
{

    /**
     * Area details from initAreaInfo; each stays empty until a lookup reply carries that key, and
     * makeUserInfo sends them as they stand.
     */
    public static String ip = "";
    public static String country = "";
    public static String province = "";
    public static String city = "";

    /**
     * Starts a RoleInfoTask with the role data and returns false whatever the task later does, so
     * the return value carries no outcome.
     */
    public static boolean SubmitRoleInfo(UserExtraData aRoleInfo)
    {
        RoleInfoTask ptask = new RoleInfoTask();
        ptask.execute(aRoleInfo);
        return false;
    }

    /**
     * Starts a UserInfoTask with no arguments; the user payload itself comes from makeUserInfo.
     */
    public static void SubmitUserInfo()
    {
        UserInfoTask ptask = new UserInfoTask();
        ptask.execute();
    }

    public static void initAreaInfo() {
        // The request runs on a new thread, so this method returns before any area field is set.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String urlString = "http://cn.sdkserver.example/ipserver/get";
                Map<String, String> params = new HashMap<String, String>();
                params.put("fm", "json");
                // Sends fm=json as a parameter; an empty reply leaves all four fields unchanged.
                String result = MZHttpUtils.httpGet(urlString, params);
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // Each field is overwritten only when its key is present, so a reply
                        // without "city" keeps the previous city value.
                        if (jsonObject.has("ip")) {
                            ip = jsonObject.optString("ip", "");
                        }
                        if (jsonObject.has("country")) {
                            country = jsonObject.optString("country", "");
                        }
                        if (jsonObject.has("city")) {
                            city = jsonObject.optString("city", "");
                        }
                        if (jsonObject.has("province")) {
                            province = jsonObject.optString("province", "");
                        }
                        Log.d("AREA", ip);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    public static JSONObject makeDeviceInfo()
    {
        JSONObject jsonret = null;
        // Returns null when MZSDK has no PhoneUtils; both callers check for null before nesting
        // the result.
        PhoneUtils shandle = MZSDK.getInstance().getPhoneUtils();
        if (shandle == null)
        {
            return null;
        }
        String szimsi = shandle.getImsi();
        String szimei = shandle.getImei();

        // No separator is added, so a system version of 9 gives "Android9".
        String szosver = "Android" + shandle.getSystemVer();
        String szmodel = shandle.getPhoneModel();
        // Joins width and height with an x, so 1080 and 1920 become "1080x1920".
        String szscreensize = String.valueOf(shandle.getScreenWidth()) + "x" + String.valueOf(shandle.getScreenHeight());
        jsonret = new JSONObject();
        try
        {
            jsonret.put("imsi", szimsi);
            jsonret.put("imei", szimei);
            jsonret.put("osver", szosver);
            jsonret.put("model", szmodel);
            jsonret.put("screensize", szscreensize);
        } catch (JSONException ex)
        {
            ex.printStackTrace();
        }
        Log.d("mzsdk", "makeDeviceInfo:" + jsonret.toString());
        return jsonret;
    }

    public static String makeRoleInfo(UserExtraData aRoleInfo)
    {
        String szret = "";
        JSONObject jsonret = null;
        // A null role yields an empty string rather than "{}", which makeRoleInfoEx treats as a
        // reason to stop.
        if (aRoleInfo == null)
        {
            return szret;
        }
        jsonret = new JSONObject();
        try
        {
            // Numeric fields are stored as strings, so a level of 12 is sent as "12", not 12.
            jsonret.put("datatype", String.valueOf(aRoleInfo.getDataType()));
            jsonret.put("serverid", String.valueOf(aRoleInfo.getServerID()));
            jsonret.put("servername", aRoleInfo.getServerName());
            jsonret.put("roleid", aRoleInfo.getRoleID());
            jsonret.put("rolename", aRoleInfo.getRoleName());
            jsonret.put("rolelevel", String.valueOf(aRoleInfo.getRoleLevel()));
            jsonret.put("moneynum", String.valueOf(aRoleInfo.getMoneyNum()));
            jsonret.put("partyname", aRoleInfo.getPartyName());
            jsonret.put("rolecreatetime", String.valueOf(aRoleInfo.getRoleCTime()));
            jsonret.put("rolelevelmtime", String.valueOf(aRoleInfo.getRoleLevelMTime()));
        } catch (JSONException ex)
        {
            ex.printStackTrace();
        }
        Log.d("mzsdk", "makeRoleInfo:" + jsonret.toString());
        szret = jsonret.toString();
        return szret;
    }

    public static String makeRoleInfoEx(UserExtraData aRoleInfo)
    {
        String szret = "";
        JSONObject jsonret = null;
        // Returns "" when the role is null, PhoneUtils is missing or the base role string is
        // empty; otherwise it returns the role object with app id, channel, zmuid and the optional
        // device object added.
        if (aRoleInfo == null)
        {
            return szret;
        }
        PhoneUtils shandle = MZSDK.getInstance().getPhoneUtils();
        if (shandle == null)
        {
            return szret;
        }
        String szrole = makeRoleInfo(aRoleInfo);
        if (TextUtils.isEmpty(szrole))
        {
            return szret;
        }
        String szappid = String.valueOf(MZSDK.getInstance().getAppID());
        String szsdkindex = String.valueOf(MZSDK.getInstance().getSDKChannel());
        String szzmuid = shandle.makeZmUid();
        JSONObject jodevice = makeDeviceInfo();
        try
        {
            // Re-parses the text from makeRoleInfo so the extra keys go into the same object as
            // the role keys.
            jsonret = new JSONObject(szrole);
            jsonret.put("appid", szappid);
            jsonret.put("sdkindx", szsdkindex);
            jsonret.put("zmuid", szzmuid);
            // When makeDeviceInfo returns null, the payload simply lacks the "device" key.
            if (jodevice != null)
            {
                jsonret.put("device", jodevice);
            }
        } catch (JSONException ex)
        {
            ex.printStackTrace();
        }
        Log.d("mzsdk", "makeRoleInfoEx:" + jsonret.toString());
        szret = jsonret.toString();
        return szret;
    }

    public static String makeUserInfo()
    {
        String szret = "";
        JSONObject jsonret = null;

        PhoneUtils shandle = MZSDK.getInstance().getPhoneUtils();
        // Returns "" only when MZSDK has no PhoneUtils; otherwise a full user object is built.
        if (shandle == null)
        {
            return szret;
        }
        String szappid = String.valueOf(MZSDK.getInstance().getAppID());
        String szzmuid = shandle.makeZmUid();
        String szsdkindex = String.valueOf(MZSDK.getInstance().getSDKChannel());
        JSONObject juserdevice = makeDeviceInfo();
        jsonret = new JSONObject();
        try
        {
            jsonret.put("appid", szappid);
            // The protocol version is fixed at "1".
            jsonret.put("prover", "1");
            jsonret.put("zmuid", szzmuid);
            jsonret.put("sdkindx", szsdkindex);
            jsonret.put("subchannel", MZSDK.getInstance().getZmSubChannelFromMeta());
            if (juserdevice != null)
            {
                jsonret.put("device", juserdevice);
            }
            
          
            // Area values are read from the static fields set by initAreaInfo, so they are empty
            // strings if that lookup has not run or not finished.
            jsonret.put("ip",ip);
            jsonret.put("city",city);
            jsonret.put("country", country);
            jsonret.put("province", province);
            
        } catch (JSONException ex)
        {
            ex.printStackTrace();
        }
        Log.d("mzsdk", "makeUserInfo:" + jsonret.toString());
        szret = jsonret.toString();
        return szret;
    }
    

}

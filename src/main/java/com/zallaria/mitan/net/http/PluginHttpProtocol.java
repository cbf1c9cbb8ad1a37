/*
 * Builds the JSON request bodies the app sends to its server, and turns server replies back into
 * simple result maps. Every builder is a static method that fills a new JSONObject inside one try
 * block; if a call throws, the error is printed and the object is returned holding only the keys
 * put before the failure. enCodeReqContent and deCodeRspContent are mirror images: for any nonzero
 * mode, one applies URL encoding and then Base64, and the other undoes them in reverse order.
 * parseCommoneRespone reads status, msg, result and data, passes them to
 * commonResponseExceptionFilter, and turns a null (no error) outcome into result 0 with msg
 * "success". No mutable state is shared; the class holds only string constants and stateless
 * methods.
 */
package com.zallaria.mitan.net.http;

import android.content.Context;
import android.os.Build;

import com.amap.api.location.AMapLocation;
import com.zallaria.mitan.util.DeviceCpuInfoUtils;
import com.zallaria.mitan.util.DeviceMemoryUtils;
import com.zallaria.mitan.util.DeviceOaidUtils;
import com.pro.jum.core.utils.DeviceUtil;
import com.zallaria.mitan.util.MyBase64;
import com.zallaria.mitan.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
@Description             用于完成Protocol 协议相关参数的处理，   生成&解析
 */
public class PluginHttpProtocol {
    //  ----------------------------      request params -----------------------------------------
    public static final String channelTag = "channel";
    /**
     * Key for the device identifier. Several builders below write "devid", "channel", "usrid" and
     * "mobile" as string literals rather than through these constants. Renaming a constant
     * therefore changes only the requests that use it, and the two sets can drift apart.
     */
    public static final String devidTag = "devid";
    public static final String usridTag = "usrid";
    public static final String manufacturerTag = "manufacturer";
    public static final String modelTag = "model";
    public static final String macAddressTag = "macaddress";
    public static final String androidIdTag = "andid";

    public static final String iccidTag = "iccid";
    public static final String imsiTag = "imsi";
    public static final String imeiTag = "imei";
    public static final String passwordTag = "password";
    public static final String nameTag = "name";
    public static final String phonenumTag = "phonenum";
    public static final String timestampTag = "timestamp";
    public static final String netTypeTag = "net";
    public static final String isRootedTag = "root";        //是否已Root
    public static final String useridTag = "userid";
    public static final String createtimeTag = "createtime";

    public static final String titleTag = "title";
    public static final String imgurlTag = "imgurl";
    public static final String checkurlTag = "checkurl";
    public static final String entertypeTag = "entertype";
    public static final String menuidTag = "menuid";

    public static final String mainlabelTag = "mainlabel";
    public static final String sortTag = "sort";
    public static final String parentidTag = "parentid";
    public static final String displayTag = "display";
    public static final String noticeTag = "notice";

    public static final String recommendgameTag = "recommendgame";
    public static final String recommendappTag = "recommendapp";
    public static final String recommendwallTag = "recommendwall";
    public static final String recommendshareTag = "recommendshare";
    public static final String shortcutTag = "shortcut";

    public static final String statusTag = "status";
    public static final String libsTag = "libs";
    public static final String modeTag = "mode";
    public static final String moduletypeTag = "moduletype";

    public static final String bottombarTag = "bottombar";
    public static final String bannerTag = "banner";
    public static final String floatTag = "float";
    public static final String accinfoTag = "accinfo";
    public static final String posidTag = "posid";

    public static final String contentTag = "content";
    public static final String taskidTag = "taskid";
    public static final String androidVerTag = "andver";
    public static final String idTag = "id";
    // -------------------------response params -----------------------------------------------------
    public static final String resultTag = "result";
    public static final String resultcodeTag = "resultcode";
    /**
     * Read by parseCommoneRespone together with statusTag, msgTag and resultTag. A reply that
     * lacks this key gives a null data object.
     */
    public static final String dataTag = "data";
    public static final String msgTag = "msg";
    public static final String readtasks = "readtasks";
    public static final String followtasksTag = "followtasks";
    public static final String goodcommentstasksTag = "goodcommentstasks";
    public static final String baseinfotasksTag = "baseinfotasks";
    public static final String bannertasks = "bannertasks";
    public static final String gametasks = "gametasks";
    public static final String applytasks = "applytasks";
    public static final String moduletaskTag = "moduletask";
    public static final String msgtypeTag = "msgtype";

    public static final String reloginTag = "relogin";

    /**
     * Charset name handed to URLEncoder and URLDecoder. The response charset in deCodeRspContent
     * is a separate parameter, so the two can differ.
     */
    public static final String UTF_8 = "utf-8";

    /**
     * 生成上传设备信息所需请求参数
     *
     * @param context   程序上下文
     * @param channel   程序渠道
     * @param appUniqueInfo  设备标识
     * @return   请求参数JSON对象
     */
    public static JSONObject genUploadDeviceInfoReqParam(Context context,
                                            String channel, String appUniqueInfo) {
        // Every hardware and identifier getter runs inside this single try block. If any getter
        // throws, the keys after it are skipped, but the partly filled object is still returned. A
        // getter that returns null leaves its key out, because org.json's put removes a name whose
        // value is null.
        JSONObject requestParam = new JSONObject();
        try {
            requestParam.put(channelTag, channel);
            requestParam.put(devidTag, appUniqueInfo);
            requestParam.put(manufacturerTag, Build.MANUFACTURER);
            requestParam.put(modelTag, DeviceUtil.getDeviceModel());
            requestParam.put(macAddressTag, DeviceUtil.getMacAddress(context));
            requestParam.put(androidIdTag, DeviceUtil.getAndroidID(context));
            requestParam.put(androidVerTag, DeviceUtil.getSDKVerName());
            requestParam.put(isRootedTag, DeviceUtil.getRootStatus());
            requestParam.put(iccidTag, DeviceUtil.getICCID(context));
            requestParam.put(imsiTag, DeviceUtil.getIMSI(context));
            requestParam.put(imeiTag, DeviceUtil.getIMEI(context));
            requestParam.put("meid", DeviceUtil.getMEID(context));
            requestParam.put("imei2", DeviceUtil.getIMEI2(context));
            requestParam.put("oaid", DeviceOaidUtils.getIdfa(context));
            requestParam.put("vaid", DeviceOaidUtils.getVaid(context));
            requestParam.put("aaid", DeviceOaidUtils.getAaid(context));


            requestParam.put(isRootedTag, DeviceUtil.getRootStatus());
            requestParam.put("os", "Android");
            requestParam.put("lcd", DeviceUtil.getScreenSizeOfDevice(context));
            requestParam.put("resolution", DeviceUtil.getDisplayInfomation(context));
            // Numeric CPU figures are turned into strings, so the server receives, for example,
            // "8" rather than 8 for an eight-core reading.
            requestParam.put("cpucore", String.valueOf(DeviceCpuInfoUtils.getNumberOfCPUCores()));
            requestParam.put("cpufre", String.valueOf(DeviceCpuInfoUtils.getCPUMaxFreqKHz()));
            requestParam.put("ramtotal", DeviceCpuInfoUtils.getRAMTotalMemory(context));
            requestParam.put("ramfree", DeviceCpuInfoUtils.getRAMAvailMemory(context));
            requestParam.put("sdtotal", DeviceMemoryUtils.getSDTotalSize());
            requestParam.put("sdfreeT", DeviceMemoryUtils.getSDFreeSize());
            requestParam.put("romtotal", DeviceMemoryUtils.getRomTotalSize(context));
            requestParam.put("romfree", DeviceMemoryUtils.getRomAvailableSize(context));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return requestParam;
    }


    /**
     * 生成获取“广告参数”的请求参数
     *
     * @param context   程序上下文
     * @param channel   程序渠道
     * @param ext       上级ID
     * @param appUniqueInfo  设备标识
     * @param tempdevid 用户ID
     * @return   请求参数JSON对象
     */
    public static JSONObject genRequestAdParamReqParam(Context context,
                                                       String channel, String ext, String appUniqueInfo,
                                                       String tempdevid) {
        JSONObject requestParam = new JSONObject();
        try {
            requestParam.put(channelTag, channel);
            requestParam.put(parentidTag, ext);
            requestParam.put(devidTag, appUniqueInfo);
            requestParam.put(usridTag, tempdevid);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return requestParam;
    }

    /**
     * 登录手机号
     *
     * @param context       程序上下文
     * @param channel       渠道参数
     * @param appUniqueInfo 设备标识
     * @param usrid         用户ID
     * @param phonenum      登录手机号
     * @param validatecode  验证码
     * @param nickname      用户昵称
     * @param type          登录类型
     * @return 请求参数JSON对象
     */
    public static JSONObject genCheckLoginReqParam(Context context,
                                                   String channel, String appUniqueInfo, String usrid, String phonenum, String validatecode, String nickname, String type) {
        // Returns the login body. For usrid, nickname, mobile and code, a blank or null input is
        // replaced by "", so these four keys are always present. "type" is put as given, so a null
        // type leaves it out.
        JSONObject requestParam = new JSONObject();
        try {
            requestParam.put(channelTag, channel);
            requestParam.put(devidTag, appUniqueInfo);
            if (StringUtils.isNotBlank(usrid)) {
                requestParam.put(usridTag, usrid);
            } else {
                requestParam.put(usridTag, "");
            }
            if (StringUtils.isNotBlank(nickname)) {
                requestParam.put("nickname", nickname);
            } else {
                requestParam.put("nickname", "");
            }
            if (StringUtils.isNotBlank(phonenum)) {
                requestParam.put("mobile", phonenum);
            } else {
                requestParam.put("mobile", "");
            }
            if (StringUtils.isNotBlank(validatecode)) {
                requestParam.put("code", validatecode);
            } else {
                requestParam.put("code", "");
            }
            requestParam.put("type", type);

            // Fixed values are sent for usrname, passwd and terminal whatever the arguments are.
            requestParam.put("usrname", "");
            requestParam.put("passwd", "");
            requestParam.put("terminal", "3");

            // Picks one identifier as terminalsign and a matching terminaltype. If
            // DeviceUtil.getSDKVersionInt() is above Build.VERSION_CODES.P (28), the OAID is used
            // with type "3" and the other identifiers are not checked. Otherwise the first
            // non-blank of IMEI ("1"), IMEI2 ("1"), MEID ("2") and OAID ("3") wins, and "0" with
            // an empty sign is the fallback. Example: a version-28 device with a blank IMEI and
            // IMEI2 "xyz" gets terminaltype "1" and terminalsign "xyz".
            if (DeviceUtil.getSDKVersionInt() > Build.VERSION_CODES.P) {
                requestParam.put("terminaltype", "3");
                requestParam.put("terminalsign", DeviceOaidUtils.getIdfa(context));
            } else if (StringUtils.isNotBlank(DeviceUtil.getIMEI(context))) {
                requestParam.put("terminaltype", "1");
                requestParam.put("terminalsign", DeviceUtil.getIMEI(context));
            }else if (StringUtils.isNotBlank(DeviceUtil.getIMEI2(context))) {
                requestParam.put("terminaltype", "1");
                requestParam.put("terminalsign", DeviceUtil.getIMEI2(context));
            }else if (StringUtils.isNotBlank(DeviceUtil.getMEID(context))) {
                requestParam.put("terminaltype", "2");
                requestParam.put("terminalsign", DeviceUtil.getMEID(context));
            }else if (StringUtils.isNotBlank(DeviceOaidUtils.getIdfa(context))) {
                requestParam.put("terminaltype", "3");
                requestParam.put("terminalsign", DeviceOaidUtils.getIdfa(context));
            } else {
                requestParam.put("terminaltype", "0");
                requestParam.put("terminalsign", "");
            }

            // The raw identifiers are sent as well, whichever one was picked above, so the server
            // receives both the chosen sign and each source value.
            requestParam.put("imei1", DeviceUtil.getIMEI(context));
            requestParam.put("meid", DeviceUtil.getMEID(context));
            requestParam.put("imei2", DeviceUtil.getIMEI2(context));
            requestParam.put("oaid", DeviceOaidUtils.getIdfa(context));





        } catch (Exception e) {
            e.printStackTrace();
        }
        return requestParam;
    }

    /**
     * 检测输入的手机号是否可以被注册
     * @param context   程序上下文
     * @param tempdevid 设备标识
     * @param channel   程序渠道
     * @param usrid     用户ID
     * @param phone_num 手机号码
     * @return 请求参数JSON对象
     */
    public static JSONObject genRegPhonenumExaminReqParam(Context context,
                                                          String tempdevid, String channel, String usrid, String phone_num) {
        // Returns four keys: devid, channel, usrid, and the phone number under "mobile". Arguments
        // are put without blank checks, so a null argument drops its key.
        JSONObject requestParam = new JSONObject();
        try {
            requestParam.put(devidTag, tempdevid);
            requestParam.put(channelTag, channel);
            requestParam.put(usridTag, usrid);
            requestParam.put("mobile", phone_num);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return requestParam;
    }

    /**
     * 修改用户昵称、手机号等用户信息
     * @param context  程序上下文
     * @param tempdevid 设备标识
     * @param channel  程序渠道
     * @param usrid    用户ID
     * @param appUniqueInfo 手机号
     * @param act       操作类型
     * @param aacInfo   用户账号信息，具体字段如下：
     *                  nickname 用户昵称
     *                  usrname  登录用户名
     *                  passwd   用户登录密码
     *                  mobile   用户手机号
     *                  code     验证码
     *
     * @return 请求参数JSON对象
     */
    public static JSONObject genUpdateUserAccountReqParam(Context context,
                                                          String tempdevid, String channel, String usrid, String appUniqueInfo, String act, Map<String, String> aacInfo) {
        // "mobile" is first set from appUniqueInfo. A "mobile" entry in aacInfo then overwrites
        // it. Because containsKey is used, a map that holds "mobile" mapped to null removes the
        // key entirely instead of keeping appUniqueInfo. Keys missing from the map add nothing,
        // and a null map sends only the five fixed keys.
        JSONObject requestParam = new JSONObject();
        try {
            requestParam.put(devidTag, tempdevid);
            requestParam.put(channelTag, channel);
            requestParam.put(usridTag, usrid);
            requestParam.put("mobile", appUniqueInfo);
            requestParam.put("type", act);
            if (aacInfo != null) {
                if (aacInfo.containsKey("nickname"))
                    requestParam.put("nickname", aacInfo.get("nickname"));
                if (aacInfo.containsKey("usrname"))
                    requestParam.put("usrname", aacInfo.get("usrname"));
                if (aacInfo.containsKey("passwd"))
                    requestParam.put("passwd", aacInfo.get("passwd"));
                if (aacInfo.containsKey("mobile"))
                    requestParam.put("mobile", aacInfo.get("mobile"));
                if (aacInfo.containsKey("code"))
                    requestParam.put("code", aacInfo.get("code"));

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return requestParam;
    }

    /**
     * 增删监护人,
     * @param context   上下文
     * @param devid     手机设备号
     * @param channel   渠道号
     * @param usrid     用户ID
     * @param appUniqueInfo 手机号
     */
    public static JSONObject genAdd_Delte_MonitoringMemReqParam(Context context,
                                                           String devid, String channel, String usrid, String appUniqueInfo) {
        // Writes the same four keys as genAdd_Del_EmergencyContractReqParam and genCommonReqParam
        // without its blank check. appUniqueInfo goes under "mobile".
        JSONObject requestParam = new JSONObject();
        try {
            requestParam.put(devidTag, devid);
            requestParam.put(channelTag, channel);
            requestParam.put(usridTag, usrid);
            requestParam.put("mobile", appUniqueInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return requestParam;
    }

    /**
     * 增加删除紧急联系人请求参数
     * @param context   上下文
     * @param devid     手机设备号
     * @param channel   渠道号
     * @param usrid     用户ID
     * @param appUniqueInfo 手机号
     */
    public static JSONObject genAdd_Del_EmergencyContractReqParam(Context context,
                                                           String devid, String channel, String usrid, String appUniqueInfo) {
        // Same key set as the monitoring-member builder above: devid, channel, usrid, and
        // appUniqueInfo as "mobile".
        JSONObject requestParam = new JSONObject();
        try {
            requestParam.put(devidTag, devid);
            requestParam.put(channelTag, channel);
            requestParam.put(usridTag, usrid);
            requestParam.put("mobile", appUniqueInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return requestParam;
    }

    /** 上传当前位置
     *
     * @param exlocation   附加位置信息
     * @param aMapLocation 高德定位结果，可为null
     */
    public static JSONObject genUploadMyLocationReqParam(Context context,
                                                                String devid, String channel, String usrid, String appUniqueInfo, String exlocation, AMapLocation aMapLocation) {
        // The four identity keys are always attempted. The location block runs only when
        // aMapLocation is non-null.
        JSONObject requestParam = new JSONObject();
        try {
            requestParam.put("devid", devid);
            requestParam.put("channel", channel);
            requestParam.put("usrid", usrid);
            requestParam.put("mobile", appUniqueInfo);

            if(aMapLocation != null) {
                // Numeric readings such as accuracy, altitude, bearing, latitude, longitude and
                // error code are concatenated with "" so they travel as strings. For example, a
                // latitude of 30.5 is sent as "30.5". Text getters are put directly, so any that
                // return null drop their key.
                requestParam.put("accuracy", ""+aMapLocation.getAccuracy());
                requestParam.put("addrcode", aMapLocation.getAdCode());
                requestParam.put("address", aMapLocation.getAddress());
                requestParam.put("altitude", ""+aMapLocation.getAltitude());
                requestParam.put("bearing", ""+aMapLocation.getBearing());
                requestParam.put("buildid", aMapLocation.getBuildingId());
                requestParam.put("city", aMapLocation.getCity());
                requestParam.put("citycode", aMapLocation.getCityCode());
                requestParam.put("coordtype", aMapLocation.getCoordType());
                requestParam.put("country", aMapLocation.getCountry());

                requestParam.put("description", aMapLocation.getDescription());
                requestParam.put("district", aMapLocation.getDistrict());
                requestParam.put("errcode", ""+aMapLocation.getErrorCode());
                requestParam.put("errinfo", aMapLocation.getErrorInfo());
                requestParam.put("floor",aMapLocation.getFloor());
                requestParam.put("latitude",""+aMapLocation.getLatitude());
                requestParam.put("longitude", ""+aMapLocation.getLongitude());

                requestParam.put("locationdetail", aMapLocation.getLocationDetail());
                // The location type and speed go through String.valueOf, which gives the same
                // string form as the concatenation used above.
                requestParam.put("locationtype", String.valueOf(aMapLocation.getLocationType()));
                requestParam.put("provider", aMapLocation.getProvider());
                requestParam.put("province", aMapLocation.getProvince());

                requestParam.put("speed", String.valueOf(aMapLocation.getSpeed()));
                requestParam.put("streetname", aMapLocation.getStreet());
                requestParam.put("streetnum", aMapLocation.getStreetNum());
            }
            // Put after the location block, so exlocation is sent even when aMapLocation is null.
            // In that case the body holds only the identity keys and this one.
            requestParam.put("exlocation", exlocation);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return requestParam;
    }


    /**
     * 获取监护成员列表
     * @param context   上下文
     * @param channel   渠道号
     * @param usrid     用户ID
     * @param type      未使用
     */
    public static JSONObject genGetMonitoringMemberListReqParam(Context context,
                                                     String channel, String usrid,  String type) {
        // Only channel and usrid are written. Neither devid nor the type argument reaches the
        // body.
        JSONObject requestParam = new JSONObject();
        try {
            requestParam.put(channelTag, channel);
            requestParam.put(usridTag, usrid);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return requestParam;
    }

    /**
     *获取紧急联系人列表
     * @param context   上下文
     * @param devid     手机设备号
     * @param channel   渠道号
     * @param usrid     用户ID
     */
    public static JSONObject genGetEmergencyContactListReqParam(Context context, String devid, String channel, String usrid, String appUniqueInfo) {
        // appUniqueInfo is written under "mobile", next to devid, channel and usrid.
        JSONObject requestParam = new JSONObject();
        try {
            requestParam.put("devid", devid);
            requestParam.put("channel", channel);
            requestParam.put("usrid", usrid);
            requestParam.put("mobile", appUniqueInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return requestParam;
    }

    /**
     *获取好友列表
     * @param context   上下文
     * @param devid     手机设备号
     * @param channel   渠道号
     * @param usrid     用户ID
     */
    public static JSONObject genGetFriendsListReqParam(Context context, String devid, String channel, String usrid, String appUniqueInfo) {
        // Same four keys as the emergency-contact list request; only the endpoint it is sent to
        // can tell them apart.
        JSONObject requestParam = new JSONObject();
        try {
            requestParam.put("devid", devid);
            requestParam.put("channel", channel);
            requestParam.put("usrid", usrid);
            requestParam.put("mobile", appUniqueInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return requestParam;
    }

    /**
     * 通知消息列表
     */
    public static JSONObject genUserMessageListReqParam(Context context, String devid, String channel, String usrid, String usage, String stime, String etime) {
        // The usage argument is sent under the key "type". stime and etime are passed through
        // unchanged as strings.
        JSONObject requestParam = new JSONObject();
        try {
            requestParam.put("devid", devid);
            requestParam.put("channel", channel);
            requestParam.put("usrid", usrid);
            requestParam.put("type", usage);
            requestParam.put("stime", stime);
            requestParam.put("etime", etime);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return requestParam;
    }


    /** 同意成为监护人
     */
    public static JSONObject genAgreeMonitoringReqParam(Context context, String devid, String channel, String usrid, String examine, String frommobile, String msgid) {
        // Carries the reply to a guardian request: examine holds the decision value, frommobile
        // the requesting number, and msgid the message being answered. All are put as given.
        JSONObject requestParam = new JSONObject();
        try {
            requestParam.put("devid", devid);
            requestParam.put("channel", channel);
            requestParam.put("usrid", usrid);
            requestParam.put("examine", examine);
            requestParam.put("frommobile", frommobile);
            requestParam.put("msgid", msgid);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return requestParam;
    }

    public static JSONObject genSendsmsReqParam(Context context, String channel, String tempdevid, String phone_num, String act, String usrid, String ext) {
        // Builds the SMS request: channel, devid, mobile, usage (from act) and ext are always put.
        JSONObject requestParam = new JSONObject();
        try {
            requestParam.put("channel", channel);
            requestParam.put("devid", tempdevid);
            // usrid is sent only when it is non-blank, so a user who is not yet signed in sends no
            // usrid key at all.
            if(StringUtils.isNotBlank(usrid))
                requestParam.put("usrid", usrid);
            requestParam.put("mobile", phone_num);
            requestParam.put("usage", act);
            requestParam.put("ext", ext);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return requestParam;
    }

    /**
     * 修改紧急联系人昵称
     */
    public static JSONObject genUpdateEmergencyNicknameReqParam(Context context, String channel, String tempdevid, String usrid, String phone_num, String act) {
        // The act argument holds the new nickname and is sent as "nickname". mobile is added only
        // when non-blank.
        JSONObject requestParam = new JSONObject();
        try {
            requestParam.put("channel", channel);
            requestParam.put("devid", tempdevid);
            if(StringUtils.isNotBlank(phone_num))
                requestParam.put("mobile", phone_num);
            requestParam.put("nickname", act);
            requestParam.put("usrid", usrid);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return requestParam;
    }


    /**
     * 修改监护人昵称
     */
    public static JSONObject genUpdateMonitoringPeopleNicknameReqParam(Context context, String channel, String tempdevid, String usrid, String phone_num, String act) {
        // Same key layout as genUpdateEmergencyNicknameReqParam: act is sent as "nickname", and
        // mobile is added only when non-blank.
        JSONObject requestParam = new JSONObject();
        try {
            requestParam.put("channel", channel);
            requestParam.put("devid", tempdevid);
            if(StringUtils.isNotBlank(phone_num))
                requestParam.put("mobile", phone_num);
            requestParam.put("nickname", act);
            requestParam.put("usrid", usrid);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return requestParam;
    }


    public static JSONObject genCommonReqParam(Context context, String channel, String tempdevid, String usrid, String phone_num) {
        // Returns the base body of channel, devid and usrid, plus mobile only when the phone
        // number is non-blank.
        JSONObject requestParam = new JSONObject();
        try {
            requestParam.put("channel", channel);
            requestParam.put("devid", tempdevid);
            if(StringUtils.isNotBlank(phone_num))
                requestParam.put("mobile", phone_num);
            requestParam.put("usrid", usrid);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return requestParam;
    }

    public static JSONObject genUpdateLatestVersion(Context context, String tempdevid, String channel, String usrid, String version, int versionnum) {
        JSONObject requestParam = new JSONObject();
        try {
            requestParam.put("devid", tempdevid);
            requestParam.put("usrid", usrid);
            requestParam.put("channel", channel);
            requestParam.put("version", version);
            // versionnum is sent as a string, for example 12 becomes "12".
            requestParam.put("versionnum", ""+versionnum);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return requestParam;
    }



    public static JSONObject genGetOrderInfoReqParam(Context context, String channel, String tempdevid, String usrid, String phone_num, String payid, String payname, String paydesp, String price, String paymode, String paypipe) {
        // All ten values, price included, are put as strings without checks, so a null argument
        // simply drops its key.
        JSONObject requestParam = new JSONObject();
        try {
            requestParam.put("devid", tempdevid);
            requestParam.put("channel", channel);
            requestParam.put("usrid", usrid);
            requestParam.put("mobile", phone_num);
            requestParam.put("payid", payid);
            requestParam.put("payname", payname);
            requestParam.put("paydesp", paydesp);
            requestParam.put("paymode", paymode);
            requestParam.put("paypipe", paypipe);
            requestParam.put("price", price);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return requestParam;
    }

    /**
     * @param sourceUrlPram @NotNull  原始待编码的URL传入参数字符串
     * @param encodeMode     编码模式 0 为不处理
     * @return 编码后的字符串，编码失败返回null
     */
    public static String enCodeReqContent(int encodeMode, String sourceUrlPram) {
        // Stays null only if encoding throws, which the caller sees as an encoding failure.
        String resultUrlParam = null;
        switch (encodeMode) {
            case 0:
                // Mode 0 returns the input unchanged, including a null input.
                resultUrlParam = sourceUrlPram;
                break;
            default:
                try {
                    // Any other mode first URL-encodes with UTF-8, for example "a b&c" becomes
                    // "a+b%26c", and then Base64-encodes those bytes through MyBase64 with flag 0.
                    // A null input reaches URLEncoder here and throws NullPointerException, which
                    // this catch does not handle and which propagates to the caller.
                    resultUrlParam = URLEncoder.encode(sourceUrlPram, UTF_8);
                    resultUrlParam = MyBase64.encodeToString(resultUrlParam.getBytes(), 0);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                break;
        }
        return resultUrlParam;
    }

    /**
     * @param sourceUrlPram @NotNull  原始待解码的响应内容字符串
     * @param encodeMode     编码模式 0 为不处理
     * @return 解码后的字符串，解码失败返回null
     */
    public static String deCodeRspContent(int encodeMode, String sourceUrlPram, String charsetName) {
        // Null is returned for a failed decode, so callers must check it before parsing.
        String resultUrlParam = null;
        switch (encodeMode) {
            case 0:
                resultUrlParam = sourceUrlPram;
                break;
            default:
                try {
                    // Reverses enCodeReqContent in opposite order: first Base64-decode, then build
                    // a String with the caller's charsetName, then URL-decode with UTF-8, which
                    // turns "+" back into a space.
                    byte[] byteTemp = MyBase64.decode(sourceUrlPram, 0);
                    resultUrlParam = new String(byteTemp, charsetName);
                    resultUrlParam = URLDecoder.decode(resultUrlParam, UTF_8);
                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                    resultUrlParam = null;
                    e.printStackTrace();
                }
                break;
        }
        return resultUrlParam;
    }


    /**
     * Returns null on any exception, including a null or malformed string, instead of throwing.
     */
    public static JSONObject parseResponeToJson(String responeStr) {
        try {
            return new JSONObject(responeStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The empty map created here is replaced by the filter's map when the filter reports an error.
     * On success a fresh result 0 and msg "success" is returned.
     */
    public static Map<String, Object> parseCommoneRespone(String responeStr) {
        Map<String, Object> result = new HashMap<String, Object>();
        try {
            JSONObject root = new JSONObject(responeStr);
            // The opt getters return 0, "" or null for missing keys. A body with no "status" or
            // "result" therefore counts as 0 for each, and so passes those checks.
            int status = root.optInt(statusTag);
            String msg = root.optString(msgTag);
            int resultJson = root.optInt(resultTag);
            JSONObject data = root.optJSONObject(dataTag);
            // Called with checkResultData false, so a missing "data" object is not an error here.
            // Example: {"status":0,"result":-2} yields result -2 with the phone-already-registered
            // message, while {"status":1,"msg":"x"} yields result -1 with msg "x".
            Map<String, Object> a_resultFlag = commonResponseExceptionFilter(status, msg, resultJson, data, false);
            if (a_resultFlag != null) {
                result = a_resultFlag;
            } else {
                result.put("result", 0);
                result.put("msg", "success");
                return result;
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Reached if building the JSONObject throws, for malformed or null text. The caller
            // then gets result -1 and msg "ERROR".
            result.put("result", -1);
            result.put("msg", "ERROR");
        }
        return result;
    }

    /** 常见的网络协议响应异常处理过滤词处理
     *
     * @return 无异常时返回null
     */
    public static Map<String, Object> commonResponseExceptionFilter(int status, String msg, int resultFlag, JSONObject resultProfile) {
        // Delegates with checkResultData true, so through this overload a missing data object is
        // reported as an error.
        return commonResponseExceptionFilter(status, msg, resultFlag, resultProfile, true);
    }
    /** 常见的网络协议响应异常处理过滤词处理
     *
     * @param checkResultData 是否要求响应数据不为空
     * @return 无异常时返回null
     */
    public static Map<String, Object> commonResponseExceptionFilter(int status, String msg, int resultFlag, JSONObject resultProfile, boolean checkResultData) {
        // Checks run in a fixed order: status first, then the server result code, then the
        // presence of data. The first failing check decides the returned map. The map holds an
        // Integer "result" and a String "msg", plus "phonenum" only in the -27 case.
        Map<String, Object> result = new HashMap<String, Object>();
        // A non-zero transport status wins over everything else. The server's own msg is passed
        // through with result -1.
        if (status != 0) {
            result.put("result", -1);
            result.put("msg", msg);
            return result;
        }
        if(resultFlag != 0) { // 服务器返回错误码
            String errorMsg = parseResponseResultErrorCode(resultFlag); //生成错误
            // For -27, the phone number is copied from the data object, and result and msg are
            // added below. Because -27 has no case in parseResponseResultErrorCode, msg is
            // "ERROR". If the data object is null, the map switches to result -1 with "NO REQUEST
            // DATA".
            if(resultFlag == -27) { // 错误码 -27 时需要返回手机号字段
                if(resultProfile != null) {
                    result.put("phonenum", resultProfile.optString("phonenum"));
                } else {
                    result.put("result", -1);
                    result.put("msg", "NO REQUEST DATA");
                    return result;
                }

            }
            result.put("result", resultFlag);
            result.put("msg", errorMsg);
            return result;
        }
        // Reached only when status and result code are both 0. The missing data counts as an error
        // only when the caller asked for it to be checked.
        if(resultProfile == null && checkResultData){ //返回的响应数据不能为空
            result.put("result", -1);
            result.put("msg", "NO REQUEST DATA");
            return result;
        }


        // Null means no error was found, and callers treat it that way.
        return null;
    }

    /** 将服务器返回的错误码转义成字符串
     *
     * @param result 错误码
     * @return 错误描述
     */
    public static String parseResponseResultErrorCode(int result){
        // Always overwritten by one of the switch branches.
        String errorMsg = "";
        // Only -1, -2, -3, -9 and -500 have their own messages. Every other code, including -27,
        // maps to "ERROR".
        switch (result) {
            case -1:
                errorMsg = "参数错误";
                break;
            case -2:
                errorMsg = "手机号码已被注册";
                break;
            case -3:
                errorMsg = "验证码错误";
                break;
            case -9:
                errorMsg = "权限问题";
                break;
            case -500:
                errorMsg = "服务器内部错误";
                break;
            default:
                errorMsg = "ERROR";
                break;
        }
        return errorMsg;
    }
}

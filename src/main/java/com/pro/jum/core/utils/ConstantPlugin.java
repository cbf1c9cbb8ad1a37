package com.pro.jum.core.utils;

/**
 * Plugin constants. Only the app ID is mutable, and it changes only through setAppID.
 */
public class ConstantPlugin
{
    /**************************************插件****************************************/


    public static String CODE_APPID="AP10001";
    public static final String CODE_APP_SECRETKEY="";
    public static final String CODE_CHHANNELID  = "CH1";
    /**
     * Built when the class loads, from an index table passed to Constant.getStringFromTable.
     */
    public static final String PLUGIN_PAY_VERSION = Constant.getStringFromTable(new int[] { 81, 66, 4, 66, 4, 4, 4, 81 });
    public static final String PLUGIN_PAY_BIN_NAME = Constant.getStringFromTable(new int[] { 56, 15, 61, 14, 34, 27, 62, 40, 24, 66, 51, 84 });

    /**
     * Replaces the shared static app ID for every later reader. There is no synchronization.
     */
    public static void setAppID(String c){
        CODE_APPID=c ;
    }
}

/*
 * Static wrapper over the single AndroidCrashHandler instance. The start methods begin crash
 * handling, and one of them can also register a callback. The set methods write the upload URL and
 * named params into the default post entity held by the handler's network utils, so they shape
 * later reports built from it and are best called before any post. postScriptDump and postMessage
 * build a new entity from that default, add their own params and a text file to it, and send it.
 */
package com.netease.crashhunter;

import android.content.Context;
import android.util.Log;

import com.netease.androidcrashhandler.AndroidCrashHandler;
import com.netease.androidcrashhandler.MyCrashCallBack;
import com.netease.androidcrashhandler.MyNetworkUtils;
import com.netease.androidcrashhandler.MyPostEntity;

public class CrashHunter4U3D {

    
    public static void start(Context ctx) {
        AndroidCrashHandler ach = AndroidCrashHandler.getInstance();
        ach.startCrashHandle(ctx);
    }

    /**
     * A null callBack skips setCallBack, so any callback set earlier stays; handling then starts
     * as in the one-argument start.
     */
    public static void start(Context ctx, MyCrashCallBack callBack) {
        AndroidCrashHandler ach = AndroidCrashHandler.getInstance();
        if (callBack != null) {
            ach.setCallBack(callBack);
        }
        ach.startCrashHandle(ctx);
    }

    
    public static void setUrl(String url) {
        AndroidCrashHandler ach = AndroidCrashHandler.getInstance();
        MyNetworkUtils networkUtils = ach.getNetworkUtils();
        MyPostEntity defaultEntity = networkUtils.getDefaultPostEntity();
        defaultEntity.setURL(url);
    }

    
    /**
     * Writes into the shared default entity itself rather than a new one, so the values are set
     * there for later reports.
     */
    public static void setProjectInfo(String projectID, String appKey) {
        AndroidCrashHandler ach = AndroidCrashHandler.getInstance();
        MyNetworkUtils networkUtils = ach.getNetworkUtils();
        MyPostEntity defaultEntity = networkUtils.getDefaultPostEntity();

        defaultEntity.setParam("project", projectID);
        defaultEntity.setParam("appkey", appKey);
    }

    
    public static void setVersion(String engineVersion, String resVersion) {
        AndroidCrashHandler ach = AndroidCrashHandler.getInstance();
        MyNetworkUtils networkUtils = ach.getNetworkUtils();
        MyPostEntity defaultEntity = networkUtils.getDefaultPostEntity();

        // Joins both versions into one param, e.g. engineVersion "1.2" and resVersion "345" give
        // client_v "1.2(345)".
        defaultEntity.setParam("client_v", engineVersion + "(" + resVersion + ")");
    }

    
    public static void setUserInfo(String server_name, String uid, String username) {
        AndroidCrashHandler ach = AndroidCrashHandler.getInstance();
        MyNetworkUtils networkUtils = ach.getNetworkUtils();
        MyPostEntity defaultEntity = networkUtils.getDefaultPostEntity();

        defaultEntity.setParam("server_name", server_name);
        defaultEntity.setParam("uid", uid);
        defaultEntity.setParam("username", username);
    }

    
    /**
     * Unlike the three-argument overload, this one also passes urs; both return "ok" without
     * looking at any result of the upload call.
     */
    public static String postUserInfo(String urs, String uid, String user_name, String server_name) {
        AndroidCrashHandler ach = AndroidCrashHandler.getInstance();
        MyNetworkUtils networkUtils = ach.getNetworkUtils();
        networkUtils.postUserInfo(urs, uid, user_name, server_name);
        Log.v("CHU3D", "postUserInfo");
        return "ok";
    }

    
    public static String postUserInfo(String uid, String user_name, String server_name) {
        AndroidCrashHandler ach = AndroidCrashHandler.getInstance();
        MyNetworkUtils networkUtils = ach.getNetworkUtils();
        networkUtils.postUserInfo(uid, user_name, server_name);
        Log.v("CHU3D", "postUserInfo");
        return "ok";
    }

    
    public static String postScriptDump(String identify, String content) {
        AndroidCrashHandler ach = AndroidCrashHandler.getInstance();
        MyNetworkUtils networkUtils = ach.getNetworkUtils();

        
        // The identify, error_type and file values are set on this new entity, not through the
        // setters on the default one.
        MyPostEntity entity = new MyPostEntity(networkUtils.getDefaultPostEntity());
        entity.setParam("identify", identify);
        entity.setParam("error_type", "U3D_ERROR");
        // The file name is identify plus ".u3d", so identify "abc" uploads "abc.u3d" as
        // text/plain.
        entity.setFile(content, identify + "." + "u3d", "text/plain");
        networkUtils.postErrorWithDeviceInfo(entity);
        return "ok";
    }

    public static String postMessage(String title, String msg) {
        AndroidCrashHandler ach = AndroidCrashHandler.getInstance();
        MyNetworkUtils networkUtils = ach.getNetworkUtils();

        
        MyPostEntity entity = new MyPostEntity(networkUtils.getDefaultPostEntity());
        entity.setParam("identify", title);
        entity.setParam("error_type", "OTHER");
        entity.setFile(msg, title + "." + "other", "text/plain");
        // Sends with post, not the postErrorWithDeviceInfo call that postScriptDump uses; the file
        // name ends in ".other".
        networkUtils.post(entity);
        return "ok";
    }
}

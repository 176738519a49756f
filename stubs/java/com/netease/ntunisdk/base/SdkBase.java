package com.netease.ntunisdk.base;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in of the channel framework's base class (the host of channel plug-ins): a channel's calls
 * with their default bodies, its features, the props and login state its framework shares, and
 * each result it reports, logged and kept in SdkMgr.getResults() for the game.
 */
public abstract class SdkBase {
    private static final String[] COMMON_PROPS = {"UIN", "SESSION", "USER_ID", "USR_NAME", "UEMAIL"};

    protected Context myCtx;
    /** The other channels of the game by channel id, filled by SdkMgr.init. */
    protected Map<String, SdkBase> sdkInstMap = new LinkedHashMap<>();
    private final Map<String, Boolean> mFeatures = new HashMap<>();

    public SdkBase(Context ctx) {
        myCtx = ctx;
    }

    public abstract String getChannel();

    public abstract String getSDKVersion();

    public void init(OnFinishInitListener listener) {
        listener.finishInit(0);
    }

    public void login() {
    }

    public void logout() {
    }

    public void sdkOnActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public String getLoginSession() {
        return getPropStr("SESSION");
    }

    public String getLoginUid() {
        return getPropStr("UIN");
    }

    public void checkOrder(OrderInfo orderInfo) {
    }

    public void openManager() {
    }

    public void upLoadUserInfo() {
    }

    public String getUniSDKVersion() {
        return getSDKVersion();
    }

    /** No exit screen of the channel: the game is told it may show its own. */
    public void exit() {
        result("exit", "");
    }

    public void share(ShareInfo shareInfo) {
    }

    public void updateRank(String rankName, double score) {
    }

    public void displayLeaderboard(String rankName) {
    }

    public void updateAchievement(String achievementId, int step) {
    }

    public void displayAchievement() {
    }

    public void updateEvent(String eventName, int incrementAmount) {
    }

    public void displayQuests(int[] questFilter) {
    }

    public void setFeature(String name, boolean on) {
        mFeatures.put(name, on);
    }

    public boolean hasFeature(String name) {
        return Boolean.TRUE.equals(mFeatures.get(name));
    }

    public void setPropStr(String key, String value) {
        SdkMgr.sProps.put(key, value);
    }

    public String getPropStr(String key) {
        return SdkMgr.sProps.get(key);
    }

    public void setLoginStat(int stat) {
        SdkMgr.sLoginStat = stat;
    }

    public boolean hasLogin() {
        return SdkMgr.sLoginStat == 1;
    }

    /** Forgets the logged-in user: the login props and the login state. */
    public void resetCommonProp() {
        for (String key : COMMON_PROPS) {
            SdkMgr.sProps.remove(key);
        }
        setLoginStat(0);
    }

    protected void loginDone(int code) {
        result("loginDone", code);
    }

    protected void logoutDone(int code) {
        result("logoutDone", code);
    }

    protected void checkOrderDone(OrderInfo orderInfo) {
        result("checkOrderDone", orderInfo.getOrderStatus());
    }

    protected void updateRankFinished(boolean ok) {
        result("updateRankFinished", ok);
    }

    protected void updateAchievementFinished(boolean ok) {
        result("updateAchievementFinished", ok);
    }

    protected void onQuestCompleted(String quest) {
        result("onQuestCompleted", quest);
    }

    private void result(String name, Object value) {
        String text = name + "(" + value + ")";
        UniSdkUtils.i(getChannel(), text);
        SdkMgr.sResults.add(text);
    }
}

/*
 * Adapts Google sign-in and Google Play Games leaderboards and achievements to the SdkBase channel
 * interface. Every Google call goes through one GoogleApiClient built in init. Login connects that
 * client, tries a silent sign-in, and falls back to the sign-in activity. Each leaderboard and
 * achievement action is wrapped in a GameTaskConnectCallback and sent through checkStatus: updates
 * are posted to a worker thread first, while displays call it directly. A task runs at once when
 * Games.API is connected; otherwise it waits in mCallbackList for the connection callbacks, or in
 * mIntentTaskMap for an activity result. mGoogleApiClient stays null until init runs, so before
 * that login reports code 6 and checkStatus drops tasks.
 */
package com.netease.ntunisdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.SparseArray;
import android.widget.Toast;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.Games;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.ShareInfo;
import com.netease.ntunisdk.base.UniSdkUtils;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Registers itself in init as the client's connection and failure listener, so onConnected and
 * onConnectionFailed serve both a pending login and the queued game tasks.
 */
public class SdkGoogle extends SdkBase implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * onDone holds the body of one game task. Each implementation checks hasConnectedApi itself,
     * so running a task while disconnected reports failure or does nothing, rather than calling
     * the Games clients.
     */
    interface GameTaskConnectCallbackInterface {
        void onDone();
    }

    /**
     * cachedCode is the key under which checkAccount parks the task in mIntentTaskMap. Only the
     * update methods set it; display tasks leave it at 0.
     */
    abstract class GameTaskConnectCallback implements GameTaskConnectCallbackInterface {
        int cachedCode;
        String cachedId;
        int cachedStep;
        double cachedScore;
    }
    private final static String ClsTag = "SdkGoogle";

    /**实例化时请填入，作为各渠道区分标识，日志等使用*/
    private final static String CHANNEL_ID = "google";
    /**实例化时请填入，填入当前sdk版本号，格式:"1.0.0"*/
    private static final String SDK_VERSION = "15.0.1";
    /**
     * Request code of the sign-in activity; sdkOnActivityResult reads a Google sign-in result only
     * for this code.
     */
    private static final int RC_SIGN_IN = 9001;

    /**
     * RC_LEADERBOARD and RC_ACHIEVEMENT are used for the Games UI intents. The _UPDATE and
     * _DISPLAY codes are passed to checkStatus, which stores them in mRc, so sign-in or resolution
     * activities started for a task return under them.
     */
    private static final int RC_LEADERBOARD = 9002;
    private static final int RC_LEADERBOARD_UPDATE = 9003;
    private static final int RC_LEADERBOARD_DISPLAY = 9004;
    private static final int RC_ACHIEVEMENT = 9005;
    private static final int RC_ACHIEVEMENT_UPDATE = 9006;
    private static final int RC_ACHIEVEMENT_DISPLAY = 9007;
    /**
     * Request code of the latest checkStatus call, shared by all tasks. A later call overwrites it
     * before an earlier task's resolution or sign-in activity starts.
     */
    private int mRc = 0;
    /**
     * Set by every update or display call: true on a first attempt, false on the single retry.
     * When false, it stops further retries and stops onConnectionFailed from starting a
     * resolution.
     */
    private boolean mShouldRetry = true;
    /**
     * When true, checkStatus skips both connected paths, disconnects, reconnects and then resets
     * the flag, so it affects one checkStatus call only.
     */
    private boolean mForceReconnect = false;

    /**
     * Time of the last public display call. Example: a display at t=1000 ms and a 10001 result at
     * 1800 ms gives 800 < 1200, so a retry follows; the same result at 2500 ms gives 1500, so no
     * retry.
     */
    private long preExeTime = 0L;

    /**
     * Holds SdkGoogle only weakly, so queued messages don't keep it alive. handleMessage runs
     * checkStatus on the worker thread, with msg.what as the request code.
     */
    private static final class WorkerHandler extends Handler {
        private WeakReference<SdkGoogle> mRef;
        WorkerHandler(Looper looper, SdkGoogle sdk) {
            super(looper);
            mRef = new WeakReference<>(sdk);
        }

        @Override
        public void handleMessage(Message msg) {
            SdkGoogle sdk = mRef.get();
            // If the instance has been collected, the message is dropped and its task never runs.
            if (null != sdk) {
                sdk.checkStatus((GameTaskConnectCallback) msg.obj, msg.what);
            }
        }
    }
    private Handler mWorker;

    private GoogleApiClient mGoogleApiClient;

    /**
     * Update calls post to this HandlerThread, while displays run checkStatus on the caller's
     * thread. This is why checkStatus and takeQueuedTasks are synchronized on the instance.
     */
    public SdkGoogle(Context ctx) {
        super(ctx);
        UniSdkUtils.i(ClsTag, "SdkGoogle constructed");
        HandlerThread workThread = new HandlerThread("SdkGoogle");
        workThread.start();
        mWorker = new WorkerHandler(workThread.getLooper(), this);
    }

    /**
     * The resource is looked up by name. If it is absent, getIdentifier gives 0 and the value is
     * empty, so init goes on to its checks of the value.
     */
    private String getString(String id) {
        int resId = myCtx.getResources().getIdentifier(id, "string", myCtx.getPackageName());
        return 0 == resId ? "" : myCtx.getString(resId);
    }

    /**
     * A pending login is served first with a silent sign-in. The queued tasks then go to
     * checkAccount, which runs them when the account and Games.API are ready and otherwise parks
     * them and opens the sign-in activity.
     */
    @Override
    public void onConnected(Bundle bundle) {
        UniSdkUtils.d(ClsTag, "onConnected");
        UniSdkUtils.d(ClsTag, "connectionHint=" + bundle);
        // doGameSilentLogin clears this flag, so the login is answered once, even if another
        // connection callback follows.
        if (mHasLoginReq.get()) {
            doGameSilentLogin(true);
        }
        doGameTask();
    }

    /**
     * Only logs. Queued tasks stay in mCallbackList until a later onConnected or
     * onConnectionFailed.
     */
    @Override
    public void onConnectionSuspended(int i) {
        UniSdkUtils.w(ClsTag, "onConnectionSuspended, i=" + i);
        if (null != mGoogleApiClient && !mGoogleApiClient.isConnected()) {
            UniSdkUtils.d(ClsTag, "onConnectionSuspended");
        }
    }

    /**
     * A pending login is reported as failed with code 10 via doGameSilentLogin(false), and the
     * queued tasks then run without a connection.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        UniSdkUtils.e(ClsTag, "onConnectionFailed: " + connectionResult);
        if (mHasLoginReq.get()) {
            doGameSilentLogin(false);
        } else {
            // This branch runs only when no login is pending. The resolution uses mRc, and its
            // result reconnects or fails the queued tasks. myCtx must be an Activity for the cast.
            if (connectionResult.hasResolution() && mShouldRetry) {
                try {
                    connectionResult.startResolutionForResult((Activity) myCtx, mRc);
                    // Tells sdkOnActivityResult that the next result belongs to this resolution,
                    // whatever its request code. The return keeps the queued tasks waiting for
                    // that result.
                    mInResolution = true;
                    return;
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                }
            }
        }
        // No resolution was started: the queued tasks run now and, with no connected API, the
        // updates among them report failure.
        runQueuedTasks();
    }

    /**
     * Clears mInIntent on every result, so checkAccount may open another sign-in activity
     * afterwards.
     */
    @Override
    public void sdkOnActivityResult(int requestCode, int resultCode, Intent data) {
        UniSdkUtils.i(ClsTag, "sdkOnActivityResult");
        UniSdkUtils.d(ClsTag, "requestCode=" + requestCode);
        UniSdkUtils.d(ClsTag, "resultCode=" + resultCode);
        mInIntent = false;
        if (mInResolution) {
            // A resolved connection is connected again and onConnected runs the queued tasks;
            // otherwise they run now and fail.
            mInResolution = false;
            if (resultCode == Activity.RESULT_OK) {
                mGoogleApiClient.connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
            } else {
                runQueuedTasks();
            }
            return;
        }
        // Results for codes not listed here, including a parked display task's code 0, fall
        // through with no action.
        switch (requestCode) {
            case RC_SIGN_IN:
                // Reads the account from the returned intent; handleSignInResult stores it or
                // reports login failure with code 10.
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                handleSignInResult(result);
                break;
            case RC_LEADERBOARD_UPDATE:
                executeAndClearTaskList(requestCode, resultCode);
                break;
            case RC_ACHIEVEMENT_UPDATE:
                executeAndClearTaskList(requestCode, resultCode);
                break;
            // Result of the achievements UI. A quick 10001 result triggers one retry with
            // mForceReconnect set, so checkStatus disconnects and reconnects before showing the UI
            // again.
            case RC_ACHIEVEMENT:
                // 10001: reconnect required
                if (10001 == resultCode && 1200L > (System.currentTimeMillis() - preExeTime)) {
                    mForceReconnect = true;
                    displayAchievement(true);
                }
                break;
            // Result of a sign-in started for an achievement display. Unless it was cancelled, a
            // new display task starts without any further retry.
            case RC_ACHIEVEMENT_DISPLAY:
                if (resultCode != Activity.RESULT_CANCELED) {
                    displayAchievement(false);
                }
                break;
            case RC_LEADERBOARD:
                // 10001: reconnect required
                if (10001 == resultCode && 1200L > (System.currentTimeMillis() - preExeTime)) {
                    mForceReconnect = true;
                    displayLeaderboard(mCachedId, true);
                }
                break;
            // Result of a sign-in started for a leaderboard display. The retry reuses mCachedId,
            // the id of the latest leaderboard request.
            case RC_LEADERBOARD_DISPLAY:
                if (resultCode != Activity.RESULT_CANCELED) {
                    displayLeaderboard(mCachedId, false);
                }
                break;
        }
    }

    /**
     * Parked tasks run whatever resultCode came back. Each onDone checks hasConnectedApi itself
     * and an update reports failure when the API is still not connected. With nothing parked,
     * only a cancelled result reports failure.
     */
    private void executeAndClearTaskList(int requestCode, int resultCode) {
        List<GameTaskConnectCallback> list = mIntentTaskMap.get(requestCode);
        if (null != list && !list.isEmpty()) {
            for (GameTaskConnectCallback callback : list) {
                callback.onDone();
            }
            // Clearing after the run keeps a later result for the same code from running these
            // tasks a second time.
            list.clear();
        } else {
            if (resultCode == Activity.RESULT_CANCELED) {
                if (requestCode == RC_LEADERBOARD_UPDATE) {
                    updateRankFinished(false);
                } else if (requestCode == RC_ACHIEVEMENT_UPDATE) {
                    updateAchievementFinished(false);
                }
            }
        }
    }

    /**
     * True while a sign-in activity opened by doIntentLogin is showing. checkAccount then parks
     * tasks without opening a second one.
     */
    private boolean mInIntent = false;
    private boolean mInResolution = false;

    /**
     * Sets the feature flags and builds the sign-in options and the client, but does not connect.
     * finishInit(0) is called even when the app id check below fails.
     */
    @Override
    public void init(OnFinishInitListener listener) {
        UniSdkUtils.i(ClsTag, "init");
        setFeature("FEATURE_HAS_LOGOUT", true);
        setFeature("FEATURE_HAS_GOOGLEGAMESERVICE", true);
        setFeature("FEATURE_HAS_RANK", true);
        setFeature("FEATURE_HAS_ACHIEVEMENT", true);

        String key = "google_web_app_client_id";
        String serverClientId = getString(key);
        UniSdkUtils.d(ClsTag, key + "=" + serverClientId);

        // True only when the manager's channel equals this class's channel, "google".
        boolean isMainChannel = SdkMgr.getInst().getChannel().equals(getChannel());
        GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                .requestProfile()
                .requestEmail()
                .requestScopes(Games.SCOPE_GAMES, new Scope("profile"));
        // 如果指定了linked id，并且当前 sdk 是主渠道，需要获取 server auth code 和 id token
        if (!TextUtils.isEmpty(serverClientId) && !"0".equals(serverClientId) && isMainChannel) {
            builder.requestIdToken(serverClientId).requestServerAuthCode(serverClientId);
        }
        GoogleSignInOptions gso = builder.build();

        // This instance is registered as both listeners, so the callbacks above receive every
        // connection outcome.
        GoogleApiClient.Builder clientBuilder = new GoogleApiClient.Builder(myCtx);
        clientBuilder.addConnectionCallbacks(this);
        clientBuilder.addOnConnectionFailedListener(this);
        clientBuilder.addApi(Games.API).addApi(Auth.GOOGLE_SIGN_IN_API, gso);
        mGoogleApiClient = clientBuilder.build();

        // 检测是否字符串写成long型, 在unipack设置界面找google_sc_app_id配置项
        String scAppId = getString("google_sc_app_id");
        UniSdkUtils.i(ClsTag, "google_sc_app_id" + "=" + scAppId);
        // id stays 0 when the string is empty or not a number. For example, "12ab" throws
        // NumberFormatException, which is caught, so the error is logged and a toast is shown.
        long id = 0;
        try {
            id = Long.parseLong(scAppId);
        } catch (Exception ignore) {
        }
        if (0 == id) {
            UniSdkUtils.e(ClsTag, "google_app_id must be a long integer, please do modify Unipack settings");
            Toast.makeText(myCtx, "ERROR: google_app_id must be a long integer", Toast.LENGTH_LONG).show();
        }
        listener.finishInit(0);
    }

    /**
     * Set by login and cleared by doGameSilentLogin. It is atomic because the connection callbacks
     * read it too.
     */
    private AtomicBoolean mHasLoginReq = new AtomicBoolean(false);

    /**
     * If the client is already connecting, only the flag is set, and onConnected or
     * onConnectionFailed answers later. If the client is connected, the silent sign-in runs now.
     * Without a client, login fails with code 6.
     */
    @Override
    public void login() {
        UniSdkUtils.i(ClsTag, "login");
        if (mGoogleApiClient != null) {
            mHasLoginReq.set(true);
            if (!mGoogleApiClient.isConnected()) {
                if (!mGoogleApiClient.isConnecting()) {
                    try {
                        mGoogleApiClient.connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
                    } catch (Exception e) {
                        e.printStackTrace();
                        doGameSilentLogin(false);
                    }
                }
            } else {
                doGameSilentLogin(true);
            }
        } else {
            loginDone(6);
        }
    }

    /**
     * Clears the login flag first. On success it tries a silent sign-in and opens the sign-in
     * activity if that yields no account. On failure it resets the common properties and reports
     * code 10.
     */
    private void doGameSilentLogin(boolean success) {
        UniSdkUtils.d(ClsTag, "doGameSilentLogin: " + success);
        mHasLoginReq.set(false);
        if (success) {
            OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(mGoogleApiClient);
            opr.setResultCallback(new ResultCallback<GoogleSignInResult>() {
                @Override
                public void onResult(@NonNull GoogleSignInResult googleSignInResult) {
                    UniSdkUtils.d(ClsTag, "onResult: " + googleSignInResult);
                    UniSdkUtils.d(ClsTag, "isSuccess:" + googleSignInResult.isSuccess());
                    UniSdkUtils.d(ClsTag, "Status:" + googleSignInResult.getStatus());
                    UniSdkUtils.d(ClsTag, "SignInAccount:" + googleSignInResult.getSignInAccount());
                    GoogleSignInAccount signInAccount = googleSignInResult.getSignInAccount();
                    if (googleSignInResult.isSuccess() && null != signInAccount) {
                        handleSignInResult(googleSignInResult);
                    } else {
                        doIntentLogin();
                    }
                }
            });
        } else {
            resetCommonProp();
            loginDone(10);
        }
    }

    private void doIntentLogin() {
        doIntentLogin(RC_SIGN_IN);
    }

    /**
     * The request code decides how sdkOnActivityResult handles the result: only RC_SIGN_IN reads
     * the account, while task codes drain parked tasks or restart displays.
     */
    private void doIntentLogin(int requestCode) {
        mInIntent = true;
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        ((Activity) myCtx).startActivityForResult(signInIntent, requestCode);
    }

    /**
     * Stores the account id as both UIN and USER_ID. SESSION gets the server auth code, which init
     * requests only for the main channel with a client id. Success sets login state 1 and reports
     * code 0; anything else reports code 10.
     */
    private void handleSignInResult(GoogleSignInResult googleSignInResult) {
        UniSdkUtils.d(ClsTag, "onResult: " + googleSignInResult);
        UniSdkUtils.d(ClsTag, "isSuccess:" + googleSignInResult.isSuccess());
        UniSdkUtils.d(ClsTag, "Status:" + googleSignInResult.getStatus());
        UniSdkUtils.d(ClsTag, "SignInAccount:" + googleSignInResult.getSignInAccount());
        GoogleSignInAccount signInAccount = googleSignInResult.getSignInAccount();
        if (googleSignInResult.isSuccess() && null != signInAccount) {
            SdkMgr.getInst().setPropStr("UIN", signInAccount.getId());
            SdkMgr.getInst().setPropStr("SESSION", signInAccount.getServerAuthCode());
            SdkMgr.getInst().setPropStr("USER_ID", signInAccount.getId());
            SdkMgr.getInst().setPropStr("USR_NAME", signInAccount.getDisplayName());
            SdkMgr.getInst().setPropStr("UEMAIL", signInAccount.getEmail());
            setLoginStat(1);
            loginDone(0);
        } else {
            resetCommonProp();
            loginDone(10);
        }
    }

    /**
     * Returns "not_login" until hasLogin is true, then returns the stored server auth code.
     */
    @Override
    public String getLoginSession() {
        String ret = "not_login";
        if (hasLogin()) {
            ret = getPropStr("SESSION");
        }
        return ret;
    }

    @Override
    public String getLoginUid() {
        String ret = "";
        if (hasLogin()) {
            ret = getPropStr("UIN");
        }
        return ret;
    }

    /**
     * Forwards the order to the first SDK in sdkInstMap's key iteration order. With no entries,
     * the order is marked with status 3 and an error reason.
     */
    @Override
    public void checkOrder(OrderInfo orderInfo) {
        UniSdkUtils.i(ClsTag, "checkOrder");
        if (sdkInstMap == null || sdkInstMap.size() < 1) {
            UniSdkUtils.e(ClsTag, "sdkInstMap为空或size()小于1");
            orderInfo.setOrderStatus(3);
            orderInfo.setOrderErrReason("sdkInstMap为空或size()小于1");
            checkOrderDone(orderInfo);
            return;
        }

        String chnId = sdkInstMap.keySet().iterator().next();
        SdkBase sdk = sdkInstMap.get(chnId);
        sdk.checkOrder(orderInfo);
    }

    /**
     * Signs out of both Games and Google sign-in and resets the properties. With no client,
     * nothing happens and logoutDone is not called.
     */
    @Override
    public void logout() {
        UniSdkUtils.i(ClsTag, "logout");
        if (mGoogleApiClient != null) {
            Games.signOut(mGoogleApiClient);
            Auth.GoogleSignInApi.signOut(mGoogleApiClient);
            resetCommonProp();
            logoutDone(0);
        }
    }

    @Override
    public void openManager() {
        //do nothing
    }

    @Override
    public void upLoadUserInfo() {
        //do nothing
    }

    @Override
    public String getUniSDKVersion() {
        return getSDKVersion();
    }

    /**游戏退出界面，没有Exit界面的渠道请自行通过ctx设置内容*/
    @Override
    public void exit() {
        super.exit();
    }

    @Override
    public void share(final ShareInfo shareInfo) {
        // do nothing
    }

    @Override
    public void updateRank(String rankName, double score) {
        updateRank(rankName, score, true);
    }

    /**
     * The score is cast to long on submit, so 12.9 becomes 12. Success is reported as soon as
     * submitScore has been called.
     */
    private void updateRank(final String id, final double score, boolean shouldRetry) {
        UniSdkUtils.i(ClsTag, "updateRank");
        UniSdkUtils.d(ClsTag, "id=" + id);
        UniSdkUtils.d(ClsTag, "score=" + score);
        mShouldRetry = shouldRetry;
        GameTaskConnectCallback goTaskCB = new GameTaskConnectCallback() {
            @Override
            public void onDone() {
                // If the Games API is not connected when the task runs, the update failed.
                if (mGoogleApiClient.hasConnectedApi(Games.API)) {
                    try {
                        GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(myCtx);
                        if (null != signInAccount) {
                            Games.getLeaderboardsClient(myCtx, signInAccount).submitScore(id, (long) score);
                            updateRankFinished(true);
                        } else {
                            UniSdkUtils.e(ClsTag, "null account");
                            updateRankFinished(false);
                        }
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                        UniSdkUtils.e(ClsTag, "error happened");
                        updateRankFinished(false);
                    }
                } else {
                    updateRankFinished(false);
                }
            }
        };
        goTaskCB.cachedId = id;
        goTaskCB.cachedScore = score;
        goTaskCB.cachedCode = RC_LEADERBOARD_UPDATE;

        // The task reaches checkStatus on the worker thread, with RC_LEADERBOARD_UPDATE as its
        // request code.
        Message.obtain(mWorker, RC_LEADERBOARD_UPDATE, goTaskCB).sendToTarget();
    }

    /**
     * Records the time that sdkOnActivityResult compares with when it decides on a reconnect
     * retry.
     */
    @Override
    public void displayLeaderboard(String rankName) {
        preExeTime = System.currentTimeMillis();
        displayLeaderboard(rankName, true);
    }

    /**
     * Id of the latest leaderboard display request. sdkOnActivityResult uses it for retries.
     */
    private String mCachedId;

    /**
     * Runs checkStatus on the caller's thread. If getting the intent throws, it retries once with
     * a forced reconnect. With no signed-in account, nothing is shown or reported.
     */
    private void displayLeaderboard(final String id, boolean shouldRetry) {
        UniSdkUtils.i(ClsTag, "displayLeaderboard, leaderboardId:" + id);
        mCachedId = id;
        mShouldRetry = shouldRetry;
        GameTaskConnectCallback goTaskCB = new GameTaskConnectCallback() {
            @Override
            public void onDone() {
                if (mGoogleApiClient.hasConnectedApi(Games.API)) {
                    try {
                        GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(myCtx);
                        if (null != signInAccount) {
                            Games.getLeaderboardsClient(myCtx, signInAccount)
                                    .getLeaderboardIntent(id)
                                    .addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception e) {
                                            UniSdkUtils.e(ClsTag, e.getMessage() + "");
                                        }
                                    })
                                    .addOnSuccessListener(new OnSuccessListener<Intent>() {
                                        @Override
                                        public void onSuccess(Intent intent) {
                                            ((Activity) myCtx).startActivityForResult(intent, RC_LEADERBOARD);
                                        }
                                    });
                        }
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                        UniSdkUtils.w(ClsTag, "sth error happened");
                        if (mShouldRetry) {
                            mForceReconnect = true;
                            displayLeaderboard(id, false);
                        }
                    }
                }
            }
        };

        // Also sets mRc, so any sign-in or resolution started for this display returns under
        // RC_LEADERBOARD_DISPLAY.
        checkStatus(goTaskCB, RC_LEADERBOARD_DISPLAY);
    }

    @Override
    public void updateAchievement(String achievementId, int step) {
        updateAchievement(achievementId, step, true);
    }

    /**
     * A positive step increments the achievement by that amount; zero or a negative step unlocks
     * it instead. Example: step 3 increments by 3, while step 0 or -1 unlocks.
     */
    private void updateAchievement(final String achievementId, final int step, boolean shouldRetry) {
        UniSdkUtils.i(ClsTag, "updateAchievement");
        UniSdkUtils.d(ClsTag, "achievementId=" + achievementId);
        UniSdkUtils.d(ClsTag, "step=" + step);
        mShouldRetry = shouldRetry;
        GameTaskConnectCallback goTaskCB = new GameTaskConnectCallback() {
            @Override
            public void onDone() {
                if (mGoogleApiClient.hasConnectedApi(Games.API)) {
                    try {
                        GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(myCtx);
                        if (null != signInAccount) {
                            if (step > 0) {
                                Games.getAchievementsClient(myCtx, signInAccount).increment(achievementId, step);
                                updateAchievementFinished(true);
                            } else {
                                Games.getAchievementsClient(myCtx, signInAccount).unlock(achievementId);
                                updateAchievementFinished(true);
                            }
                        } else {
                            UniSdkUtils.e(ClsTag, "null account");
                            updateAchievementFinished(false);
                        }
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                        UniSdkUtils.e(ClsTag, "error happened");
                        updateAchievementFinished(false);
                    }
                } else {
                    updateAchievementFinished(false);
                }
            }
        };
        goTaskCB.cachedId = achievementId;
        goTaskCB.cachedStep = step;
        goTaskCB.cachedCode = RC_ACHIEVEMENT_UPDATE;

        // The task reaches checkStatus on the worker thread, with RC_ACHIEVEMENT_UPDATE as its
        // request code.
        Message.obtain(mWorker, RC_ACHIEVEMENT_UPDATE, goTaskCB).sendToTarget();
    }

    /**
     * Records the time that sdkOnActivityResult uses to decide whether a 10001 result gets a
     * retry.
     */
    @Override
    public void displayAchievement() {
        preExeTime = System.currentTimeMillis();
        displayAchievement(true);
    }

    /**
     * Retries once if no account is signed in (without a reconnect) or if an exception is thrown
     * (with a forced reconnect). When the Games API is not connected, nothing happens.
     */
    private void displayAchievement(boolean shouldRetry) {
        UniSdkUtils.i(ClsTag, "displayAchievement");
        mShouldRetry = shouldRetry;
        GameTaskConnectCallback goTaskCB = new GameTaskConnectCallback() {
            @Override
            public void onDone() {
                if (mGoogleApiClient.hasConnectedApi(Games.API)) {
                    try {
                        GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(myCtx);
                        if (null != signInAccount) {
                            Games.getAchievementsClient(myCtx, signInAccount)
                                    .getAchievementsIntent()
                                    .addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception e) {
                                            UniSdkUtils.e(ClsTag, e.getMessage() + "");
                                        }
                                    })
                                    .addOnSuccessListener(new OnSuccessListener<Intent>() {
                                        @Override
                                        public void onSuccess(Intent intent) {
                                            ((Activity) myCtx).startActivityForResult(intent, RC_ACHIEVEMENT);
                                        }
                                    });
                        } else {
                            UniSdkUtils.e(ClsTag, "null account");
                            if (mShouldRetry) {
                                displayAchievement(false);
                            }
                        }
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                        UniSdkUtils.w(ClsTag, "sth error happened");
                        if (mShouldRetry) {
                            mForceReconnect = true;
                            displayAchievement(false);
                        }
                    }
                }
            }
        };

        checkStatus(goTaskCB, RC_ACHIEVEMENT_DISPLAY);
    }

    /**eventName：事件key，incrementAmount：增加值*/
    @Override
    public void updateEvent(String eventName, int incrementAmount) {
        UniSdkUtils.i(ClsTag, "updateEvent");
        UniSdkUtils.d(ClsTag, "eventId=" + eventName);
        UniSdkUtils.d(ClsTag, "incrementAmount=" + incrementAmount);
        UniSdkUtils.e(ClsTag, "updateEvent not support any more");
    }

    /**此API用在监听自定义事件需要判断成就弹窗是否正确。此处不需实现任何东西，只需在onSuccess回调中返回成功*/
    @Override
    public void displayQuests(int[] questFilter) {
        UniSdkUtils.i(ClsTag, "displayQuests");
        UniSdkUtils.i(ClsTag, "questSelectors=" + Arrays.toString(questFilter));
        UniSdkUtils.e(ClsTag, "displayQuests not support any more");
        super.onQuestCompleted("");
    }

    /**
     * Runs a silent sign-in on each call. If an account comes back and Games.API is connected, the
     * tasks run. Otherwise each task is parked under its cachedCode, and the sign-in activity
     * opens with mRc unless one is already open. With no tasks the result is ignored; an exception
     * is printed and the tasks are dropped.
     */
    private void checkAccount(final GameTaskConnectCallback... params) {
        try {
            OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(mGoogleApiClient);
            opr.setResultCallback(new ResultCallback<GoogleSignInResult>() {
                @Override
                public void onResult(@NonNull GoogleSignInResult googleSignInResult) {
                    UniSdkUtils.d(ClsTag, "checkAccount-onResult: " + googleSignInResult);
                    UniSdkUtils.d(ClsTag, "checkAccount-isSuccess:" + googleSignInResult.isSuccess());
                    UniSdkUtils.d(ClsTag, "checkAccount-Status:" + googleSignInResult.getStatus());
                    UniSdkUtils.d(ClsTag, "checkAccount-SignInAccount:" + googleSignInResult.getSignInAccount());
                    if (null != params && params.length > 0) {
                        GoogleSignInAccount signInAccount = googleSignInResult.getSignInAccount();
                        if (googleSignInResult.isSuccess() && null != signInAccount && mGoogleApiClient.hasConnectedApi(Games.API)) {
                            for (GameTaskConnectCallback param : params) {
                                param.onDone();
                            }
                        } else {
                            for (GameTaskConnectCallback param : params) {
                                // Lists are created on demand, one per request code.
                                if (null == mIntentTaskMap.get(param.cachedCode)) {
                                    mIntentTaskMap.put(param.cachedCode, new LinkedList<GameTaskConnectCallback>());
                                }
                                mIntentTaskMap.get(param.cachedCode).add(param);
                            }
                            // 无论是否对应已连接的服务，需要检查接口所属的account权限,根据未授权过的取权限
                            if (!mInIntent) {
                                // mRc is read when the sign-in result arrives, so it holds the
                                // code of the latest checkStatus call at that moment.
                                doIntentLogin(mRc);
                            }
                        }
                    }
                }
            });
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

    }

    /**
     * Three paths. If the Games API is already connected, the task runs now. If the client is
     * connected without it, a silent sign-in check runs first. Otherwise the task waits for
     * onConnected, or runs when the connection fails. mRc records the request code that
     * onConnectionFailed and checkAccount use for any activity they launch.
     */
    private synchronized void checkStatus(GameTaskConnectCallback goTaskCB, int rc) {
        UniSdkUtils.d(ClsTag, "checkStatus");
        mRc = rc;
        if (null == mGoogleApiClient) {
            UniSdkUtils.e(ClsTag, "null mGoogleApiClient");
            return;
        } else {
            if (mGoogleApiClient.hasConnectedApi(Games.API) && !mForceReconnect) {
                UniSdkUtils.i(ClsTag, "hasConnected Games.API in checkStatus");
                goTaskCB.onDone();
            } else if (mGoogleApiClient.isConnected() && !mForceReconnect) {
                UniSdkUtils.i(ClsTag, "to checkAccount in checkStatus");
                // 已连接服务但没有取权限的，直接检测时判断
                checkAccount(goTaskCB);
            } else {
                UniSdkUtils.d(ClsTag, "to connect in checkStatus");
                // 既没有连接,也没有取权限的，需要等连接回调onConnected
                mCallbackList.add(goTaskCB);
                // If a connection is already in progress, the task just waits in the queue for its
                // callback.
                if (!mGoogleApiClient.isConnecting()) {
                    if (mForceReconnect) {
                        // Disconnecting first makes connect start a fresh connection, instead of
                        // doing nothing on a client that is already connected.
                        mGoogleApiClient.disconnect();
                    }
                    mGoogleApiClient.connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
                }
            }
        }
        // Reset on every path, including the path that queues the task, so a forced reconnect
        // applies to one request only.
        mForceReconnect = false;
    }

    /**
     * Tasks waiting for a connection callback. All access goes through checkStatus or
     * takeQueuedTasks, which both hold the instance lock.
     */
    private List<GameTaskConnectCallback> mCallbackList = new LinkedList<>();
    /**
     * Parked tasks keyed by cachedCode. Only executeAndClearTaskList drains them, and only for the
     * two update codes.
     */
    private SparseArray<LinkedList<GameTaskConnectCallback>> mIntentTaskMap = new SparseArray<>();

    /**
     * After a connection, the whole queue goes through one silent sign-in check instead of one
     * check per task.
     */
    private void doGameTask() {
        checkAccount(takeQueuedTasks());
    }

    /**
     * Used after a failed connection or a cancelled resolution. Each task finds no connected API
     * and either reports failure or does nothing.
     */
    private void runQueuedTasks() {
        for (GameTaskConnectCallback task : takeQueuedTasks()) {
            task.onDone();
        }
    }

    /**
     * The queue is copied and then cleared under the lock that checkStatus holds while it checks
     * the connection and queues, so every task queued before the client connected is in the copy.
     */
    private synchronized GameTaskConnectCallback[] takeQueuedTasks() {
        GameTaskConnectCallback[] tasks = mCallbackList.toArray(new GameTaskConnectCallback[0]);
        mCallbackList.clear();
        return tasks;
    }

    /**返回渠道名*/
    @Override
    public String getChannel() {
        return CHANNEL_ID;
    }

    /**返回SDK版本号*/
    @Override
    public String getSDKVersion() {
        return SDK_VERSION;
    }

}

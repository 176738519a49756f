package com.netease.ntunisdk.base;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in of the channel framework's manager: creates the channel the game runs and the other
 * channels from their classes with the game's Activity, and holds what they share.
 */
public final class SdkMgr {
    private static SdkBase sInst;
    static Map<String, String> sProps = Collections.synchronizedMap(new HashMap<String, String>());
    static List<String> sResults = Collections.synchronizedList(new ArrayList<String>());
    static volatile int sLoginStat;

    private SdkMgr() {
    }

    /** The channel the game runs. */
    public static SdkBase getInst() {
        return sInst;
    }

    /** The results the channels reported, oldest first, e.g. "loginDone(0)". */
    public static List<String> getResults() {
        return sResults;
    }

    /** Starts the framework: a new shared state, the game's channel, and the others in its sdkInstMap. */
    @SafeVarargs
    public static SdkBase init(Context ctx, Class<? extends SdkBase> channel, Class<? extends SdkBase>... others)
            throws ReflectiveOperationException {
        sProps = Collections.synchronizedMap(new HashMap<String, String>());
        sResults = Collections.synchronizedList(new ArrayList<String>());
        sLoginStat = 0;
        SdkBase inst = channel.getConstructor(Context.class).newInstance(ctx);
        for (Class<? extends SdkBase> other : others) {
            SdkBase sdk = other.getConstructor(Context.class).newInstance(ctx);
            inst.sdkInstMap.put(sdk.getChannel(), sdk);
        }
        sInst = inst;
        return inst;
    }
}

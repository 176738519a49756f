package com.netease.ntunisdk.base;

/** Stand-in of the channel framework's init callback: the game's listener gets the init code (0: done). */
public interface OnFinishInitListener {
    void finishInit(int code);
}

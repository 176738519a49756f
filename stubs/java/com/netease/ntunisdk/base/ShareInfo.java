package com.netease.ntunisdk.base;

/** Stand-in of the channel framework's share request; the Google channel shares nothing. */
public class ShareInfo {
}

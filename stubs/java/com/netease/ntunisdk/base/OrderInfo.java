package com.netease.ntunisdk.base;

/** Stand-in of the channel framework's order: the status a channel's check sets and its error reason. */
public class OrderInfo {
    private int mOrderStatus;
    private String mOrderErrReason;

    public int getOrderStatus() {
        return mOrderStatus;
    }

    public void setOrderStatus(int orderStatus) {
        mOrderStatus = orderStatus;
    }

    public String getOrderErrReason() {
        return mOrderErrReason;
    }

    public void setOrderErrReason(String orderErrReason) {
        mOrderErrReason = orderErrReason;
    }
}

package com.caldalio.umabase.model.util;

/**
 * App version codes published by the server. Below minVersionCode an update is required, below
 * currentVersionCode one is offered.
 */
public class AppAvailableVersions {

    private final int minVersionCode;
    private final int currentVersionCode;

    public AppAvailableVersions(int minVersionCode, int currentVersionCode) {
        this.minVersionCode = minVersionCode;
        this.currentVersionCode = currentVersionCode;
    }

    public int getMinVersionCode() {
        return minVersionCode;
    }

    public int getCurrentVersionCode() {
        return currentVersionCode;
    }

}

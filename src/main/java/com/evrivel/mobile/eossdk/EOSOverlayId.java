/*
 * An immutable pair of ids passed with every overlay callback. toString gives the prefix used in
 * overlay logs, for example "[InstanceId: 7, BrowserId: 3]".
 */
package com.evrivel.mobile.eossdk;

/**
 * Names one overlay page: the game's overlay instance and the browser within it. Every report to
 * the game carries both.
 */
public final class EOSOverlayId {
    public final long InstanceId;
    public final long BrowserId;

    public EOSOverlayId(long instanceId, long browserId) {
        this.InstanceId = instanceId;
        this.BrowserId = browserId;
    }

    @Override
    public String toString() {
        return "[InstanceId: " + InstanceId + ", BrowserId: " + BrowserId + "]";
    }
}

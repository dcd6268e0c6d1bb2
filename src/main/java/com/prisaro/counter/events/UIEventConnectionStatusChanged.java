/*
 * Bus event carrying a connection state; the Boolean may be null, and isConnected returns it
 * unchanged.
 */
package com.prisaro.counter.events;

public class UIEventConnectionStatusChanged {
    private final Boolean connected;

    public UIEventConnectionStatusChanged(Boolean connected) {
        this.connected = connected;
    }

    public Boolean isConnected() {
        return connected;
    }
}

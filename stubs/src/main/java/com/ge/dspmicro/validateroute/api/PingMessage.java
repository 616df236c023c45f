/*
 * Stand-in for the gateway's route validation API, which no registry serves: only the members that the
 * store-and-forward service calls.
 */
package com.ge.dspmicro.validateroute.api;

import java.util.Map;
import java.util.UUID;

/**
 * A ping, which hands each pong to its notification.
 */
public class PingMessage implements IPingMessage {

    private final UUID pingId = UUID.randomUUID();
    private final IPongNotification pongNotification;

    /**
     * @param params the ping parameters, which this stand-in does not read
     * @param pongNotification receives the pongs
     */
    public PingMessage(Map<String, Object> params, IPongNotification pongNotification) {
        this.pongNotification = pongNotification;
    }

    @Override
    public UUID getPingId() {
        return pingId;
    }

    @Override
    public void pong(String hopName, PongMessage.PongStatus status, String message) {
        pongNotification.onPong(new PongMessage(pingId, hopName, status, message));
    }
}

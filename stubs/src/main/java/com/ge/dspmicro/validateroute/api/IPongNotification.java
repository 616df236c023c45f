/*
 * Stand-in for the gateway's route validation API, which no registry serves: only the members that the
 * store-and-forward service calls.
 */
package com.ge.dspmicro.validateroute.api;

/**
 * Receives the pongs of a ping.
 */
public interface IPongNotification {

    /**
     * @param pongMessage the answer of one hop
     */
    void onPong(PongMessage pongMessage);
}

/*
 * Stand-in for the gateway's route validation API, which no registry serves: only the members that the
 * store-and-forward service calls.
 */
package com.ge.dspmicro.validateroute.api;

import java.util.UUID;

/**
 * A ping that travels along a route.
 */
public interface IPingMessage {

    /**
     * @return the id of the ping
     */
    UUID getPingId();

    /**
     * Answers the ping from one hop.
     *
     * @param hopName the hop that answers
     * @param status the result at that hop
     * @param message a text about the result
     */
    void pong(String hopName, PongMessage.PongStatus status, String message);
}

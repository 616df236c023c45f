/*
 * Stand-in for the gateway's route validation API, which no registry serves: only the members that the
 * store-and-forward service calls.
 */
package com.ge.dspmicro.validateroute.api;

import java.util.UUID;

/**
 * The answer of one hop to a ping.
 */
public class PongMessage {

    /**
     * The result at a hop.
     */
    public enum PongStatus {
        /** The hop passed the ping on. */
        COMPLETED,
        /** The hop failed. */
        FAILED
    }

    private final UUID pingId;
    private final String hopName;
    private final PongStatus status;
    private final String message;

    /**
     * @param pingId the id of the ping
     * @param hopName the hop that answers
     * @param status the result at that hop
     * @param message a text about the result
     */
    public PongMessage(UUID pingId, String hopName, PongStatus status, String message) {
        this.pingId = pingId;
        this.hopName = hopName;
        this.status = status;
        this.message = message;
    }

    /**
     * @return the id of the ping
     */
    public UUID getPingId() {
        return pingId;
    }

    /**
     * @return the hop that answered
     */
    public String getHopName() {
        return hopName;
    }

    /**
     * @return the result at that hop
     */
    public PongStatus getStatus() {
        return status;
    }

    /**
     * @return a text about the result
     */
    public String getMessage() {
        return message;
    }
}

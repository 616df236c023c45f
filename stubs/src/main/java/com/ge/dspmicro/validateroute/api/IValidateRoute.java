/*
 * Stand-in for the gateway's route validation API, which no registry serves: only the members that the
 * store-and-forward service calls.
 */
package com.ge.dspmicro.validateroute.api;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A hop of a route that answers validation pings.
 */
public interface IValidateRoute {

    /**
     * @return the id of the route
     */
    UUID getRouteId();

    /**
     * @return the name of the route
     */
    String getRouteName();

    /**
     * Passes a ping through this hop; each step answers with a pong.
     *
     * @param pingMessage the ping
     */
    void ping(IPingMessage pingMessage);

    /**
     * @return the parameters that a ping of this route takes
     */
    List<ParameterDescription> getParameterDescriptions();

    /**
     * Creates a ping for this route.
     *
     * @param params the ping parameters
     * @param pongNotification receives the pongs of the ping
     * @return the ping
     */
    IPingMessage createPingMessage(Map<String, Object> params, IPongNotification pongNotification);
}

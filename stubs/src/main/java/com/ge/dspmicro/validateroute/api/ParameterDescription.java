/*
 * Stand-in for the gateway's route validation API, which no registry serves: only the members that the
 * store-and-forward service calls.
 */
package com.ge.dspmicro.validateroute.api;

/**
 * Describes a parameter of a ping.
 */
public class ParameterDescription {
}

package com.ge.dspmicro.storeforward.api;

/**
 * The result of forwarding one item.
 */
public enum ForwardStatus {
    /** Forwarded; the item is removed. */
    SUCCESSFUL,
    /** Not forwarded; the item is kept and tried again. */
    FAILED,
    /** Not forwarded; the item is removed all the same. */
    FAILED_BUT_DELETE
}

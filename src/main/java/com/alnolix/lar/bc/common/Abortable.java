package com.alnolix.lar.bc.common;

/**
 * Something with a pending operation that can be aborted.
 */
public interface Abortable {

    /**
     * Aborts the pending operation, if any.
     *
     * @return <code>true</code> when something pending was aborted.
     */
    boolean abort();
}

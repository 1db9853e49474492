/*
 * Exposes a preference's stored value and whether changing it should restart the SIP stack.
 */
package com.ixvolia.ello.configuration.preference;

public interface RestartAwarePersistable {
    boolean shouldRestartSipStackOnChange();
    Object getPersistedObject();
}

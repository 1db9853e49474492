/*
 * Callback with no arguments, used to react to a configuration change.
 */
package com.ixvolia.ello.configuration.ui;

public interface ConfigChangeListener {
    void onConfigChanged();
}

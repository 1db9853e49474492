/*
 * Reuses the inherited provider behavior unchanged and declares no members of its own.
 */
package com.ixvolia.ello.provider;

import com.selnevan.ello.provider.SmartChatProvider;

public class KinetoAppProvider extends SmartChatProvider {

}

/*
 * Lazily created singleton engine that names NativeService as its service class and wraps
 * BaseEngine startup so that any exception is logged and reported as false.
 */
package com.selnevan.ello;

import com.selnevan.ello.activation.Log2;
import com.selnevan.ello.ngn.BaseEngine;
import com.selnevan.ello.ngn.EngineService;

public class SmartChatEngine extends BaseEngine {

    private static SmartChatEngine instance;

    public static SmartChatEngine getInstance() {
        if (instance == null) instance = new SmartChatEngine();
        return instance;
    }

    @Override
    public Class<? extends EngineService> getServiceClass() {
        Log2.Logger2.debug("SmartChat:Engine", "returning NativeService");
        return NativeService.class;
    }

    @Override
    public boolean startEngine() {
        // ok stays false when super.startEngine throws, so callers see a failed start rather than
        // an exception.
        boolean ok = false;
        try {
            ok = super.startEngine();
        }catch(Exception ex){
            Log2.Logger2.warn("SmartChat:Engine", "Exception starting service");
            ex.printStackTrace();
        }
        return ok;
    }

    @Override
    public boolean isEngineRunning(){
        return super.isEngineRunning();
    }
}

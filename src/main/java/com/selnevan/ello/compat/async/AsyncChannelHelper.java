package com.selnevan.ello.compat.async;

import android.content.Context;
import android.os.Handler;
import android.os.Messenger;

import com.selnevan.ello.device.ReflectException;
import com.selnevan.ello.device.ReflectUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reaches the platform's hidden com.android.internal.util.AsyncChannel through reflection: a
 * two-way channel between a local Handler and a remote Messenger. Reflection failures are thrown
 * as ReflectException.
 */
public class AsyncChannelHelper {

    private static final String CHANNEL_CLASS = "com.android.internal.util.AsyncChannel";

    private final Object channel;

    public AsyncChannelHelper() {
        try {
            channel = ReflectUtils.classForName(CHANNEL_CLASS).newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new ReflectException("Can't create " + CHANNEL_CLASS, e);
        }
    }

    /**
     * Connects srcHandler to dstMessenger. The channel status (CMD_CHANNEL_HALF_CONNECTED) arrives
     * on srcHandler.
     */
    public void connect(Context srcContext, Handler srcHandler, Messenger dstMessenger) {
        invoke("connect", new Class<?>[] {Context.class, Handler.class, Messenger.class},
                srcContext, srcHandler, dstMessenger);
    }

    /** Sends a message with only the given what to the other end; the reply comes to the handler. */
    public void sendRequest(int what) {
        invoke("sendMessage", new Class<?>[] {int.class}, what);
    }

    public void disconnect() {
        invoke("disconnect", new Class<?>[0]);
    }

    private void invoke(String name, Class<?>[] types, Object... args) {
        Method method = ReflectUtils.findMethod(channel.getClass(), name, types);
        if (method == null) {
            throw new ReflectException("No method " + name + "()", null);
        }
        try {
            method.invoke(channel, args);
        } catch (IllegalAccessException e) {
            throw new ReflectException("Error invoking " + name + "()", e);
        } catch (InvocationTargetException e) {
            throw new ReflectException("Error invoking " + name + "()", e.getCause());
        }
    }
}

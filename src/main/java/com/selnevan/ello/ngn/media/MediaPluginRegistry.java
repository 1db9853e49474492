package com.selnevan.ello.ngn.media;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The media plugins by the id of the stack plugin they are bound to.
 */
public class MediaPluginRegistry {
    private static final Map<Long, MediaPlugin> plugins = new ConcurrentHashMap<Long, MediaPlugin>();

    static void register(MediaPlugin plugin) {
        plugins.put(plugin.getId(), plugin);
    }

    public static MediaPlugin getPlugin(long id) {
        return plugins.get(id);
    }

    public static void unregister(long id) {
        plugins.remove(id);
    }
}

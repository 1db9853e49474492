package com.selnevan.ello.ngn.media;

import android.content.Context;
import android.view.View;

/**
 * A media producer or consumer bound to a stack media plugin and to the session it serves.
 */
public abstract class MediaPlugin {
    protected final long id;
    protected long sessionId;
    protected boolean active;
    protected Context context;

    protected MediaPlugin(long id) {
        this.id = id;
        MediaPluginRegistry.register(this);
    }

    public long getId() {
        return id;
    }

    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    public long getSessionId() {
        return sessionId;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /** The view showing this plugin's video, a plain surface. */
    public View getPreview(Context context) {
        this.context = context;
        return new View(context);
    }
}

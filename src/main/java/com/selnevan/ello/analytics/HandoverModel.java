package com.selnevan.ello.analytics;

/**
 * One handout attempt, by the handout state it ended in.
 */
public class HandoverModel {

    public final int handoutState;

    private HandoverModel(int handoutState) {
        this.handoutState = handoutState;
    }

    public static HandoverModel create(int handoutState) {
        return new HandoverModel(handoutState);
    }
}

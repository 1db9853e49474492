package com.ixvolia.android.incallui;

import android.content.Context;

/**
 * The in-call notification as the Samsung variant keeps it up to date.
 */
public interface InCallNotifier {
    void updateNotification(InCallPresenter.InCallState state, CallList callList);

    void clearAllNotifications(Context context);

    void showActiveCallControls();

    void updateChronometer();
}

/*
 * Runs a background pass over today's analytics trackers stored through ProviderUtil. It sets the
 * user id on the shared event logger and starts a reporting session. Only when the day shows
 * activity, it sends per-tracker events, derives and posts daily gauges (group count and share,
 * VoIP and RCS shares, average session length, social use), sends wifi events and calls the usage
 * uploads. One class-wide AnalyticsReporter with one attached logger serves every task instance,
 * while the sessionActive cache belongs to a single instance. After the session ends, tracker rows
 * older than 14 days before today's start are deleted, whether or not the day was active.
 */
package com.selnevan.ello.analytics2;

import android.content.Context;
import android.os.AsyncTask;

import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.analytics.AnalyticsReporter;
import com.selnevan.ello.analytics.AnalyticsUtil;
import com.selnevan.ello.activation.Log2;
import com.selnevan.ello.device.TelephonyInfo;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.model.Tracker;
import com.selnevan.ello.ngn.util.NgnConfig;
import com.selnevan.ello.provider.ProviderUtil;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

/**
 * Background AsyncTask - runs job to calculate and push analytics records based
 * on the daily trackers.
 * 
 */
public class AnalyticsDispatchTask extends AsyncTask<String, Void, Integer> {

    private static final String TAG = "SmartChat:AnalyticsDispatchTask";

    /**
     * Read once when the class is initialized; the logger built below receives this same value.
     */
    private static final String apiKey = AppContext.getAnalyticsApiKey();

    /**
     * Shared by every task instance; the static block attaches eventLogger to it, and every event
     * in this class is sent through it.
     */
    static AnalyticsReporter analytics = new AnalyticsReporter();

    static EventLogger eventLogger = new FlurryEventLogger(apiKey);

    static {
        analytics.addEventLogger(eventLogger);
    }

    /**
     * Cached answer of hasActiveUsage for this instance: null means not yet computed, so the
     * lookups and the active-user write happen at most once per instance.
     */
    private Boolean sessionActive = null;

    /**
     * Runs the pass in a fixed order: user id before the session starts, per-tracker events before
     * the derived gauges, and the session end before old rows are purged. The params are not read,
     * and null is returned.
     */
    @Override
    protected Integer doInBackground(String... params) {
        Log2.debug(TAG, "enter doInBackground()");

        Context mContext = AppContext.getContext();

        // The DISCOVER_MSISDN setting is read with NgnConfig.discoverMsisdn as its default.
        String subscriberId = SmartChatEngine.getInstance().getConfigurationService()
                .getString("DISCOVER_MSISDN", NgnConfig.discoverMsisdn);

        // Only a null id triggers the fallback to TelephonyInfo.getSubscriberId2(0).
        if (subscriberId == null) {
            subscriberId = TelephonyInfo.getInstance(mContext).getSubscriberId2(0);
        }

        // The id is set before startSession so it is already in place when the session begins.
        eventLogger.setUserId(subscriberId);
        analytics.startSession(mContext, true);

        // The first call computes and caches activity, and as a side effect records and posts
        // today's active row; the guards repeated inside the helpers below reuse this cached
        // answer.
        if (this.hasActiveUsage(mContext)) {
            // load all the trackers for the current day and view/update them
            List<Tracker> trackerList = ProviderUtil.getTrackersBetweenTimes(
                    mContext, AnalyticsReporter.getStartOfDay()
                            .getTimeInMillis(), AnalyticsReporter.getEndOfDay()
                            .getTimeInMillis());

            // The list is loaded before any gauge row is inserted, so rows such as voippct or
            // grouppct created later in this run are not in it. doAutoLog2 and doWifiLog2 update
            // postedTm on these same objects; the other helpers only read labels and values.
            Log2.debug(TAG, "Tracker list size: " + trackerList.size());

            // for each tracker in list
            // if autotrackable
            // create event from tracker
            // set posted = true
            doAutoLog2(mContext, trackerList);

            // Now determine group total and percent values
            doGroupAnalytics2(mContext);

            // Now determine percent of active users using voip
            doVoIPActiveUsersAnalytics2(mContext, trackerList);

            // Now determine the RCS share of mms, sms, rcs and cs messages
            doPctMsgsRCSAnalytics2(mContext, trackerList);

            // Determine avg session duration
            // get totals:session:duration:0 then totals:session:visits:0
            doAvgDuration2(mContext);

            // Determine social user count
            // check for any instance of social-twitter, social-facebook...
            doSocialUserCount2(mContext, trackerList);

            // Determine count of wifi events
            doWifiLog2(mContext, trackerList);

            // Both uploads run only on active days, after every tracker event has been sent.
            AnalyticsUtil.uploadWifiUsage();

            AnalyticsUtil.uploadMobileDataUsage();
        }

        // end the analytics session
        analytics.endSession(mContext);

        // get rid of any rows more than 14 days old
        Calendar cal = AnalyticsReporter.getStartOfDay();
        // Cutoff is the start of today moved back 14 days: a run during day D deletes rows before
        // midnight of day D-14, keeping today and the 14 days before it.
        int days = -14;
        cal.add(Calendar.DATE, days);
        int affectedRows = ProviderUtil.deleteTrackersBeforeTime(mContext,
                cal.getTimeInMillis());
        Log2.debug(TAG, "Number of tracker rows deleted: "
                + affectedRows);

        Log2.debug(TAG, "Exit doInBackground()");
        return null;
    }

    /**
     * Group gauges: count and RCS share are written only when at least one group exists, while the
     * group percentage is written every time, as 100 or 0. The activity guard returns the value
     * already cached by doInBackground.
     */
    private void doGroupAnalytics2(Context mContext) {
        Log2.debug(TAG, "enter doGroupAnalytics()");

        if (!this.hasActiveUsage(mContext)) {
            return;
        }

        int groupCount = ProviderUtil.getGroupCount2(mContext);
        if (groupCount > 0) {
            doGroupCount2(mContext, "totals", "session", groupCount);
            doGroupRCSPCT2(mContext, "totals", "session");
        }

        // Group count percent increases if group count is greater than 0
        doGroupPCT2(mContext, "totals", "session", groupCount);
    }

    /**
     * Marks today as a social-use day: if any tracker label starts with social-, the socialcntuser
     * row is set to 1, created if missing, and posted once. With no such label nothing is read or
     * written, so this row is never written with 0.
     */
    private void doSocialUserCount2(Context mContext,
            List<Tracker> trackerList) {

        Log2.debug(TAG, "enter doSocialUserCount()");

        boolean usesSocial = false;

        Iterator<Tracker> itr = trackerList.iterator();
        while (itr.hasNext()) {
            Tracker tracker = itr.next();
            // The null check must precede startsWith; the loop keeps going after the first match.
            if (tracker.label != null
                    && tracker.label.startsWith("social-")) {
                usesSocial = true;
            }
        }

        if (usesSocial) {
            List<Tracker> socialCountUserList = ProviderUtil
                    .getTrackersBetweenTimesByCategoryActionLabel(mContext,
                            "totals", "session", "socialcntuser", AnalyticsReporter
                                    .getStartOfDay().getTimeInMillis(),
                            AnalyticsReporter.getEndOfDay()
                                    .getTimeInMillis());

            Tracker tracker;

            // An existing row only gets its value set in memory; it reaches the database only
            // through postRecord, and only while still unposted.
            if (socialCountUserList.size() > 0) {
                tracker = socialCountUserList.get(0);
                tracker.value1 = 1.0;
            } else {
                tracker = new Tracker(
                        "totals",
                        "session",
                        "socialcntuser");
                tracker.value1 = 1.0; // count
                tracker.value1Units = "count";
                tracker.value2 = 0.0;
                tracker.value2Units = "";
                tracker.startTm = AnalyticsReporter
                        .getStartOfDay().getTimeInMillis();
                // The id returned by insertTracker2 is kept so that updateTrackerById2 in
                // postRecord targets this row.
                tracker.id = ProviderUtil
                        .insertTracker2(mContext,
                                tracker);
            }

            // Rows already posted are skipped, so the gauge is sent at most once per day through
            // this path.
            if (tracker.postedTm < 1) {
                this.postRecord(mContext, tracker);
            }
        }
    }

    /**
     * Derives today's voippct gauge: 100 when any tracker labelled voip has value1 above 0,
     * otherwise 0. Example: voip trackers with value1 0 and 2 give 100; no voip tracker gives 0.
     * The row is created or its in-memory value replaced, then posted only if not yet posted.
     */
    private void doVoIPActiveUsersAnalytics2(Context mContext,
            List<Tracker> trackerList) {
        Log2.debug(TAG, "enter doVoIPActiveUsersAnalytics()");

        if (!this.hasActiveUsage(mContext)) {
            return;
        }

        boolean usesVoip = false;

        Iterator<Tracker> itr = trackerList.iterator();
        while (itr.hasNext()) {
            Tracker tracker = itr.next();
            // Constant-first equals lets a null label simply fail the test.
            if ("voip".equals(tracker.label)
                    && 0.0 < tracker.value1) {
                usesVoip = true;
            }
        }

        List<Tracker> voipPtcList = ProviderUtil
                .getTrackersBetweenTimesByCategoryActionLabel(mContext,
                        "totals", "session", "voippct",
                        AnalyticsReporter.getStartOfDay()
                                .getTimeInMillis(),
                        AnalyticsReporter.getEndOfDay()
                                .getTimeInMillis());

        Tracker pcttracker;
        if (voipPtcList.size() < 1) {
            pcttracker = new Tracker("totals",
                    "session", "voippct");
            pcttracker.value1 = (usesVoip ? 100.0 : 0.0);
            pcttracker.value1Units = "percent";
            pcttracker.value2 = 0.0;
            pcttracker.value2Units = "";
            pcttracker.startTm = AnalyticsReporter
                    .getStartOfDay().getTimeInMillis();
            pcttracker.id = ProviderUtil
                    .insertTracker2(mContext, pcttracker);
        } else {
            pcttracker = voipPtcList.get(0);
            pcttracker.value1 = (usesVoip ? 100.0 : 0.0);
        }

        if (pcttracker.postedTm < 1) {
            this.postRecord(mContext, pcttracker);
        }
    }

    /**
     * Computes the RCS share of today's message counts: value1 of every mms, sms, rcs and cs
     * tracker is summed as the total, rcs alone as the part. Example: mms 2, sms 5, rcs 3, cs 0
     * give 3 / 10 * 100 = 30, stored in rcsoftotalpct.
     */
    private void doPctMsgsRCSAnalytics2(Context mContext,
            List<Tracker> trackerList) {
        Log2.debug(TAG, "enter doPctMsgsRCSAnalytics()");

        if (!this.hasActiveUsage(mContext)) {
            return;
        }

        double numCSMsg = 0.0;
        double numRCSMsg = 0.0;

        Iterator<Tracker> itr = trackerList.iterator();
        while (itr.hasNext()) {
            Tracker tracker = itr.next();
            if ("mms".equals(tracker.label)
                    || "sms".equals(tracker.label)
                    || "rcs".equals(tracker.label)
                    || "cs".equals(tracker.label)) {
                // rcs is counted in the total too, so with non-negative values the result stays
                // between 0 and 100.
                numCSMsg += tracker.value1;
            }
            if ("rcs".equals(tracker.label)) {
                numRCSMsg += tracker.value1;
            }
        }

        // A zero total yields 0 instead of dividing 0.0 by 0.0, which would give NaN.
        double rcsPct = (numCSMsg != 0.0 ? 100.0 * (numRCSMsg / numCSMsg)
                : 0.0);

        List<Tracker> rcsCsotPtcList = ProviderUtil
                .getTrackersBetweenTimesByCategoryActionLabel(mContext,
                        "totals", "session", "rcsoftotalpct",
                        AnalyticsReporter.getStartOfDay()
                                .getTimeInMillis(),
                        AnalyticsReporter.getEndOfDay()
                                .getTimeInMillis());

        Tracker pcttracker;
        if (rcsCsotPtcList.size() < 1) {
            pcttracker = new Tracker("totals", "session",
                    "rcsoftotalpct");
            pcttracker.value1 = rcsPct;
            pcttracker.value1Units = "percent";
            pcttracker.value2 = 0.0;
            pcttracker.value2Units = "";
            pcttracker.startTm = AnalyticsReporter
                    .getStartOfDay().getTimeInMillis();
            pcttracker.id = ProviderUtil
                    .insertTracker2(mContext, pcttracker);
        } else {
            pcttracker = rcsCsotPtcList.get(0);
            pcttracker.value1 = rcsPct;
        }

        if (pcttracker.postedTm < 1) {
            this.postRecord(mContext, pcttracker);
        }
    }

    /**
     * Sends one event per auto-loggable tracker in today's list, or three when value2Units is set.
     * Unlike postRecord, it does not look at postedTm: every matching tracker is sent again on
     * each run and its postedTm overwritten with the current time.
     */
    private void doAutoLog2(Context mContext, List<Tracker> trackerList) {
        Log2.debug(TAG, "enter doAutoLog()");
        // for each tracker in list
        // if autotrackable
        // create event from tracker
        // set posted = true
        Log2.debug(TAG, "Number of analytics to post: " + trackerList
                .size());
        Iterator<Tracker> itr = trackerList.iterator();
        while (itr.hasNext()) {
            Tracker tracker = itr.next();
            // check if autotrackable
            if (!isAutoLoggable(tracker)) {
                continue;
            }
            // A non-empty value2Units marks a ratio tracker, value1 being the part and value2 the
            // whole. If value2 is not above 0, no event is sent, yet the row is still stamped as
            // posted below.
            if (tracker.value2Units != null
                    && tracker.value2Units.length() > 0) {
                if (tracker.value2 > 0) {
                    // Log value, total and percentage events
                    analytics
                            .logEvent(Long.valueOf((long) tracker.value1),
                                    tracker.category,
                                    tracker.action,
                                    tracker.label);
                    // The whole is sent under the label with all appended, so rcs becomes rcsall.
                    analytics
                            .logEvent(Long.valueOf((long) tracker.value2),
                                    tracker.category,
                                    tracker.action,
                                    tracker.label
                                            + "all");
                    // The percent is truncated by the long cast: value1 3 and value2 9 give 33.33,
                    // sent as 33 under the label with pct appended.
                    double pct = 0.0;
                    if (tracker.value2 > 0) {
                        pct = tracker.value1 / tracker.value2 * 100.0;
                    } else {
                        Log2.debug(TAG, "Val2 !> zero!");
                    }
                    analytics.logEvent(Long.valueOf((long) pct),
                            tracker.category, tracker.action,
                            tracker.label + "pct");

                    logEvent(tracker);
                }
            } else {
                // log just the value
                analytics
                        .logEvent(Long.valueOf((long) tracker.value1),
                                tracker.category, tracker.action,
                                tracker.label);
                logEvent(tracker);
            }
            // update tracker
            tracker.postedTm = System
                    .currentTimeMillis();
            // Every auto-loggable tracker is stamped and updated, whether or not an event went
            // out; affectedRows is only logged.
            int affectedRows = ProviderUtil
                    .updateTrackerById2(mContext,
                            tracker);
            Log2.debug(TAG, "Tracker row marked as posted. id: "
                    + tracker.id
                    + ", affected rows: " + affectedRows);
        }
    }

    /**
     * Writes one debug line with every tracker field; nothing is sent to the reporter.
     */
    private static void logEvent(Tracker tracker) {
        Log2.debug(TAG, "Logged event. "
                + ", Id: " + tracker.id
                + ", Cat: " + tracker.category
                + ", Act: " + tracker.action
                + ", Lbl: " + tracker.label
                + ", Val1: " + tracker.value1
                + ", Val1Units: " + tracker.value1Units
                + ", Val2: " + tracker.value2
                + ", Val2Units: " + tracker.value2Units);
    }

    /**
     * Matches the fixed raw labels exactly, plus any label starting with social-. Gauge labels
     * such as voippct, grouppct or socialcntuser do not match, so doAutoLog2 never re-sends rows
     * that postRecord handles.
     */
    private static boolean isAutoLoggable(Tracker tracker) {
        // cs
        // duration
        // mms
        // rcs
        // sms
        // visits
        // voip
        // socialall
        // social-<network>
        if (tracker.label == null) {
            // Returning early here keeps startsWith below from being called on a null label.
            return false;
        }
        return "cs".equals(tracker.label)
                || "duration".equals(tracker.label)
                || "mms".equals(tracker.label)
                || "rcs".equals(tracker.label)
                || "sms".equals(tracker.label)
                || "visits".equals(tracker.label)
                || "voip".equals(tracker.label)
                || "socialall".equals(tracker.label)
                || tracker.label.startsWith("social-");
    }

    /**
     * Exact match on four wifi labels; constant-first equals makes a null label return false
     * rather than throw.
     */
    private static boolean isWifiEvent(Tracker tracker) {
        // wifienabled
        // wifiactive
        // wifiap
        // wifimo
        return "wifienabled".equals(tracker.label)
                || "wifiactive".equals(tracker.label)
                || "wifiap".equals(tracker.label)
                || "wifimo".equals(tracker.label);
    }

    /**
     * Today counts as active when value1 of today's first visits row or first regrcs row is above
     * 0. The answer is cached in sessionActive for this instance. When active, the first call also
     * ensures today's active row holds 1 and posts it if unposted, so the active-user count is
     * sent at most once per day through this path.
     */
    private boolean hasActiveUsage(Context mContext) {
        // check for sessionActive set previously
        if (sessionActive == null) {
            // at minimum active users have a visit
            sessionActive = false;

            List<Tracker> visitCountList = ProviderUtil
                    .getTrackersBetweenTimesByCategoryActionLabel(mContext,
                            "totals", "session", "visits", AnalyticsReporter
                                    .getStartOfDay().getTimeInMillis(),
                            AnalyticsReporter.getEndOfDay()
                                    .getTimeInMillis());
            if (visitCountList != null
                    && visitCountList.size() > 0) {
                Tracker visitTracker = visitCountList
                        .get(0);
                if (visitTracker.value1 > 0) {
                    sessionActive = true;
                }
            }

            // or has RCS registration
            List<Tracker> rcsRegCountList = ProviderUtil
                    .getTrackersBetweenTimesByCategoryActionLabel(mContext,
                            "totals", "session", "regrcs", AnalyticsReporter
                                    .getStartOfDay().getTimeInMillis(),
                            AnalyticsReporter.getEndOfDay()
                                    .getTimeInMillis());
            if (rcsRegCountList != null
                    && rcsRegCountList.size() > 0) {
                Tracker rcsRegTracker = rcsRegCountList
                        .get(0);
                if (rcsRegTracker.value1 > 0) {
                    sessionActive = true;
                }
            }

            // if active, set active user count = 1.0
            if (sessionActive) {
                // Only add active user count once per day
                List<Tracker> activeUserList = ProviderUtil
                        .getTrackersBetweenTimesByCategoryActionLabel(mContext,
                                "totals", "session", "active", AnalyticsReporter
                                        .getStartOfDay().getTimeInMillis(),
                                AnalyticsReporter.getEndOfDay()
                                        .getTimeInMillis());

                Tracker tracker;
                if (activeUserList.size() < 1) {
                    tracker = new Tracker("totals",
                            "session", "active");
                    tracker.value1 = 1.0; // count
                    tracker.value1Units = "count";
                    tracker.startTm = AnalyticsReporter
                            .getStartOfDay().getTimeInMillis();
                    tracker.id = ProviderUtil
                            .insertTracker2(mContext, tracker);
                } else {
                    tracker = activeUserList.get(0);
                    tracker.value1 = 1.0;
                }

                if (tracker.postedTm < 1) {
                    this.postRecord(mContext, tracker);
                }

            }
        }
        return sessionActive;
    }

    /**
     * Handles the group RCS figures for one category and action. It first makes sure today's
     * grouprcs row exists, a new one starting at 0 in appmessages units, and posts it if unposted;
     * an existing row keeps its stored value1. It then reads value1 of the first grouprcsmo and
     * first rcs rows, each 0 when absent.
     */
    private void doGroupRCSPCT2(Context mContext, String category,
            String action) {
        Log2.debug(TAG, "enter doGroupRCSPCT()");

        double rcsMoCount = 0.0;
        double rcsCount = 0.0;

        /*
         * Count Tracker
         * grouprcs:totals:session:value, count, posted, appmessages
         */
        // Check for grouprcs:totals:session:appmessages otherwise create it.
        List<Tracker> groupRcsList = ProviderUtil
                .getTrackersBetweenTimesByCategoryActionLabel(mContext,
                        category, action, "grouprcs",
                        AnalyticsReporter.getStartOfDay()
                                .getTimeInMillis(),
                        AnalyticsReporter.getEndOfDay()
                                .getTimeInMillis());

        Tracker tracker;
        if (groupRcsList.size() > 0) {
            tracker = groupRcsList.get(0);
        } else {
            tracker = new Tracker(category,
                    action, "grouprcs");
            tracker.value1 = 0.0;
            tracker.value1Units = "appmessages";
            tracker.startTm = AnalyticsReporter
                    .getStartOfDay().getTimeInMillis();
            tracker.id = ProviderUtil
                    .insertTracker2(mContext, tracker);
        }

        if (tracker.postedTm < 1) {
            this.postRecord(mContext, tracker);
        }

        // Check for val1 if we already have total value
        List<Tracker> groupTrackerList = ProviderUtil
                .getTrackersBetweenTimesByCategoryActionLabel(mContext,
                        category, action, "grouprcsmo",
                        AnalyticsReporter.getStartOfDay()
                                .getTimeInMillis(),
                        AnalyticsReporter.getEndOfDay()
                                .getTimeInMillis());
        if (groupTrackerList.size() > 0) {
            Tracker groupTracker = groupTrackerList
                    .get(0);
            rcsMoCount = groupTracker.value1;
        }

        // Get the collective RCS msg count
        List<Tracker> rcsTrackerList = ProviderUtil
                .getTrackersBetweenTimesByCategoryActionLabel(mContext,
                        category, action, "rcs", AnalyticsReporter.getStartOfDay()
                                .getTimeInMillis(),
                        AnalyticsReporter.getEndOfDay()
                                .getTimeInMillis());
        if (rcsTrackerList.size() > 0) {
            Tracker rcsTracker = rcsTrackerList.get(0);
            rcsCount = rcsTracker.value1;
        }
        // With an rcs count of 0 no grouprcspct row is written or posted, even when grouprcsmo is
        // non-zero.
        if (rcsCount != 0.0) {
            long calCurrTime = AnalyticsReporter.getStartOfDay()
                    .getTimeInMillis();
            long calEndTime = AnalyticsReporter.getEndOfDay()
                    .getTimeInMillis();
            // Example: grouprcsmo 1 and rcs 3 give 1 / (3 + 1) * 100 = 25.
            double value = rcsMoCount
                    / (rcsCount + rcsMoCount) * 100.0d;
            List<Tracker> grpRcsPctTrackerList = ProviderUtil
                    .getTrackersBetweenTimesByCategoryActionLabel(mContext,
                            category, action, "grouprcspct", calCurrTime,
                            calEndTime);

            Tracker grpRcsPctTracker;
            if (grpRcsPctTrackerList.size() < 1) {
                grpRcsPctTracker = new Tracker(category,
                        action, "grouprcspct");
                grpRcsPctTracker.value1 = value;
                grpRcsPctTracker.value1Units = "percent";
                grpRcsPctTracker.value2 = 0.0;
                grpRcsPctTracker.value2Units = "";
                grpRcsPctTracker.startTm = AnalyticsReporter
                        .getStartOfDay().getTimeInMillis();
                grpRcsPctTracker.id = ProviderUtil
                        .insertTracker2(mContext,
                                grpRcsPctTracker);
            } else {
                grpRcsPctTracker = grpRcsPctTrackerList
                        .get(0);
                grpRcsPctTracker.value1 = value;
            }
            if (grpRcsPctTracker.postedTm < 1) {
                this.postRecord(mContext, grpRcsPctTracker);
            }
        }
    }

    /**
     * Writes today's groupcount gauge from the count passed in; doGroupAnalytics2 only calls it
     * for a count above 0. An existing row's value is replaced in memory and persisted only if the
     * row is still unposted.
     */
    private void doGroupCount2(Context mContext, String category,
            String action, int groupCount) {
        Log2.debug(TAG, "enter doGroupCount()");

        // Count tracker
        // groupcount:totals:session:value, count, posted

        List<Tracker> groupCountList = ProviderUtil
                .getTrackersBetweenTimesByCategoryActionLabel(mContext,
                        category, action, "groupcount",
                        AnalyticsReporter.getStartOfDay()
                                .getTimeInMillis(),
                        AnalyticsReporter.getEndOfDay()
                                .getTimeInMillis());
        Tracker tracker;

        if (groupCountList.size() < 1) {
            tracker = new Tracker(category,
                    action, "groupcount");
            tracker.value1 = groupCount;
            tracker.value1Units = "count";
            tracker.value2 = 0.0;
            tracker.value2Units = "";
            tracker.startTm = AnalyticsReporter
                    .getStartOfDay().getTimeInMillis();
            tracker.id = ProviderUtil
                    .insertTracker2(mContext, tracker);
        } else {
            // Gauge
            tracker = groupCountList.get(0);
            tracker.value1 = groupCount;
        }

        if (tracker.postedTm < 1) {
            this.postRecord(mContext, tracker);
        }
    }

    /**
     * Turns the group count into an all-or-nothing percentage: 100 when at least one group exists,
     * else 0. Unlike groupcount, this gauge is written even when there are no groups.
     */
    private void doGroupPCT2(Context mContext, String category, String action,
            int groupCount) {
        Log2.debug(TAG, "enter doGroupPCT()");

        /*
         * Count tracker
         * grouppct:totals:session:value, percent, posted,
         */

        List<Tracker> groupPctList = ProviderUtil
                .getTrackersBetweenTimesByCategoryActionLabel(mContext,
                        category, action, "grouppct",
                        AnalyticsReporter.getStartOfDay()
                                .getTimeInMillis(),
                        AnalyticsReporter.getEndOfDay()
                                .getTimeInMillis());
        Tracker tracker;

        if (groupPctList.size() < 1) {
            tracker = new Tracker(category,
                    action, "grouppct");
            tracker.value1 = groupCount > 0 ? 100.0 : 0.0;
            tracker.value1Units = "percent";
            tracker.value2 = 0.0;
            tracker.value2Units = "";
            tracker.startTm = AnalyticsReporter
                    .getStartOfDay().getTimeInMillis();
            tracker.id = ProviderUtil
                    .insertTracker2(mContext, tracker);
        } else {
            // Gauge
            tracker = groupPctList.get(0);
            tracker.value1 = groupCount > 0 ? 100.0 : 0.0;
        }

        if (tracker.postedTm < 1) {
            this.postRecord(mContext, tracker);
        }
    }

    /**
     * Average session length for today: value1 of the first duration row divided by value1 of the
     * first visits row, each read as 0 when missing. Example: duration 600000 and visits 4 give
     * 150000, stored in avgduration with milliseconds as its unit.
     */
    private void doAvgDuration2(Context mContext) {
        Log2.debug(TAG, "enter doAvgDuration()");
        double sessionDuration = 0;
        double sessionCount = 0;
        List<Tracker> durationTrackerList = ProviderUtil
                .getTrackersBetweenTimesByCategoryActionLabel(mContext,
                        "totals", "session", "duration",
                        AnalyticsReporter.getStartOfDay()
                                .getTimeInMillis(),
                        AnalyticsReporter.getEndOfDay()
                                .getTimeInMillis());
        if (durationTrackerList.size() > 0) {
            Tracker durationTracker = durationTrackerList
                    .get(0);
            sessionDuration = durationTracker.value1;
        }

        List<Tracker> visitCountList = ProviderUtil
                .getTrackersBetweenTimesByCategoryActionLabel(mContext,
                        "totals", "session", "visits",
                        AnalyticsReporter.getStartOfDay()
                                .getTimeInMillis(),
                        AnalyticsReporter.getEndOfDay()
                                .getTimeInMillis());
        if (visitCountList.size() > 0) {
            Tracker visitTracker = visitCountList
                    .get(0);
            sessionCount = visitTracker.value1;
        }

        // No visits means no avgduration row is written, which avoids a division by zero.
        if (sessionCount != 0.0) {
            double value = sessionDuration / sessionCount;
            List<Tracker> avgDurationList = ProviderUtil
                    .getTrackersBetweenTimesByCategoryActionLabel(mContext,
                            "totals", "session", "avgduration",
                            AnalyticsReporter
                                    .getStartOfDay().getTimeInMillis(),
                            AnalyticsReporter.getEndOfDay()
                                    .getTimeInMillis());

            Tracker avgDurationTracker;
            if (avgDurationList.size() < 1) {
                avgDurationTracker = new Tracker("totals",
                        "session", "avgduration");
                avgDurationTracker.value1 = value;
                avgDurationTracker.value1Units = "milliseconds";
                avgDurationTracker.value2 = 0.0;
                avgDurationTracker.value2Units = "";
                avgDurationTracker.startTm = AnalyticsReporter
                        .getStartOfDay().getTimeInMillis();
                avgDurationTracker.id = ProviderUtil
                        .insertTracker2(mContext,
                                avgDurationTracker);
            } else {
                avgDurationTracker = avgDurationList.get(0);
                avgDurationTracker.value1 = value;
            }
            if (avgDurationTracker.postedTm < 1) {
                this.postRecord(mContext, avgDurationTracker);
            }
        }
    }

    /**
     * If the tracker hasn't been posted already, do so
     * 
     * @param tracker
     */
    private void postRecord(Context mContext, Tracker tracker) {
        // Only post if record hasn't been posted already.
        if (tracker.postedTm <= 0) {
            // value1 is sent truncated to a whole number, so 33.7 goes out as 33. postedTm is set
            // before the update so the stored row is marked posted and later calls skip it.
            analytics.logEvent(Long.valueOf((long) tracker.value1),
                    tracker.category, tracker.action, tracker.label);
            tracker.postedTm = System.currentTimeMillis();
            ProviderUtil.updateTrackerById2(mContext, tracker);
            logEvent(tracker);
        }
    }

    /**
     * Sends one event per wifi tracker in today's list, with value1 truncated to long, then stamps
     * and updates the row. Like doAutoLog2 it ignores postedTm, so wifi rows are re-sent on each
     * active run; no wifi label is auto-loggable, so no tracker is sent by both loops.
     */
    private void doWifiLog2(Context mContext, List<Tracker> trackerList) {
        Log2.debug(TAG, "enter doWifiLog()");
        // for each tracker in list
        // if wifi event
        // create event from tracker
        // set posted = true
        Log2.debug(TAG, "Number of analytics to post: " + trackerList
                .size());
        Iterator<Tracker> itr = trackerList.iterator();
        while (itr.hasNext()) {
            Tracker tracker = itr.next();
            // check if wifi event
            if (!isWifiEvent(tracker)) {
                continue;
            }
            analytics.logEvent(Long.valueOf((long) tracker.value1),
                    tracker.category, tracker.action, tracker.label);
            logEvent(tracker);
            // update tracker
            tracker.postedTm = System
                    .currentTimeMillis();
            int affectedRows = ProviderUtil
                    .updateTrackerById2(mContext,
                            tracker);
            Log2.debug(TAG, "isWifiLog Tracker row marked as posted. id: "
                    + tracker.id
                    + ", affected rows: " + affectedRows);
        }
    }
}

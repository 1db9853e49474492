package com.ixvolia.ello.recovery.impl;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selnevan.ello.activation.Log2.Logger2;
import com.selnevan.ello.ngn.AppContext;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * SmartChat start logger.
 * <p>
 * Add/delete our Sharedpreferences entry for logged application launches within a specified time interval.
 */
public final class StartLogger {
	/** Key for Shared preferences used when logging starts */
	static private final String PREFERENCES_KEY_LOG = "StartLog";

	/** How many starts within the start interval before we halt this App start */
	static public final int MAX_STARTS = 9;

	/** Length of the start interval, in ms */
	static public final int MAX_START_INTERVAL_MS = 180000;

	private static String TAG = "SmartChat:StartLogger";

	/** Create a Java type for the List of StartState so we can easily convert to a list from a JSON String */
	static Type startStateListType = new TypeToken<ArrayList<StartState>>() {
	}.getType();

	/** Create a Gson parser */
	static Gson gson = new Gson();

	/**
	 * getStartLog returns our list of current start attempts
	 * 
	 * @return List<StartState> - our list of starts
	 */
	public static List<StartState> getStartLog() {
		// get our preferences
		SharedPreferences preferences = getStartLogPreferences();
		// The default "null" parses to a null list, which logStart replaces with an empty list. A
		// missing entry therefore causes no exception here.
		String startLog = preferences.getString(PREFERENCES_KEY_LOG, "null");
		// The TypeToken type is required because a generic list's element type is erased at run
		// time.
		List<StartState> astart = gson.fromJson(startLog, startStateListType);
		return astart;
	}

	/**
	 * returns the shared preferences
	 * 
	 * @return SharedPreferences
	 */
	private static SharedPreferences getStartLogPreferences() {
		Context context = AppContext.getContext();
		// Mode 0 is MODE_PRIVATE. The file takes this class's name, and deletePreferencesFiles
		// relies on that name to spare the file.
		SharedPreferences preferences = context.getSharedPreferences(StartLogger.class.getName(), 0);
		return preferences;
	}

	/**
	 * Returns true if the Start log shows too many starts within the allotted time interval
	 * 
	 * @param atimestamps
	 *            - the Start log
	 * @param currenttime
	 *            - the current time in ms
	 * @return true if too many starts were logged since the last Recovery start
	 */
	public static boolean isStartExceeded(List<StartState> atimestamps, long currenttime) {

		// stores the return value
		boolean startExceeded = false;

		// find the oldest timestamp which is allowed to count against when
		// computing how many starts are in the time interval
		long oldesttimestamp = currenttime - MAX_START_INTERVAL_MS;

		// counter for number of starts in this time interval (or prior to the
		// Recovery start)
		int numstarts = 0;

		// process each of the timestamps
		Iterator<StartState> iterator = atimestamps.iterator();
		// Entries are stored oldest first, in the order they were appended. A RECOVERY entry
		// resets the count, so only starts after it add to the total. Example: a RECOVERY entry
		// followed by 12 starts within the last 180000 ms counts 12, and another RECOVERY entry
		// after them counts 0.
		while (iterator.hasNext()) {
			StartState startItem = iterator.next();

			// count starts *not* prior to the oldest timestamp
			if (startItem.getTimeInMs() >= oldesttimestamp) {
				numstarts++;
			}

			// if the timestamp was in prior to Recovery, then skip all
			// timestamps prior to this one
			if (StartState.State.RECOVERY == startItem.getState()) {
				// The RECOVERY entry itself is not counted, even when it falls inside the
				// interval.
				numstarts = 0;
			}
		}

		// is it time for Recovery?
		if (numstarts > MAX_STARTS) {
			// The count must be strictly greater than MAX_STARTS. With 10 logged starts in the
			// last 180000 ms (3 minutes), the 11th start is halted. With 9, the 10th start goes
			// ahead.
			startExceeded = true;
		}

		return startExceeded;
	}

	/**
	 * Add our starting application timestamp to the start log, and return the "halt this start" boolean.
	 * <p>
	 * If true is returned, the caller should do a Recovery action. This method is synchronized so the start log
	 * is updated by one thread at a time.
	 * 
	 * @return true if this start should be halted
	 */
	public static synchronized boolean logStart() {
		// synchronized only serialises threads within this process.
		Logger2.debug(TAG, "Enter logStart()");

		// our current time, referenced in two methods
		long currenttime = System.currentTimeMillis();

		// create our current start timestamp
		StartState timestamp = new StartState(currenttime, StartState.State.START);

		boolean halt_start = false;

		// get the Start log
		List<StartState> start_log = getStartLog();

		if (null == start_log) {
			start_log = new ArrayList<StartState>();
		}

		// determine if too many starts within the time interval
		halt_start = StartLogger.isStartExceeded(start_log, currenttime);

		// A halted start is stored as RECOVERY, so later starts are counted from zero after it.
		if (true == halt_start) {
			// yes too many starts
			timestamp.setState(StartState.State.RECOVERY);
		}

		// remove old starts outside of our MAX_START_INTERVAL_MS time
		start_log = purgeStartLog(start_log, currenttime);

		// add this new start to the start log
		start_log.add(timestamp);

		// store the start log
		saveStartLog(start_log);

		return halt_start;
	}

	/**
	 * Remove logged start times older then our MAX_START_INTERVAL_MS interval, except Recovery starts
	 * 
	 * @param start_times
	 * @param currenttime
	 * @return List<StartState> - the same list, filtered in place
	 */
	public static List<StartState> purgeStartLog(List<StartState> start_times, long currenttime) {
		long oldestvalidtimestamp = currenttime - MAX_START_INTERVAL_MS;

		// obtain an iterator over our timestamp log
		Iterator<StartState> iterator = start_times.iterator();

		// loop through, removing the elements we don't want
		while (iterator.hasNext()) {
			StartState element = iterator.next();
			// RECOVERY entries are never purged, so the reset point stays in the log however old
			// it gets.
			if (element.getTimeInMs() < oldestvalidtimestamp && StartState.State.RECOVERY != element.getState()) {
				// too old, delete out of this list
				iterator.remove();
			}
		}

		return start_times;
	}

	/**
	 * Write our Start log timestamps list to the shared preferences
	 * 
	 * @param apptimestamps
	 * @return boolean - always true
	 */
	public static boolean saveStartLog(List<StartState> apptimestamps) {
		boolean ret = true;
		SharedPreferences preferences = getStartLogPreferences();
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(PREFERENCES_KEY_LOG, gson.toJson(apptimestamps, startStateListType));
		// apply() writes asynchronously, so true is returned even if the write later fails.
		editor.apply();

		return ret;
	}
}

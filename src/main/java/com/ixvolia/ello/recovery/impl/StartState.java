package com.ixvolia.ello.recovery.impl;

import com.selnevan.ello.DateFormats;

import java.util.Date;

/**
 * A class to store the state of an app start.
 */
public class StartState {
	/** The app start state */
	public enum State {
		/**
		 * The names are stored in the JSON start log, so renaming a constant stops older stored
		 * entries from matching it.
		 */
		START, // started normally
		RECOVERY, // performing a Recovery
		DONTSTART
		// do not start the app
	}

	/** The app's state */
	private State state;

	/** The time of this app start, formatted as a string */
	private String timeString;

	/** The time of this app start, in ms since the epoch */
	private long timeInMs;

	/** StartState constructor */
	public StartState(long timeInMs, State state) {
		// Goes through the setter so that timeString is filled in as well.
		setTimeInMs(timeInMs);
		this.state = state;
	}

	/** Getter for state */
	public State getState() {
		return state;
	}

	/** Getter for timeInMs */
	public long getTimeInMs() {
		return timeInMs;
	}

	/** Setter for state */
	public void setState(State state) {
		this.state = state;
	}

	/** Setter for timeInMs */
	public void setTimeInMs(long timeInMs) {
		this.timeInMs = timeInMs;
		// Kept in step with timeInMs. Gson saves both fields, so the stored log carries a readable
		// time next to the number.
		timeString = DateFormats.isoFormat.format(new Date(timeInMs));
	}
}

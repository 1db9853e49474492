package com.selnevan.ello.ngn.util;

import java.util.Observable;

/**
 * Base of the engine's data models: observers are told which property changed.
 */
public abstract class BaseModel extends Observable {

	protected void setChangedAndNotifyObservers(Object data) {
		setChanged();
		notifyObservers(data);
	}
}

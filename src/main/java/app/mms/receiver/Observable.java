package app.mms.receiver;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class Observable {
    private static final String TAG = "MMSLib:Observable";

    private final ArrayList<Observer> observers = new ArrayList<Observer>();
    /**
     * Non-null only while notifyObservers is iterating.
     */
    private Iterator<Observer> iterator;

    /**
     * 添加一个Observer.
     */
    public void addObserver(Observer obs) {
        observers.add(obs);
    }

    /**
     * 移除一个Observer.
     */
    public void removeObserver(Observer obs) {
        // During a notification, removal changes the list directly; notifyObservers iterates over a
        // snapshot, so the requested observer is the one dropped.
        observers.remove(obs);
    }

    /**
     * 通知所有的对象数据已经改变.
     */
    public void notifyObservers() {
        // An exception from any observer ends the round for the remaining ones; finally resets the
        // iterator.
        iterator = new ArrayList<Observer>(observers).iterator();
        try {
            if (iterator != null) {
                while (iterator.hasNext()) {
                    Observer observer = iterator.next();
                    observer.update(this);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Caught exception " + e);
        } finally {
            iterator = null;
        }
    }

}

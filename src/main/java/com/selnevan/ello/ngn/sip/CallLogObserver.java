/*
 * Watches the device call log and keeps an in-memory list of its calls in step with the app's call
 * provider. start makes a background call thread running CallHandler and an observer thread whose
 * looper hosts a ContentObserver on the call log; each change goes to the call thread, which
 * clears the missed-call counter and notification once no new missed calls remain. load reads
 * every log row through readCall into mCallList, sets mRunning, and once app init is done sends
 * add, remove and update deltas to CallStore. Flags shared across threads are guarded by this
 * instance's lock; mCallList uses its own lock.
 */
package com.selnevan.ello.ngn.sip;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.CallLog;

import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.activation.Log2.Logger2;
import com.selnevan.ello.analytics.Analytics;
import com.selnevan.ello.analytics.AnalyticsReporter;
import com.selnevan.ello.registration.AppLibBridge;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.model.NgnEventCall;
import com.selnevan.ello.ngn.services.CallStore;
import com.selnevan.ello.ngn.services.Loadable;
import com.selnevan.ello.ngn.services.Preferences;
import com.selnevan.ello.ngn.util.ContactList;
import com.selnevan.ello.ngn.util.GeolocationUtils;
import com.selnevan.ello.ngn.util.NgnConfig;
import com.selnevan.ello.ngn.util.VarargConsumer;
import com.selnevan.ello.provider.ProviderUris;
import com.selnevan.ello.provider.ProviderUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class CallLogObserver implements Loadable {

	/**
	 * Set by load and cleared by stop; before load runs, call-log changes only raise
	 * mPendingUpdate.
	 */
	protected boolean mRunning;
	protected Looper mObserverLooper;
	protected ContentObserver mCallLogObserver;
	protected ContactList<NgnEventCall> mCallList;
	private VarargConsumer<Object> mLoadListener;
	private VarargConsumer<Object> mReloadListener;
	/**
	 * True from the moment a change is dispatched until CallHandler finishes its check.
	 */
	protected boolean mUpdating = false;
	private CallHandler mCallHandler = null;
	private Looper mLooper = null;
	/**
	 * Records changes that arrived while a check was running or before load; CallHandler consumes
	 * it with one rerun.
	 */
	private boolean mPendingUpdate = false;
	/**
	 * The only message code sent to CallHandler, so handleMessage never inspects msg.what.
	 */
	private int mWhat = 100;
	/**
	 * Names the current observer thread; stop nulls it and a later start replaces it, so an older
	 * thread sees the change and exits before registering.
	 */
	private Thread mObserverThread = null;
	
	
	// Runs the missed call check on the call thread and repeats it once if a change arrived meanwhile
	class CallHandler extends Handler {
		/**
		 * Binds to mLooper, so start must assign the call thread's looper before constructing this
		 * handler.
		 */
		public CallHandler(Looper looper) {
			super(mLooper);
		}
		@Override
		public void handleMessage(Message msg) {
			mUpdating = true;
			resetMissedCalls();
			// A change that arrives during the check only sets mPendingUpdate; clearing mUpdating
			// and reading that flag under the same lock onChange takes turns any number of such
			// changes into a single rerun (three changes give one more check).
			synchronized (CallLogObserver.this) {
				mUpdating = false;
				
				if(mPendingUpdate) {
					Logger2.debug("SmartChat:NgnCallService", "Received Call update while update was in progress");
					mPendingUpdate = false;
					sendEmptyMessage(mWhat);
				}
			}
		}
	};
	
	
	@Override
	public boolean start() {

		Logger2.info("SmartChat:NgnCallService", "starting...");
		// If getObservableCalls already made the list, start keeps that object, so existing
		// holders see what load puts in it.
		if(mCallList==null) {
			mCallList = getObservableCalls();
		}
		
		// Each start creates a new call thread at background priority; resetMissedCalls runs on
		// it.
		HandlerThread callThread = new HandlerThread("SmartChat:NgnCallServiceCALL", android.os.Process.THREAD_PRIORITY_BACKGROUND);
		callThread.start();
		
		mLooper = callThread.getLooper();
		mCallHandler = new CallHandler(mLooper);
		
		// A repeated start after setup finds the observer already present and does not register a
		// second one.
		if (mCallLogObserver==null && mObserverLooper==null){
			Thread contactServiceThread = new Thread(new Runnable() {
				@Override
				public void run() {
					Logger2.info("SmartChat:NgnCallService", "Observer Looper enter()");
					Looper.prepare();
					
					// If stop ran or a later start replaced mObserverThread, this thread returns
					// without publishing its looper or entering the loop.
					synchronized (CallLogObserver.this) {
						if (mObserverThread != Thread.currentThread()) {
							return;
						}
						mObserverLooper = Looper.myLooper();
					}
					
					final Handler h = new Handler();
					// Registration is posted to this thread's own handler so that it runs inside
					// Looper.loop, and the observer built on h delivers onChange on this thread.
					h.post(new Runnable() {
						@Override
						public void run() {
							synchronized (CallLogObserver.this) {
							// stop nulls mObserverLooper, so a registration still queued after
							// stop does nothing.
							if (mObserverLooper != Looper.myLooper()) {
								return;
							}
							mCallLogObserver = new ContentObserver(h) {
								@Override
								public void onChange(boolean selfChange) {
									super.onChange(selfChange);

									Logger2.info("SmartChat:NgnCallService", "Call logs have changed");
									synchronized (CallLogObserver.this) {
										// Dispatches only after load has run and when no check is
										// in flight.
										if (mRunning && !mUpdating) {
											mUpdating = true;
											Logger2.info("SmartChat:NgnCallService", "Native call logs have changed");
											mCallHandler.sendEmptyMessage(mWhat);
										} else {
											mPendingUpdate = true;
											Logger2.info("SmartChat:NgnCallService", "Update already in progress");
										}
									}
								}
							};
							// notifyForDescendants is true, so changes to individual call rows
							// under the log URI are reported too.
							AppContext.getContext().getContentResolver().registerContentObserver(
									CallLog.Calls.CONTENT_URI, true, mCallLogObserver);

							Logger2.info("SmartChat:NgnCallService", "Call logs have changed initially");
							}
						}
					});
		
					
					
					// Blocks here, serving the registration and every onChange, until stop quits
					// mObserverLooper.
					Looper.loop();

					Logger2.info("SmartChat:NgnCallService", "Observer Looper exit()");
				}
			});
			mObserverThread = contactServiceThread;
			contactServiceThread.start();
		}
		return true;
	}

	@Override
	public boolean stop() {
		Logger2.info("SmartChat:NgnCallService", "stopping...");

		// Nulling mObserverThread and mObserverLooper under the lock the observer thread checks
		// keeps a thread that is still starting from registering; the observer is unregistered
		// before its looper quits.
		synchronized (this) {
		mObserverThread = null;
		try {
			if (mCallLogObserver!=null){
				AppContext.getContext().getContentResolver().unregisterContentObserver(mCallLogObserver);
				mCallLogObserver = null;
			}
			if (mObserverLooper!= null) {
				mObserverLooper.quit();
				mObserverLooper = null;
			}
		} catch (Exception e) {
			Logger2.error("SmartChat:NgnCallService", "Exception : "+e.toString());
		}
		}
		mRunning = false;
		// With the list dropped, load needs a new start or getObservableCalls before it can run
		// again.
		mCallList = null;
		
		mUpdating = false;
		mCallHandler = null;
		
		// Quitting the call looper discards any check still queued there.
		if(mLooper != null) {
			mLooper.quit();
			mLooper = null;
		}
		mPendingUpdate = false;
		return true;
	}

	/**
	 * Queries the call log for missed rows with NEW = 1. When the count is 0 or the query returns
	 * null, pendingCount becomes 0 and the missed-call notification is updated with 0 and null;
	 * while any such row exists nothing changes. Errors are only logged, and the cursor is closed
	 * in every case.
	 */
	private void resetMissedCalls() {
		ContentResolver cr = AppContext.getContext().getContentResolver();
		Cursor nativeMissedCallCursor = null;
		try {
		    nativeMissedCallCursor = cr.query(CallLog.Calls.CONTENT_URI, 
		        null, 
		        CallLog.Calls.TYPE + " = " + CallLog.Calls.MISSED_TYPE 
		        + " AND " + "NEW = 1", null, null);
			if (nativeMissedCallCursor != null) {
				Logger2.info("SmartChat:NgnCallService", "nativeMissedCallCursor.getCount() : " + nativeMissedCallCursor.getCount());
				if(nativeMissedCallCursor.getCount() <= 0) {
					ProviderUtil.pendingCount = 0;
					AppLibBridge.appInterface.updateMissedCallNotification(0L, null);
				}
			} else {
				Logger2.warn("SmartChat:NgnCallService", "nativeMissedCallCursor is null");
				ProviderUtil.pendingCount = 0;
				AppLibBridge.appInterface.updateMissedCallNotification(0L, null);
			}
		} catch(Exception e) {
			Logger2.error("SmartChat:NgnCallService", e.toString());
		} finally {
			if(nativeMissedCallCursor != null) {
				nativeMissedCallCursor.close();
			}
		}
	}
	
	private void updateCallsOnReboot() {
		Logger2.info("SmartChat:NgnCallService", "Enter handleUpdateCallOnReboot");
		Cursor c = null;
		try{
			c = AppContext.getContext().getContentResolver().query(ProviderUris.CallUris.CONTENT_URI, null, null, null, null);
			// An empty provider or a null cursor skips reconciliation, so no log calls are added
			// in that case.
			if(c != null && c.getCount() > 0) {
                HashMap<Integer, Integer> callIds = new HashMap<Integer, Integer>();
                HashMap<Integer, NgnEventCall> tmpCallListToAdd = new HashMap<Integer, NgnEventCall>();
                HashMap<Integer, NgnEventCall> tmpCallListToRemove = new HashMap<Integer, NgnEventCall>();
                ArrayList<NgnEventCall> tmpCallListToUpdate = new ArrayList<NgnEventCall>();
				while (c.moveToNext()) {
					int callId = c.getInt(c.getColumnIndex("call_id"));
					int readStatus = c.getInt(c.getColumnIndex("read"));
					// A repeated call_id keeps the last row's read flag; every provider id starts
					// as a removal candidate that carries only its id.
					callIds.put(Integer.valueOf(callId), Integer.valueOf(readStatus));
					NgnEventCall callToRemove = new NgnEventCall();
					callToRemove.id = callId;
					tmpCallListToRemove.put(Integer.valueOf(callId), callToRemove);
                }
				// A listed call found in the provider is struck from both maps and queued for
				// update if its read flag differs; one not found goes to the add map. Example:
				// provider 5 (read 1), 7 (read 0), 8 and list 5 (read 1), 7 (read 1), 9 give add
				// {9}, remove {8}, update [7]. A second list entry with an already matched id is
				// no longer in callIds, so it also goes to the add map.
				synchronized(mCallList) {
					for(NgnEventCall call:mCallList.getItems()) {
						if(callIds.containsKey(Integer.valueOf(call.id))) {
							int readState = ((Integer) callIds.remove(Integer.valueOf(call.id))).intValue();
							tmpCallListToRemove.remove(Integer.valueOf(call.id));
							if(readState != call.read) {
								tmpCallListToUpdate.add(call);
							}
						} else {
							tmpCallListToAdd.put(call.id, call);
						}
					}
				}
                Logger2.debug("SmartChat:NgnCallService", "Before deltas (Call) : " + tmpCallListToAdd.size() + "; " + tmpCallListToRemove.size() + "; " + tmpCallListToUpdate.size());
                CallStore callStore = SmartChatEngine.getInstance().getCallStore();
                Logger2.info("SmartChat:NgnCallService", "Update DB for calls update");
                callStore.applyCallDeltas(tmpCallListToAdd, tmpCallListToRemove, tmpCallListToUpdate);
			}
		} catch (Exception e) {
			Logger2.error("SmartChat:NgnCallService", e.toString());
		} finally {
			if (c != null) {
				c.close();
		    }
		}
		Logger2.info("SmartChat:NgnCallService", "Exit handleUpdateCallOnReboot");
	}
	
	private ArrayList<NgnEventCall> loadNewCalls2() {
		Logger2.debug("SmartChat:NgnCallService", "loadNewCalls()");
    	ArrayList<NgnEventCall> list = new ArrayList<NgnEventCall>();
    	final ContentResolver cr = AppContext.getContext().getContentResolver();
    	
	  	long lastSyncTime = Analytics.getLastSyncTime();
	  	long newLastSyncTime = AnalyticsReporter.getCalendar().getTimeInMillis();
	  	int newCallsNumber = 0;
	  	Cursor callLogCursor = null;
    	try {
    		callLogCursor = cr.query(android.provider.CallLog.Calls.CONTENT_URI, null, 
    		     null, null, null);
    		
			/**
			 * Build last call information.
			 */
			newLastSyncTime = Math.max(newLastSyncTime, lastSyncTime);
    		if(callLogCursor != null && callLogCursor.getCount() > 0) {
        		while (callLogCursor.moveToNext()) {
  					NgnEventCall c = readCall(callLogCursor);
  					if(c != null){
  						
  						// readCall's codes 1, 2 and 3 equal the platform's incoming, outgoing and
  						// missed values, so this matches outgoing calls. Only outgoing calls newer
  						// than lastSyncTime are counted, and the time passes now only for a
  						// later-dated call: lastSync 1000, now 5000, outgoing calls at 2000 and
  						// 3000 give count 2 and time 5000.
  						if(c.type == android.provider.CallLog.Calls.OUTGOING_TYPE) {
  							if(c.date > lastSyncTime){
  								/**
  								 * Count number of new calls
  								 */
  								newCallsNumber++;
  								/**
  								 * calculate latest call timestamp (necessary only for outgoing
  								 * calls)
  								 */
  								newLastSyncTime = Math.max(newLastSyncTime, c.date);
  							}
  						}

  						// Normalization comes after the sync check, so counting uses the raw log
  						// date.
  						c.date = GeolocationUtils.normalizeTimestamp(c.date);
  						list.add(c);
  					}
    		   }
    		}
    	} catch (Exception e) {
    		// An exception from any row, such as a null number in readCall, ends the scan; the
    		// calls read so far are still returned.
    		Logger2.error("SmartChat:NgnCallService", e.toString());
    	} finally {
    		if(callLogCursor != null){
    			callLogCursor.close();
    			callLogCursor = null;
    			// Sync state is saved only when the query returned a cursor, with the count and
    			// time reached so far.
    			Analytics.saveSyncState(newCallsNumber, newLastSyncTime);
    		}
    	}
    	return list;
    }
	
	/**
	 * Creates the list on first call and returns the same instance afterwards until stop clears
	 * it.
	 */
	public ContactList<NgnEventCall> getObservableCalls() {		
		Logger2.info("SmartChat:NgnCallService", "Enter getObservableCalls");
		if (mCallList == null) {
			mCallList = new ContactList<NgnEventCall>(true);
		}
		return mCallList;	
	}
	
	@Override
	public boolean load() {
		Logger2.info("SmartChat:NgnCallService", "Enter load");
		if(mLoadListener != null)
			mLoadListener.accept(this);
			
		ArrayList<NgnEventCall> list = loadNewCalls2();
		// Requires a non-null mCallList; contents are replaced under the list's lock, which
		// updateCallsOnReboot also takes.
		synchronized(mCallList){
			mCallList.clear();
			mCallList.addAll(list);
		}
		
		// From here on, call-log changes are dispatched to CallHandler instead of only being
		// marked pending.
		mRunning = true;
		
		if(mReloadListener != null) {
			mReloadListener.accept(this);
		}
		
		if(mCallList != null) {
			Logger2.debug("SmartChat:NgnCallService", "mCallList size : " + mCallList.getItems().size());
		}
		
		Logger2.info("SmartChat:NgnCallService", "Update DB for call update on reboot");
        Preferences preferences = SmartChatEngine.getInstance().getPreferences();
        // Reconciliation runs only when the init-done preference is true; its default comes from
        // NgnConfig.
        boolean b = preferences.getBoolean("GENERAL_APPLICATION_INIT_DONE", NgnConfig.DEFAULT_INIT_DONE);
        if (b)
            updateCallsOnReboot();
        Logger2.info("SmartChat:NgnCallService", "Exit load");
        return true;
	}

	/**
	 * Maps the cursor's current row to an NgnEventCall, or returns null for a skipped row.
	 */
	private NgnEventCall readCall(Cursor c) {
	  int callType;
	  NgnEventCall call;
	  call = new NgnEventCall();
      try {
			// entries of any other log type are skipped
			if(c.getInt(c.getColumnIndexOrThrow("logtype")) != 100) {
				return null;
			} 
		} catch (Exception e) {
			// Without a logtype column getColumnIndexOrThrow throws, and the row is then read as a
			// normal call.
			Logger2.warn("SmartChat:NgnCallService", " column logType not found");
		}

      call.id = c.getInt(c.getColumnIndex(CallLog.Calls._ID));
      // The store and its reconciliation read the log row id as callId; a row read here is cellular
      // unless the store already holds it as the app's own Wi-Fi call.
      call.callId = call.id;
      call.callPath = 1;
      call.number = c.getString(c.getColumnIndex(CallLog.Calls.NUMBER));
      // "-1" becomes the text "Unknown number", "-2" and the own number become getOwnNumber(), and
      // anything else is normalized; a null number throws here.
      if(call.number.equals("-1")) {
    	  call.number = "Unknown number";
      } else {
    	  if(!(call.number.equals("-2") || call.number.equals(AppLibBridge.appInterface.getOwnNumber()))) {
              call.number = ProviderUtil.normalizePhoneNumber(call.number);
    	  } else {
    		  call.number = AppLibBridge.appInterface.getOwnNumber();
    	  }
      }
      call.duration = c.getInt(c.getColumnIndex(CallLog.Calls.DURATION));
      call.date = c.getLong(c.getColumnIndex(CallLog.Calls.DATE));
      call.status = 1;
      callType = c.getInt(c.getColumnIndex(CallLog.Calls.TYPE));
      // The switch forces read to 1 for every type but missed, so only missed calls keep this
      // NEW-based flag: missed with NEW 1 gives read 0, incoming with NEW 1 gives read 1.
      call.read = (c.getInt(c.getColumnIndex(CallLog.Calls.NEW)) == 0) ? 1 : 0;
      Logger2.verbose("SmartChat:NgnCallService", "mNgnEventCall.read : " + call.read + " callType: " + callType);
      switch(callType) {
      case CallLog.Calls.INCOMING_TYPE:
    	  call.type = 1;
    	  call.read = 1;
    	  break;
      case CallLog.Calls.OUTGOING_TYPE:
    	  call.type = 2;
    	  call.read = 1;
    	  break;
      case CallLog.Calls.MISSED_TYPE:
    	  call.type = 3;
    	  break;
      // Any other platform type is stored as incoming and read.
      default:
    	  call.type = 1;
    	  call.read = 1;
      }
      // The store reads the type as callType (3 a missed call, which stays unread).
      call.callType = call.type;
      
      return call;
	}
}

/*
 * Resends messages that the system SMS provider holds with status -1 and type 6. Each row is
 * marked type 4 with status 64, split with SmsManager, and sent with per-part sent and delivery
 * broadcasts aimed at MessageStatusReceiver. If sending throws, the row is put back to its pending
 * values. The static sending flag brackets each sendPendingSms pass, and isOperatorValid
 * separately checks the network operator string.
 */
package com.selnevan.ello;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.telephony.SmsManager;

import com.selnevan.ello.analytics.Analytics;
import com.selnevan.ello.activation.Log2.Logger2;
import com.selnevan.ello.device.TelephonyInfo;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.registration.MessageStatusReceiver;

import java.util.ArrayList;

public class PendingSmsSender {
	/**
	 * Set to true when sendPendingSms starts and back to false after its try/finally completes.
	 */
	public static boolean sending;

	/**
	 * Returns false only when getNetworkOperator(0) gives an empty string; a null operator still
	 * counts as valid.
	 */
	public static boolean isOperatorValid(Context context) {
		boolean rtValue = true;
		TelephonyInfo telInfo = TelephonyInfo.getInstance(context);
		String simOperator = telInfo.getNetworkOperator(0);

		if (simOperator != null && simOperator.equals("")) {
			rtValue = false;
		}

		return rtValue;
	}

	/**
	 * Sends pending SMS
	 */

	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static void sendPendingSms() {
		final String sendPendingLogTag = "SmartChat:SendPendingSms";
		Logger2.debug(sendPendingLogTag, "INSIDE send()");
		Cursor cursor = null;
		sending= true;

		Uri smsUri = Uri.parse("content://sms/");

		String[] args = { "_id", "address", "body" };

		try {

			// Selects only rows with status -1 and type 6; the update further down moves each row
			// out of this set.
			cursor = AppContext.getContext().getContentResolver()
					.query(smsUri, args, "status = '-1' AND type = '6'", null, null);

			if (cursor != null && cursor.getCount() > 0) {

				Logger2.debug(sendPendingLogTag, "Total Pending SMS: " + cursor.getCount());

				for (int i = 0; i < cursor.getCount(); i++) {

					if (cursor.moveToPosition(i)) {
						final String messageId = cursor
								.getString(cursor.getColumnIndex("_id"));
						String addr = cursor.getString(cursor
								.getColumnIndex("address"));
						String msg = cursor.getString(cursor
								.getColumnIndex("body"));
						Logger2.debug(sendPendingLogTag, "address,message" + addr + "," + msg);
						
						Uri smsUri1 = Uri.parse("content://sms/" + messageId);
						ContentValues values = new ContentValues();
						values.put("read", 1);
						values.put("type", 4);
						values.put("status", "64");

						// The row moves to type 4 and status 64 before sending, so a later pass no
						// longer selects it unless the send below throws and it is put back.
						AppContext.getContext().getContentResolver().update(smsUri, values, "_id = ? ",
								new String[] { "" + messageId });

						SmsManager smsManager = SmsManager.getDefault();
						ArrayList<String> divideMessages = smsManager
								.divideMessage(msg);

						ArrayList<PendingIntent> sentIntents;
						ArrayList<PendingIntent> deliveryIntents;

						int numParts = divideMessages.size();

						// Zero parts skips the send, but the row already carries type 4 and status
						// 64, so later passes will not select it again.
						if (numParts == 0) {
							Logger2.info(sendPendingLogTag, "SmsMessageSender.sendMessage: divideMessage returned "
											+ "empty messages. Original message is \"" + msg + "\"");
							continue;
						}

						deliveryIntents = new ArrayList<PendingIntent>(numParts);
						sentIntents = new ArrayList<PendingIntent>(numParts);

						// Builds one delivery intent and one sent intent per part, in part order,
						// because sendMultipartTextMessage pairs the intent lists with the parts
						// by index.
						for (int j = 0; j < numParts; j++) {

							deliveryIntents
									.add(PendingIntent
											.getBroadcast(
													AppContext.getContext(),
													0,
													new Intent(
															"com.selnevan.ello.SMS_DELIVERY", smsUri1,
															AppContext.getContext(),
															MessageStatusReceiver.class),
													0));

							// The last segment gets its own sent action so the
							// receiver can tell it apart from the intermediate
							// segments.
							Intent intent = null;
							if (j == (numParts - 1)) {
								intent = new Intent("com.selnevan.ello.SMS_SENT_LAST_SEG", smsUri1,
										AppContext.getContext(),
										MessageStatusReceiver.class);
								Logger2.debug(sendPendingLogTag, "Send SMS_SENT_ACTION_LAST_SEG smsUri:"
										+ smsUri1);
							} else {
								intent = new Intent("com.selnevan.ello.SMS_SENT", smsUri1,
										AppContext.getContext(),
										MessageStatusReceiver.class);
								Logger2.debug(sendPendingLogTag, "Send SMS_SENT_ACTION smsUri:" + smsUri1);
							}

							sentIntents.add(PendingIntent.getBroadcast(
									AppContext.getContext(), 0, intent, 0));
						}

						try {
							Logger2.debug(sendPendingLogTag, "sendMultipartTextMessage");
							smsManager.sendMultipartTextMessage(addr, null,
									divideMessages, sentIntents,
									deliveryIntents);
							Analytics.trackSmsSent();
						} catch (Exception e) {
							Logger2.error(sendPendingLogTag, "SmsMessageSender.sendMessage: caught "
											+ e + " from SmsManager.sendTextMessage()");
							// Restores type 6 and status -1 so the next pass selects the row
							// again; read stays 1.
							ContentValues pendingValues = new ContentValues();
							pendingValues.put("type", 6);
							pendingValues.put("status", "-1");
							AppContext.getContext().getContentResolver().update(smsUri, pendingValues, "_id = ? ",
									new String[] { "" + messageId });
						}

					}
				}

			}
		} catch (Exception ex) {
			// A failing query or update ends the whole pass, and the remaining rows wait for a
			// later call.
			Logger2.error(sendPendingLogTag, ex.getMessage());
			ex.printStackTrace();
		} finally {

			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		// Runs after the try, whose catch covers any Exception, so a failed pass still clears the
		// flag.
		sending = false;
	}
}

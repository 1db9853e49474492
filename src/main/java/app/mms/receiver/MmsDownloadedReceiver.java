package app.mms.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.klinker.android.send_message.MmsReceivedReceiver;

/**
 * Joins the MMS library's end of a download to the app: the library's MmsReceivedReceiver (reached
 * through the manifest by its MMS_RECEIVED task affinity) stores the retrieved message, and this
 * hands it on as the app's MMS_DOWNLOADED, or a failed download as its MMS_ERROR.
 */
public class MmsDownloadedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, final Intent received) {
        new MmsReceivedReceiver() {
            @Override
            public void onMessageReceived(Context context, Uri messageUri) {
                // The library removes the notification row only while it is m_type 130; a download
                // started from the thread marked it 8 (downloading), so that row goes here.
                context.getContentResolver().delete(Uri.parse("content://mms"), "m_type = ? AND ct_l = ?",
                        new String[] { "8", received.getStringExtra(MmsReceivedReceiver.EXTRA_LOCATION_URL) });
                Intent intent = new Intent("com.ixvolia.mmslib.MMS_DOWNLOADED");
                intent.putExtra("com.ixvolia.mms.MSG_URI", messageUri.toString());
                context.sendBroadcast(intent);
            }

            @Override
            public void onError(Context context, String error) {
                context.sendBroadcast(new Intent("com.ixvolia.mmslib.MMS_ERROR"));
            }
        }.onReceive(context, received);
    }
}

package app.mms.receiver;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.klinker.android.send_message.MmsReceivedReceiver;

/**
 * Joins the MMS library's end of a download to the app: the library's MmsReceivedReceiver (reached
 * through the manifest by its MMS_RECEIVED task affinity) stores the retrieved message, and this
 * hands it on as the app's MMS_DOWNLOADED, or a failed download as its MMS_ERROR.
 */
public class MmsDownloadedReceiver extends MmsReceivedReceiver {

    @Override
    public void onMessageReceived(Context context, Uri messageUri) {
        Intent intent = new Intent("com.ixvolia.mmslib.MMS_DOWNLOADED");
        intent.putExtra("com.ixvolia.mms.MSG_URI", messageUri.toString());
        context.sendBroadcast(intent);
    }

    @Override
    public void onError(Context context, String error) {
        context.sendBroadcast(new Intent("com.ixvolia.mmslib.MMS_ERROR"));
    }
}

/*
 * Exercises the long-press menu of a message bubble and a tap on a picture message. A text message
 * is built directly as a ConversationDetail and given to SmsContextMenuListener. For picture
 * messages, pictureMessage inserts a message with a caption part and a picture part into thread 3
 * of the device's MMS store, and openThreadAtPicture opens ConversationDetailActivity there and
 * finds the bubble by its caption. tearDown calls ConversationDetailActivityTest.settle() after
 * every test.
 */
package com.ixvolia.ello.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvolia.ello.ui.ConversationDetailActivityTest.DeviceMessages;
import com.rbbn.wfc.R;
import com.selnevan.ello.RunningEngine;
import com.selnevan.ello.ngn.model.ConversationDetail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileNotFoundException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The long-press menu of a message (a text: copy; a picture message: save, forward) and opening a picture message. */
@RunWith(RobolectricTestRunner.class)
public class SmsContextMenuListenerTest {

    @Rule
    public final RunningEngine engine = new RunningEngine();

    @After
    public void tearDown() throws InterruptedException {
        ConversationDetailActivityTest.settle();
    }

    @Test
    public void copyPutsTheMessageOnTheClipboard() {
        // The host activity is only constructed, with no lifecycle calls; the listener builds its
        // menu into the adapter's alertDialog field.
        ConversationActivity host = Robolectric.buildActivity(ConversationActivity.class).get();
        ConversationDetailAdapter adapter = new ConversationDetailAdapter(host, 1, "5551234", null, null, null);
        ConversationDetail detail = new ConversationDetail();
        detail.body = "see you at ten";

        new SmsContextMenuListener(adapter, detail).onCreateContextMenu(null, new View(host), null);
        AlertDialog menu = adapter.alertDialog;
        ListView rows = (ListView) menu.findViewById(android.R.id.list);
        // The adapter's view for row 0, the copy row of a text message, is passed as the clicked
        // view.
        View copy = rows.getAdapter().getView(0, null, rows);
        rows.performItemClick(copy, 0, 0);

        ClipboardManager clipboard = (ClipboardManager) host.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("see you at ten", clipboard.getText().toString());
    }

    /**
     * A received picture message with a caption in thread 3 of the device's MMS store (its picture
     * part's file in _data, as the device keeps it); returns the picture part.
     */
    private static Uri pictureMessage(Application app, File picture) throws Exception {
        // The file's bytes only need to be read back; the save test compares them with the saved
        // copy.
        Files.write(picture.toPath(), new byte[] { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 });
        ContentValues mms = new ContentValues();
        mms.put("thread_id", 3);
        mms.put("date", System.currentTimeMillis() / 1000);
        mms.put("msg_box", 1);
        mms.put("m_type", 132);
        // The new message's id is the last segment of the returned URI and becomes the mid of both
        // parts, which ties them to the message.
        String id = app.getContentResolver().insert(Uri.parse("content://mms"), mms).getLastPathSegment();
        ContentValues caption = new ContentValues();
        caption.put("mid", id);
        caption.put("ct", "text/plain");
        caption.put("text", "look at this");
        app.getContentResolver().insert(Uri.parse("content://mms/part"), caption);
        ContentValues part = new ContentValues();
        part.put("mid", id);
        part.put("ct", "image/png");
        part.put("_data", picture.getPath());
        Uri partUri = app.getContentResolver().insert(Uri.parse("content://mms/part"), part);
        // The shadow resolver serves the part URI by opening the file anew on each read, so
        // readers see its current contents; an absent file surfaces as IllegalStateException.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(partUri, () -> {
            try {
                return new FileInputStream(picture);
            } catch (FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
        return partUri;
    }

    /** Opens thread 3 and returns the bubble of its picture message once the list (loaded in the background) shows it. */
    private static View openThreadAtPicture(Application app) throws InterruptedException {
        Intent open = new Intent(app, ConversationDetailActivity.class)
                .putExtra("contact_number", "5551234").putExtra("contact_id", -1).putExtra("thread_id", 3);
        ListView list = Robolectric.buildActivity(ConversationDetailActivity.class, open).setup().get().findViewById(R.id.conversation_list);
        // rowShowing looks for the row whose attachment text is the caption in the list loaded in
        // the background; if it gives back null, null is returned here too.
        View row = ConversationDetailActivityTest.rowShowing(list, R.id.attachment_text, "look at this");
        return row == null ? null : row.findViewById(R.id.message_block);
    }

    @Test
    public void tappingAPictureMessageOpensThePicture() throws Exception {
        Application app = DeviceMessages.install();
        Uri picture = pictureMessage(app, new File(app.getCacheDir(), "picture.png"));

        openThreadAtPicture(app).performClick();

        // The tap must start ACTION_VIEW with the picture part's URI and its image/png type.
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(picture, view.getData());
        assertEquals("image/png", view.getType());
    }

    @Test
    public void saveCopiesThePictureOfAMessageToThePicturesFolder() throws Exception {
        Application app = DeviceMessages.install();
        // External storage is marked mounted so the save can write into the public pictures
        // folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File picture = new File(app.getCacheDir(), "picture.png");
        pictureMessage(app, picture);

        openThreadAtPicture(app).performLongClick();
        ListView menu = (ListView) ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        View save = menu.getAdapter().getView(0, null, menu); // an attachment's menu leads with save
        assertEquals(app.getString(R.string.menu_save), ((TextView) save.findViewById(R.id.text)).getText().toString());
        menu.performItemClick(save, 0, 0);

        // The copy is looked for in a Download folder inside the public pictures folder; a null
        // listing counts as no files.
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Download")
                .listFiles((dir, name) -> name.endsWith(".png"));
        assertEquals(1, saved == null ? 0 : saved.length);
        // The saved file must hold exactly the bytes of the source file.
        assertArrayEquals(Files.readAllBytes(picture.toPath()), Files.readAllBytes(saved[0].toPath()));
        assertEquals("File Saved Succesfully", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void forwardHandsThePictureOfAMessageToTheComposer() throws Exception {
        Application app = DeviceMessages.install();
        File picture = new File(app.getCacheDir(), "picture.png");
        Uri part = pictureMessage(app, picture);
        // The file is overwritten after insertion with a real 40 by 30 PNG; because the stream
        // supplier reopens the file, the composer reads this image.
        try (FileOutputStream out = new FileOutputStream(picture)) { // a picture the composer can show
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        openThreadAtPicture(app).performLongClick();
        ListView menu = (ListView) ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        // Row 1 of an attachment's menu is forward, and the click passes position 1 to match.
        View forward = menu.getAdapter().getView(1, null, menu);
        assertEquals(app.getString(R.string.menu_forward), ((TextView) forward.findViewById(R.id.text)).getText().toString());
        menu.performItemClick(forward, 1, 0);

        Intent compose = shadowOf(app).getNextStartedActivity();
        assertEquals(AdHocMessageFragment.class.getName(), compose.getComponent().getClassName());
        // The composer gets the part URI as a string and its MIME type as extras.
        assertEquals(part.toString(), compose.getStringExtra("forward_sms_media_uri"));
        assertEquals("image/png", compose.getStringExtra("forward_sms_media_type"));
        AdHocMessageFragment composer = Robolectric.buildActivity(AdHocMessageFragment.class, compose).setup().get();
        // waitFor polls until the composer has loaded the attachment; the last check then needs
        // its URI to equal the part URI.
        ConversationDetailActivityTest.waitFor(() -> composer.hasAttachment); // the picture is read in the background
        assertEquals(part, composer.hasAttachment ? composer.attachmentInfo.model.getUri() : null);
    }
}

/*
 * Opens profileScreen for a contact the way the chat header does, passing the receiver's uid, name
 * and contacts document id as extras. It then checks the status line, the media gallery, the
 * once-per-day rating stored on the backend, reporting, and the buttons that lead to the chat and
 * the media history. setUp adds Anna to the logged-in user's contacts, and the document id it gets
 * back is the one every intent and assertion is keyed by.
 */
package com.lanlerel.lcwm.supnew;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Gallery;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lanlerel.lcwm.ChatModule_Socket.AppController;
import com.lanlerel.lcwm.ChatModule_Socket.ChatMessagesScreen;
import com.lanlerel.lcwm.ChatModule_Socket.MediaHistory;
import com.lanlerel.lcwm.R;
import com.lanlerel.lcwm.TestSupport;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pete (a user) looks at agent Anna's profile, opened from the chat header; she sent him a video and an image. */
@RunWith(RobolectricTestRunner.class)
public class ContactProfileTest {
    static final String ME = "5550202", ANNA = "5550101";
    /**
     * Filled in setUp from the contact lookup; open() passes it as both documentIdchat and docId.
     */
    String docId;

    @Before
    public void setUp() {
        TestSupport.loginAs(ME, "Pete Poor", false);
        AppController app = AppController.getInstance();
        // Anna's status "Here to help" is stored with the contact here, and that stored status is
        // what tvStatus is later expected to show.
        app.getDbController().addContact(app.getContactsDocId(), ANNA, "Anna Agent", "", "Here to help");
        docId = app.searchReceiverUidInContacts(ANNA, "Anna Agent", "");
    }

    private profileScreen open(String uid) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), profileScreen.class);
        i.putExtra("receiverUidchat", uid);
        i.putExtra("receiverNamechat", "Anna Agent");
        i.putExtra("documentIdchat", docId);
        i.putExtra("Imagechat", "");
        i.putExtra("Usernamechat", "Anna Agent");
        i.putExtra("docId", docId);
        // The screen starts from a rating of 0, so the first right-press gives 1.
        i.putExtra("ratings", 0f);
        return Robolectric.buildActivity(profileScreen.class, i).setup().get();
    }

    private static String status(profileScreen screen) {
        return ((TextView) screen.findViewById(R.id.tvStatus)).getText().toString();
    }

    /**
     * A DPAD_RIGHT key press raises the bar by one step the way user input does, so the screen's
     * rating-change handling runs, unlike setRating on the bar.
     */
    private static void pressRight(RatingBar bar) {
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
    }

    /**
     * Confirms the latest report dialog and waits for the toast, because the report result arrives
     * asynchronously.
     */
    private static void report(String text) throws Exception {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The rating ME gave uid, as the stand-in backend keeps it. */
    private static Object backendRating(String uid) throws Exception {
        // The backend keeps a map from rater uid to rating, so this reads only the value ME gave.
        return ((Map<?, ?>) TestSupport.field(TestSupport.backendUser(uid), "ratings")).get(ME);
    }

    @Test
    public void profileOfAgent() throws Exception {
        TestSupport.fromChatServer("Message", new JSONObject().put("from", ANNA).put("to", ME).put("type", "2")
                .put("id", "v1").put("payload", "https://www.app-service.example/v/1.mp4"));
        // The first message is checked as stored with type "2" under Anna's document before the
        // second arrives, which shows incoming media is filed under that contact.
        assertEquals("2", AppController.getInstance().getDbController().retrieveAllMessages(docId).get(0).get("messageType"));
        TestSupport.fromChatServer("Message", new JSONObject().put("from", ANNA).put("to", ME).put("type", "1")
                .put("id", "i1").put("payload", "https://www.app-service.example/i/1.jpg"));
        profileScreen screen = open(ANNA);
        assertEquals("Here to help", status(screen));
        // The video and the image make the two gallery items.
        assertEquals(2, ((Gallery) screen.findViewById(R.id.gallery)).getCount());

        pressRight(screen.rating);
        assertEquals(1f, screen.rating.getRating(), 0f);
        // The backend holds the number as a Double, so it is compared with 1.0 as a Double, not as
        // the float 1f.
        TestSupport.waitUntil(() -> Double.valueOf(1.0).equals(backendRating(ANNA)));
        // A second press on the same day is refused with the already_rated toast, and the bar
        // stays at 1.
        pressRight(screen.rating);
        assertEquals(screen.getString(R.string.already_rated), ShadowToast.getTextOfLatestToast());
        assertEquals(1f, screen.rating.getRating(), 0f);

        screen.findViewById(R.id.btn_report).performClick();
        report(screen.getString(R.string.report_success));

        // messageSender opens the chat with the same receiver uid and document id the profile was
        // opened with.
        screen.findViewById(R.id.messageSender).performClick();
        Intent chat = shadowOf(screen).getNextStartedActivity();
        assertEquals(ChatMessagesScreen.class.getName(), chat.getComponent().getClassName());
        assertEquals(ANNA, chat.getStringExtra("receiverUid"));
        assertEquals(docId, chat.getStringExtra("documentId"));

        // mediaBack opens MediaHistory for the same document and finishes the profile.
        screen.findViewById(R.id.mediaBack).performClick();
        Intent media = shadowOf(screen).getNextStartedActivity();
        assertEquals(MediaHistory.class.getName(), media.getComponent().getClassName());
        assertEquals(docId, media.getStringExtra("docId"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void unknownContact() throws Exception {
        // A uid that is not in the contacts gets the abaiableonsub status, and reporting it ends
        // in the failure toast.
        profileScreen screen = open("5559999");
        assertEquals(screen.getString(R.string.abaiableonsub), status(screen));
        screen.findViewById(R.id.btn_report).performClick();
        report(screen.getString(R.string.report_failed));
    }

    @Test
    public void ratingOfYesterdayDoesNotBlockToday() {
        Calendar cal = Calendar.getInstance();
        long today = cal.get(Calendar.DAY_OF_YEAR) + cal.get(Calendar.YEAR) * 366;
        // A stored rating of 3 from yesterday must show as the start value and must not count as
        // today's rating.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.lanlerel.lcwm_prefs", Context.MODE_PRIVATE).edit()
                .putLong(ANNA + "_rateday", today - 1).putInt(ANNA + "_rating", 3).commit();
        profileScreen screen = open(ANNA);
        assertEquals(3f, screen.rating.getRating(), 0f);
        pressRight(screen.rating);
        // The press is accepted and raises 3 to 4, and the stored day moves to today.
        assertEquals(4f, screen.rating.getRating(), 0f);
        assertEquals(today, screen.getSharedPreferences("com.lanlerel.lcwm_prefs", Context.MODE_PRIVATE).getLong(ANNA + "_rateday", 0));
    }
}

/*
 * Tests the sticker strip of AudioCallFragment and the collected-hearts counter of both call
 * fragments. callWithAnna logs a user in, opens an audio call with ANNA and waits for the 14
 * sticker views. The tests then tap stickers, answer the confirmation or low-balance dialog, and
 * check the stored message, what an OtherDevice peer receives over the socket, and the remote
 * balance. The fields call, fragment and stickers are set only by callWithAnna and read by tap, so
 * it must run before any tap.
 */
package com.lanlerel.lcwm.AudioVideoCall;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanlerel.lcwm.ChatModule_Socket.AppController;
import com.lanlerel.lcwm.ChatModule_Socket.MainActivity;
import com.lanlerel.lcwm.R;
import com.lanlerel.lcwm.supnew.CreditsManager;
import com.lanlerel.lcwm.supnew.OtherDevice;
import com.lanlerel.lcwm.utils.Common;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import static com.lanlerel.lcwm.AudioVideoCall.Calls.*;
import static com.lanlerel.lcwm.TestSupport.waitUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Stickers a user sends in an audio call with Anna, and the hearts an agent collects in a call. */
@RunWith(RobolectricTestRunner.class)
public class StickersTest {
    /**
     * Image URL that the first sticker of the strip, type 201, stores and sends as its message.
     */
    static final String BIG = "https://www.app-service.example/stickers/201.png";
    final Application app = RuntimeEnvironment.getApplication();
    CallActivity call;
    AudioCallFragment fragment;
    ViewGroup stickers;

    private void callWithAnna(String me, String name) throws Exception {
        login(me, name, false);
        call = open(ANNA, "Anna Agent", false);
        // The call fragment is placed in android.R.id.content, the activity's root container.
        fragment = (AudioCallFragment) call.getFragmentManager().findFragmentById(android.R.id.content);
        stickers = call.findViewById(R.id.stickers_linein);
        // The strip fills asynchronously, so taps must wait until all 14 entries exist.
        waitUntil(() -> stickers.getChildCount() == 14);
    }

    /** Taps sticker i and returns the dialog it opens. */
    private AlertDialog tap(int i) {
        stickers.getChildAt(i).performClick();
        // Returns the latest dialog Robolectric recorded, so a tap that opens no dialog would hand
        // back an older one.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void confirmedStickerIsStoredSentAndCharged() throws Exception {
        OtherDevice anna = new OtherDevice(ANNA, "Message");
        final int before = balance(ULLA);
        callWithAnna(ULLA, "Ulla User");
        // The fragment's CreditsManager must start from the same balance the server reports.
        assertEquals(before, fragment.creditsManager.intbalace);
        assertEquals("1", ((TextView) stickers.getChildAt(0).findViewById(R.id.stick_txt)).getText().toString());

        AlertDialog confirm = tap(0);
        assertEquals("Would you like to send sticker for 1 heart(s)", shadowOf(confirm).getMessage().toString());
        ok(confirm);

        // After confirmation the sticker is stored locally as the last message of the chat
        // document with ANNA, with its type number as messageType and the image URL as message.
        List<Map<String, Object>> stored = AppController.getInstance().getDbController()
                .retrieveAllMessages(AppController.getInstance().findDocumentIdOfReceiver(ANNA));
        Map<String, Object> last = stored.get(stored.size() - 1);
        assertEquals("201", last.get("messageType"));
        assertEquals(BIG, last.get("message"));
        waitUntil(() -> anna.received.size() == 1);
        JSONObject got = anna.received.get(0);
        assertEquals(ULLA, got.getString("from"));
        assertEquals("201", got.getString("type"));
        // The peer receives the URL Base64-encoded in payload.
        assertEquals(BIG, new String(Base64.decode(got.getString("payload"), Base64.DEFAULT), "UTF-8"));
        // The sticker priced at 1 heart lowers the server balance by exactly 1.
        waitUntil(() -> balance(ULLA) == before - 1);
        anna.close();
    }

    @Test
    public void stickerAboveTheBalanceLeadsToTheCreditsTab() throws Exception {
        callWithAnna(PETE, "Pete Poor");
        // Sticker 13 is the last in the strip, and its price exceeds PETE's balance.
        AlertDialog low = tap(13);
        assertEquals(app.getString(R.string.Your_balance_is_too_low_sticker), shadowOf(low).getMessage().toString());
        ok(low);
        // Accepting the low-balance dialog clears MainScreenCalled and starts MainActivity. Built
        // from that intent, MainActivity opens on pager page 3, the credits tab.
        assertFalse(Common.MainScreenCalled);
        Intent home = shadowOf(app).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        assertEquals(3, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
    }

    /** Rule: a sticker needs its price within the balance less temvalue. */
    @Test
    public void balanceCheckTakesTemvalueOff() throws Exception {
        callWithAnna(ULLA, "Ulla User");
        // Example: balance 10 less temvalue 3 leaves 7. A price of 8 gets the too-low message,
        // while a price of 7 gets the confirmation dialog.
        fragment.creditsManager.intbalace = 10;
        fragment.creditsManager.temvalue = 3;
        fragment.creditsManager.creditsInformation.put("201", "8");
        assertEquals(app.getString(R.string.Your_balance_is_too_low_sticker), shadowOf(tap(0)).getMessage().toString());
        fragment.creditsManager.creditsInformation.put("201", "7");
        assertEquals(app.getString(R.string.sticker_confirmation), shadowOf(tap(0)).getTitle().toString());
    }

    /** Rule: only text (0) and stickers (200-299) get a payload: Base64 of the trimmed text. */
    @Test
    public void messagePayload() throws Exception {
        callWithAnna(ULLA, "Ulla User");
        // setMessageToSend is private, so the test reaches it by reflection.
        Method set = AudioCallFragment.class.getDeclaredMethod("setMessageToSend", int.class, String.class);
        set.setAccessible(true);
        // Type 205 falls within 200-299. The leading space and trailing newline are trimmed before
        // NO_WRAP encoding, and the result also carries the receiver and the sender's name.
        JSONObject sticker = (JSONObject) set.invoke(fragment, 205, " " + BIG + "\n");
        assertEquals("205", sticker.getString("type"));
        assertEquals(Base64.encodeToString(BIG.getBytes("UTF-8"), Base64.NO_WRAP), sticker.getString("payload"));
        assertEquals(ANNA, sticker.getString("to"));
        assertEquals("Ulla User", sticker.getString("userNameFrom"));
        // Text of only spaces yields a payload of a single space.
        assertEquals(" ", ((JSONObject) set.invoke(fragment, 0, "   ")).getString("payload"));
        // Type 300 is outside both ranges, so the result is an empty JSONObject.
        assertEquals(0, ((JSONObject) set.invoke(fragment, 300, "hi")).length());
    }

    @Test
    public void agentCollectsTheHeartsOfArrivingStickers() throws Exception {
        login(ANNA, "Anna Agent", true);
        // Boris (an agent, so not charged) stands in for the caller sending sticker 203 (3 hearts).
        OtherDevice sender = new OtherDevice(BORIS, "MessageRes");
        // The check runs first for an audio call and then for a video call. Each round opens a new
        // call screen whose counter must reach 3 from that one sticker.
        for (boolean video : new boolean[]{false, true}) {
            CallActivity call = open(ULLA, "Ulla User", video);
            Object f = call.getFragmentManager().findFragmentById(android.R.id.content);
            final CreditsManager credits = video ? ((VideoCallFragment) f).creditsManager : ((AudioCallFragment) f).creditsManager;
            // Waits until the fragment has its price table, which the counter needs to turn type
            // 203 into hearts.
            waitUntil(() -> credits.creditsInformation.size() > 0);
            // The id is the round's flag as a string, so each round sends a message with its own
            // id.
            sender.emit("Message", new JSONObject().put("from", BORIS).put("to", ANNA).put("type", "203").put("id", "" + video)
                    .put("payload", Base64.encodeToString(BIG.getBytes("UTF-8"), Base64.NO_WRAP)));
            final TextView hearts = call.findViewById(R.id.txt_collected_hearts);
            waitUntil(() -> hearts.getText().toString().equals("3 " + app.getString(R.string.call_collected_hearts)));
        }
        sender.close();
    }
}

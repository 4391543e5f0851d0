/*
 * Builds MediaHistory for one chat document holding an image, a text and a video message, and
 * checks that only the media rows appear, newest first, and that tapping the image opens the
 * full-screen viewer with its path. Messages are written straight into the document with
 * addNewChatMessageAndSort; messageType "1" holds the image, "2" the video, and "0" plain text.
 */
package com.lanlerel.lcwm.ChatModule_Socket;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lanlerel.lcwm.R;
import com.lanlerel.lcwm.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MediaHistoryTest {
    static final String IMAGE = "https://www.app-service.example/media/beach.png";

    @Before
    public void setUp() {
        TestSupport.loginAs("5550201", "Ulla User", false);
    }

    private static void store(String docId, String type, String message, long ts) {
        Map<String, Object> m = new HashMap<>();
        m.put("message", message);
        m.put("messageType", type);
        m.put("isSelf", false);
        m.put("Ts", "" + ts);
        AppController.getInstance().getDbController().addNewChatMessageAndSort(docId, m, "" + ts);
    }

    @Test
    public void showsImagesAndVideosAndOpensImage() {
        String docId = AppController.getInstance().searchReceiverUidInContacts("5550101", "Anna Agent", "");
        store(docId, "1", IMAGE, 1000);
        store(docId, "0", "just text", 2000);
        store(docId, "2", "https://www.app-service.example/media/clip.mp4", 3000);

        // MediaHistory reads which chat to show from the "docId" extra.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MediaHistory.class).putExtra("docId", docId);
        MediaHistory screen = Robolectric.buildActivity(MediaHistory.class, i).setup().get();
        RecyclerView rv = (RecyclerView) screen.findViewById(R.id.rv_media);
        // An explicit measure and layout, since the RecyclerView creates no children without one.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 800);
        // The text message gets no row, leaving two.
        assertEquals(2, rv.getChildCount());
        // Newest first: the video's thumbnail, then the image.
        assertTrue(rv.getChildViewHolder(rv.getChildAt(0)) instanceof ViewHolderVideoMedia);
        assertNotNull(rv.getChildAt(0).findViewById(R.id.vidshow));

        // Row 1 is the image stored at ts 1000.
        rv.getChildAt(1).performClick();
        Intent full = shadowOf(screen).getNextStartedActivity();
        assertEquals(MediaHistory_FullScreenImage.class.getName(), full.getComponent().getClassName());
        assertEquals(IMAGE, full.getStringExtra("imagePath"));
        // The viewer is built from the captured intent, so its image view class can be checked.
        MediaHistory_FullScreenImage image = Robolectric.buildActivity(MediaHistory_FullScreenImage.class, full).setup().get();
        assertTrue(image.findViewById(R.id.imgDisplay) instanceof TouchImageView);
    }
}

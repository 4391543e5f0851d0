/*
 * Exercises the SettingContact screen: it lists the stored contacts, filters them by name through
 * the adapter's filter, opens a chat when a row is tapped, and closes on the up arrow. Contacts
 * are stored with searchReceiverUidInContacts before the activity is built, so the screen lists
 * them from creation.
 */
package com.lanlerel.lcwm.ChatModule_Socket;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlerel.lcwm.R;
import com.lanlerel.lcwm.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    @Before
    public void setUp() {
        TestSupport.loginAs("5550201", "Ulla User", false);
    }

    /**
     * Builds every row through getView instead of reading laid-out children, so all adapter items
     * are read whatever the screen size; a set, because the order is not checked.
     */
    private static Set<String> names(ListView list) {
        Set<String> names = new HashSet<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView name = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.contactName);
            names.add(name.getText().toString());
        }
        return names;
    }

    @Test
    public void listsSearchesAndOpensChat() throws Exception {
        AppController app = AppController.getInstance();
        app.searchReceiverUidInContacts("5550101", "Anna Agent", "");
        app.searchReceiverUidInContacts("5550102", "Boris Agent", "");

        final SettingContact screen = Robolectric.buildActivity(SettingContact.class).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.listContacts);
        assertEquals(new HashSet<>(Arrays.asList("Anna Agent", "Boris Agent")), names(list));

        // The filter runs asynchronously, hence the wait on the count; "bOr" matches "Boris Agent"
        // regardless of case.
        screen.adapter.getFilter().filter("bOr");
        TestSupport.waitUntil(() -> screen.adapter.getCount() == 1);
        assertEquals(new HashSet<>(Arrays.asList("Boris Agent")), names(list));

        // After filtering, position 0 is BORIS.
        shadowOf(list).performItemClick(0);
        Intent chat = shadowOf(screen).getNextStartedActivity();
        assertEquals(ChatMessagesScreen.class.getName(), chat.getComponent().getClassName());
        assertEquals("5550102", chat.getStringExtra("receiverUid"));
        // The chat intent carries the document id already stored for that uid.
        assertEquals(app.findDocumentIdOfReceiver("5550102"), chat.getStringExtra("documentId"));
        assertTrue(screen.isFinishing());

        // An empty filter brings back both contacts.
        screen.adapter.getFilter().filter("");
        TestSupport.waitUntil(() -> screen.adapter.getCount() == 2);
    }

    /** A theme without an action bar has no title view to style; the up arrow closes the screen. */
    @Test
    public void opensWithoutActionBarAndClosesOnUp() {
        ActivityController<SettingContact> c = Robolectric.buildActivity(SettingContact.class);
        // The theme is set on the activity before setup runs onCreate, so the screen is created
        // without an action bar.
        c.get().setTheme(android.R.style.Theme_Holo_Light_NoActionBar);
        SettingContact screen = c.setup().get();
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
    }
}

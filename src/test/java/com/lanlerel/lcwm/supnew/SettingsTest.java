/*
 * Checks the Settings list: for a user, each of its six rows opens its own screen, and an agent
 * gets one more row, for Statistics. The Account screen's five row labels are checked too. A name
 * changed through EnterURName reaches the session only after the server has stored it. open()
 * clicks a row and returns the intent it started, and that intent is then used to build the next
 * screen.
 */
package com.lanlerel.lcwm.supnew;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lanlerel.lcwm.ChatModule_Socket.SettingContact;
import com.lanlerel.lcwm.R;
import com.lanlerel.lcwm.TestSupport;
import com.lanlerel.lcwm.paymentModule.CreditTransactions;
import com.lanlerel.lcwm.utils.SessionMgr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static Intent open(Settings s, int row) {
        ListView rows = (ListView) s.findViewById(R.id.settingsListView);
        // The row view is passed as null and the id equals the position, so the list's item-click
        // listener runs for that position.
        rows.performItemClick(null, row, row);
        return shadowOf(s).getNextStartedActivity();
    }

    @Test
    public void eachRowOpensItsScreenAndStatisticsOnlyForAnAgent() {
        TestSupport.loginAs("5550201", "Ulla User", false);
        Settings s = Robolectric.setupActivity(Settings.class);
        // Index order must match the rows. Index 4, EnterURName, is the row
        // nameChosenInEnterURNameIsSavedOnTheServerAndInTheSession opens.
        Class<?>[] screens = {Account.class, NotificationsActivity.class, SettingContact.class,
                Status.class, EnterURName.class, CreditTransactions.class};
        // A plain user sees exactly these six rows, with no Statistics row.
        assertEquals(screens.length, ((ListView) s.findViewById(R.id.settingsListView)).getCount());
        for (int i = 0; i < screens.length; i++) {
            assertEquals(screens[i].getName(), open(s, i).getComponent().getClassName());
        }

        TestSupport.loginAs("5550101", "Anna Agent", true);
        Settings agent = Robolectric.setupActivity(Settings.class);
        // The agent's extra row comes at index screens.length, that is 6, the seventh row, right
        // after the six shared ones.
        assertEquals(Statistics.class.getName(), open(agent, screens.length).getComponent().getClassName());
    }

    @Test
    public void accountShowsItsFiveRows() {
        TestSupport.loginAs("5550201", "Ulla User", false);
        // Row 0 opens Account, and the screen is built from the intent that row started.
        Account a = Robolectric.buildActivity(Account.class,
                open(Robolectric.setupActivity(Settings.class), 0)).setup().get();
        ListAdapter rows = ((ListView) a.findViewById(R.id.accountListView)).getAdapter();
        String[] expected = {"Privacy", "Payment info", "Change number", "Delete my account", "Network usage"};
        assertEquals(expected.length, rows.getCount());
        for (int i = 0; i < expected.length; i++) assertEquals(expected[i], rows.getItem(i));
    }

    @Test
    public void nameChosenInEnterURNameIsSavedOnTheServerAndInTheSession() throws Exception {
        final SessionMgr session = TestSupport.loginAs("5550301", "Nina New", false);
        Settings s = Robolectric.setupActivity(Settings.class);
        // Row 4 opens EnterURName filled with the current session name.
        Intent toName = open(s, 4);
        EnterURName enter = Robolectric.buildActivity(EnterURName.class, toName).setup().get();
        assertEquals("Nina New", ((EditText) enter.findViewById(R.id.editText_addName)).getText().toString());
        ((EditText) enter.findViewById(R.id.editText_addName)).setText("Nina Renamed");
        ((Button) enter.findViewById(R.id.okAddName)).performClick();
        // The result is delivered to Settings by hand, since Robolectric does not route it between
        // activities built separately.
        shadowOf(s).receiveResult(toName, shadowOf(enter).getResultCode(), shadowOf(enter).getResultIntent());

        // Kept only once the server (UpdateData) has stored it.
        assertEquals("Nina New", session.getnameOfCurrentUser());
        // The new name reaches the session asynchronously, after the server call returns, so it is
        // polled.
        TestSupport.waitUntil(() -> "Nina Renamed".equals(session.getnameOfCurrentUser()));
    }
}

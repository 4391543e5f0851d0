/*
 * Robolectric tests of the Statistics screen, run while logged in as user 5550101. A helper reads
 * the day, month and year totals by clicking the period buttons and waiting until the total text
 * is no longer "-". The tests compare those totals before and after messages sent over the app's
 * socket. They also check that no total appears when the price list lacks an id, and which start
 * and end dates each period's three requests carry in their query strings.
 */
package com.lanlerel.lcwm.supnew;

import android.net.Uri;
import android.os.AsyncTask;
import android.widget.TextView;

import com.lanlerel.lcwm.ChatModule_Socket.AppController;
import com.lanlerel.lcwm.ChatModule_Socket.SocketResponseHandler;
import com.lanlerel.lcwm.R;
import com.lanlerel.lcwm.TestSupport;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {

    @Before
    public void setUp() {
        // Runs before each test, so every screen opens for user 5550101, the receiver of the
        // messages sent below.
        TestSupport.loginAs("5550101", "Anna Agent", true);
    }

    private static String total(Statistics s) {
        // The total is read as text; "-" stands where no total is shown, which the waits in this
        // class test for.
        return ((TextView) s.findViewById(R.id.stat_total)).getText().toString();
    }

    /** The day, month and year totals the screen shows. */
    private static int[] totals() throws Exception {
        final Statistics s = Robolectric.setupActivity(Statistics.class);
        int[] t = new int[3];
        // Index 0 is never clicked, because the day period is the one shown when the screen opens.
        int[] buttons = {0, R.id.btn_month, R.id.btn_year};
        for (int r = 0; r < 3; r++) {
            if (r > 0) s.findViewById(buttons[r]).performClick();
            // Polls until the total is a number, since Integer.parseInt would throw on "-".
            TestSupport.waitUntil(() -> !"-".equals(total(s)));
            t[r] = Integer.parseInt(total(s));
        }
        return t;
    }

    private static JSONObject fromBoris(String type, String payload) throws JSONException {
        // The id joins the type with System.nanoTime, so every call gets a new id, even for the
        // same type.
        return new JSONObject().put("from", "5550102").put("to", "5550101").put("type", type)
                .put("payload", payload).put("id", type + System.nanoTime());
    }

    @Test
    public void dayMonthAndYearTotalsAddThePriceOfEachMessageReceived() throws Exception {
        int[] before = totals();
        final AtomicInteger answered = new AtomicInteger();
        AppController app = AppController.getInstance();
        // Counts MessageRes answers so the test can wait until both messages have been answered
        // before it reads the totals again.
        AppController.initSocketHandlerInstance(new SocketResponseHandler(app) {
            @Override
            public void execute(String event, JSONObject json) {
                if (event.equals("MessageRes")) answered.incrementAndGet();
            }
        });
        app.emitHeartbeat("0");
        // Boris, an agent, pays nothing; Anna's statistics count a text (price of "0": 1) and
        // sticker 3 (price of "203": 3).
        app.emit("Message", fromBoris("0", "aGk="));
        app.emit("Message", fromBoris("203", "c3RpY2tlcg=="));
        TestSupport.waitUntil(() -> answered.get() == 2);

        int[] after = totals();
        // Each period includes today, so every total grows by the same 1 + 3 = 4; for example, a
        // month total of 20 must now read 24.
        for (int r = 0; r < 3; r++) assertEquals(before[r] + 4, after[r]);
    }

    /** Back on the screen, the prices are asked for again; without a price there is no total. */
    @Test
    public void totalsAfterReturningToTheScreen() throws Exception {
        ActivityController<Statistics> c = Robolectric.buildActivity(Statistics.class).setup();
        final Statistics s = c.get();
        TestSupport.waitUntil(() -> !"-".equals(total(s)));
        c.pause().resume();
        // creditsInformation is a static map shared by Statistics instances, so replacing it below
        // also changes what this screen reads.
        TestSupport.waitUntil(() -> !Statistics.creditsInformation.isEmpty());
        s.findViewById(R.id.btn_month).performClick();
        TestSupport.waitUntil(() -> !"-".equals(total(s)));

        // Prices that lack id "0", also in a response still on its way.
        Statistics.creditsInformation = new HashMap<String, String>(Statistics.creditsInformation) {
            @Override
            public String put(String id, String cost) {
                // Drops any put of id "0", so a price response that lands later cannot bring it
                // back; other ids are stored as usual.
                return id.equals("0") ? null : super.put(id, cost);
            }
        };
        // The copy above carries "0" along, so it is removed once the override is in place.
        Statistics.creditsInformation.remove("0");
        s.findViewById(R.id.btn_year).performClick();
        // The total is checked only after the download task ends, so "-" is the final result here
        // rather than a loading state.
        TestSupport.waitUntil(() -> s.downloader.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals("-", total(s));
    }

    private static void assertPeriod(Statistics.getStat task, Calendar start, Calendar end) {
        // The agent, sticker and wall requests of one task must all carry the same period.
        for (String url : new String[]{task.url, task.urlStickers, task.urlWall}) {
            Uri u = Uri.parse(url);
            // Calendar months count from 0, hence the + 1; the numbers are compared without zero
            // padding, so a seventh day must arrive as "7", not "07".
            assertEquals(start.get(Calendar.YEAR) + "-" + (start.get(Calendar.MONTH) + 1) + "-" + start.get(Calendar.DAY_OF_MONTH),
                    u.getQueryParameter("years") + "-" + u.getQueryParameter("months") + "-" + u.getQueryParameter("days"));
            assertEquals(end.get(Calendar.YEAR) + "-" + (end.get(Calendar.MONTH) + 1) + "-" + end.get(Calendar.DAY_OF_MONTH),
                    u.getQueryParameter("yeare") + "-" + u.getQueryParameter("monthe") + "-" + u.getQueryParameter("daye"));
        }
    }

    @Test
    public void periodsStartTodayOrOnTheFirstOfTheMonthOrYearAndEndTomorrow() throws Exception {
        final Statistics s = Robolectric.setupActivity(Statistics.class);
        TextView range = (TextView) s.findViewById(R.id.stat_range);
        Calendar start = Calendar.getInstance(), end = Calendar.getInstance();
        // The end is tomorrow in every period; add rolls over month and year ends, so on a month's
        // last day the end falls in the next month.
        end.add(Calendar.DAY_OF_YEAR, 1);
        // The screen opens on the day period, so its first task covers today alone.
        assertPeriod(s.downloader, start, end);
        assertEquals(s.getString(R.string.stat_range_day), range.getText().toString());

        // The checks after each click read s.downloader again, so each click must leave a new task
        // for the chosen period there.
        s.findViewById(R.id.btn_month).performClick();
        start.set(Calendar.DAY_OF_MONTH, 1);
        assertPeriod(s.downloader, start, end);
        assertEquals(s.getString(R.string.stat_range_month), range.getText().toString());

        s.findViewById(R.id.btn_year).performClick();
        // start still holds day 1 from the month step, so setting January gives the first day of
        // the year.
        start.set(Calendar.MONTH, Calendar.JANUARY);
        assertPeriod(s.downloader, start, end);
        assertEquals(s.getString(R.string.stat_range_year), range.getText().toString());
        // The last request ends within this test, not in the next one.
        TestSupport.waitUntil(() -> !"-".equals(total(s)));
    }
}

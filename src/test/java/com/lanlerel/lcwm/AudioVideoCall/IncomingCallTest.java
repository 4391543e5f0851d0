/*
 * Drives the call screen the way an incoming push starts it. Each test logs a user in through
 * Calls.login, hands a JSON alert to MyGcmListenerService through push, and builds the started
 * CallActivity with show so that its stopwatch can tick. The assertions then read the screen's
 * views and the AudioManager's microphone and speaker state. The agent test also reads
 * SessionMgr's call time and the remote balance API. The app and its AudioManager are shared
 * fields, so each click is checked directly against the system service.
 */
package com.lanlerel.lcwm.AudioVideoCall;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.lanlerel.lcwm.ChatModule_Socket.MyGcmListenerService;
import com.lanlerel.lcwm.R;
import com.lanlerel.lcwm.utils.SessionMgr;

import org.json.JSONObject;

import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.lanlerel.lcwm.AudioVideoCall.Calls.*;
import static com.lanlerel.lcwm.TestSupport.waitUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A call alert pushed to the app opens the call screen; the call runs until hung up. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

    /**
     * Wraps the alert as the "message" string of a data bundle and passes it to a freshly created
     * listener service. Returns the next activity the application was asked to start, or null when
     * the service started none.
     */
    private Intent push(JSONObject alert) {
        Bundle b = new Bundle();
        b.putString("message", alert.toString());
        Robolectric.buildService(MyGcmListenerService.class).create().get().onMessageReceived(new RemoteMessage(b));
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Builds a well-formed call alert. callType selects audio or video, and the image URL is built
     * from the caller id.
     */
    private static JSONObject alert(String from, String name, String type) throws Exception {
        return new JSONObject().put("alert", "Incoming call").put("from", from).put("fromName", name)
                .put("fromImage", "https://www.app-service.example/pics/" + from + ".png").put("callType", type);
    }

    private static String text(CallActivity call, int id) {
        return ((TextView) call.findViewById(id)).getText().toString();
    }

    @Test
    public void audioCallRunsUntilHangUp() throws Exception {
        login(ULLA, "Ulla User", false);
        Intent it = push(alert(ANNA, "Anna Agent", "audio"));
        assertEquals(ANNA, it.getStringExtra("CallerId"));
        CallActivity call = show(it);
        assertEquals("Anna Agent", text(call, R.id.tvCallerName));
        assertNotNull(((ImageView) call.findViewById(R.id.thumbnail)).getDrawable());
        // seconds(2) idles the main looper for 2100 ms, so the tick due at the second second has
        // run and the stopwatch reads 00:00:02.
        seconds(2);
        assertEquals("00:00:02", text(call, R.id.tvStopWatch));

        ImageView mute = call.findViewById(R.id.mute), speaker = call.findViewById(R.id.speaker);
        mute.performClick();
        speaker.performClick();
        assertTrue(audio.isMicrophoneMute() && audio.isSpeakerphoneOn());
        // On these buttons a null color filter marks an active toggle. After one click each, both
        // are on and unfiltered; the second mute click turns the microphone back on and brings the
        // filter back.
        assertNull(mute.getDrawable().getColorFilter());
        assertNull(speaker.getDrawable().getColorFilter());
        mute.performClick();
        assertFalse(audio.isMicrophoneMute());
        assertNotNull(mute.getDrawable().getColorFilter());

        call.findViewById(R.id.diconnect_btn).performClick();
        assertTrue(call.isFinishing());
        // Hanging up turns the speakerphone off as well as finishing the screen.
        assertFalse(audio.isSpeakerphoneOn());
    }

    @Test
    public void videoCallSwitchesCameraAndHidesVideo() throws Exception {
        login(ULLA, "Ulla User", false);
        CallActivity call = show(push(alert(ANNA, "Anna Agent", "video")));
        assertEquals("Anna Agent", text(call, R.id.tvCallerName));
        // In a video call the caller's picture view is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, call.findViewById(R.id.userImage).getVisibility());
        ImageView camera = call.findViewById(R.id.camera), mute = call.findViewById(R.id.mute);
        camera.performClick();
        assertNull(camera.getDrawable().getColorFilter());
        mute.performClick();
        // In a video call the mute click swaps in the video_show drawable while muting the
        // microphone. The drawable is identified by the resource id its shadow was created from.
        assertEquals(R.drawable.video_show, shadowOf(mute.getDrawable()).getCreatedFromResId());
        assertTrue(audio.isMicrophoneMute());
        call.findViewById(R.id.cancelCall).performClick();
        assertTrue(call.isFinishing());
    }

    /** Also the rule of the time limit: the call goes on until the elapsed seconds reach it. */
    @Test
    public void agentCallIsTimedByTheCallersBalanceAndCharged() throws Exception {
        login(BORIS, "Boris Agent", true);
        final SessionMgr session = SessionMgr.getInstance(app);
        // -1 marks the call time as unknown, so the wait below ends only once the call screen has
        // fetched and stored the allowed duration.
        session.setCallTime(-1);
        int before = balance(PETE);
        CallActivity call = show(push(alert(PETE, "Pete Poor", "video")));
        waitUntil(() -> session.getCallTime() >= 0);
        // Appending &video=1 to the msisdn query asks the duration endpoint for the video limit.
        // The screen must store exactly that number.
        int allowed = api("getMyCallDuration", PETE + "&video=1").getInt("duration");
        assertEquals(allowed, (int) session.getCallTime());
        assertEquals("0 " + app.getString(R.string.call_collected_hearts), text(call, R.id.txt_collected_hearts));

        // The stopwatch ticks a little late in Robolectric: step until the call ends.
        for (int i = 0; i < (allowed + 5) * 10 && !call.isFinishing(); i++)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The loop above steps 100 ms at a time for up to allowed + 5 seconds. An unfinished
        // screen here means the limit did not end the call.
        assertTrue(call.isFinishing());
        // The stopwatch stops exactly at the limit. For example, allowed 125 gives 00:02:05.
        assertEquals(String.format("%02d:%02d:%02d", allowed / 3600, allowed / 60 % 60, allowed % 60), text(call, R.id.tvStopWatch));
        // Charged by started minute, 4 credits each for video (data.json), at most the balance.
        final int after = before - Math.min(before, (allowed + 59) / 60 * 4);
        // Example: allowed 125 s rounds up to (125 + 59) / 60 = 3 started minutes, or 12 credits.
        // With a balance of 10 the charge is capped at 10, leaving 0. The remote balance is polled
        // because it changes after the screen has finished.
        waitUntil(() -> balance(PETE) == after);
    }

    @Test
    public void malformedAlertOnlyBringsBackALiveCall() throws Exception {
        login(ULLA, "Ulla User", false);
        // This alert lacks fromName and callType. While no call is live, it starts no activity.
        JSONObject bad = new JSONObject().put("alert", "Incoming call").put("from", ANNA);
        assertNull(push(bad));

        open(ANNA, "Anna Agent", false);
        // With a call screen already open, the same alert only reorders the existing CallActivity
        // to the front. It carries no CallerId, so the live call keeps its caller.
        Intent back = push(bad);
        assertEquals(CallActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        assertNull(back.getStringExtra("CallerId"));
    }
}

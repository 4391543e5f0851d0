/*
 * Tests SessionMgr.ResetIfNeeds: a session that is logged in with its profile updated but whose
 * number was never marked verified is cleared, while a logged-in user keeps all three flags.
 */
package com.lanlerel.lcwm.utils;

import com.lanlerel.lcwm.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SessionMgrResetTest {

    @Test
    public void aHalfFinishedRegistrationStartsOver() {
        // Only login and profile update are set here; nothing marks the number as verified.
        SessionMgr s = TestSupport.freshSession();
        s.Islogedin(true);
        s.IsprofileUpdate(true);
        s.ResetIfNeeds();
        assertFalse(s.getlogin());
        assertFalse(s.getIsprofileUpdate());
        assertFalse(s.getnumberVerified());
    }

    @Test
    public void aVerifiedUserKeepsTheSession() {
        SessionMgr s = TestSupport.loginAs("5550201", "Ulla User", false);
        s.ResetIfNeeds();
        assertTrue(s.getlogin());
        assertTrue(s.getIsprofileUpdate());
        assertTrue(s.getnumberVerified());
    }
}

/*
 * Checks Common.TestName on refused names, each of which must show a toast with its own error
 * string, and on accepted names, which must show none; Conscrypt is off for these tests.
 */
package com.lanlerel.lcwm.utils;

import android.content.Context;

import com.lanlerel.lcwm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Common.TestName: each refusal and the toast that says why; what passes. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class TestNameTest {

    @Test
    public void eachRefusalShowsItsReason() {
        Context c = RuntimeEnvironment.getApplication();
        // Each pair is a name and the string resource its toast must show; "Annabelle Marie
        // Smithe" (22 characters) is refused with nameerror_len, and "Anna" (four) with
        // nameerror_len2, while the five-letter "Émile" passes.
        Object[][] refused = {{" Anna", R.string.nameerror_spaces1}, {"Anna ", R.string.nameerror_spaces1},
                {"Annabelle Marie Smithe", R.string.nameerror_len}, {"Anna", R.string.nameerror_len2},
                {"Anna  Lee", R.string.nameerror_spaces2}, {"1Anna", R.string.nameerror_chr},
                {"_Anna", R.string.nameerror_chr}};
        for (Object[] r : refused) {
            // Clearing toasts first ties each checked toast to this one name.
            ShadowToast.reset();
            // The name is the assertion message, so a failure shows which entry broke.
            assertFalse((String) r[0], Common.TestName(c, (String) r[0]));
            assertEquals((String) r[0], c.getString((Integer) r[1]), ShadowToast.getTextOfLatestToast());
        }
        // A null context with a three-letter name still gives false; no toast is checked here.
        assertFalse(Common.TestName(null, "Ann"));
    }

    @Test
    public void lettersAndOtherScriptsPass() {
        // Reset once before the loop; the null check at the end proves that no accepted name
        // raised a toast.
        ShadowToast.reset();
        // Lower case, accented Latin, a Cyrillic letter and a 20-character name must all pass.
        for (String ok : new String[]{"Anna Lee", "anna lee", "Émile", "Ж Anna", "Annabelle Marie Smit"}) {
            assertTrue(ok, Common.TestName(RuntimeEnvironment.getApplication(), ok));
        }
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}

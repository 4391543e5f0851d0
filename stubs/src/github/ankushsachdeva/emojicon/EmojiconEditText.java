// Stand-in for the emojicon library's EmojiconEditText (not served by any registry here): an
// EditText, which is all the app uses of it.
package github.ankushsachdeva.emojicon;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class EmojiconEditText extends EditText {

    public EmojiconEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

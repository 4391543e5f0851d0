/*
 * Extends the received-message holder with an image view for a sticker, found in the same row
 * layout.
 */
package com.lanlerel.lcwm.ChatModule_Socket;

import android.view.View;
import android.widget.ImageView;

import com.lanlerel.lcwm.R;

public class ViewHolderStickerReceived extends ViewHolderMessageReceived {
    ImageView sticker;

    public ViewHolderStickerReceived(View view) {
        super(view);
        this.sticker = (ImageView) view.findViewById(R.id.sticker);
    }
}

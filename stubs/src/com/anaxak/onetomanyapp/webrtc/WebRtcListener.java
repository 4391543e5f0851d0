// Stand-in for the one-to-many broadcast library's listener (not served by any registry here):
// the callbacks WebRtcClient gives the app.
package com.anaxak.onetomanyapp.webrtc;

import org.webrtc.MediaStream;

public interface WebRtcListener {
    void onSocketCompleted();

    void onSocketFailed();

    void onStreamCreated();

    void onPresenterFailed(String msg);

    void onViewerFailed(String msg);

    void onStopCommunication();

    void onAddRemoteStream(MediaStream remoteStream);

    void onRemoveRemoteStream();
}

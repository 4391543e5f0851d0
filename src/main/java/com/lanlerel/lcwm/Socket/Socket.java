package com.lanlerel.lcwm.Socket;

import io.socket.client.Manager;

/**
 * The app's chat socket. It is io.socket's Socket for one namespace of a Manager, so on, off and
 * emit behave as that library gives them.
 */
public class Socket extends io.socket.client.Socket {

    public Socket(Manager io, String nsp, Manager.Options opts) {
        super(io, nsp, opts);
    }
}

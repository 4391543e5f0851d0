package com.lanlerel.lcwm.supnew;

/**
 * A message sent during a broadcast. AudioCallFragment only declares a field of this type.
 */
public class BroadcastMessage {
}

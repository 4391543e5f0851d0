/*
 * Comparator that returns 0 for every pair, so a stable sort using it keeps the list in its input
 * order.
 */
package com.lanlerel.lcwm.ChatModule_Socket;

import java.util.Comparator;

public class MessageSorter implements Comparator {

    long date1 = 0, date2 = 0;

    @Override
    public int compare(Object firstObjToCompare, Object secondObjToCompare) {

        return 0;

    }

}

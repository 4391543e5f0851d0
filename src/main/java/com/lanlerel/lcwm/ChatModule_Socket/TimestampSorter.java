package com.lanlerel.lcwm.ChatModule_Socket;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders maps by their "lastMessageDate" value, read as epoch milliseconds, with the newest first.
 * If either value is missing or not a number, the pair compares equal. Items that are not maps
 * throw ClassCastException.
 */
public class TimestampSorter implements Comparator {
    long date1;
    long date2;

    @Override
    public int compare(Object firstObjToCompare, Object secondObjToCompare) {

        int result = 0;
        String firstDate = ((Map<String, String>) firstObjToCompare).get("lastMessageDate");
        String secondDate = ((Map<String, String>) secondObjToCompare).get("lastMessageDate");


        if (secondDate != null && firstDate != null) {
            try {
                date1 = Long.parseLong(firstDate);
                date2 = Long.parseLong(secondDate);
            } catch (Exception e) {
                e.printStackTrace();
                return result;
            }

            if (date1 > date2) {
                result = -1;
            } else if (date1 < date2) {
                result = 1;
            }
        }


        return result;
    }
}

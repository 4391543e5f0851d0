/*
 * Times labelled code sections by recording a start time per label and logging elapsed
 * milliseconds on Stop; calling Stop for a label never started throws NullPointerException.
 */
package com.lanlerel.lcwm.utils;

import android.util.Log;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class Profiler
{
    static Map<String,Long> dat=new HashMap<>();

    public static void Start(String t)
    {
        dat.put(t, Calendar.getInstance().getTimeInMillis());
    }

    public static void Stop(String t)
    {
        Log.e("FC_PROFILER",t + ": " + (Calendar.getInstance().getTimeInMillis()-dat.get(t)) + "ms");
    }
}

package com.talbedor.mobilepos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NetworkStateReceiver extends BroadcastReceiver
{
    public static String INTENT_FILTER_INTERNET_CONNECTED = "INTENT_FILTER_INTERNET_CONNECTED";
    public static String INTENT_FILTER_INTERNET_DISCONNECTED = "INTENT_FILTER_INTERNET_DISCONNECTED";

    @Override
    public void onReceive(Context context, Intent intent)
    {
    }//public void onReceive(Context context, Intent intent)
}

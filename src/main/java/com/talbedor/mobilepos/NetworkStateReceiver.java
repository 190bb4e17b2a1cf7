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
        // A connectivity change is passed on to the open screens as connected or disconnected.
        if (clsCommon.checkInternetConnectivity(context))
            context.sendBroadcast(new Intent(INTENT_FILTER_INTERNET_CONNECTED));
        else
            context.sendBroadcast(new Intent(INTENT_FILTER_INTERNET_DISCONNECTED));
    }//public void onReceive(Context context, Intent intent)
}

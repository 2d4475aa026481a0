/*
 * Relaunches LocationLoggerService whenever this receiver gets a broadcast, whatever the intent's
 * action or extras.
 */
package com.fensafen.android.maponline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MyReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    Intent myIntent = new Intent(context, LocationLoggerService.class);
    context.startService(myIntent);
  }
}

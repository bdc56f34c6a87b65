/*
 * Receives broadcasts for the app but takes no action on any intent it gets.
 */
package com.bradavik.kamenrider.wallpapers.imdev;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
    }
}

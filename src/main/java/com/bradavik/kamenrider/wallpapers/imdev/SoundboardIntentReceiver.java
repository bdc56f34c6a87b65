/*
 * Broadcast receiver whose onReceive has an empty body, so any intent delivered to it has no
 * effect.
 */
package com.bradavik.kamenrider.wallpapers.imdev;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}

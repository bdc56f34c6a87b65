package com.bradavik.kamenrider.wallpapers.imdev;

import android.widget.Toast;

final class Audioplayer$19
        implements Runnable
{

    final Audioplayer outer;

    Audioplayer$19(Audioplayer audioplayer)
    {
        outer = audioplayer;
    }

    @Override
    public final void run()
    {
        // Closes dialog 3 and reports the failure; rotation is left as it was.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

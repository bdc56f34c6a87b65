package com.bradavik.kamenrider.wallpapers.imdev;

/**
 * Load callback for one item; a loaded item opens its track info.
 */
final class Audioplayer$16
        implements AudioItemLoader.AudioLoadCallback
{

    final Audioplayer outer;
    final AudioItem item;

    Audioplayer$16(Audioplayer audioplayer, AudioItem audioitem)
    {
        outer = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onItemLoaded(LoadedAudio loadedaudio)
    {
        outer.showTrackInfo(item, loadedaudio);
    }

    @Override
    public final void onLoadStatus(String s, int i)
    {
        // Only statuses -3 and -1 keep the text s in lastBadHtml; all others are ignored.
        if (i == -3 || i == -1)
        {
            outer.lastBadHtml = s;
        }
    }
}

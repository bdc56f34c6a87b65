package com.bradavik.kamenrider.wallpapers.imdev;

/**
 * Shows the track info dialog for an item with only its title and description.
 */
final class Audioplayer$18 implements Runnable {

    final Audioplayer outer;
    final AudioItem item;

    Audioplayer$18(Audioplayer audioplayer, AudioItem audioitem)
    {
        outer = audioplayer;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Rotation is released and locked again before dialog 2 opens; artist, album and year stay
        // empty.
        outer.removeDialog(3);
        outer.unlockScreenRotationCompat();
        outer.lockScreenRotationCompat();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.setPlayerBackground();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}

package com.bradavik.kamenrider.wallpapers.imdev;

final class Audioplayer$17
        implements TrackInfoCallback
{

    final Audioplayer outer;
    final AudioItem item;

    Audioplayer$17(Audioplayer audioplayer, AudioItem audioitem)
    {
        outer = audioplayer;
        item = audioitem;
    }

    /**
     * Fields are filled before showDialog(2), so the dialog reads this item's values.
     */
    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        outer.unlockScreenRotationCompat();
        outer.trackInfoTitle = item.title;
        // With no track info, the fields are blanked so values from an earlier item are not shown.
        if(trackinfo != null) {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.setPlayerBackground();
        outer.showingTrackInfo = true;
        // Rotation is locked again while dialog 2 is showing.
        outer.lockScreenRotationCompat();
        outer.showDialog(2);
    }
}

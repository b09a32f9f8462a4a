/*
 * Fills the owner's track-info fields once a track info lookup answers, then replaces dialog 3
 * with dialog 2 showing them. Title and description always come from the item, while artist, album
 * and year come from the result. The fields are cleared first and all set before
 * prepareTrackInfoView and updateTrackInfoView run.
 */
package com.talvalia.anna.All.fayrouz2018;

/**
 * Handles track info fetch results.
 */
final class Audio239060$17 implements TrackInfoListener {

    final Audio239060           owner;
    final AudioItem             item;

    Audio239060$17(Audio239060 p1, AudioItem p2)
    {
        owner = p1;
        item = p2;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);

        Audio239060.clearTrackInfoFields(owner);

                owner.trackInfoTitle = item.title;
                // A null result leaves artist, album and year as empty strings rather than null.
                if (trackInfo != null) {
                        owner.trackInfoArtist = trackInfo.artist;
                        owner.trackInfoAlbum = trackInfo.album;
                        owner.trackInfoYear = trackInfo.year;
                } else {
                        owner.trackInfoArtist = "";
                        owner.trackInfoAlbum = "";
                        owner.trackInfoYear = "";
                }
                owner.trackInfoShoutcast = "";
                owner.trackInfoDescription = item.description;
                Audio239060.prepareTrackInfoView(owner);
                owner.showingTrackInfo = true;
                Audio239060.updateTrackInfoView(owner);
                owner.showDialog(2);
    }

}

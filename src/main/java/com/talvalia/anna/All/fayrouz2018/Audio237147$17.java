/*
 * Fills the owner's track-info fields for one item and then shows the info dialog. Artist, album
 * and year come from the TrackInfo when it is present and are blank otherwise, while the title and
 * description always come from the item.
 */
package com.talvalia.anna.All.fayrouz2018;

final class Audio237147$17 implements TrackInfoListener {

    final Audio237147 owner; final AudioItem item;


    Audio237147$17(Audio237147 owner, AudioItem item) { super(); this.owner = owner;
        this.item = item; }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.owner.removeDialog(3);
        Audio237147.clearTrackInfoFields(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        if(info != null) {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }

        // The shoutcast field is always blank on this path.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // The view is prepared after every field is set, and it is updated only after
        // trackInfoShowing becomes true.
        Audio237147.prepareTrackInfoView(this.owner);
        this.owner.trackInfoShowing = true;
        Audio237147.updateTrackInfoView(this.owner);
        this.owner.showDialog(2);
    }
}

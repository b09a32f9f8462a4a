package com.talvalia.anna.All.fayrouz2018;

final class Audio237147$18 implements Runnable {

    final Audio237147 owner; final AudioItem item;


    Audio237147$18(Audio237147 owner, AudioItem item) { super(); this.owner = owner;
        this.item = item; }

    /**
     * Used when no track info is available. Only the item's title and description are shown, and
     * the other fields are blanked. Unlike the listener path, updateTrackInfoView runs before the fields
     * are set.
     */
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio237147.clearTrackInfoFields(this.owner);
        Audio237147.updateTrackInfoView(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio237147.prepareTrackInfoView(this.owner);
        this.owner.trackInfoShowing = true;
        this.owner.showDialog(2);
    }
}

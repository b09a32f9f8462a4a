/*
 * Holds a track's tags as immutable public fields filled through a chained Builder; build copies
 * the builder's current values into a new instance, and empty() hands out one shared all-null
 * instance.
 */
package com.talvalia.anna.All.fayrouz2018;

/**
 * The tags of a track. A tag the file lacks is null.
 */
public final class TrackInfo {

    /**
     * Built from an untouched builder, so every tag is null.
     */
    private static final TrackInfo EMPTY = new Builder().build();

    public final String title;
    public final String artist;
    public final String album;
    public final String year;
    public final String duration;
    public final String genre;

    /**
     * Copies the values at build time, so setters called on the builder afterwards change only
     * later builds.
     */
    private TrackInfo(Builder builder) {
        title = builder.title;
        artist = builder.artist;
        album = builder.album;
        year = builder.year;
        duration = builder.duration;
        genre = builder.genre;
    }

    /**
     * The one instance without tags, so callers can compare with it by reference.
     */
    public static TrackInfo empty() {
        return EMPTY;
    }

    /**
     * Fields left unset stay null, and each setter returns the builder so calls chain.
     */
    public static final class Builder {
        private String title;
        private String artist;
        private String album;
        private String year;
        private String duration;
        private String genre;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setArtist(String artist) {
            this.artist = artist;
            return this;
        }

        public Builder setAlbum(String album) {
            this.album = album;
            return this;
        }

        public Builder setYear(String year) {
            this.year = year;
            return this;
        }

        public Builder setDuration(String duration) {
            this.duration = duration;
            return this;
        }

        public Builder setGenre(String genre) {
            this.genre = genre;
            return this;
        }

        /**
         * Always a new instance, so a build with no tags set has the same content as empty() but
         * is not the same object.
         */
        public TrackInfo build() {
            return new TrackInfo(this);
        }
    }
}

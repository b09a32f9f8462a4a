package com.talvalia.anna.All.fayrouz2018;

/**
 * Handles metadata fetch results
 */
final class Audio239060$16 implements MetadataFetchTask.LoadListener {

    final Audio239060           owner;
    final AudioItem             item;

    Audio239060$16(Audio239060 p1, AudioItem p2)
    {
        owner = p1;
        item = p2;
    }

    @Override
    public final void onLoaded(LoadResult html)
    {
        Audio239060.access$3100(owner, item, html);
    }

    @Override
    public final void onStatus(String htmlFetched, int status)
    {
        // Only status codes -3 and -1 record the fetched HTML on the owner. All other codes are
        // ignored.
        switch (status) {
        	case -3:
        	case -1:
        		owner.lastBadHtml = htmlFetched;
        	break;
        	default:
        	break;
        }
    }

}

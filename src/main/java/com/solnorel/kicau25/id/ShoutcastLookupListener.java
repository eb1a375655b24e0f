package com.solnorel.kicau25.id;

/**
 * Passes the result of a stream metadata lookup for an {@link AudioItem}
 * to the {@link Audio294985} that asked for it.
 */
final class ShoutcastLookupListener implements MetadataFetchTask.ItemCallback {

    /**
     * @param owner The {@link com.solnorel.kicau25.id.Audio294985}
     * instance that receives the lookup results.
     * @param item The {@link com.solnorel.kicau25.id.AudioItem} whose
     * metadata is looked up.
     */
    ShoutcastLookupListener(final Audio294985 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    private final AudioItem item;

    private final Audio294985 owner;

    @Override
    public final void onShoutcastInfo(final ShoutcastInfo info) {
        owner.showTrackInfoDialog(item, info);
    }

    @Override
    public final void onError(final String error, final int errorType) {
        // Only these two error types are recorded on the owner; all other types are ignored.
        final int metadata_not_found = -1;
        final int metadata_parse_error = -3;
        if (errorType == metadata_not_found || errorType == metadata_parse_error) {
            owner.lastBadHtml = error;
        }
    }

}

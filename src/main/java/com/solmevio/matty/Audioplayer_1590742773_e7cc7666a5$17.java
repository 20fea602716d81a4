package com.solmevio.matty;

/**
 * Fills the player's track-info fields for one item and opens dialog 2 in place of dialog 3.
 */
final class Audioplayer_1590742773_e7cc7666a5$17 implements TrackDetailsListener {
    final Audioplayer_1590742773_e7cc7666a5 this$0;
    final AudioItem item;
    
    Audioplayer_1590742773_e7cc7666a5$17(Audioplayer_1590742773_e7cc7666a5 audioplayer_1590742773_e7cc7666a5, AudioItem audioItem) {
        this.this$0 = audioplayer_1590742773_e7cc7666a5;
        this.item = audioItem;
    }
    
    @Override
    public final void onTrackDetails(final TrackDetails trackDetails) {
        this.this$0.removeDialog(3);
        this.this$0.stopTrackInfoRequest();
        this.this$0.infoTitle = this.item.title;
        // Null details leave artist, album and genre empty strings, not null, for
        // refreshTrackInfo.
        if (trackDetails != null) {
            this.this$0.infoArtist = trackDetails.artist;
            this.this$0.infoAlbum = trackDetails.album;
            this.this$0.infoGenre = trackDetails.genre;
        }
        else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoGenre = "";
        }
        // The comment is always cleared, with or without details.
        this.this$0.infoComment = "";
        this.this$0.infoUrl = this.item.url;
        // The fields must be set before refreshTrackInfo and before showDialog(2) so the dialog
        // shows this item.
        this.this$0.refreshTrackInfo();
        this.this$0.showingTrackInfo = true;
        this.this$0.updateControls();
        this.this$0.showDialog(2);
    }
}

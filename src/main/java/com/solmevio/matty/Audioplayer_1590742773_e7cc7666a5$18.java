package com.solmevio.matty;

/**
 * Fallback that shows only the item's title and url, with the other fields emptied.
 */
final class Audioplayer_1590742773_e7cc7666a5$18 implements Runnable {
    final Audioplayer_1590742773_e7cc7666a5 this$0;
    final AudioItem item;
    
    Audioplayer_1590742773_e7cc7666a5$18(Audioplayer_1590742773_e7cc7666a5 audioplayer_1590742773_e7cc7666a5, AudioItem item) {
        this.this$0 = audioplayer_1590742773_e7cc7666a5;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.stopTrackInfoRequest();
        // Unlike the details callback, controls are updated before showingTrackInfo becomes true.
        this.this$0.updateControls();
        this.this$0.infoTitle = this.item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoGenre = "";
        this.this$0.infoComment = "";
        this.this$0.infoUrl = this.item.url;
        // The fields are filled before the refresh so the dialog does not show values left from a
        // previous item.
        this.this$0.refreshTrackInfo();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}

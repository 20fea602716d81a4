package com.solmevio.matty;

/**
 * Lookup callback bound to one AudioItem. Results are forwarded to the player together with that
 * item.
 */
final class Audioplayer_1590742773_e7cc7666a5$16 implements TrackLookup.Listener {
    final Audioplayer_1590742773_e7cc7666a5 this$0;
    final AudioItem item;
    
    Audioplayer_1590742773_e7cc7666a5$16(Audioplayer_1590742773_e7cc7666a5 audioplayer_1590742773_e7cc7666a5, AudioItem audioItem) {
        this.this$0 = audioplayer_1590742773_e7cc7666a5;
        this.item = audioItem;
    }
    
    @Override
    public final void onLookupResult(final TrackLookupResult trackLookupResult) {
        this.this$0.handleTrackLookup(this.item, trackLookupResult);
    }
    
    @Override
    public final void onLookupError(final String message, final int n) {
        // Only error codes -3 and -1 keep the message
        if (n == -3 || n == -1) {
            this.this$0.lookupMessage = message;
            return;
        }
    }
}

package com.solmevio.matty;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure to the user.
 */
final class Audioplayer_1590742773_e7cc7666a5$19 implements Runnable {
    final Audioplayer_1590742773_e7cc7666a5 this$0;
    
    Audioplayer_1590742773_e7cc7666a5$19(Audioplayer_1590742773_e7cc7666a5 audioplayer_1590742773_e7cc7666a5) {
        this.this$0 = audioplayer_1590742773_e7cc7666a5;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}

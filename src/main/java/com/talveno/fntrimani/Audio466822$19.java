package com.talveno.fntrimani;

import android.widget.Toast;

final class Audio466822$19
    implements Runnable
{

    final Audio466822 audio;

    @Override
    public final void run()
    {
        // Dialog 3 is dismissed before the toast. The value 1 is the long toast duration.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    Audio466822$19(Audio466822 inaudio)
    {
    	super();
        audio = inaudio;
    }
}

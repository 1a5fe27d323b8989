/*
 * Runnable run when track info cannot be fetched: it closes dialog 3 of the screen and reports the
 * failure in a long toast.
 */
package com.talveno.fntrimani;

import android.widget.Toast;

final class Audio466822_InfoErrorTask
    implements Runnable
{

    final Audio466822 audio;

    @Override
    public final void run()
    {
        // Dialog 3 is dismissed before the toast.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio466822_InfoErrorTask(Audio466822 audio)
    {
        this.audio = audio;
    }
}

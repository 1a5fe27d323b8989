/*
 * Runnable that opens the track-info dialog for an item when no details are available.
 */
package com.talveno.fntrimani;

final class Audio466822_NoDetailsTask implements Runnable
    {
        final AudioItem item;
        final Audio466822 audio;

        @Override
        public final void run()
        {
            // This follows the same steps as the details callback, but without details. Only title
            // and description come from the item, and every other field is emptied.
            audio.removeDialog(3);
            Audio466822.clearInfoTask(audio);
            Audio466822.clearPendingItem(audio);
            audio.trackInfoTitle = item.title;
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            Audio466822.resetTrackInfoScroll(audio);
            // The flag is set and the pending item cleared before showDialog(2), as in the details
            // callback, so both paths leave the screen in the same state.
            audio.showingTrackInfo = true;
            audio.showDialog(2);
        }

        Audio466822_NoDetailsTask(Audio466822 audio, AudioItem item)
        {
            this.audio = audio;
            this.item = item;
        }
    }

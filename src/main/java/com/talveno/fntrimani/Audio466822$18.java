package com.talveno.fntrimani;

final class Audio466822$18 implements Runnable
    {
        final AudioItem item;
        final Audio466822 audio;

        @Override
        public final void run()
        {
            // This follows the same steps as the details callback, but without details. Only title
            // and description come from the item, and every other field is emptied.
            audio.removeDialog(3);
            Audio466822.access$5300(audio);
            Audio466822.access$5500(audio);
            audio.trackInfoTitle = item.title;
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            Audio466822.access$5100(audio);
            audio.showingTrackInfo = true;
            audio.showDialog(2);
        }

        Audio466822$18(Audio466822 inaudio466822, AudioItem initem)
        {
        	super();
            audio = inaudio466822;
            item = initem;
        }
    }

package com.talveno.fntrimani;

final class Audio466822$17 implements InfoCallback
    {
	
	final Audio466822 audio;
	final AudioItem item;
	
	Audio466822$17(Audio466822 inaudio, AudioItem initem)
	{
		super();
		audio = inaudio;
		item = initem;
		
	}

        @Override
        public final void onDetailsLoaded(TrackDetails trackdetails)
        {
            // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
            audio.removeDialog(3);
            Audio466822.access$5300(audio);
            audio.trackInfoTitle = item.title;
            // Null details still open dialog 2, with artist, album and year set to empty strings
            // rather than null.
            if(trackdetails != null)
            {
            	audio.trackInfoArtist = trackdetails.artist;
            	audio.trackInfoAlbum = trackdetails.album;
            	audio.trackInfoYear = trackdetails.year;
            } else
            {
            	audio.trackInfoArtist = "";
            	audio.trackInfoAlbum = "";
            	audio.trackInfoYear = "";
            }
            // The shoutcast field is cleared whatever the details hold.
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            Audio466822.access$5100(audio);
            audio.showingTrackInfo = true;
            Audio466822.access$5500(audio);
            audio.showDialog(2);
        }
    }

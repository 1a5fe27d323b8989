/*
 * Fills the track-info fields of an Audio466822 screen from the details loaded for one item, then
 * opens that screen's info dialog.
 */
package com.talveno.fntrimani;

final class Audio466822_DetailsCallback implements InfoCallback
    {
	
	final Audio466822 audio;
	final AudioItem item;
	
	Audio466822_DetailsCallback(Audio466822 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
		
	}

        @Override
        public final void onDetailsLoaded(TrackDetails details)
        {
            // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
            audio.removeDialog(3);
            Audio466822.clearInfoTask(audio);
            // The title always comes from the item, never from the loaded details.
            audio.trackInfoTitle = item.title;
            // Null details still open dialog 2, with artist, album and year set to empty strings
            // rather than null.
            if(details != null)
            {
            	audio.trackInfoArtist = details.artist;
            	audio.trackInfoAlbum = details.album;
            	audio.trackInfoYear = details.year;
            } else
            {
            	audio.trackInfoArtist = "";
            	audio.trackInfoAlbum = "";
            	audio.trackInfoYear = "";
            }
            // The shoutcast field is cleared whatever the details hold.
            audio.trackInfoShoutcast = "";
            // The description likewise comes from the item, whether or not details arrived.
            audio.trackInfoDescription = item.description;
            Audio466822.resetTrackInfoScroll(audio);
            audio.showingTrackInfo = true;
            Audio466822.clearPendingItem(audio);
            // Every field is set before showDialog(2), so the dialog opens on this item's data.
            audio.showDialog(2);
        }
    }

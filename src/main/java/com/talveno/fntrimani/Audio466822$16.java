package com.talveno.fntrimani;

final class Audio466822$16 implements HtmlFetchTask.TrackCallback
    {
	final Audio466822 audio;
	final AudioItem item;
	
	Audio466822$16(Audio466822 inaudio, AudioItem initem)
	{
		super();
		audio = inaudio;
		item = initem;
	}
	
        /**
         * Result codes -3 and -1 keep the returned HTML in lastBadHtml. Any other code is ignored.
         */
        @Override
        public final void onTrackInfo(TrackInfo trackinfo)
        {
            audio.showTrackInfo(item, trackinfo);
        }

        @Override
        public final void onResult(String s, int i)
        {
            if(i == -3 || i == -1)
                audio.lastBadHtml = s;
        }
    }

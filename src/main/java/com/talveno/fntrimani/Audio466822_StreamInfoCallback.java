/*
 * Receives the outcome of an HtmlFetchTask for one item: parsed track info goes to the screen's
 * showTrackInfo, and certain result codes keep the raw HTML.
 */
package com.talveno.fntrimani;

final class Audio466822_StreamInfoCallback implements HtmlFetchTask.TrackCallback
    {
	final Audio466822 audio;
	final AudioItem item;
	
	Audio466822_StreamInfoCallback(Audio466822 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
        /**
         * Result codes -3 and -1 keep the returned HTML in lastBadHtml. Any other code is ignored.
         */
        @Override
        public final void onTrackInfo(TrackInfo info)
        {
            audio.showTrackInfo(item, info);
        }

        @Override
        public final void onResult(String html, int code)
        {
            // lastBadHtml is overwritten by each such result, so it holds only the latest one.
            if(code == -3 || code == -1)
                audio.lastBadHtml = html;
        }
    }

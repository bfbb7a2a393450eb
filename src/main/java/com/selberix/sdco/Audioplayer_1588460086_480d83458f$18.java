package com.selberix.sdco;

/**
 * Fallback that shows dialog 2 with only the item's title and location. Every other track field is
 * cleared.
 */
final class Audioplayer_1588460086_480d83458f$18 implements Runnable {
	final Audioplayer_1588460086_480d83458f this$0;
	final AudioItem item;

	Audioplayer_1588460086_480d83458f$18(Audioplayer_1588460086_480d83458f activity, AudioItem audioItem) {
		this$0 = activity;
		item = audioItem;
	}

	
	@Override
	public final void run() {
		this$0.removeDialog(3);

		Audioplayer_1588460086_480d83458f.access$5300(this$0);
		// Unlike the track info callback, access$5500 runs here before the fields are set.
		Audioplayer_1588460086_480d83458f.access$5500(this$0);
		
		// Update the activity fields with the track information.
		this$0.trackTitle = item.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackGenre = "";
		this$0.trackComment = "";
		this$0.trackLocation = item.location;

		Audioplayer_1588460086_480d83458f.access$5100(this$0);

		this$0.trackInfoShown = true;
        
		this$0.showDialog(2);
	}
}

package com.selberix.sdco;

final class Audioplayer_1588460086_480d83458f$17 implements TrackInfoCallback {
	final Audioplayer_1588460086_480d83458f this$0;
	final AudioItem item;

	Audioplayer_1588460086_480d83458f$17(Audioplayer_1588460086_480d83458f activity, AudioItem audioItem) {
		this$0 = activity;
		item = audioItem;
	}
	
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		// Dialog 3 is removed before the fields are filled and dialog 2 is shown.
		this$0.removeDialog(3);

		Audioplayer_1588460086_480d83458f.access$5300(this$0);
		
		// Update the activity fields with the track information.
		this$0.trackTitle = item.title;
		if (trackInfo != null) {
			this$0.trackArtist = trackInfo.artist;
			this$0.trackAlbum = trackInfo.album;
			this$0.trackGenre = trackInfo.genre;
		} else {
			// Without track info these become empty strings, so no earlier track's artist, album
			// or genre remains.
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackGenre = "";
		}
		this$0.trackComment = "";
		this$0.trackLocation = item.location;

		Audioplayer_1588460086_480d83458f.access$5100(this$0);

		this$0.trackInfoShown = true;

		Audioplayer_1588460086_480d83458f.access$5500(this$0);
		this$0.showDialog(2);
	}
}

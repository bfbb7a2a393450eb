package com.selberix.sdco;

/** Shows the track info dialog once the track info is available. */
final class Audioplayer_1588460052_c0c104e675$17 implements TrackInfoCallback {
	Audioplayer_1588460052_c0c104e675$17(Audioplayer_1588460052_c0c104e675 outer,
			AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	/** Handle the track info. */
	@Override
	public final void onTrackInfoLoaded(TrackInfo result) {
		outer.removeDialog(3);
		Audioplayer_1588460052_c0c104e675.access$5300(outer);
		outer.infoTitle = item.title;
		// With no result, artist, album and genre are cleared so nothing from an earlier track is
		// shown.
		if (result != null) {
			outer.infoArtist = result.artist;
			outer.infoAlbum = result.album;
			outer.infoGenre = result.genre;
		} else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}

		// Notes are always cleared; dialog 3 is removed before dialog 2 is shown.
		outer.infoNotes = "";
		outer.infoDescription = item.description;
		Audioplayer_1588460052_c0c104e675.access$5100(outer);
		outer.showingTrackInfo = true;
		Audioplayer_1588460052_c0c104e675.access$5500(outer);
		outer.showDialog(2);
	}

	final AudioItem item;
	final Audioplayer_1588460052_c0c104e675 outer;
}

package com.selberix.sdco;

/** Shows the track info dialog with the item's basic info only. */
final class Audioplayer_1588460052_c0c104e675$18 implements Runnable {
	Audioplayer_1588460052_c0c104e675$18(Audioplayer_1588460052_c0c104e675 outer,
			AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audioplayer_1588460052_c0c104e675.access$5300(outer);
		Audioplayer_1588460052_c0c104e675.access$5500(outer);
		// Same fields as the loaded callback with no result, so only title and description are
		// filled.
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoNotes = "";
		outer.infoDescription = item.description;
		Audioplayer_1588460052_c0c104e675.access$5100(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	final AudioItem item;
	final Audioplayer_1588460052_c0c104e675 outer;
}

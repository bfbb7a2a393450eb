package com.selberix.sdco;

import android.widget.Toast;

/** Tells the user that the track info could not be fetched. */
final class Audioplayer_1588460052_c0c104e675$19 implements Runnable {
	Audioplayer_1588460052_c0c104e675$19(Audioplayer_1588460052_c0c104e675 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// Duration 1 equals Toast.LENGTH_LONG; dialog 3 is removed first.
		Toast.makeText(outer,
				R.string.unable_to_get_track_info,
				1).show();
	}

	final Audioplayer_1588460052_c0c104e675 outer;
}

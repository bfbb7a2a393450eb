package com.selberix.sdco;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast. The track fields are left unchanged.
 */
final class Audioplayer_1588460086_480d83458f$19 implements Runnable {
	final Audioplayer_1588460086_480d83458f this$0;

	Audioplayer_1588460086_480d83458f$19(Audioplayer_1588460086_480d83458f activity) {
		this$0 = activity;
	}
	

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

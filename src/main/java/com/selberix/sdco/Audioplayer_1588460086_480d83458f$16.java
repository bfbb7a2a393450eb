package com.selberix.sdco;

/**
 * Lookup callback tied to one item. Error codes other than those below leave lookupErrorMessage
 * unchanged.
 */
final class Audioplayer_1588460086_480d83458f$16 implements LookupClient.LookupListener {
	final Audioplayer_1588460086_480d83458f this$0;
	final AudioItem item;

	Audioplayer_1588460086_480d83458f$16(Audioplayer_1588460086_480d83458f activity, AudioItem audioItem) {
		this$0 = activity;
		item = audioItem;
	}

	@Override
	public final void onLookupResult(LookupResult result) {
		Audioplayer_1588460086_480d83458f.access$3300(this$0, item, result);
	}
	
	
	@Override
	public final void onLookupError(String message, int code) {
		// Only these two error codes keep the message.
		if (code == -3 || code == -1) {
			this$0.lookupErrorMessage = message;
		}
	}
}

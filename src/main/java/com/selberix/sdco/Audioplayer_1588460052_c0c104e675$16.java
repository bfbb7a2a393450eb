package com.selberix.sdco;

/** The lookup listener. */
final class Audioplayer_1588460052_c0c104e675$16 implements LookupClient
		.LookupListener	{
	Audioplayer_1588460052_c0c104e675$16(Audioplayer_1588460052_c0c104e675 outer,
			AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	/** Hands the lookup result to the activity. */
	@Override
	public final void onLookupResult(LookupResult result) {
		Audioplayer_1588460052_c0c104e675.access$3300(outer, item, result);
	}

	/** Keeps the error message for the codes -3 and -1. */
	@Override
	public final void onLookupError(String result, int i) {
		// Only these two codes keep their message; other codes are dropped and the previous
		// message stays unchanged.
		if (i == -3 || i == -1) {
			outer.lookupErrorMessage = result;
		}
	}

	final AudioItem item;
	final Audioplayer_1588460052_c0c104e675 outer;
}

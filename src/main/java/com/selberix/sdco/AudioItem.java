/*
 * Carries four text fields of a track; nothing here validates them.
 */
package com.selberix.sdco;

/** One track of a playlist; location is the track's file, a path or URI. */
class AudioItem {
    String title, description, location, type;
}

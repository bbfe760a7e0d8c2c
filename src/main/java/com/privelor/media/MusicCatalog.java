/*
 * Holds a fixed in-memory list of music tracks, built once when the class loads, each pointing to
 * a remote audio preview. getTracks hands out a fresh list each time, so callers cannot change the
 * shared one.
 */
package com.privelor.media;

import java.util.ArrayList;
import java.util.List;

/** Bibliotheque musicale (extraits Freesound). */
public final class MusicCatalog {

    /**
     * Immutable description of one track: id is a short key, url is the remote preview and
     * durationSec is its length in seconds.
     */
    public static class Track {
        public final String id;
        public final String title;
        public final String artist;
        public final String genre;
        public final String url;
        public final int durationSec;

        public Track(String id, String title, String artist, String genre, String url, int durationSec) {
            this.id = id;
            this.title = title;
            this.artist = artist;
            this.genre = genre;
            this.url = url;
            this.durationSec = durationSec;
        }
    }

    /**
     * Filled only by the static initialiser and never modified afterwards, because only copies
     * leave the class.
     */
    private static final List<Track> TRACKS = new ArrayList<>();

    static {
        // The order of these additions is the order callers receive.
        TRACKS.add(new Track("m1", "Chill Lo-Fi Sunset", "Aura Beats", "Lo-Fi",
            "https://cdn.freesound.org/previews/612/612610_5674468-lq.mp3", 60));
        TRACKS.add(new Track("m2", "Cyber Neon Drive", "SynthWave 84", "Electro",
            "https://cdn.freesound.org/previews/530/530415_11861866-lq.mp3", 45));
        TRACKS.add(new Track("m3", "Summer Energy Pop", "Groove Masters", "Pop / Dance",
            "https://cdn.freesound.org/previews/573/573539_11861866-lq.mp3", 30));
        TRACKS.add(new Track("m4", "Deep Cinematic Impact", "Apex Sound", "Cinematic",
            "https://cdn.freesound.org/previews/518/518888_11861866-lq.mp3", 35));
        TRACKS.add(new Track("m5", "Hip Hop Urban Bounce", "Metro Beats", "Hip Hop",
            "https://cdn.freesound.org/previews/495/495573_10747477-lq.mp3", 40));
        TRACKS.add(new Track("m6", "Acoustic Morning Coffee", "Wood & Strings", "Acoustic",
            "https://cdn.freesound.org/previews/469/469423_9961300-lq.mp3", 50));
    }

    private MusicCatalog() {}

    /**
     * Adding or removing items in the returned list leaves TRACKS intact. The Track objects
     * themselves are shared, but all their fields are final.
     */
    public static List<Track> getTracks() {
        return new ArrayList<>(TRACKS);
    }
}

/*
 * Holds one process-wide, mutable list of audio tracks, shared through a static field.
 */
package ag.service;

import ag.a24h.api.models.system.Track;

import java.util.ArrayList;

public class PlaybackOptions {

    static final public ArrayList<Track> audioTracks = new ArrayList<>();

}

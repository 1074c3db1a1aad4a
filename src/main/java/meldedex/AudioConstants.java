package meldedex;

/**
 * Marks the classes whose playlists hold codes for the audio playback engine, such as the
 * "COUNTDOWN_30_SEC_LANDING" entries of Task's playlists. The codes are plain strings, so this
 * interface declares nothing.
 */
public interface AudioConstants {
}

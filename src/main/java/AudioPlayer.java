/*
 * Keeps the game's static sound, vibration and key-input state. init must run first: it stores the
 * MIDlet used for vibration and resource lookup and builds the table that setKey uses to keep
 * heldKeys current. updateKeys then folds those bits into keys each frame, and exportKeys copies
 * keys into GameFlags.previousKeys. loadTracks checks nine resources as WAV or MIDI and sets
 * trackCount so playTrack accepts indices 0 to 8. One shared player field holds the current track:
 * stopTrack halts it, and releasePlayer frees it.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

final class AudioPlayer {
    private static MIDlet midlet;
    private static boolean soundOn;
    private static boolean vibrateOn;

    public static int keys;
    private static boolean pendingReset;
    private static int trackCount;
    private static int currentTrack;
    private static boolean playing;
    private static Player player;

    /**
     * Indexed by key code masked to its low byte; each entry is the bit that key sets in heldKeys,
     * and unlisted codes stay zero.
     */
    private static byte[] keyBits;
    private static String[] trackPaths;
    private static int[] trackTypes;
    private static byte[][] trackData;

    private static final String[] fileExtensions = { ".wav", ".mid" };
    private static String[] mimeTypes = { "audio/x-wav", "audio/midi" };

    private static boolean keyPressed;
    public static int heldKeys;

    public static void init(MIDlet midlet) {
        AudioPlayer.midlet = midlet;
        keyBits = new byte[256];

        // Directions: bits 0-3 (1,2,4,8)
        keyBits[52] = 1; // keycode '4' -> LEFT
        keyBits[54] = 2; // keycode '6' -> RIGHT
        keyBits[50] = 4; // keycode '2' -> UP
        keyBits[56] = 8; // keycode '8' -> DOWN

        // Action keys: bits 4-7 (16,32,64,128)
        keyBits[53] = 16; // keycode '5'
        keyBits[48] = (byte) 0x80; // keycode '0'
        // negative key codes, masked to a byte
        keyBits[253] = 1; // keycode -3 -> LEFT
        keyBits[252] = 2; // keycode -4 -> RIGHT
        keyBits[255] = 4; // keycode -1 -> UP
        keyBits[254] = 8; // keycode -2 -> DOWN
        keyBits[251] = 16; // keycode -5
        keyBits[250] = 64; // keycode -6
        keyBits[249] = 32; // keycode -7
    }

    public static void setKey(int keyCode, boolean down) {
        // The & 0xFF stops sign extension: code 48 stores (byte)0x80 = -128, which would otherwise
        // become 0xFFFFFF80 and touch every high bit of heldKeys.
        int mask = keyBits[keyCode & 0xFF] & 0xFF;
        if (down) {
            heldKeys |= mask;
            keyPressed = true;
        } else {
            heldKeys &= ~mask;
        }
    }

    /**
     * Only reason 0 acts. It empties the track list so playTrack rejects every index until
     * loadTracks runs again, flags the reset for consumePendingReset and frees the player. Any
     * other reason returns false.
     */
    public static boolean resetPlayback(int reason) {
        if (reason == 0) {
            trackCount = 0;
            pendingReset = true;
            releasePlayer();
            return true;
        }
        return false;
    }

    /**
     * Same as resetPlayback, but the current player is left as it is.
     */
    public static boolean resetPlaybackQuiet(int reason) {
        if (reason == 0) {
            trackCount = 0;
            pendingReset = true;
            return true;
        }
        return false;
    }

    /**
     * Read-and-clear, so each reset is reported once.
     */
    public static boolean consumePendingReset() {
        boolean r = pendingReset;
        pendingReset = false;
        return r;
    }

    public static boolean isSoundOn() {
        return soundOn;
    }

    public static void setSoundEnabled(boolean enabled) {
        soundOn = enabled;
        if (!enabled) {
            stopTrack();
        }
    }

    public static void setVibrateEnabled(boolean enabled) {
        vibrateOn = enabled;
    }

    public static void playTrack(int track) {
        // Rejected while sound is off or out of range; after a reset, even track 0 fails because
        // trackCount is 0.
        if (!soundOn || track < 0 || track >= trackCount) {
            return;
        }
        releasePlayer();
        try {
            // Opens the resource again instead of the cached trackData bytes, using the MIME type
            // of the format recorded for this track.
            player = Manager.createPlayer(AudioPlayer.midlet.getClass()
                    .getResourceAsStream(trackPaths[track]),
                    mimeTypes[trackTypes[track]]);
            player.realize();
            player.prefetch();
            player.setLoopCount(1);
            player.start();
            currentTrack = track;
            playing = true;
        } catch (Exception ex) {
            playing = false;
        }
    }

    /**
     * names needs at least nine entries. For each track, WAV is tried before MIDI, and the first
     * format that reads and builds a player wins.
     */
    public static void loadTracks(String[] names, int count) {
        stopTrack();
        releasePlayer();
        currentTrack = -1;
        trackPaths = new String[9];
        trackTypes = new int[9];
        trackData = new byte[9][];
        for (int i = 0; i < 9; i++) {
            for (int j = 0; j < 2; j++) {
                try {
                    trackPaths[i] = "/" + names[i]
                            + fileExtensions[j];
                    readTrackData(i);
                    player = Manager.createPlayer(new ByteArrayInputStream(
                            trackData[i]), mimeTypes[j]);
                    // The players for tracks 0 and 3 go to GameScreen and stay open; every other
                    // trial player is closed as soon as it succeeds.
                    if (i == 0) {
                        GameScreen.players[0] = player;
                    }
                    if (i == 3) {
                        GameScreen.players[1] = player;
                    }
                    trackTypes[i] = j;
                } catch (Exception ex) {
                    trackPaths[i] = null;
                    player = null;
                }
                if (player != null) {
                    try {
                        if (i != 0 && i != 3) {
                            player.close();
                        }
                    } catch (Exception ex1) {
                    }
                    // Clearing the field means a later releasePlayer will not close the players
                    // kept by GameScreen.
                    player = null;
                    break;
                }
            }
        }
        trackCount = 9;
    }

    private static void readTrackData(int track) {
        InputStream is = "".getClass().getResourceAsStream(trackPaths[track]);
        try {
            int len = is.available();
            byte[] buf = new byte[len];
            int total = 0;
            // read may return fewer bytes than asked for, so the loop continues until the buffer
            // from available() is full.
            while (total < len) {
                total += is.read(buf, total, len - total);
            }
            trackData[track] = buf;
        } catch (Exception ex) {
        }
    }

    public static void stopTrack() {
        try {
            if (currentTrack >= 0 && player != null) {
                try {
                    player.stop();
                } catch (Exception ex) {
                }
            }
            currentTrack = -1;
            playing = false;
        } catch (Exception ex) {
        }
    }

    /**
     * Each step has its own try, so a failing stop or deallocate still lets the later steps run
     * before the field is nulled.
     */
    public static void releasePlayer() {
        playing = false;
        try {
            if (player != null) {
                try {
                    player.stop();
                } catch (Exception ex) {
                }
                try {
                    player.deallocate();
                } catch (Exception ex) {
                }
                try {
                    player.close();
                } catch (Exception ex) {
                }
                player = null;
            }
        } catch (Exception ex) {
        }
    }

    public static boolean isPlaying() {
        return playing;
    }

    public static void vibrate(int duration) {
        if (!vibrateOn) {
            return;
        }
        Display.getDisplay(midlet).vibrate(duration);
    }

    /**
     * Call once per frame. In GameScreen mode 6, while bit 0x40 is not held, keys is replaced by
     * the live bits; otherwise keys only gains the bits held when a press has been recorded.
     */
    public static void updateKeys() {
        if (GameScreen.mode == 6 && (heldKeys & 0x40) == 0) {
            keys = heldKeys;
        }
        if (keyPressed) {
            keys |= heldKeys;
            keyPressed = false;
        }
    }

    public static void exportKeys() {
        GameFlags.previousKeys = keys;
    }
}

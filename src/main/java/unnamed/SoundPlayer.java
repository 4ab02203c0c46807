package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Plays the sound files (paths such as "/sounds/x.wav") through MMAPI. A looping play is the
 * music; the other plays are effects, of which channels - 1 may sound at once (a new one stops the
 * oldest). Nothing plays while enabled is false, and a sound that cannot be loaded or played (no
 * audio device, unknown format) is skipped.
 */
final class SoundPlayer implements PlayerListener {
    static boolean enabled;
    private final String[] paths;
    private final Player[] players;
    private final boolean[] playing;
    private final int[] effects;
    private int nextEffect;
    private int music = -1;

    /** preload makes every player at once instead of on its first play. */
    SoundPlayer(String[] paths, int channels, boolean preload) {
        this.paths = paths;
        players = new Player[paths.length];
        playing = new boolean[paths.length];
        // Always at least one effect slot, even when channels is 0 or 1. For example, channels 4
        // gives 3 slots used in turn. The fourth effect stops whatever the first slot holds.
        effects = new int[Math.max(1, channels - 1)];
        for (int i = 0; i < effects.length; i++) {
            effects[i] = -1;
        }
        for (int i = 0; preload && i < paths.length; i++) {
            player(i);
        }
    }

    private Player player(int index) {
        if (players[index] == null) {
            try {
                String path = paths[index];
                // The MIME type comes from the file extension; anything unrecognised is treated as
                // WAV.
                String type = path.endsWith(".mid") ? "audio/midi" : path.endsWith(".mp3") ? "audio/mpeg"
                        : path.endsWith(".amr") ? "audio/amr" : "audio/x-wav";
                Player p = Manager.createPlayer(Main.openResource(path), type);
                if (p != null) {
                    p.addPlayerListener(this);
                    // Prefetching at creation shortens the delay at start().
                    p.prefetch();
                }
                // On failure players[index] stays null, so every later play tries to create the
                // player again.
                players[index] = p;
            } catch (Throwable e) {
                new StringBuffer().append("sound ").append(paths[index]).append(" ").append(e).toString();
            }
        }
        return players[index];
    }

    /** loops: 1 plays once, -1 loops until stopped (the music). */
    final void play(int index, int loops) {
        if (!enabled || index < 0 || index >= players.length) {
            return;
        }
        Player p = player(index);
        if (p == null) {
            return;
        }
        if (loops < 0) {
            music = index;
        } else {
            // The same sound in its own slot is not stopped here; it is restarted from the
            // beginning below.
            if (effects[nextEffect] >= 0 && effects[nextEffect] != index) {
                stopPlayer(effects[nextEffect]);
            }
            effects[nextEffect] = index;
            // nextEffect cycles 0 .. effects.length - 1.
            nextEffect = (nextEffect + 1) % effects.length;
        }
        try {
            // Restarting a sound that is already playing first stops it, then rewinds it.
            if (playing[index]) {
                p.stop();
            }
            p.setMediaTime(0);
            // 1 is MMAPI's default loop count.
            if (loops != 1) {
                p.setLoopCount(loops);
            }
            p.start();
            playing[index] = true;
        } catch (Throwable e) {
            playing[index] = false;
        }
    }

    final boolean isPlaying(int index) {
        return index >= 0 && index < playing.length && playing[index];
    }

    private void stopPlayer(int index) {
        if (players[index] != null && playing[index]) {
            try {
                players[index].stop();
            } catch (Throwable e) {
            }
        }
        playing[index] = false;
    }

    /** Stops the music (true) or the effects (false). */
    final void stop(boolean stopMusic) {
        if (stopMusic) {
            if (music >= 0) {
                stopPlayer(music);
            }
            // Only the music is stopped; the effect slots are left as they are.
            music = -1;
            return;
        }
        for (int i = 0; i < effects.length; i++) {
            if (effects[i] >= 0) {
                stopPlayer(effects[i]);
            }
            effects[i] = -1;
        }
    }

    final void stopAll() {
        stop(true);
        stop(false);
    }

    final void release() {
        stopAll();
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                try {
                    players[i].close();
                } catch (Throwable e) {
                }
                // Cleared so that a later play builds a new player.
                players[i] = null;
            }
        }
    }

    public final void playerUpdate(Player player, String event, Object data) {
        // A looping player posts END_OF_MEDIA at the end of every round; stops are tracked here.
        if (PlayerListener.END_OF_MEDIA.equals(event) || PlayerListener.CLOSED.equals(event)) {
            for (int i = 0; i < players.length; i++) {
                // The music keeps its playing flag through END_OF_MEDIA, because it goes on
                // looping; only CLOSED clears it.
                if (players[i] == player && (i != music || PlayerListener.CLOSED.equals(event))) {
                    playing[i] = false;
                }
            }
        }
    }
}

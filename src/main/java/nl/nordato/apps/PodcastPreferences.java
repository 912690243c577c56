package nl.nordato.apps;

import android.content.Context;

/**
 * The listener's playback settings, kept in their own preferences file.
 */
public final class PodcastPreferences {

    private static final String PREFERENCES = "nl.nordato.apps.PodcastPreferences";

    private PodcastPreferences() {
    }

    /**
     * The stored player type; STREAM while none is stored.
     */
    public static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}

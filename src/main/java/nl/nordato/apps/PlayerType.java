package nl.nordato.apps;

/**
 * How AudioService plays tracks. STREAM plays each track from its asset or URL; its ordinal, 0,
 * is the PLAYER_TYPE extra the screens send.
 */
public enum PlayerType {
    STREAM
}

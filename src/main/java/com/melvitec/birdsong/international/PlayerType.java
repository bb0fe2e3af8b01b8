package com.melvitec.birdsong.international;

/**
 * How the player screens play their tracks. The PLAYER_TYPE extra the screens send is an ordinal
 * of it (0, STREAM).
 */
public enum PlayerType {
    STREAM
}

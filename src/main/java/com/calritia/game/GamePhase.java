/*
 * Constants are only compared by identity or switched on, never ordered.
 */
package com.calritia.game;

/** The phases a game moves through, from waiting for players to the reset of its arena. */
public enum GamePhase {
    WAITING,
    PREGAME,
    STARTING,
    MATCH,
    ENDING,
    RESETTING
}

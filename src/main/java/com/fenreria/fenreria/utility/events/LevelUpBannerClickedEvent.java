package com.fenreria.fenreria.utility.events;

/**
 * Fired when the level up banner is clicked.
 */
public class LevelUpBannerClickedEvent {
}

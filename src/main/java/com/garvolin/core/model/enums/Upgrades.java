package com.garvolin.core.model.enums;

/**
 * Reordering these constants changes their ordinal() values.
 */
public enum Upgrades {
    REMOVE_ADS,                 // will remove all ads
    REMOVE_STORY_LIMIT,
    EXTEND_AUTHOR_LIMIT
}

/*
 * Six booster kinds; their ordinals follow declaration order, from 0 to 5.
 */
package com.garvolin.core.model.enums;

public enum Boosters {
    SHAKESPEARE,
    BOOM,
    EXTENDER,
    TRIPPLE_TAP,
    SLIGHT_OF_HAND,
    SKIPPER;

}

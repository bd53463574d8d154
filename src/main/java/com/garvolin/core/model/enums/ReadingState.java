package com.garvolin.core.model.enums;

/**
 * UNKNOWN is declared first, so it holds ordinal 0.
 */
public enum ReadingState {
    UNKNOWN,

    // started, not yet finished
    IN_PROGRES,

    FINISHED
}

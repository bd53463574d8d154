/*
 * Five story kinds, with INVALID declared first and so at ordinal 0.
 */
package com.garvolin.core.model.enums;

public enum StoryType {

    INVALID,

    RANDOM,

    RANDOM_CLOSED,

    USERNAME,

    SOLO


}

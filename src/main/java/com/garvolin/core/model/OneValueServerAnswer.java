package com.garvolin.core.model;

/**
 * Backend answer holding a single value (a boolean, a number or a string).
 */
public class OneValueServerAnswer {

    private Object value;

    public Object getValue() {
        return value;
    }
}

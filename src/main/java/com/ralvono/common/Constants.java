/*
 * Compile-time constant flag. Being final and true, checks on it always pass.
 */
package com.ralvono.common;

public class Constants {

    public static final boolean SHOW_ERROR_LOGS = true;
}

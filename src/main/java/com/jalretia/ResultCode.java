/*
 * Lists the quick balance result codes that the code knows by name.
 */
package com.jalretia;

/**
 * Result codes of the quick balance response, compared by name.
 */
public enum ResultCode {
    OK,
    WIDGET_DISABLED
}

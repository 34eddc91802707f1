/*
 * Holds the single _all identifier, fixed at 0.
 */
package com.jalretia;

public class BR {

    public static final int _all = 0;

}

/*
 * Holds one process-wide mutable switch that starts as false.
 */
package com.seltetra.net;

public class FeatureFlags {

    public static boolean enabled = false;

    public FeatureFlags() {

    }
}

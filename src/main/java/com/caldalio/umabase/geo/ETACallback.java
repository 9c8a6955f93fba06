/*
 * Receives an ETARequest's outcome, which is null when calculation failed.
 */
package com.caldalio.umabase.geo;

public interface ETACallback {
    void onETAResult(ETAResult result);
}

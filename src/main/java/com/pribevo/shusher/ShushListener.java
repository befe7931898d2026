/*
 * Callback for the end of a shush, or for a shush that failed to load.
 */
package com.pribevo.shusher;

interface ShushListener {
    void onShushEnd();
}

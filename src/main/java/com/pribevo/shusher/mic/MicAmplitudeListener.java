package com.pribevo.shusher.mic;

/**
 * Receives each nonzero reading. The history already includes that amplitude.
 */
public interface MicAmplitudeListener {
    /**
     * Called when an amplitude reading is received from the Mic
     * @param amplitude the latest maximum amplitude reading
     * @param history the recent amplitude readings
     */
    void onAmplitude(int amplitude, MicAmplitudeHistory history);

}

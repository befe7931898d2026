/*
 * Keeps the last max amplitude readings in arrival order and averages them, giving null when
 * empty.
 */
package com.pribevo.shusher.mic;

import java.util.ArrayList;
import java.util.List;

public class MicAmplitudeHistory {
    private List<Integer> history = new ArrayList<Integer>();
    private int max;

    public MicAmplitudeHistory(int max) {
        this.max = max;
    }

    public void add(int amplitude) {
        this.history.add(amplitude);
        // Drops the oldest reading so the size never exceeds max; with max 3, adding 5 to [1,2,3]
        // leaves [2,3,5].
        if (this.history.size() > this.max) {
            this.history.remove(0);
        }
    }

    public Double average() {
        if (!this.history.isEmpty()) {
            Integer sum = 0;
            for (Integer i : this.history) {
                sum += i;
            }
            return sum.doubleValue() / this.history.size();
        }
        return null;
    }
}

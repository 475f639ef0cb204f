/*
 * Increment step whose give-count range collapses to one value when giveCount is non-zero;
 * otherwise the start and end fields are used.
 */
package com.fenreria.fenreria.api.taxonomy.journey;

public class Increment extends JourneyStep {

    int giveCount;
    int giveCountStart;
    int giveCountEnd;

    public int getGiveCountStart() {
        return (giveCount != 0) ? giveCount : giveCountStart;
    }

    public int getGiveCountEnd() {
        return (giveCount != 0) ? giveCount : giveCountEnd;
    }

}

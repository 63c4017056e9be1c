/*
 * Mutable holder for a window of event times: the largest, smallest and current Timestamp, the
 * smallest and current time as strings, and an event count. The one constructor fills every field
 * at once, and each setter then replaces a single field with no check, so nothing keeps the
 * strings, the Timestamps and the count in agreement.
 */
package com.elvefen.faces.android.http.object;

import java.sql.Timestamp;

public class EventTimestamp {
    private Timestamp biggestEventTimestamp;
    private Timestamp smallestEventTimestamp;
    private Timestamp currentEventTimestamp;
    /**
     * The "" initialisers never survive construction, because the only constructor always
     * overwrites both strings with its arguments, null included.
     */
    private String smallestEventTime = "";
    private String currentEventTime = "";
    /**
     * Plain int count with no range check, so zero or a negative value is stored as given.
     */
    private int eventsLength;

    public EventTimestamp(Timestamp biggestEventTimestamp, Timestamp smallestEventTimestamp, Timestamp currentEventTimestamp, String smallestEventTime, String currentEventTime, int eventsLength) {
        super();
        this.biggestEventTimestamp = biggestEventTimestamp;
        this.smallestEventTimestamp = smallestEventTimestamp;
        this.currentEventTimestamp = currentEventTimestamp;
        this.smallestEventTime = smallestEventTime;
        this.currentEventTime = currentEventTime;
        this.eventsLength = eventsLength;
    }

    public Timestamp getBiggestEventTimestamp() {
        return biggestEventTimestamp;
    }

    public void setBiggestEventTimestamp(Timestamp biggestEventTimestamp) {
        this.biggestEventTimestamp = biggestEventTimestamp;
    }

    public Timestamp getSmallestEventTimestamp() {
        return smallestEventTimestamp;
    }

    public void setSmallestEventTimestamp(Timestamp smallestEventTimestamp) {
        this.smallestEventTimestamp = smallestEventTimestamp;
    }

    public Timestamp getCurrentEventTimestamp() {
        return currentEventTimestamp;
    }

    public void setCurrentEventTimestamp(Timestamp currentEventTimestamp) {
        this.currentEventTimestamp = currentEventTimestamp;
    }

    public String getSmallestEventTime() {
        return smallestEventTime;
    }

    public void setSmallestEventTime(String smallestEventTime) {
        this.smallestEventTime = smallestEventTime;
    }

    public String getCurrentEventTime() {
        return currentEventTime;
    }

    public void setCurrentEventTime(String currentEventTime) {
        this.currentEventTime = currentEventTime;
    }

    public int getEventsLength() {
        return eventsLength;
    }

    public void setEventsLength(int eventsLength) {
        this.eventsLength = eventsLength;
    }
}

/*
 * Holds one test row as seven strings, where slots 3 to 7 mean different things per list. Several
 * getters read the same slot under different names, so a caller must use the ones that match the
 * list the row came from; getScore and getDescription, for example, both return slot3.
 */
package com.zaltedex.dishari.onlinetest;

/**
 * One test in the live, incoming or recent lists. The three lists fill the seven slots with
 * different things: live and incoming put description, schedule, details, remaining seconds and
 * author in slots 3-7; recent puts score, date, time, percentage and max marks there.
 */
public class OnlineTests {
    /**
     * Slot numbers match the constructor's argument positions after testId and title.
     */
    private String testId, title, slot3, slot4, slot5, slot6, slot7;

    public OnlineTests(String testId, String title, String slot3, String slot4, String slot5, String slot6, String slot7) {
        this.testId = testId;
        this.title = title;
        this.slot3 = slot3;
        this.slot4 = slot4;
        this.slot5 = slot5;
        this.slot6 = slot6;
        this.slot7 = slot7;
    }

    public String getTestId() {
        return testId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return slot3;
    }

    /**
     * Recent: reads the same slot as getDescription.
     */
    public String getScore() {
        return slot3;
    }

    /** Recent: the test's time. */
    public String getTime() {
        return slot5;
    }

    /** Live and incoming: "date (start - end)". */
    public String getSchedule() {
        return slot4;
    }

    /**
     * Recent: the same slot4 that getSchedule returns for live and incoming.
     */
    public String getDate() {
        return slot4;
    }

    public String getDetails() {
        return slot5;
    }

    /**
     * Live and incoming: the seconds left, as text; recent rows hold the percentage in this slot.
     */
    public String getRemainingTime() {
        return slot6;
    }

    public String getPercentage() {
        return slot6;
    }

    public String getMaxMarks() {
        return slot7;
    }
}

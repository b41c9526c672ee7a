/*
 * Mutable date entry for the date strip; WeekAdapter shows its text and uses weekId as an index
 * into the weekday names.
 */
package com.data;

public class ChalDate {
    /** 0 is Sunday. */
    private int weekId;
    /** yyyy.MM.dd */
    private String date;

    public int getWeekId() {
        return weekId;
    }

    public void setWeekId(int weekId) {
        this.weekId = weekId;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}

package com.selnevan.ello.ngn.model;

/**
 * One analytics tracker row: a value (and a second one) counted for a category, action and label
 * over a period that starts at startTm.
 */
public class Tracker {
    public int id;
    public String category;
    public String action;
    public String label;
    public double value1;
    public String value1Units;
    public double value2;
    public String value2Units;
    public long startTm;
    public long endTm;
    public long lastUpdateTm;
    public long postedTm;

    public Tracker() {
    }

    public Tracker(String category, String action, String label) {
        this.category = category;
        this.action = action;
        this.label = label;
    }
}

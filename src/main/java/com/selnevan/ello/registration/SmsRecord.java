package com.selnevan.ello.registration;

/**
 * Small model that holds an SMS address, its time and its text.
 */
public class SmsRecord {
    /**
     * Fields are unchecked; unset strings stay null and timestamp stays 0.
     */
    public String address;
    public long timestamp;
    public String body;
}

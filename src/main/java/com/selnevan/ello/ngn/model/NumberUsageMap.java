/*
 * Pairs a key and rank with usage counts per number, ordered by NgnPhoneNumber.compareTo.
 */
package com.selnevan.ello.ngn.model;

import java.util.TreeMap;

public class NumberUsageMap {
    public String key;
    public int rank;
    public TreeMap<NgnPhoneNumber, Integer> usageCounts = new TreeMap<>();
}

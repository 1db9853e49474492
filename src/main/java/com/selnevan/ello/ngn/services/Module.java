package com.selnevan.ello.ngn.services;

/**
 * Marker for engine parts that hold only static data.
 */
public interface Module {
}

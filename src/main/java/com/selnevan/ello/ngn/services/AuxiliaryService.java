/*
 * Marker interface that adds no methods beyond BaseService's start and stop.
 */
package com.selnevan.ello.ngn.services;

public interface AuxiliaryService extends BaseService {}

/*
 * Adds a load step to the BaseService start and stop contract.
 */
package com.selnevan.ello.ngn.services;

public interface Loadable extends BaseService {
	boolean load();
}

/*
 * Declares start and stop, each returning a boolean, which the service interfaces here, such as
 * Loadable, extend.
 */
package com.selnevan.ello.ngn.services;

public interface BaseService {
	boolean start();

	boolean stop();
}

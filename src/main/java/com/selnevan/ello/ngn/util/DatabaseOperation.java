/*
 * Names four kinds of database operation, one of them BULK.
 */
package com.selnevan.ello.ngn.util;

public enum DatabaseOperation {
	UPDATE, 
	INSERT,
	DELETE,
	BULK
}

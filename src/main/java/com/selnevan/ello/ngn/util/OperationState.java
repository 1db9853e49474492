/*
 * Three outcomes an operation can report, with Intermediate for neither success nor failure.
 */
package com.selnevan.ello.ngn.util;

public enum OperationState {
	Success,
	Failure,
	Intermediate
}

/*
 * Three constants naming an authentication result; they carry no fields or behavior.
 */
package com.lanmetra.thechurchapp.handlers.authentication;

public enum AuthenticationStatus {
	ACCEPTED,
	REJECTED,
	REJECTED_WITH_ACTION
}

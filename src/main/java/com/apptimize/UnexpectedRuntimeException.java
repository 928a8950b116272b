/*
 * WrappedRuntimeException subtype with only the implicit no-argument constructor.
 */
package com.apptimize;

public class UnexpectedRuntimeException extends WrappedRuntimeException {
}

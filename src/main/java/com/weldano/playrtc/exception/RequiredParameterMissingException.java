/*
 * Checked exception for a required parameter that is absent; its four constructors pass an
 * optional message and cause straight through to Exception unchanged.
 */
package com.weldano.playrtc.exception;

/**
 * 필수 파라미터가 누락된 경우 발생하는 예외
 */

public class RequiredParameterMissingException extends Exception {
    private static final long serialVersionUID = -5255868960315503101L;
    public RequiredParameterMissingException() {}
    public RequiredParameterMissingException(String msg) { super(msg); }
    public RequiredParameterMissingException(Throwable cause) { super(cause); }
    public RequiredParameterMissingException(String msg, Throwable cause) { super(msg, cause); }
}

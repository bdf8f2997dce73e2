/*
 * Checked exception for a required configuration value that is absent; its four constructors pass
 * an optional message and cause straight through to Exception.
 */
package com.weldano.playrtc.exception;

/**
 * 필수 설정 값이 누락된 경우 발생하는 예외
 */
public class RequiredConfigMissingException extends Exception {
    private static final long serialVersionUID = -8123460905861299466L;
    public RequiredConfigMissingException() {}
    public RequiredConfigMissingException(String msg) { super(msg); }
    public RequiredConfigMissingException(Throwable cause) { super(cause); }
    public RequiredConfigMissingException(String msg, Throwable cause) { super(msg, cause); }
}

/*
 * Checked exception for a platform version that is not supported; its four constructors pass an
 * optional message and cause straight through to Exception.
 */
package com.weldano.playrtc.exception;

/**
 * 지원하지 않는 플랫폼 버전인 경우 발생하는 예외
 */
public class UnsupportedPlatformVersionException extends Exception {
    private static final long serialVersionUID = 412676870352084821L;
    public UnsupportedPlatformVersionException() {}
    public UnsupportedPlatformVersionException(String msg) { super(msg); }
    public UnsupportedPlatformVersionException(Throwable cause) { super(cause); }
    public UnsupportedPlatformVersionException(String msg, Throwable cause) { super(msg, cause); }
}

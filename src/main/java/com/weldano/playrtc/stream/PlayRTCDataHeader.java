/*
 * Read-only description of one transferred message: id, size, count, type code, file name and MIME
 * type.
 */
package com.weldano.playrtc.stream;

public interface PlayRTCDataHeader {

    /**
     * These are the codes getType returns; isBinary is true for DATA_TYPE_BINARY.
     */
    public static int DATA_TYPE_TEXT = 0x00;
    public static int DATA_TYPE_BINARY = 0x01;

    public long getId();

    public long getSize();

    public long getCount();

    public int getType();

    public boolean isBinary();

    public String getFileName();

    public String getMimeType();

}

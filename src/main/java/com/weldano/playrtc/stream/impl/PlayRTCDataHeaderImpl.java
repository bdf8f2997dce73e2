/*
 * Value holder implementing PlayRTCDataHeader: the constructor stores all six fields, there are no
 * setters, and the getters return the stored values unchanged, with isBinary derived from the type
 * code.
 */
package com.weldano.playrtc.stream.impl;

import com.weldano.playrtc.stream.PlayRTCDataHeader;

public class PlayRTCDataHeaderImpl implements PlayRTCDataHeader {

    private long id;
    private long size;
    private long count;
    private int type;
    private String fileName;
    private String mimeType;

    /**
     * Nothing is validated: null names and any type value are kept as given; for example type 0x00
     * gives isBinary false and 0x01 gives true.
     */
    public PlayRTCDataHeaderImpl(long id, long size, long count, int type, String fileName, String mimeType) {
        this.id = id;
        this.size = size;
        this.count = count;
        this.type = type;
        this.fileName = fileName;
        this.mimeType = mimeType;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public long getSize() {
        return size;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public long getCount() {
        return count;
    }

    @Override
    public boolean isBinary() {
        boolean ret = false;
        // Any other type, including unknown ones, reports false.
        if (type == DATA_TYPE_BINARY) {
            ret = true;
        }
        return ret;
    }

    @Override
    public String getFileName() {
        return fileName;
    }

    @Override
    public String getMimeType() {
        return mimeType;
    }

}

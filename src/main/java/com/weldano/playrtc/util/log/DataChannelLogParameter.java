/*
 * Builds a data-channel log payload by hand as a JSON object string, combining inherited
 * identifying fields with the received file size.
 */
package com.weldano.playrtc.util.log;

/**
 * Payload for a data channel transfer result, sent as a JSON string.
 */
public class DataChannelLogParameter extends LogParameter
{
    public DataChannelLogParameter()
    {
        // The type is set in the constructor, so a payload from this class reports "data" in its
        // type field.
        type = "data";
    }

    private long fileRecvSize = 0; //수신 파일 크기

    public void setFileRecvSize(long fileRecvSize)
    {
        this.fileRecvSize = fileRecvSize;
    }

    public String getPayloadData()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"channelId\":\"").append(channelId).append("\",");
        sb.append("\"tokenId\":\"").append(tokenId).append("\",");
        sb.append("\"type\":\"").append(type).append("\",");
        sb.append("\"callType\":\"").append(callType).append("\",");
        sb.append("\"resultCode\":\"").append(resultCode).append("\",");
        // The size is the only unquoted value; without a setFileRecvSize call the object ends with
        // "fileRecvSize":0.
        sb.append("\"fileRecvSize\":").append(fileRecvSize);
        sb.append("}");
        return sb.toString();
    }
}

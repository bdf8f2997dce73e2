/*
 * Adds the connection details of a peer link to the shared log fields and turns all of them into a
 * flat JSON object string. The constructor fixes type to p2p. Callers fill in the rest through the
 * setters and then read getPayloadData, which emits the same ten keys in a fixed order.
 */
package com.weldano.playrtc.util.log;

public class P2PLogParameter extends LogParameter
{
    public P2PLogParameter()
    {
        type = "p2p";
    }
    
    private long connectTime = 0; //접속시간
    private String networkType = "wired"; //네트워크 종류
    private String candidate = "local"; //cadidate 종류
    private String audioYn = "Y"; //오디오 여부
    private String videoYn = "Y"; //비디오 여부

    public void setConnectTime(long connectTime)
    {
        this.connectTime = connectTime;
    }

    public void setNetworkType(String networkType)
    {
        this.networkType = networkType;
    }

    public void setCandidate(String candidate)
    {
        this.candidate = candidate;
    }

    public void setAudioYn(String audioYn)
    {
        this.audioYn = audioYn;
    }

    public void setVideoYn(String videoYn)
    {
        this.videoYn = videoYn;
    }
    
    /**
     * Built by hand: every value except connectTime is written between quotes exactly as stored,
     * so a null field becomes the text null. With all defaults the result is
     * {"channelId":"","tokenId":"","type":"p2p","callType":"caller","resultCode":"200","connectTime":0,"networkType":"wired","candidate":"local","audioYn":"Y","videoYn":"Y"}.
     */
    public String getPayloadData()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        
        sb.append("\"").append("channelId").append("\"");
        sb.append(":");
        sb.append("\"").append(channelId).append("\"");
        sb.append(",");
        
        sb.append("\"").append("tokenId").append("\"");
        sb.append(":");
        sb.append("\"").append(tokenId).append("\"");
        sb.append(",");
        
        sb.append("\"").append("type").append("\"");
        sb.append(":");
        sb.append("\"").append(type).append("\"");
        sb.append(",");
        
        sb.append("\"").append("callType").append("\"");
        sb.append(":");
        sb.append("\"").append(callType).append("\"");
        sb.append(",");
        
        sb.append("\"").append("resultCode").append("\"");
        sb.append(":");
        sb.append("\"").append(resultCode).append("\"");
        sb.append(",");
        
        sb.append("\"").append("connectTime").append("\"");
        sb.append(":");
        // Appended without quotes, so this field is a JSON number rather than a string.
        sb.append(connectTime);
        sb.append(",");
        
        sb.append("\"").append("networkType").append("\"");
        sb.append(":");
        sb.append("\"").append(networkType).append("\"");
        sb.append(",");
        
        sb.append("\"").append("candidate").append("\"");
        sb.append(":");
        sb.append("\"").append(candidate).append("\"");
        sb.append(",");
        
        sb.append("\"").append("audioYn").append("\"");
        sb.append(":");
        sb.append("\"").append(audioYn).append("\"");
        sb.append(",");
        
        // The last pair has no trailing comma, which keeps the object valid JSON.
        sb.append("\"").append("videoYn").append("\"");
        sb.append(":");
        sb.append("\"").append(videoYn).append("\"");
        
        sb.append("}");
        return sb.toString();
    }
}

/*
 * Holds the fields that monitoring payloads share: channel and token ids, a type that each
 * subclass sets, the call side and a result code. All are strings that callers change through the
 * setters.
 */
package com.weldano.playrtc.util.log;

public class LogParameter
{
    public LogParameter()
    {

    }
    
    public final static String CODE_SUCCESS = "200";
    public final static String CODE_FAIL_CHANNEL = "300";
    public final static String CODE_FAIL_P2P = "400";
    
    public final static String CODE_SUCCESS_DATA = "200";
    public final static String CODE_FAIL_DATA = "601";
    
    protected String channelId = "";
    protected String tokenId = "";
    protected String type = "";
    
    public final static String CODE_CALLTYPE_CALLER = "caller";
    public final static String CODE_CALLTYPE_CALLEE = "callee";
    /**
     * Starts as the caller value, so a payload reports caller unless setCallType changes it.
     */
    protected String callType = "caller";
    
    /**
     * Defaults to CODE_SUCCESS. The setters store any string as given, with no check against the
     * code constants above.
     */
    protected String resultCode = CODE_SUCCESS;
    

    public void setChannelId(String channelId)
    {
        this.channelId = channelId;
    }
    
    public void setTokenId(String tokenId)
    {
        this.tokenId = tokenId;
    }
    
    public void setCallType(String callType)
    {
        this.callType = callType;
    }
    
    public void setResultCode(String resultCode)
    {
        this.resultCode = resultCode;
    }
}

/*
 * Forwards monitoring strings to the service helper, which reports back through this object's
 * listener methods. s wraps the string in an item and hands setMonitorLog the item's text, the
 * item itself and this appender as the listener. Until a non-null helper is set, data is dropped.
 */
package com.weldano.playrtc.util.log.appender;

import com.weldano.playrtc.connector.servicehelper.PlayRTCServiceHelperAdapter;
import com.weldano.playrtc.connector.servicehelper.PlayRTCServiceHelperListener;
import com.weldano.playrtc.util.log.Logger;

import org.json.JSONObject;

public class HttpAppender implements PlayRTCServiceHelperListener
{
    private class QueItem
    {
        String bodyData = "";
    }
    
    private PlayRTCServiceHelperAdapter serviceHelper = null;
    
    public HttpAppender()
    {

    }
    
    /**
     * Null is ignored, so a helper set earlier stays in place.
     */
    public void setLogSetting(PlayRTCServiceHelperAdapter serviceHelper)
    {
        if (serviceHelper == null)
        {
            return;
        }
        this.serviceHelper = serviceHelper;
    }
    
    public void release()
    {
        
    }

    public void s(String data)
    {
        QueItem item = getDataBodyItem(data);
        sendLoggingData(item);
    }

    private void sendLoggingData(QueItem item)
    {
        if (serviceHelper == null)
        {
            return;
        }
        
        serviceHelper.setMonitorLog(item.bodyData, item, this);
    }
    
    private QueItem getDataBodyItem(String data)
    {
        QueItem item = new QueItem();
        item.bodyData = data;
        return item;
    }
    
    /**
     * Results go to the console and file through Logger.d rather than Logger.s, so a response
     * never triggers another upload.
     */
    @Override
    public void onServiceHelperResponse(int code, String statusMsg,
            Object returnParam, JSONObject oData)
    {
        Logger.d(Logger.CF, "HttpAppender", "code=" + code + " statusMsg=" + statusMsg + " sData=" + oData.toString());
    }

    @Override
    public void onServiceHelperFail(int code, String statusMsg,
            Object returnParam)
    {
        Logger.e(Logger.CF, "HttpAppender", "code=" + code + " statusMsg=" + statusMsg);
    }
}

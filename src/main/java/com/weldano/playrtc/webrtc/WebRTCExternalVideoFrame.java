package com.weldano.playrtc.webrtc;

import android.graphics.Bitmap;

import com.weldano.playrtc.util.PlayRTCCapturerDelegate;

import org.webrtc.VideoCapturerDelegate;

/*
* Class for External Frame
*/
public class WebRTCExternalVideoFrame implements VideoCapturerDelegate{


    private PlayRTCCapturerDelegate delegate = null;
    /**
     * A null delegate is accepted here; frame requests then get null.
     */
    public WebRTCExternalVideoFrame ( PlayRTCCapturerDelegate delegate )
    {
        this.delegate = delegate;
    }
    /*
    * SDK가 외부 영상 Frame을 요청할 때 delegate로부터 Bitmap을 받아 전달
    * @param (int) width Frame의 Width
    * @param (int) height Frame의 Height
    * @return 생성된 Frame Bitmap, delegate가 없으면 null
    */
    @Override
    public Bitmap generateExternalVideoFrame(int width, int height) {
        // Width and height pass straight through to the delegate; the returned Bitmap is handed
        // back as is.
        if( delegate != null ){
            return delegate.getScreenCapturer( width, height);
        }
        return null;
    }

}

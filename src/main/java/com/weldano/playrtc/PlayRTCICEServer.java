package com.weldano.playrtc;

import com.weldano.playrtc.webrtc.ICEServer;

/**
 * ICE TURN, STUN 서버 등록을 위한 클래스
 * ICE서버 정보를 config에 추가 시 리스트에 사용자가 추가한 ICE 서버만 활성화 합니다.
 */
public class PlayRTCICEServer extends ICEServer
{
  
}

package com.weldano.playrtc.util.network.websocket;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;

import java.io.IOException;
import java.net.URI;
import java.nio.channels.NotYetConnectedException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

/**
 * @class public class WebSocketChannelClient
 * @brief 웹 소켓을 구현한 Class
 */
public class WebSocketChannelClient {

    /**
     * @interface WebSocketListener
     * @ingroup WebSocketChannelClient
     * @brief WebSocket에 상태를 받을 Listener Interface
     */
    public interface WebSocketListener {
        void onConnect();
        void onMessage(String message);
        void onMessage(byte[] message);
        void onDisconnect(int code, String reason);
        void onError(int errCode, String errMsg);
    }


    /**
     * ERROR is declared but never assigned by this class; state moves only NEW, then CONNECTED,
     * then CLOSED.
     */
    public enum WebSocketConnectionState {NEW, CONNECTED, CLOSED, ERROR};

    /**
     * These codes are not produced by this class; its onError calls pass exception hash codes.
     */
    public final static int ERROR_OPEN_SOCKET = 40001;       ///< 웹 소켓 에러 : 접속
    public final static int ERROR_RECV_DATA = 40002;         ///< 웹 소켓 에러 : 데이터 읽기
    public final static int ERROR_SEND_DATA = 40003;         ///< 웹 소켓 에러 : 데이터 전송
    public final static int ERROR_CLOSE_SOCKET = 40004;      ///< 웹 소켓 에러 : 접속 종료

    private EXWebSocketClient wss;

    /** Signal 수신을 전달할 Interface */
    private WebSocketListener observer;

    private WebSocketConnectionState state;

    /**
     * @brief 생성자.
     * @param wsUrl
     * @param observer
     */
    public WebSocketChannelClient(URI wsUrl, WebSocketListener observer) {

        this.observer = observer;
        state = WebSocketConnectionState.NEW;

        // The TLS socket is created before connect(); if creating it throws, the exception is only
        // printed and the client keeps its default socket.
        wss = new EXWebSocketClient(wsUrl);
        try {
            wss.setSocket(getSSLSocketFactory().createSocket());
        } catch (KeyManagementException e2) {
            e2.printStackTrace();
        } catch (NoSuchAlgorithmException e2) {
            e2.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * @brief Listener를 등록한다.
     * @param observer
     */
    public void setListener(WebSocketListener observer) {
        this.observer = observer;
    }

    /**
     * @brief 등록된 Listener를 해제한다.
     */
    public void unregisterListener() {
        observer = null;
    }

    /**
     * @brief WebSocket의 접속 상태를 반환한다.
     * @return 웹소켓 상태
     */
    public boolean isConnected() {
        if(state == WebSocketConnectionState.CONNECTED) return true;
        else return false;
    }

    /**
     * @return 현재 WebSocket 연결 상태
     */
    public WebSocketConnectionState getState() {
        return this.state;
    }

    /**
     * @brief WebSocket의 서버 접속을 요청한다.
     */
    public void connect() {
        wss.connect();
    }

    /**
     * @brief WebSocket을 통해 데이터를 전송한다.
     * @param data 전송 데이터
     */
    public void send(String data) {
        wss.sendMessage(data);
    }

    /**
     * @brief WebSocket을 close한다.
     */
    public void disconnect() {
        // Calling disconnect more than once, or after the peer closed, is a no-op.
        if(wss.isClosed() || wss.isClosing()) return;
        // Goes through the client's disconnect, which sets closeCommand, so errors raised by this
        // requested close are not forwarded.
        wss.disconnect();
    }

    /**
     * @class private class EXWebSocketClient extends WebSocketClient
     * @brief WebSocketClient Lib를 이용하여 통신한다.
     * @see WebSocketClient
     */
    private class EXWebSocketClient extends WebSocketClient {

        private boolean closeCommand = false;

        /**
         * @brief 생성자.
         * @param serverURI
         */
        public EXWebSocketClient(URI serverURI) {
            super(serverURI);
        }

        /**
         * @brief 닫힌 Socket으로는 다시 접속할 수 없다.
         * @see WebSocketClient#connect()
         */
        @Override
        public void connect()
        {
            // Clearing the flag means errors raised during this connection attempt are forwarded
            // to the listener, because onError holds back only errors after a close request.
            closeCommand = false;
            
            // A client that has already closed is left as is; connecting it again is skipped
            // rather than attempted.
            if(!isClosed()) {
                super.connect();
            }
        }

        /**
         * @brief 데이터를 전송한다.
         * @param text
         * @see WebSocketClient#send(String)
         */
        public void sendMessage(String text) {
            // Sending on a closed or closing socket is silently dropped, so callers get no error
            // for it.
            if(isClosed() || isClosing()) return;

            try {
                super.send(text);
            } catch (NotYetConnectedException | WebsocketNotConnectedException error) {
                // The exception's hash code stands in for the error code here, so the value
                // differs between calls and does not match the ERROR_ constants.
                if(observer != null) observer.onError(error.hashCode(), error.getMessage());
            }
        }

        /**
         * @brief 서버에 disconnection을 요청한다.
         * @see WebSocketClient#close()
         */
        public void disconnect() {
            if(isClosed() || isClosing()) return;
            closeCommand = true;
            close();
        }

        /**
         * @brief 서버에 접속 성공 시 호출된다.
         * @param handshakedata
         */
        @Override
        public void onOpen(ServerHandshake handshakedata) {
            // state changes before the listener runs, so isConnected() already returns true inside
            // onConnect.
            state = WebSocketConnectionState.CONNECTED;
            if(observer != null) observer.onConnect();
        }

        /**
         * @brief 메시지를 받으면 호출된다.
         * @param message 수신 메시지
         */
        @Override
        public void onMessage(String message) {
            // Null text frames are not passed on.
            if(null != message && observer != null) observer.onMessage(message);
        }

        /**
         * @brief Socket이 닫히면 호출된다.
         * @param code
         * @param reason
         * @param remote
         */
        @Override
        public void onClose(int code, String reason, boolean remote) {
            // CLOSED is set on every close, whether the local side or the server started it.
            state = WebSocketConnectionState.CLOSED;
            if(observer != null) observer.onDisconnect(code,reason);
        }

        /**
         * @brief Socket에서 에러 발생시 호출된다. 종료 요청 이후의 에러는 전달하지 않는다.
         * @param ex
         */
        @Override
        public void onError(Exception ex) {

            // Errors are reported until disconnect() sets closeCommand; errors raised by the
            // requested close reach no listener.
            if(!closeCommand && observer != null) {
                observer.onError(ex.hashCode(), ex.getMessage());
            }
        }

    }

    static final HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    };

    private SSLSocketFactory getSSLSocketFactory() throws NoSuchAlgorithmException, KeyManagementException {
        // A null key manager, trust manager and random source make init use the platform defaults.
        SSLContext context = SSLContext.getInstance("TLS");
        // 시스템 기본 TrustManager로 서버 인증서를 검증한다.
        context.init(null, null, null);
        return context.getSocketFactory();
    }
}

package com.weldano.playrtc.config;

/**
 * 비디오 설정 class
 */
public abstract class PlayRTCVideoConfig {

	/**
	 * 비디오 카메라의 종류
	 *
	 */
	public enum CameraType {
		/** 전면 카메라 */
		Front,
		/** 후면 카메라 */
		Back
	}

	/**
	 * 비디오 설정 사용 유무
	 * 
	 * @param enable false면 해당 video는 사용하지 않는다.
	 */
	public abstract void setEnable(boolean enable);

	/**
	 * 비디오 카메라 설정
	 * 
	 * @param type 전면 또는 후면 카메라 설정
	 */
	public abstract void setCameraType(CameraType type);
	
	/**
	 * 비디오 프레임의 최대 사이즈 설정
	 * 
	 * @param width 프레임의 최대 가로 사이즈
	 * @param height 프레임의 최대 세로 사이즈
	 */
	public abstract void setMaxFrameSize(int width, int height);
	
	/**
	 * 비디오 프레임의 최소 사이즈 설정
	 * 
	 * @param width 프레임의 최소 가로 사이즈
	 * @param height 프레임의 최소 세로 사이즈
	 */
	public abstract void setMinFrameSize(int width, int height);
	
	/** 
	 * 비디오 프레임 최대 설정
	 * 
	 * @param fps 1초에 전송되는 최대 프레임수
	 */
	public abstract void setMaxFrameRate(int fps);
	
	/** 
	 * 비디오 프레임 최소 설정
	 * 
	 * @param fps 1초에 전송되는 최소 프레임수
	 */
	public abstract void setMinFrameRate(int fps);
}

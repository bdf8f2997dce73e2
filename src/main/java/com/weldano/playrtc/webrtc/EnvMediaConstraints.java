/*
 * Holds capture-size limits, frame-rate limits and audio-processing flags as text, starting at
 * 320x240 to 640x480 and 10 to 30 fps with every audio flag "true". Each setter replaces a default
 * with the text of its argument, and each getter returns the current text. Values are read back
 * only through the getters, so anything set before they are called is what the caller sees.
 */
package com.weldano.playrtc.webrtc;

public class EnvMediaConstraints {
	
	/**
	 * Sizes and rates are kept as decimal strings rather than numbers, so callers get text back
	 * directly; e.g. setVideoMaxFrame(1280, 720) makes the max getters return "1280" and "720".
	 */
	private String videoMinWidth	=	"320";							
	private String videoMinHeight	=	"240";							
	private String videoMaxWidth	=	"640";							
	private String videoMaxHeight	=	"480";							
	private String videoMinFrameRate=	"10";							
	private String videoMaxFrameRate=	"30";							
	
	/**
	 * Set through the boolean setters, these hold "true" or "false", since String.valueOf(false)
	 * yields "false".
	 */
	private String googEchoCancellation 		=	"true";		
	private String googEchoCancellation2 		=	"true";		
	private String googAutoGainControl  		=	"true";		
	private String googAutoGainControl2 		=	"true";		
	private String googNoiseSuppression 		=	"true";		
	private String googNoiseSuppression2		=	"true";		
	private String googHighpassFilter   		=	"true";		
	
	
	/** value Get **/
	
	public String getVideoMinFrameWidth(){
		return videoMinWidth;
	}
	
	public String getVideoMinFrameHeight(){
		return videoMinHeight;
	}
	
	public String getVideoMaxFrameWidth(){
		return videoMaxWidth;
	}
	
	public String getVideoMaxFrameHeight(){
		return videoMaxHeight;
	}
	
	public String getVideoMinFrameRate(){
		return videoMinFrameRate;
	}
	
	public String getVideoMaxFrameRate(){
		return videoMaxFrameRate;
	}
	
	public String getGoogEchoCancellation(){
		return googEchoCancellation;
	}
	
	public String getGoogEchoCancellation2(){
		return googEchoCancellation2;
	}
	
	public String getGoogAutoGainControl(){
		return googAutoGainControl;
	}
	
	public String getGoogAutoGainControl2(){
		return googAutoGainControl2;
	}
	
	public String getGoogNoiseSuppression(){
		return googNoiseSuppression;
	}
	
	public String getGoogNoiseSuppression2(){
		return googNoiseSuppression2;
	}
	
	public String getGoogHighpassFilter(){
		return googHighpassFilter;
	}
	
	/** value Set **/
	public void setVideoMinFrame(int width, int height){
		// Width and height are replaced together in one call; min and max are stored separately,
		// and nothing compares them.
		videoMinWidth = String.valueOf(width);
		videoMinHeight = String.valueOf(height);
	}
	
	public void setVideoMaxFrame(int width, int height){
		videoMaxWidth = String.valueOf(width);
		videoMaxHeight = String.valueOf(height);
	}
	
	public void setVideoMinFrameRate(int rate){
		// The rate is stored as written, so 15 becomes "15" and a negative int is kept as its text
		// too.
		videoMinFrameRate = String.valueOf(rate);
	}
	
	public void setVideoMaxFrameRate(int rate){
		videoMaxFrameRate = String.valueOf(rate);
	}
	
	public void setGoogEchoCancellation(boolean val){
		googEchoCancellation = String.valueOf(val);
	}
	
	public void setGoogEchoCancellation2(boolean val){
		googEchoCancellation2 = String.valueOf(val);
	}
	
	public void setGoogAutoGainControl(boolean val){
		googAutoGainControl = String.valueOf(val);
	}
	
	public void setGoogAutoGainControl2(boolean val){
		googAutoGainControl2 = String.valueOf(val);
	}
	
	public void setGoogNoiseSuppression(String val){
		// This setter takes text and stores it unchanged, while the other audio setters take a
		// boolean and convert it.
		googNoiseSuppression = val;
	}
	
	public void setGoogNoiseSuppression2(boolean val){
		googNoiseSuppression2 = String.valueOf(val);
	}
	
	public void setGoogHighpassFilter(boolean val){
		googHighpassFilter = String.valueOf(val);
	}
	
}

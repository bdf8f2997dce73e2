package com.weldano.playrtc.config;

/** 
 * class ConstraintSetting - 비디오 프레임 설정값<p>
 * 
 * 이 클래스는 비디오에 대한 width, height, frame rate, bitrate 등<p>
 * 비디오 음성 채널에 대한 제약 관련 변수를 설정한다.<p>
 * <p>
 * 해상도나 bitrate 값을 과도하게 설정할 경우 콘솔창에 에러 로그가 발생하게 되며, <p>
 * 데이터가 수신되지 않게 되오니 설정값에 주의 하시기 바랍니다.<p>
 *
 * @hide
 */
public class ConstraintSetting
{
  public enum PlayRTCFrame {
    P352x288Frame,    //CIF frame
    P640x480Frame,    //VGA frame
    P1280x720Frame    //HD frame
  }
  
  /**
   * Dimensions, rates and flags are stored as strings so they can go straight into media
   * constraints.
   */
  private String videoMaxWidth = "640";         // 비디오 최대 frame width
  private String videoMaxHeight = "480";        // 비디오 최대 frame height
  private String videoMinWidth = "640";         // 비디오 최소 frame width
  private String videoMinHeight = "480";        // 비디오 최소 frame height
  private String videoMinFrameRate = "15";      // 비디오 최소 frame rate
  private String videoMaxFrameRate = "30";      // 비디오 최대 frame rate
  private String videoBitrateKbps = "2500";     // 비디오 bit rate
  /**
   * This is 640/480 as a float, matching the default 640x480 frame.
   */
  private String videoMinAspectRatio = "1.3333334";
  private String videoMaxAspectRatio = "1.3333334";
  
  /* audio media stream 채널 설정 */
  private String googEchoCancellation = "true";     // echo cancellation 설정값 (재에코 제거)
  private String googAutoGainControl = "true";      // auto gain control 설정값 (자동 이득 조절)
  private String googNoiseSuppression = "true";    // 잡음 억제 설정값
  private String googHighpassFilter = "true";      // high pass filter 설정값
  
  public ConstraintSetting(){}

  public String getVideoMinAspectRatio(){   return videoMinAspectRatio;  }
  public String getVideoMaxAspectRatio(){   return videoMaxAspectRatio;  }
 
  public void setVideoFrame( PlayRTCFrame videoFrame ){
    // Each preset sets the minimum equal to the maximum, which pins the frame to one exact
    // resolution. The ratio is width/height: 352/288 is about 1.2222222.
    if(videoFrame == PlayRTCFrame.P352x288Frame){
      videoMaxWidth = "352";
      videoMaxHeight = "288";
      videoMinWidth = "352";
      videoMinHeight = "288";
      videoMinAspectRatio = "1.2222222";
      videoMaxAspectRatio = "1.2222222";
    }else if(videoFrame == PlayRTCFrame.P640x480Frame){
      videoMaxWidth = "640";
      videoMaxHeight = "480";
      videoMinWidth = "640";
      videoMinHeight = "480";
      videoMinAspectRatio = "1.3333334";
      videoMaxAspectRatio = "1.3333334";
    }else if(videoFrame == PlayRTCFrame.P1280x720Frame){
      videoMaxWidth = "1280";
      videoMaxHeight = "720";
      videoMinWidth = "1280";
      videoMinHeight = "720";
      videoMinAspectRatio = "1.7777778";
      videoMaxAspectRatio = "1.7777778";
    }else{
      videoMaxWidth = "640";
      videoMaxHeight = "480";
      videoMinWidth = "640";
      videoMinHeight = "480";
      videoMinAspectRatio = "1.3333334";
      videoMaxAspectRatio = "1.3333334";
    }
      
  }

  public void setVideoMaxFrame(int videoWidth, int videoHeight) {
    videoMaxWidth = "" + videoWidth;
    videoMaxHeight = "" + videoHeight;
    // Float division: 1280x720 gives "1.7777778". A height of 0 gives "Infinity" or "NaN" and does
    // not throw.
    videoMaxAspectRatio = "" + ((float)videoWidth/videoHeight);
  }
  
  public void setVideoMinFrame(int videoWidth, int videoHeight) {
    videoMinWidth = "" + videoWidth;
    videoMinHeight = "" + videoHeight;
    // This does not enforce min <= max. Callers must keep setVideoMinFrame and setVideoMaxFrame
    // consistent.
    videoMinAspectRatio = "" + ((float)videoWidth/videoHeight);
  }
  
  public String getVideoMaxFrameWidth(){
    return videoMaxWidth;
  }

  public String getVideoMaxFrameHeight(){
    return videoMaxHeight;
  }

  public String getVideoMinFrameWidth(){
    return videoMinWidth;
  }

  public String getVideoMinFrameHeight(){
    return videoMinHeight;
  }

  public String getVideoBitrateKbps() {
    return videoBitrateKbps;
  }

  public void setVideoBitrateKbps(int videoBitrateKbps) {
    // The value is in kbps and is not range checked. Overly high values can stop data from being
    // received.
    this.videoBitrateKbps = "" + videoBitrateKbps;
  }
  
  public String getVideoMinFrameRate() {
    return videoMinFrameRate;
  }

  public void setVideoMinFrameRate(int videoMinFrameRate) {
    this.videoMinFrameRate = "" + videoMinFrameRate;
  }

  public String getVideoMaxFrameRate() {
    return videoMaxFrameRate;
  }

  public void setVideoMaxFrameRate(int videoMaxFrameRate) {
    this.videoMaxFrameRate = "" + videoMaxFrameRate;
  }

  public String getGoogEchoCancellation() {
    return googEchoCancellation;
  }

  public void setGoogEchoCancellation(boolean googEchoCancellation) {
    this.googEchoCancellation = "" + googEchoCancellation;
  }

  public String getGoogAutoGainControl() {
    return googAutoGainControl;
  }

  public void setGoogAutoGainControl(boolean googAutoGainControl) {
    this.googAutoGainControl = "" + googAutoGainControl;
  }

  public String getGoogNoiseSuppression() {
    return googNoiseSuppression;
  }

  public void setGoogNoiseSuppression(boolean googNoiseSuppression) {
    this.googNoiseSuppression = "" + googNoiseSuppression;
  }

  public String getGoogHighpassFilter() {
    return googHighpassFilter;
  }

  public void setGoogHighpassFilter(boolean googHighpassFilter) {
    this.googHighpassFilter = "" + googHighpassFilter;
  }
  
}

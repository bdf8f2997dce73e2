package com.weldano.playrtc.config;

/**
 * video 사용 관리 class
 */
public class VideoSetting {
    /**
     * The two setters keep at most one camera enabled: enabling one disables the other, but
     * disabling one leaves the other unchanged, so both may be false.
     */
    private boolean frontCameraEnable = true;
    private boolean backCameraEnable = false;

    /**
     * 후면 카메라 사용 유무를 반환한다.
     */
    public boolean isBackCameraEnable() {
        return backCameraEnable;
    }
    /**
     * 후면 카메라 사용 유무를 설정한다.
     *
     * @param enable true면 후면 카메라를 사용하고 전면 카메라는 사용하지 않는다.
     */
    public void setBackCameraEnable(boolean enable) {
        backCameraEnable = enable;
        if (enable) {
            frontCameraEnable = false;
        }
    }

    /**
     * 전면 카메라 사용 유무를 반환한다.
     */
    public boolean isFrontCameraEnable() {
        return frontCameraEnable;
    }
    /**
     * 전면 카메라 사용 유무를 설정한다.
     * @param enable true면 전면 카메라를 사용하고 후면 카메라는 사용하지 않는다.
     */
    public void setFrontCameraEnable(boolean enable) {
        frontCameraEnable = enable;
        if (enable) {
            backCameraEnable = false;
        }
    }
}

package com.weldano.playrtc.util;

/**
 * 미디어 구성을 위한 최대/최소 값을 설정
 * 해상도, 프레임 속도에서 사용
 */
public final class PlayRTCRange<T extends Comparable<? super T>> {
    /** 최소 크기 */
    private final T minValue;
    /** 최대 크기 */
    private final T maxValue;

    /**
     * 크기 조절 오브젝트 생성
     *
     * @param lower 최소 크기
     * @param upper 최대 크기
     * @return 크기 조절 오브젝트
     */
    public static <T extends Comparable<? super T>> PlayRTCRange<T> create(T lower, T upper) {
        return new PlayRTCRange<>(lower, upper);
    }

    /**
     * 크기 조절 오브젝트 생성자
     */
    public PlayRTCRange(T minValue, T maxValue) {
        // Both bounds are null-checked before the compareTo below, so a null argument fails with a
        // NullPointerException naming the bound instead of an unlabeled one.
        this.minValue = checkNotNull(minValue, "lower must not be null");
        this.maxValue = checkNotNull(maxValue, "upper must not be null");
        // Equal bounds are accepted, so a single value such as [30, 30] is a valid range; only
        // lower above upper is rejected.
        if (minValue.compareTo(maxValue) > 0) {
            throw new IllegalArgumentException("lower must be less than or equal to upper");
        }
    }

    /**
     * 최소 값 조회
     *
     * @return 최소 값
     */
    public final T getMinValue() {
        return minValue;
    }

    /**
     * 최대 값 조회
     *
     * @return 최대 값
     */
    public final T getMaxValue() {
        return maxValue;
    }

    /**
     * 크기 정보를 문자열로 반환
     *
     * @return 크기 정보가 포매팅된 문자열
     */
    @Override
    public final String toString() {
        return String.format("[%s, %s]", minValue, maxValue);
    }

    /**
     * Returns the argument unchanged so the check can sit inside an assignment.
     */
    public static <T extends Object> T checkNotNull(T reference, Object errorMessage) {
        if (reference == null) {
            throw new NullPointerException(String.valueOf(errorMessage));
        } else {
            return reference;
        }
    }
}

package com.weldano.playrtc.util.android;

import android.os.Build;

public class Platform
{
	/**
	 * 현재 단말의 OS 빌드버전을 반환한다
	 * @return OS 빌드버전
	 */
	public static int getOsBuildVersion()
	{
		return Build.VERSION.SDK_INT;
	}
}

/*
 * Carries the Android Context for the SDK; it starts null and stays so until setContext is called.
 */
package com.weldano.playrtc.config;

import android.content.Context;

/**
 * class AndroidSetting - 안드로이드 Context 설정값
 *
 * @hide
 */
public class AndroidSetting
{
  private Context context = null;

  public AndroidSetting()
  {
  }

  public Context getContext() { return context; }
  public void setContext(Context context) { this.context = context; }
}

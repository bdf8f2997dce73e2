/*
 * Both strings are final and set only by the constructor, so a pair never changes once built.
 */
package com.weldano.playrtc.util.network;

/**
 * HTTP 헤더 및 파라미터의 이름/값 쌍
 */
public class NameValuePair
{
  private final String name;
  private final String value;

  public NameValuePair(String name, String value)
  {
    this.name = name;
    this.value = value;
  }

  public String getName() { return name; }
  public String getValue() { return value; }
}

package com.weldano.playrtc;

/**
 * 패킷 손실률(fraction lost) 구간별 등급
 * A band of the rating table: values from min to max (inclusive) get the level.
 */
public class FractionLost
{
  /**
   * Nothing here checks that min does not exceed max; bands are stored as given.
   */
  private int level;
  private float min;
  private float max;

  public FractionLost(int level, float min, float max)
  {
    this.level = level;
    this.min = min;
    this.max = max;
  }

  public int getLevel() { return level; }
  public float getMin() { return min; }
  public float getMax() { return max; }
}

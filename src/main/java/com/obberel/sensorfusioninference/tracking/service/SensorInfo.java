/*
 * Holds a sensor's name and type code, plus an aggregator that setAggregator attaches later. Until
 * then getAggregator returns null.
 */
package com.obberel.sensorfusioninference.tracking.service;

public class SensorInfo {
  private String mName;
  private int mType;
  private SensorEventAggregator mAggregator;

  public SensorInfo(String name, int type) {
    this.mName = name;
    this.mType = type;
  }

  public String getName() {
    return mName;
  }

  public int getType() {
    return mType;
  }

  public SensorEventAggregator getAggregator() {
    return mAggregator;
  }

  public void setAggregator(SensorEventAggregator aggregator) {
    this.mAggregator = aggregator;
  }
}

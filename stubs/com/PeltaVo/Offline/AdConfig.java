// Stand-in for the ad service's configuration: the placements the app asks for.
package com.PeltaVo.Offline;

public class AdConfig {

  public enum AdPlacement {
    CONTENT
  }
}

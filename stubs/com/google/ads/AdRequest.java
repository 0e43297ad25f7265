/*
 * Stand-in for the ad service's request (not the real SDK): it only keeps the test devices that the
 * record screen names, so the app builds and runs without the ad service.
 */
package com.google.ads;

import java.util.HashSet;
import java.util.Set;

public class AdRequest {
  public static final String TEST_EMULATOR = "TEST_EMULATOR";

  private final Set<String> testDevices = new HashSet<String>();

  public void addTestDevice(String device) {
    testDevices.add(device);
  }
}

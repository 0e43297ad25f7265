/*
 * Stand-in for the ad service's banner sizes (not the real SDK): only the banner the record screen
 * asks for.
 */
package com.google.ads;

public class AdSize {
  public static final AdSize BANNER = new AdSize();
}

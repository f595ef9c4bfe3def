/*
 * Integer constants naming view ids in this package's resources; code refers to them by field
 * name.
 */
package com.renvavo.wirevpn;

final class id {

  public static int internalProgress = 2131429514;

  public static int internalSpinner = 2131429515;

  public static int shimmer_rtx = 2131429516;

  public static int spinnerArrow = 2131429517;

  public static int spinnerContainer = 2131429520;

  public static int txt = 2131429518;

  private id() {
  }
}

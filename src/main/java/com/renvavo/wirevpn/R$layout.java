/*
 * Integer constants naming layout resources, one field per layout, used by field name.
 */
package com.renvavo.wirevpn;

final class layout {

  public static int rtx_spinner_dropdown_item = 2131623937;

  public static int rtx_spinner_item = 2131623942;

  public static int view_rtx_spinner = 2131623943;

  private layout() {
  }

}

/*
 * Groups three generated resource ids by type in nested classes named like R's, so other code
 * reads them through these static fields.
 */
package com.evrivel.mobile.eossdk;

public final class ResourceIds {
  public static final class xml {
    public static int eossdk_backup_rules = R.xml.eossdk_backup_rules;
  }

  public static final class color {
    public static int eos_customTabToolbarColor = R.color.eos_customTabToolbarColor;
  }

  public static final class string {
    public static int eos_login_protocol_scheme = R.string.eos_login_protocol_scheme;
  }
}

/*
 * Result codes that LaunchURL and PrewarmURL return to their caller, each constant carrying a
 * fixed integer.
 */
package com.evrivel.mobile.eossdk;

enum LaunchUrlResult {
  SUCCESS(0),
  INVALID_URL(1),
  RESOLVE_ACTIVITY_EXCEPTION(2),
  ACTIVITY_NOT_FOUND_EXCEPTION(3),
  CUSTOM_TAB_EXCEPTION(4),
  PREWARM_EXCEPTION(5),
  GENERIC_EXCEPTION(6);

  private final int value;

  private LaunchUrlResult(int id) {
    this.value = id;
  }

  public int Value() {
    return value;
  }
}

/*
 * Package-private; SignInTest resets EOSSDK.loginState to NONE before each case.
 */
package com.evrivel.mobile.eossdk;

/**
 * Progress of one sign-in started by LaunchURL; see EOSSDK.loginState.
 */
enum LoginState {
  NONE,
  IN_PROGRESS,
  COMPLETED,
  CANCELED
}

/*
 * The two claim states a supply account can be in.
 */
package com.allevex.widget;

public enum ClaimStatus {
  AVAILABLE,
  IN_PROGRESS
}

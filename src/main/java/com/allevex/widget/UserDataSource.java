/*
 * Keeps the signed-in user and each supply account's claim status as strings in the private
 * "user_data" preferences file. Statuses are stored by enum name under "claim_status_" plus the
 * account id, so the widget and the claim service share this state.
 */
package com.allevex.widget;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserDataSource {
  private static final String CLAIM_STATUS_KEY_PREFIX = "claim_status_";

  public static User requireCurrentUser(Context context) {
    final String userJson = preferences(context).getString("current_user", null);
    if (userJson == null) {
      // Callers in the widget catch this to show no buttons.
      throw new IllegalStateException("No user is signed in");
    }
    try {
      return new User(new JSONObject(userJson));
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }

  public static ClaimStatus getSupplyAccountClaimStatus(Context context, String supplyAccountId) {
    // A missing key reads as AVAILABLE; a stored string that is not an enum name makes valueOf
    // throw.
    return ClaimStatus.valueOf(preferences(context)
        .getString(CLAIM_STATUS_KEY_PREFIX + supplyAccountId, ClaimStatus.AVAILABLE.name()));
  }

  public static void setSupplyAccountClaimStatus(
      Context context, String supplyAccountId, ClaimStatus status) {
    preferences(context).edit().putString(CLAIM_STATUS_KEY_PREFIX + supplyAccountId, status.name())
        .apply();
  }

  private static SharedPreferences preferences(Context context) {
    return context.getSharedPreferences("user_data", Context.MODE_PRIVATE);
  }
}

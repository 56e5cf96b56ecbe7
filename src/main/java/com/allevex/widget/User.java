package com.allevex.widget;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class User {
  public final String accessToken;
  public final String email;
  /** Each supply account as an object with its "id" and "clientNumber". */
  public final JSONArray supplyAccounts;

  User(JSONObject json) throws JSONException {
    accessToken = json.getString("accessToken");
    email = json.getString("email");
    supplyAccounts = json.getJSONArray("supplyAccounts");
  }
}

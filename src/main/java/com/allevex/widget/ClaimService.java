/*
 * Submits a claim form for a supply account from a background job and reports the outcome to the
 * user. enqueueClaim packs the account id and client number into an Intent, onHandleWork reads
 * them back and loads the current user, and generateClaim POSTs a JSON form whose response names a
 * URL that pollClaimJob then GETs until it stops answering 202. However the claim ends, the
 * account's claim status is set to AVAILABLE, the widgets reload, and a success or error toast is
 * posted. Every request goes through the one OkHttp client set in onCreate, with headers from
 * createBaseWidergyRequestBuilder.
 */
package com.allevex.widget;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.JobIntentService;

import com.allevex.R;
import com.facebook.react.modules.network.OkHttpClientProvider;

import java.util.Objects;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public final class ClaimService extends JobIntentService {
  /**
   * JobIntentService expects one fixed job id for all work enqueued for this class, so every claim
   * reuses this value.
   */
  private static final int CLAIM_JOB_ID = 94742588;
  private static final String ACCOUNT_ID_EXTRA = "account_id";
  private static final String ACCOUNT_CLIENT_NUMBER_EXTRA = "account_client_number";

  private static final String CLAIM_URL_FORMAT =
      "https://utilitygo-api.example/accounts/%s/form_responses";
  private static final String HEADER_CHANNEL = "mobile_android";
  private static final String HEADER_STRICT_TRANSPORT_POLICY =
      "max-age=31536000; includeSubDomains";
  private static final String HEADER_REFERRER_POLICY = "strict-origin-when-cross-origin";
  private static final String HEADER_XSS_PROTECTION = "1";
  private static final int HTTP_CODE_ACCEPTED = 202;
  private static final int CLAIM_BODY_FORM_ID = 18;

  private OkHttpClient httpClient;

  /**
   * The extra keys written here must match the ones onHandleWork reads, or the job ends early.
   */
  public static void enqueueClaim(Context context, String accountId, String accountClientNumber) {
    enqueueWork(
        context,
        ClaimService.class,
        CLAIM_JOB_ID,
        new Intent(context, ClaimService.class)
            .putExtra(ACCOUNT_ID_EXTRA, accountId)
            .putExtra(ACCOUNT_CLIENT_NUMBER_EXTRA, accountClientNumber));
  }

  @Override
  public void onCreate() {
    // onCreate runs before onHandleWork, so httpClient is set before any request is built.
    super.onCreate();

    // Reuse React Native's shared OkHttp client
    httpClient = OkHttpClientProvider.getOkHttpClient();
  }

  @Override
  protected void onHandleWork(final Intent intent) {
    String supplyAccountClientNumber = intent.getStringExtra(ACCOUNT_CLIENT_NUMBER_EXTRA);
    final String supplyAccountId = intent.getStringExtra(ACCOUNT_ID_EXTRA);
    // With a missing extra the job just logs and returns: no status update, widget reload or toast
    // happens.
    if (supplyAccountClientNumber == null || supplyAccountId == null) {
      Log.e(ClaimService.class.getSimpleName(), "Started work without necessary params," +
          " finishing");
      return;
    }

    final User user = UserDataSource.requireCurrentUser(getApplicationContext());
    generateClaim(user, supplyAccountId, supplyAccountClientNumber);
  }

  private void generateClaim(
      final User user, final String supplyAccountId, String supplyAccountClientNumber) {
    // This call sits outside the try below, so an IllegalArgumentException from createClaimBody
    // escapes the job instead of ending as a failed claim.
    final Request request =
        createClaimRequest(
            user.accessToken, supplyAccountId, supplyAccountClientNumber, user.email);
    // Any exception here, including a null body, invalid JSON or a missing "url" key, falls to the
    // catch and ends as a failed claim; the try-with-resources closes the response either way.
    try (Response response = httpClient.newCall(request).execute()) {
      if (!response.isSuccessful()) {
        finishClaimUnsuccessfully(supplyAccountId);
        return;
      }
      final String responseBody = Objects.requireNonNull(response.body()).string();
      JSONObject responseJson = new JSONObject(responseBody);
      final String url = responseJson.getString("url");
      pollClaimJob(user.accessToken, url, supplyAccountId);
    } catch (Exception e) {
      finishClaimUnsuccessfully(supplyAccountId);
    }
  }

  private void finishClaimUnsuccessfully(String supplyAccountId) {
    updateClaimStatusForAccount(supplyAccountId);
    showToast(R.string.widget_claim_error);
  }

  private void finishClaimSuccessfully(String supplyAccountId) {
    updateClaimStatusForAccount(supplyAccountId);
    showToast(R.string.widget_claim_success);
  }

  /**
   * onHandleWork runs on a worker thread, so the toast is posted to the main looper, which Toast
   * needs.
   */
  private void showToast(final int id) {
    new Handler(Looper.getMainLooper())
        .post(
            new Runnable() {
              @Override
              public void run() {
                Toast.makeText(ClaimService.this, id, Toast.LENGTH_SHORT).show();
              }
            });
  }

  private void pollClaimJob(String accessToken, String url, final String supplyAccountId) {
    // A 202 reply loops straight into another GET; any other 2xx ends in success, and a non-2xx
    // reply or an exception ends in failure. For replies 202, 202, 200 three requests are sent,
    // then the success toast shows.
    while (true) {
      try (Response response =
          httpClient.newCall(createPollingRequest(accessToken, url)).execute()) {
        if (!response.isSuccessful()) {
          finishClaimUnsuccessfully(supplyAccountId);
          return;
        }
        if (response.code() == HTTP_CODE_ACCEPTED) {
          continue;
        }
        finishClaimSuccessfully(supplyAccountId);
      } catch (Exception e) {
        finishClaimUnsuccessfully(supplyAccountId);
      }
      // Reached after success or the catch; continue skips it, so only 202 repeats the loop.
      return;
    }
  }

  /**
   * Both outcomes set the same AVAILABLE status, so the widget can start another claim.
   */
  private void updateClaimStatusForAccount(String supplyAccountId) {
    UserDataSource.setSupplyAccountClaimStatus(
        getApplicationContext(), supplyAccountId, ClaimStatus.AVAILABLE);
    ClaimWidgetProvider.reloadWidgets(getApplicationContext());
  }

  /**
   * The access token goes into Authorization as given, with no scheme prefix added.
   */
  private Request.Builder createBaseWidergyRequestBuilder(String url, String accessToken) {
    return new Request.Builder()
        .addHeader("Utility-ID", "13")
        .addHeader("Channel", HEADER_CHANNEL)
        .addHeader("Strict-Transport-Security", HEADER_STRICT_TRANSPORT_POLICY)
        .addHeader("Referrer-Policy", HEADER_REFERRER_POLICY)
        .addHeader("X-XSS-Protection", HEADER_XSS_PROTECTION)
        .addHeader("Authorization", accessToken)
        .url(url);
  }

  private Request createClaimRequest(
      String accessToken, String supplyAccountId, String supplyAccountClientNumber, String email) {
    final JSONObject claimBody = createClaimBody(supplyAccountClientNumber, email);
    // The account id fills the path's %s, so id "abc" posts to .../accounts/abc/form_responses.
    return createBaseWidergyRequestBuilder(
            String.format(CLAIM_URL_FORMAT, supplyAccountId), accessToken)
        .post(RequestBody.create(MediaType.get("application/json"), claimBody.toString()))
        .build();
  }

  private Request createPollingRequest(String accessToken, String url) {
    return createBaseWidergyRequestBuilder(url, accessToken).get().build();
  }

  /**
   * Builds {"form_id":18,"input_values":{"Suministro":clientNumber,"Email":email}}, turning a
   * JSONException into an unchecked IllegalArgumentException.
   */
  private JSONObject createClaimBody(String clientNumber, String email) {
    try {
      final JSONObject claimBody = new JSONObject();
      final JSONObject inputValues = new JSONObject();
      inputValues.put("Suministro", clientNumber).put("Email", email);
      claimBody.put("form_id", CLAIM_BODY_FORM_ID).put("input_values", inputValues);
      return claimBody;
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
  }
}

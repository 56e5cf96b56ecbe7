/*
 * Robolectric tests of the claim flow from widget tap to finished claim, with the app's HTTP
 * client routed to a MockWebServer. The first test taps a real widget button, checks the redraw
 * and the scheduled job, then runs ClaimService against three scripted replies and checks the
 * request, the success toast and the re-enabled button. The second runs the service without a
 * client number, then with three failing replies, each of which must end with the error toast and
 * the account available again.
 */
package com.allevex.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.allevex.R;
import com.facebook.react.modules.network.OkHttpClientProvider;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ClaimTest {
  private static final String JOB_REPLY = "{url:'https://jobs.example/1'}";
  private static MockWebServer server;

  static {
    // The app's shared client calls the test server.
    OkHttpClientProvider.setOkHttpClientFactory(() -> new OkHttpClient.Builder()
        .addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
            .url(server.url(chain.request().url().encodedPath())).build()))
        .build());
  }

  private final Context context = RuntimeEnvironment.getApplication();

  @Before
  public void saveUser() {
    server = new MockWebServer();
    // commit writes synchronously so the user exists before the test starts: accounts 7 and 8 with
    // client numbers 111 and 222, in a lenient JSON form that org.json accepts.
    context.getSharedPreferences("user_data", 0).edit().putString("current_user",
        "{accessToken:'token',email:'a@b.c',supplyAccounts:[{id:'7',clientNumber:'111'},"
            + "{id:'8',clientNumber:'222'}]}").commit();
  }

  @Test
  public void aTapClaimsTheAccountThroughTheJobAndTheWidgetOffersItAgain() throws Exception {
    ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
    int widgetId = widgets.createWidget(ClaimWidgetProvider.class, R.layout.claim_widget);
    ViewGroup buttons = (ViewGroup) widgets.getViewFor(widgetId);
    assertEquals("Claim 111", ((TextView) buttons.getChildAt(0)).getText().toString());

    // Idling the main looper delivers the click broadcast to onReceive; the count stays 2 because
    // createViews clears the old buttons before adding new ones.
    buttons.getChildAt(0).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(2, buttons.getChildCount());
    assertFalse(buttons.getChildAt(0).isEnabled());
    assertTrue(buttons.getChildAt(1).isEnabled());
    // A pending job shows that the tap went on to enqueue the claim.
    assertEquals(
        94742588, context.getSystemService(JobScheduler.class).getAllPendingJobs().get(0).getId());

    claim(new MockResponse().setBody(JOB_REPLY),
        new MockResponse().setResponseCode(202).setBody("{}"), new MockResponse());
    RecordedRequest post = server.takeRequest();
    assertEquals("POST /accounts/7/form_responses HTTP/1.1", post.getRequestLine());
    assertEquals("token", post.getHeader("Authorization"));
    assertEquals("{\"form_id\":18,\"input_values\":{\"Suministro\":\"111\",\"Email\":\"a@b.c\"}}",
        post.getBody().readUtf8());
    // The third request having sequence number 2 confirms the three replies were consumed in
    // order.
    assertEquals(3, server.getRequestCount());
    server.takeRequest();
    assertEquals(2, server.takeRequest().getSequenceNumber());
    assertClaimEnded(R.string.widget_claim_success);
    // The enabled button shows the widget was redrawn after the claim ended.
    assertTrue(buttons.getChildAt(0).isEnabled());
  }

  @Test
  public void workWithoutExtrasSendsNothingAndFailuresShowTheError() {
    // Without a client number the service sends no request and shows no toast.
    handleWork(new Intent().putExtra("account_id", "7"));
    assertEquals(0, server.getRequestCount());
    assertEquals(0, ShadowToast.shownToastCount());

    claim(new MockResponse().setResponseCode(500));
    assertClaimEnded(R.string.widget_claim_error);
    // A successful reply that lacks the job URL counts as a failure, as does a 404 on the second
    // request.
    claim(new MockResponse().setBody("{}"));
    assertClaimEnded(R.string.widget_claim_error);
    claim(new MockResponse().setBody(JOB_REPLY), new MockResponse().setResponseCode(404));
    assertClaimEnded(R.string.widget_claim_error);
  }

  private void claim(MockResponse... responses) {
    // Starting at IN_PROGRESS lets assertClaimEnded prove the service reset the status, and
    // clearing toasts makes the latest toast this run's.
    UserDataSource.setSupplyAccountClaimStatus(context, "7", ClaimStatus.IN_PROGRESS);
    ShadowToast.reset();
    for (MockResponse response : responses) {
      server.enqueue(response);
    }
    handleWork(new Intent().putExtra("account_id", "7").putExtra("account_client_number", "111"));
  }

  private void handleWork(Intent intent) {
    // Calls onHandleWork directly on the test thread, skipping JobScheduler, then idles the main
    // looper so toasts posted there appear.
    Robolectric.buildService(ClaimService.class).create().get().onHandleWork(intent);
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void assertClaimEnded(int toastId) {
    assertEquals(context.getString(toastId), ShadowToast.getTextOfLatestToast());
    assertEquals(ClaimStatus.AVAILABLE, UserDataSource.getSupplyAccountClaimStatus(context, "7"));
  }
}

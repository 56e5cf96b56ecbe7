/*
 * Puts one claim button per supply account of the signed-in user into every placed instance of
 * this home-screen widget, and turns a tap into a claim. createViews builds the whole view tree
 * from UserDataSource, and both onUpdate and reloadWidgets push that tree to the widgets. A tap
 * sends the ACTION_CLAIM broadcast back to this provider. onReceive then marks the account
 * IN_PROGRESS, redraws so that account's button is disabled, and only after that hands the account
 * id and client number to ClaimService.
 */
package com.allevex.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.allevex.R;

import org.json.JSONArray;
import org.json.JSONException;

public final class ClaimWidgetProvider extends AppWidgetProvider {
  /**
   * Action of the broadcast each button sends; onReceive acts on no other action beyond what the
   * base class does.
   */
  private static final String ACTION_CLAIM = "com.allevex.widget.CLAIM";

  /**
   * Redraws every placed instance of this widget from the current stored state, used after a claim
   * status changes.
   */
  public static void reloadWidgets(Context context) {
    final AppWidgetManager manager = AppWidgetManager.getInstance(context);
    manager.updateAppWidget(
        manager.getAppWidgetIds(new ComponentName(context, ClaimWidgetProvider.class)),
        createViews(context));
  }

  @Override
  public void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
    manager.updateAppWidget(appWidgetIds, createViews(context));
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // The base class still dispatches the standard widget broadcasts, such as updates, before the
    // claim action is checked.
    super.onReceive(context, intent);
    if (ACTION_CLAIM.equals(intent.getAction())) {
      final String supplyAccountId = intent.getStringExtra("account_id");
      // The status is written before the reload so createViews reads IN_PROGRESS and disables the
      // button, which blocks a second tap while the claim runs.
      UserDataSource.setSupplyAccountClaimStatus(context, supplyAccountId, ClaimStatus.IN_PROGRESS);
      reloadWidgets(context);
      ClaimService.enqueueClaim(
          context, supplyAccountId, intent.getStringExtra("account_client_number"));
    }
  }

  private static RemoteViews createViews(Context context) {
    final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.claim_widget);
    // A launcher reapplies these onto its views, so the old buttons go first.
    views.removeAllViews(R.id.claim_buttons);
    try {
      // requireCurrentUser throws IllegalStateException when nobody is signed in; a malformed
      // account entry throws JSONException, which ends the loop but keeps the buttons already
      // added.
      final JSONArray accounts = UserDataSource.requireCurrentUser(context).supplyAccounts;
      for (int i = 0; i < accounts.length(); i++) {
        final String id = accounts.getJSONObject(i).getString("id");
        final String clientNumber = accounts.getJSONObject(i).getString("clientNumber");
        final RemoteViews button = new RemoteViews(context.getPackageName(), R.layout.claim_button);
        button.setTextViewText(
            R.id.claim_button, context.getString(R.string.widget_claim_button, clientNumber));
        // An account with no stored status reads as AVAILABLE, so its button starts enabled.
        button.setBoolean(R.id.claim_button, "setEnabled",
            UserDataSource.getSupplyAccountClaimStatus(context, id) == ClaimStatus.AVAILABLE);
        final Intent claim = new Intent(context, ClaimWidgetProvider.class).setAction(ACTION_CLAIM)
            .putExtra("account_id", id)
            .putExtra("account_client_number", clientNumber);
        // Request code i keeps each button's PendingIntent distinct; with equal codes the intents
        // would match, since extras are not compared, and FLAG_UPDATE_CURRENT would make every
        // button claim the last account.
        button.setOnClickPendingIntent(R.id.claim_button, PendingIntent.getBroadcast(
            context, i, claim, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        views.addView(R.id.claim_buttons, button);
      }
    } catch (IllegalStateException | JSONException e) {
      // With no signed-in user, the widget shows no button.
    }
    return views;
  }
}

package com.selretix.desktopwidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

/**
 * The launcher's entry for the large widget: every update is rendered by XLWidgetUpdater.
 */
public final class XLWidgetLargeProvider extends AppWidgetProvider {
  @Override
  public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
    XLWidgetUpdater.updateLarge(context, manager, ids);
  }
}

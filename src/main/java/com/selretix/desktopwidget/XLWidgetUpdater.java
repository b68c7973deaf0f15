/*
 * Builds the home-screen widget views from the JSON snapshot and layout key read from
 * XLWidgetStorage, and pushes them to every placed small and large widget. updateAll looks up the
 * widget ids for each provider and hands them to updateSmall or updateLarge, which choose a
 * builder by layout key. The large builder branches into overview, calendar, stats or grid views.
 * Each render either clears the stored error text or records it and shows a minimal fallback view.
 * Taps open the app's launch activity with a deep-link path, an avatar download can trigger a
 * later full re-render, and previewViews builds the same views without tap actions.
 */
package com.selretix.desktopwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static members; its inputs are the Context, the stored JSON and the layout key.
 */
final class XLWidgetUpdater {
  /**
   * Private so the class is never instantiated.
   */
  private XLWidgetUpdater() {
  }

  /**
   * Small widgets are refreshed before large ones, and each size reads the stored data again.
   */
  static void updateAll(Context context) {
    AppWidgetManager manager = AppWidgetManager.getInstance(context);
    update(context, manager, new ComponentName(context, XLWidgetSmallProvider.class), true);
    update(context, manager, new ComponentName(context, XLWidgetLargeProvider.class), false);
  }

  /**
   * The data and layout are read once and shared by all ids in the batch. Each id is rendered
   * inside its own try, so a failing widget gets the fallback view while the others still render.
   * The stored error is overwritten for each id, so the value left at the end reflects only the
   * last id.
   */
  static void updateSmall(Context context, AppWidgetManager manager, int[] ids) {
    JSONObject data = XLWidgetStorage.data(context);
    String layout = XLWidgetStorage.layout(context);
    for (int id : ids) {
      try {
        manager.updateAppWidget(id, smallViews(context, data, layout, true));
        // An empty string marks the last render as successful and replaces any earlier error text.
        XLWidgetStorage.saveError(context, "");
      } catch (Throwable error) {
        // The saved text starts with the size and layout key, e.g. "small[small_dark] " followed
        // by the stack trace, so the stored error shows which builder failed.
        XLWidgetStorage.saveError(context, "small[" + layout + "] "
            + Log.getStackTraceString(error));
        manager.updateAppWidget(id, safeViews(context, error));
      }
    }
  }

  /**
   * Follows the same flow as updateSmall, but uses largeViews and a "large[...]" prefix.
   */
  static void updateLarge(Context context, AppWidgetManager manager, int[] ids) {
    JSONObject data = XLWidgetStorage.data(context);
    String layout = XLWidgetStorage.layout(context);
    for (int id : ids) {
      try {
        manager.updateAppWidget(id, largeViews(context, data, layout, true));
        XLWidgetStorage.saveError(context, "");
      } catch (Throwable error) {
        XLWidgetStorage.saveError(context, "large[" + layout + "] "
            + Log.getStackTraceString(error));
        manager.updateAppWidget(id, safeViews(context, error));
      }
    }
  }

  /**
   * Builds the view shown when a builder throws: one text view holding a fixed prefix and a short
   * reason.
   */
  private static RemoteViews safeViews(Context context, Throwable error) {
    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.xl_widget_safe);
    // String.valueOf turns a null message into the text "null". The class-name fallback below is
    // therefore used only when the message is empty or error itself is null.
    String message = error == null ? "" : String.valueOf(error.getMessage());
    // Caps the reason at 60 characters so a long exception message fits the text view.
    if (message.length() > 60) {
      message = message.substring(0, 60);
    }
    views.setTextViewText(R.id.widget_safe_text, "渲染异常："
        + (message.length() > 0 ? message : (error == null ? "" : error.getClass().getSimpleName())));
    return views;
  }

  /**
   * Renders without tap actions. Keys starting with "small" use the small builder; every other
   * key, including null, uses the large builder.
   */
  static RemoteViews previewViews(Context context, JSONObject data, String layout) {
    if (layout != null && layout.startsWith("small")) {
      return smallViews(context, data, layout, false);
    }
    return largeViews(context, data, layout, false);
  }

  /**
   * getAppWidgetIds returns the placed instances of this provider only; when none are placed, the
   * loops in updateSmall and updateLarge do nothing.
   */
  private static void update(Context context, AppWidgetManager manager, ComponentName component, boolean small) {
    int[] ids = manager.getAppWidgetIds(component);
    if (small) {
      updateSmall(context, manager, ids);
    } else {
      updateLarge(context, manager, ids);
    }
  }

  /**
   * Missing sections fall back to zero counts and a "0.00" balance, so a null data object still
   * renders a complete widget.
   */
  private static RemoteViews smallViews(Context context, JSONObject data, String layout, boolean withClick) {
    RemoteViews views = new RemoteViews(context.getPackageName(), smallLayoutRes(layout));
    JSONObject wallet = data == null ? null : data.optJSONObject("wallet");
    JSONObject notice = data == null ? null : data.optJSONObject("notifications");
    JSONObject checkin = data == null ? null : data.optJSONObject("checkin");

    String money = wallet == null ? "0.00" : wallet.optString("available_balance", "0.00");
    int unread = notice == null ? 0 : notice.optInt("total_unread", 0);
    int streak = checkin == null ? 0 : checkin.optInt("current_streak", 0);
    // Only an integer value of exactly 1 counts as signed; any other value or a missing key reads
    // as not signed.
    boolean signed = checkin != null && checkin.optInt("signed_today", 0) == 1;

    // These branches must match smallLayoutRes, because the same view ids are written into
    // whichever layout it inflated. Unknown keys get the compact texts.
    if ("small_checkin".equals(layout)) {
      views.setTextViewText(R.id.widget_main, streak + "天");
      views.setTextViewText(R.id.widget_sub, signed ? "今日已签到" : "连续签到");
    } else if ("small_dark".equals(layout)) {
      views.setTextViewText(R.id.widget_main, "¥" + money);
      views.setTextViewText(R.id.widget_sub, "卡密 · 应用");
    } else {
      views.setTextViewText(R.id.widget_main, "¥" + money);
      views.setTextViewText(R.id.widget_sub, "消息 " + unread + " · 连续 " + streak + "天");
    }
    // Preview renders skip this step, so no PendingIntent is created outside a real widget update.
    if (withClick) {
      views.setOnClickPendingIntent(R.id.widget_root, launchIntent(context, "/pages/discover/discover"));
    }
    return views;
  }

  /**
   * Dispatches on an exact key match; unknown or null keys fall through to the overview layout.
   */
  private static RemoteViews largeViews(Context context, JSONObject data, String layout, boolean withClick) {
    if ("large_calendar".equals(layout)) {
      return calendarViews(context, data, withClick);
    }
    if ("large_stats".equals(layout)) {
      return statsViews(context, data, withClick);
    }
    if ("large_grid".equals(layout)) {
      return gridViews(context, withClick);
    }
    return overviewViews(context, data, withClick);
  }

  private static RemoteViews overviewViews(Context context, JSONObject data, boolean withClick) {
    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.xl_widget_large_overview);
    JSONObject user = data == null ? null : data.optJSONObject("user");
    JSONObject wallet = data == null ? null : data.optJSONObject("wallet");
    JSONObject checkin = data == null ? null : data.optJSONObject("checkin");
    JSONObject notice = data == null ? null : data.optJSONObject("notifications");
    JSONObject stats = data == null ? null : data.optJSONObject("stats");

    // With no user object, both name and role show "未登录". With a user that lacks power_name, the
    // role shows the default account label instead.
    String name = user == null ? "未登录" : user.optString("name", "未登录");
    String power = user == null ? "未登录" : user.optString("power_name", "普通账户");
    String money = wallet == null ? "0.00" : wallet.optString("available_balance", "0.00");
    int streak = checkin == null ? 0 : checkin.optInt("current_streak", 0);
    int unread = notice == null ? 0 : notice.optInt("total_unread", 0);
    int kami = stats == null ? 0 : stats.optInt("kami_quota", 0);
    int app = stats == null ? 0 : stats.optInt("app_quota", 0);

    views.setTextViewText(R.id.widget_name, name);
    views.setTextViewText(R.id.widget_power, power);
    applyAvatar(views, context, user == null ? null : user.optString("avatar", ""), name);
    views.setTextViewText(R.id.widget_balance, money);
    views.setTextViewText(R.id.widget_kami_value, String.valueOf(kami));
    views.setTextViewText(R.id.widget_app_value, String.valueOf(app));
    views.setTextViewText(R.id.widget_streak_value, streak + "天");
    views.setTextViewText(R.id.widget_notice_value, unread > 0 ? unread + " 条新消息 ›" : "暂无新消息");
    // Only the HH:mm part of updated_at is shown; see timeText.
    views.setTextViewText(R.id.widget_updated, "更新于 " + timeText(data));

    if (withClick) {
      views.setOnClickPendingIntent(R.id.widget_root, launchIntent(context, "/pages/mine/mine"));
      views.setOnClickPendingIntent(R.id.widget_refresh, launchIntent(context, "/pages/desktop-widget/desktop-widget"));
      views.setOnClickPendingIntent(R.id.widget_kami, launchIntent(context, "/pages/lianghao/manage"));
      views.setOnClickPendingIntent(R.id.widget_app, launchIntent(context, "/pages/app-list/app-list"));
      views.setOnClickPendingIntent(R.id.widget_streak, launchIntent(context, "/pages/qiandao/qiandao"));
      views.setOnClickPendingIntent(R.id.widget_notice, launchIntent(context, "/pages/discover/discover"));
    }
    return views;
  }

  /**
   * The text initial is always set and made visible first, so the widget has a placeholder whether
   * or not an image ever arrives.
   */
  private static void applyAvatar(RemoteViews views, Context context, String url, String name) {
    views.setTextViewText(R.id.widget_avatar, firstChar(name));
    views.setViewVisibility(R.id.widget_avatar, View.VISIBLE);
    views.setViewVisibility(R.id.widget_avatar_img, View.GONE);
    if (url == null || url.length() == 0) {
      return;
    }
    // A cached bitmap is applied right away, before the views are pushed, so it appears in this
    // same update.
    Bitmap cached = XLWidgetAvatar.loadCached(context, url);
    if (cached != null) {
      showAvatar(views, context, cached);
      return;
    }
    // On a cache miss, the callback reads the cache again and, if a bitmap is there, moves to the
    // main thread, edits these views and rebuilds every widget. If the callback runs after these
    // views were already pushed, editing them alone changes nothing on screen. The rebuild makes
    // the image appear, because applyAvatar then finds the bitmap through loadCached.
    XLWidgetAvatar.download(context, url, new Runnable() {
      @Override
      public void run() {
        final Bitmap bitmap = XLWidgetAvatar.loadCached(context, url);
        // If no bitmap can be loaded, the initial stays and no refresh happens.
        if (bitmap == null) {
          return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
          @Override
          public void run() {
            showAvatar(views, context, bitmap);
            refreshWidgets(context);
          }
        });
      }
    });
  }

  /**
   * Rounds the source through XLWidgetAvatar.round with the argument 60; if that returns null, the
   * text initial stays visible.
   */
  private static void showAvatar(RemoteViews views, Context context, Bitmap source) {
    Bitmap bitmap = XLWidgetAvatar.round(context, source, 60);
    if (bitmap == null) {
      return;
    }
    // The image is shown and the initial hidden in the same step, so only one of the two views is
    // visible.
    views.setViewVisibility(R.id.widget_avatar_img, View.VISIBLE);
    views.setViewVisibility(R.id.widget_avatar, View.GONE);
    views.setImageViewBitmap(R.id.widget_avatar_img, bitmap);
  }

  /**
   * Re-renders every placed widget with freshly read data and layout. Unlike updateSmall and
   * updateLarge, it does not write the stored error text or switch to the fallback layout.
   */
  private static void refreshWidgets(Context context) {
    AppWidgetManager manager = AppWidgetManager.getInstance(context);
    int[] smallIds = manager.getAppWidgetIds(new ComponentName(context, XLWidgetSmallProvider.class));
    for (int id : smallIds) {
      manager.updateAppWidget(id, smallViews(context, XLWidgetStorage.data(context), XLWidgetStorage.layout(context), true));
    }
    int[] largeIds = manager.getAppWidgetIds(new ComponentName(context, XLWidgetLargeProvider.class));
    for (int id : largeIds) {
      manager.updateAppWidget(id, largeViews(context, XLWidgetStorage.data(context), XLWidgetStorage.layout(context), true));
    }
  }

  /**
   * Returns the first character of the trimmed name, upper-cased: "  alice" gives "A". A null or
   * blank name gives "X".
   */
  private static String firstChar(String value) {
    if (value == null) {
      return "X";
    }
    String trimmed = value.trim();
    if (trimmed.length() == 0) {
      return "X";
    }
    return trimmed.substring(0, 1).toUpperCase();
  }

  private static RemoteViews calendarViews(Context context, JSONObject data, boolean withClick) {
    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.xl_widget_large_calendar);
    JSONObject calendar = data == null ? null : data.optJSONObject("checkin_calendar");
    JSONObject checkin = data == null ? null : data.optJSONObject("checkin");

    int year = calendar == null ? 0 : calendar.optInt("year", 0);
    int month = calendar == null ? 0 : calendar.optInt("month", 0);
    // Defaults to 30 only when the calendar object exists but lacks days_in_month. With no
    // calendar object the value is 0, and fillCalendar draws nothing.
    int totalDays = calendar == null ? 0 : calendar.optInt("days_in_month", 30);
    int streak = checkin == null ? 0 : checkin.optInt("current_streak", 0);
    int total = checkin == null ? 0 : checkin.optInt("month_signed_count", 0);
    boolean signedToday = checkin != null && checkin.optInt("signed_today", 0) == 1;

    List<Integer> signedDays = new ArrayList<>();
    if (calendar != null) {
      JSONArray days = calendar.optJSONArray("signed_days");
      if (days != null) {
        for (int i = 0; i < days.length(); i++) {
          // optInt yields 0 for entries that are not numbers, and 0 never matches a drawn day.
          signedDays.add(days.optInt(i));
        }
      }
    }

    // A missing month shows "--月", and a missing year shows an empty label.
    views.setTextViewText(R.id.widget_month, month > 0 ? month + "月" : "--月");
    views.setTextViewText(R.id.widget_year, year > 0 ? String.valueOf(year) : "");
    views.setTextViewText(R.id.widget_streak, "连签 " + streak + " 天  累计 " + total + " 天");
    views.setTextViewText(R.id.widget_checkin_btn, signedToday ? "今日已签" : "立即签到");
    views.setTextViewText(R.id.widget_tip, signedToday ? "今天已签到，明天继续哦" : "每天签到可领取余额与卡密额度");

    fillCalendar(views, year, month, totalDays, signedDays);

    if (withClick) {
      views.setOnClickPendingIntent(R.id.widget_root, launchIntent(context, "/pages/qiandao/qiandao"));
      views.setOnClickPendingIntent(R.id.widget_checkin_btn, launchIntent(context, "/pages/qiandao/qiandao"));
    }
    return views;
  }

  /**
   * Fills a fixed grid of 6 rows by 7 columns, Monday first. It returns early when the year, month
   * or day count is not positive, leaving the cells as inflated.
   */
  private static void fillCalendar(RemoteViews views, int year, int month, int totalDays, List<Integer> signedDays) {
    if (year <= 0 || month <= 0 || totalDays <= 0) {
      return;
    }
    Calendar cal = Calendar.getInstance();
    // Calendar months are zero-based, so month 1 maps to index 0.
    cal.set(year, month - 1, 1);
    int firstDow = cal.get(Calendar.DAY_OF_WEEK);
    // Column of the 1st in a Monday-first week
    int offset = firstDow - 2;
    // DAY_OF_WEEK runs from Sunday=1 to Saturday=7. Monday therefore gives offset 0 and Saturday
    // gives 5. Only Sunday goes negative (-1), and it is moved to the last column: 1+5=6.
    if (offset < 0) {
      offset = firstDow + 5;
    }

    // Row r and column c of this array map to the cell view widget_cell_{r+1}_{c+1}.
    int[][] ids = {
        {R.id.widget_cell_1_1, R.id.widget_cell_1_2, R.id.widget_cell_1_3, R.id.widget_cell_1_4, R.id.widget_cell_1_5, R.id.widget_cell_1_6, R.id.widget_cell_1_7},
        {R.id.widget_cell_2_1, R.id.widget_cell_2_2, R.id.widget_cell_2_3, R.id.widget_cell_2_4, R.id.widget_cell_2_5, R.id.widget_cell_2_6, R.id.widget_cell_2_7},
        {R.id.widget_cell_3_1, R.id.widget_cell_3_2, R.id.widget_cell_3_3, R.id.widget_cell_3_4, R.id.widget_cell_3_5, R.id.widget_cell_3_6, R.id.widget_cell_3_7},
        {R.id.widget_cell_4_1, R.id.widget_cell_4_2, R.id.widget_cell_4_3, R.id.widget_cell_4_4, R.id.widget_cell_4_5, R.id.widget_cell_4_6, R.id.widget_cell_4_7},
        {R.id.widget_cell_5_1, R.id.widget_cell_5_2, R.id.widget_cell_5_3, R.id.widget_cell_5_4, R.id.widget_cell_5_5, R.id.widget_cell_5_6, R.id.widget_cell_5_7},
        {R.id.widget_cell_6_1, R.id.widget_cell_6_2, R.id.widget_cell_6_3, R.id.widget_cell_6_4, R.id.widget_cell_6_5, R.id.widget_cell_6_6, R.id.widget_cell_6_7}
    };

    // day advances only on cells that show a date. A 31-day month starting on Sunday uses offset 6
    // plus 31 days, which is 37 of the 42 cells.
    int day = 1;
    for (int row = 0; row < 6; row++) {
      for (int col = 0; col < 7; col++) {
        int cellId = ids[row][col];
        // Cells before the 1st are cleared rather than skipped, so every cell gets its text and
        // background set on each render.
        if (row == 0 && col < offset) {
          views.setTextViewText(cellId, "");
          views.setInt(cellId, "setBackgroundResource", R.color.xl_widget_calendar_cell);
          continue;
        }
        // Cells after the last day are blanked in the same way.
        if (day > totalDays) {
          views.setTextViewText(cellId, "");
          views.setInt(cellId, "setBackgroundResource", R.color.xl_widget_calendar_cell);
          continue;
        }
        // contains does a linear search; duplicate entries in signed_days make no difference.
        boolean isSigned = signedDays.contains(day);
        views.setTextViewText(cellId, String.valueOf(day));
        views.setTextColor(cellId, isSigned ? Color.WHITE : Color.parseColor("#334155"));
        // Signed days get white text on the mint circle drawable; other days get dark text on the
        // plain cell colour.
        views.setInt(cellId, "setBackgroundResource", isSigned ? R.drawable.xl_widget_circle_mint : R.color.xl_widget_calendar_cell);
        day++;
      }
    }
  }

  /**
   * A counter that is zero or missing shows "--" instead of 0.
   */
  private static RemoteViews statsViews(Context context, JSONObject data, boolean withClick) {
    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.xl_widget_large_stats);
    JSONObject stats = data == null ? null : data.optJSONObject("stats");
    int online = stats == null ? 0 : stats.optInt("online_count", 0);
    int active = stats == null ? 0 : stats.optInt("today_active", 0);
    int peak = stats == null ? 0 : stats.optInt("peak_60min", 0);
    int quota = stats == null ? 0 : stats.optInt("kami_quota", 0);

    views.setTextViewText(R.id.widget_online_value, online > 0 ? String.valueOf(online) : "--");
    // The label changes along with the value, so an online count of zero shows a no-data message
    // instead of the count label.
    views.setTextViewText(R.id.widget_online_label, online > 0 ? "人在线" : "暂无在线数据");
    views.setTextViewText(R.id.widget_active_value, active > 0 ? String.valueOf(active) : "--");
    views.setTextViewText(R.id.widget_peak_value, peak > 0 ? String.valueOf(peak) : "--");
    views.setTextViewText(R.id.widget_quota_value, quota > 0 ? String.valueOf(quota) : "--");
    // Unlike the overview, the time appears here without the "更新于" prefix.
    views.setTextViewText(R.id.widget_updated, timeText(data));

    if (withClick) {
      views.setOnClickPendingIntent(R.id.widget_root, launchIntent(context, "/pages/visualization/visualization"));
    }
    return views;
  }

  /**
   * Takes no data because all content is static in the layout; a preview returns the layout as
   * inflated.
   */
  private static RemoteViews gridViews(Context context, boolean withClick) {
    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.xl_widget_large_grid);
    if (!withClick) {
      return views;
    }
    views.setOnClickPendingIntent(R.id.widget_act1, launchIntent(context, "/pages/qiandao/qiandao"));
    views.setOnClickPendingIntent(R.id.widget_act2, launchIntent(context, "/pages/discover/activity-gift"));
    // act3 and act4 open the same path, so they get the same PendingIntent.
    views.setOnClickPendingIntent(R.id.widget_act3, launchIntent(context, "/pages/lianghao/manage"));
    views.setOnClickPendingIntent(R.id.widget_act4, launchIntent(context, "/pages/lianghao/manage"));
    views.setOnClickPendingIntent(R.id.widget_act5, launchIntent(context, "/pages/app-list/app-list"));
    views.setOnClickPendingIntent(R.id.widget_act6, launchIntent(context, "/pages/transfer/transfer"));
    views.setOnClickPendingIntent(R.id.widget_act7, launchIntent(context, "/pages/discover/discover"));
    views.setOnClickPendingIntent(R.id.widget_act8, launchIntent(context, "/pages/visualization/visualization"));
    return views;
  }

  /**
   * Returns characters 11 to 15 of updated_at, which are the HH:mm part of a "yyyy-MM-dd HH:mm..."
   * timestamp. Shorter or missing values give "--:--". The format is not checked, so any value of
   * 16 or more characters is cut at the same positions.
   */
  private static String timeText(JSONObject data) {
    if (data == null) {
      return "--:--";
    }
    String value = data.optString("updated_at", "");
    if (value.length() >= 16) {
      return value.substring(11, 16);
    }
    return "--:--";
  }

  /**
   * Must match the text branches in smallViews; unknown or null keys map to the compact layout.
   */
  private static int smallLayoutRes(String layout) {
    if ("small_checkin".equals(layout)) {
      return R.layout.xl_widget_small_checkin;
    }
    if ("small_dark".equals(layout)) {
      return R.layout.xl_widget_small_dark;
    }
    return R.layout.xl_widget_small_compact;
  }

  private static int largeLayoutRes(String layout) {
    if ("large_neon".equals(layout)) {
      return R.layout.xl_widget_large_neon;
    }
    if ("large_minimal".equals(layout)) {
      return R.layout.xl_widget_large_minimal;
    }
    return R.layout.xl_widget_large_compact;
  }

  private static PendingIntent launchIntent(Context context, String path) {
    Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    if (intent == null) {
      // If the package has no launch activity, an empty intent is used so that the data and extra
      // can still be set.
      intent = new Intent();
    }
    intent.setData(Uri.parse("xlyz://widget" + path));
    intent.putExtra("path", path);
    // NEW_TASK is needed to start an activity from outside an activity context, such as a widget
    // tap. CLEAR_TOP brings an existing instance forward by removing the activities above it.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // FLAG_UPDATE_CURRENT replaces the extras of a matching existing PendingIntent. FLAG_IMMUTABLE
    // exists from API 23 and keeps the intent from being altered by the sender's holder.
    int flags = PendingIntent.FLAG_UPDATE_CURRENT;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      flags |= PendingIntent.FLAG_IMMUTABLE;
    }
    // Uses path.hashCode() as the request code. Together with the per-path data URI, this gives
    // one PendingIntent per path, and later calls with the same path update that one.
    return PendingIntent.getActivity(context, path.hashCode(), intent, flags);
  }
}

/*
 * Tests for the widget rendering, all run against Robolectric's widget host. Each test commits a
 * data JSON and a layout key to the widget preferences and places a widget, which runs the
 * provider's update. It then reads texts from the host's current view and checks where taps lead.
 * The cases cover layout keys, placeholder fallbacks and an avatar served by a local HTTP server.
 * They also cover updateAll, previews without taps, and render errors forced through a shadow host
 * whose update throws once.
 */
package com.selretix.desktopwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class XLWidgetTest {
  private final Context context = RuntimeEnvironment.getApplication();
  /**
   * JUnit builds a new instance per test, so each test starts with its own host shadow.
   */
  private final ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(context));

  /**
   * Reads the sample JSON from the test classpath as UTF-8; WidgetStart uses it too.
   */
  static String sample() throws Exception {
    try (InputStream in = XLWidgetTest.class.getResourceAsStream("/widget-data.json")) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  /**
   * A null value removes its key, so store(null, null) leaves no data and no layout key.
   */
  private void store(String data, String layout) {
    XLWidgetStorage.prefs(context).edit().putString(XLWidgetStorage.KEY_DATA, data)
        .putString(XLWidgetStorage.KEY_LAYOUT, layout).commit();
  }

  /**
   * The safe layout is only the starting view; the provider's update replaces it, and getViewFor
   * returns what the host shows now.
   */
  private View place(Class<? extends AppWidgetProvider> provider) {
    return host.getViewFor(host.createWidget(provider, R.layout.xl_widget_safe));
  }

  private static String text(View root, int id) {
    return ((TextView) root.findViewById(id)).getText().toString();
  }

  private String tap(View root, int id) {
    root.findViewById(id).performClick();
    Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(intent.getData().toString(), "xlyz://widget" + intent.getStringExtra("path"));
    return intent.getStringExtra("path");
  }

  @Test
  public void smallWidgetFollowsTheLayoutKey() throws Exception {
    store(sample(), "small_checkin");
    View view = place(XLWidgetSmallProvider.class);
    assertEquals("5天", text(view, R.id.widget_main));
    assertEquals("今日已签到", text(view, R.id.widget_sub));
    store(sample(), "small_dark");
    view = place(XLWidgetSmallProvider.class);
    assertEquals("¥12.50", text(view, R.id.widget_main));
    assertEquals("卡密 · 应用", text(view, R.id.widget_sub));
    // An unknown key still renders a small widget, in the same "消息 n · 连续 n天" form that the
    // fallback test gets with no key.
    store(sample(), "other");
    view = place(XLWidgetSmallProvider.class);
    assertEquals("消息 3 · 连续 5天", text(view, R.id.widget_sub));
    assertEquals("/pages/discover/discover", tap(view, R.id.widget_root));
  }

  @Test
  public void largeOverviewShowsAccount() throws Exception {
    // With no layout key, the large widget renders the overview.
    store(sample(), null);
    View view = place(XLWidgetLargeProvider.class);
    assertEquals("alice VIP A 12.50 7 2 5天 3 条新消息 › 更新于 08:30", String.join(" ",
        text(view, R.id.widget_name), text(view, R.id.widget_power), text(view, R.id.widget_avatar),
        text(view, R.id.widget_balance), text(view, R.id.widget_kami_value), text(view, R.id.widget_app_value),
        text(view, R.id.widget_streak_value), text(view, R.id.widget_notice_value), text(view, R.id.widget_updated)));
    // Different child views of one widget open different paths.
    assertEquals("/pages/lianghao/manage", tap(view, R.id.widget_kami));
    assertEquals("/pages/desktop-widget/desktop-widget", tap(view, R.id.widget_refresh));
  }

  @Test
  public void calendarStartsOnMonday() throws Exception {
    store(sample(), "large_calendar");
    View view = place(XLWidgetLargeProvider.class);
    assertEquals("9月 2024 今日已签", text(view, R.id.widget_month) + " " + text(view, R.id.widget_year)
        + " " + text(view, R.id.widget_checkin_btn));
    assertEquals("连签 5 天  累计 9 天", text(view, R.id.widget_streak));
    // 1 September 2024 is a Sunday: the last column of the first row.
    assertEquals("", text(view, R.id.widget_cell_1_6));
    TextView first = view.findViewById(R.id.widget_cell_1_7);
    assertEquals("1", first.getText().toString());
    assertEquals(Color.WHITE, first.getCurrentTextColor());
    assertEquals(R.drawable.xl_widget_circle_mint, shadowOf(first.getBackground()).getCreatedFromResId());
    TextView third = view.findViewById(R.id.widget_cell_2_2);
    assertEquals("3", third.getText().toString());
    assertEquals(Color.parseColor("#334155"), third.getCurrentTextColor());
    // Cells are named row_column with Monday first. 2 September is row 2 column 1, so 30
    // September, four weeks later, is row 6 column 1, and the cell after it stays empty.
    assertEquals("30", text(view, R.id.widget_cell_6_1));
    assertEquals("", text(view, R.id.widget_cell_6_2));
    assertEquals("/pages/qiandao/qiandao", tap(view, R.id.widget_checkin_btn));
  }

  @Test
  public void statsAndGridLayouts() throws Exception {
    store(sample(), "large_stats");
    View view = place(XLWidgetLargeProvider.class);
    assertEquals("40 人在线 120 55 7 08:30", String.join(" ", text(view, R.id.widget_online_value),
        text(view, R.id.widget_online_label), text(view, R.id.widget_active_value),
        text(view, R.id.widget_peak_value), text(view, R.id.widget_quota_value), text(view, R.id.widget_updated)));
    store(sample(), "large_grid");
    view = place(XLWidgetLargeProvider.class);
    assertEquals("转账", text(view, R.id.widget_act6));
    assertEquals("/pages/transfer/transfer", tap(view, R.id.widget_act6));
  }

  @Test
  public void missingSectionsFallBack() {
    // With no data stored at all, the small widget shows zero balance and counts.
    store(null, null);
    View small = place(XLWidgetSmallProvider.class);
    assertEquals("¥0.00 消息 0 · 连续 0天", text(small, R.id.widget_main) + " " + text(small, R.id.widget_sub));
    // An empty user object yields the placeholder name, plan, avatar letter and balance.
    store("{\"user\":{},\"updated_at\":\"09:30\"}", null);
    View large = place(XLWidgetLargeProvider.class);
    assertEquals("未登录 普通账户 未 0.00 暂无新消息 更新于 --:--", String.join(" ", text(large, R.id.widget_name),
        text(large, R.id.widget_power), text(large, R.id.widget_avatar), text(large, R.id.widget_balance),
        text(large, R.id.widget_notice_value), text(large, R.id.widget_updated)));
    // Empty stats or checkin sections render dashes, a placeholder label and blank calendar cells
    // instead of failing.
    store("{\"stats\":{}}", "large_stats");
    large = place(XLWidgetLargeProvider.class);
    assertEquals("-- 暂无在线数据 --", text(large, R.id.widget_online_value) + " "
        + text(large, R.id.widget_online_label) + " " + text(large, R.id.widget_quota_value));
    store("{\"checkin\":{}}", "large_calendar");
    large = place(XLWidgetLargeProvider.class);
    assertEquals("--月 立即签到", text(large, R.id.widget_month) + " " + text(large, R.id.widget_checkin_btn));
    assertEquals("", text(large, R.id.widget_cell_1_1));
  }

  @Test
  public void avatarIsDownloadedAndWidgetsKeepTheirLayouts() throws Exception {
    byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/xl_widget_circle_mint.png"));
    // Port 0 lets the system pick a free port, which is read back when building the avatar url.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/a.png", exchange -> {
      // The length is sent in the headers before the body, and close ends the exchange.
      exchange.sendResponseHeaders(200, png.length);
      exchange.getResponseBody().write(png);
      exchange.close();
    });
    server.start();
    try {
      JSONObject data = new JSONObject(sample());
      data.getJSONObject("user").put("avatar", "http://127.0.0.1:" + server.getAddress().getPort() + "/a.png");
      store(data.toString(), null);
      int smallId = host.createWidget(XLWidgetSmallProvider.class, R.layout.xl_widget_safe);
      int largeId = host.createWidget(XLWidgetLargeProvider.class, R.layout.xl_widget_safe);
      // Until the download finishes, the large widget shows its text avatar.
      assertEquals(View.VISIBLE, host.getViewFor(largeId).findViewById(R.id.widget_avatar).getVisibility());
      View image = host.getViewFor(largeId).findViewById(R.id.widget_avatar_img);
      // Polls up to 100 × 50 ms, fetching the view again each time because each update gives the
      // host a new view.
      for (int i = 0; i < 100 && image.getVisibility() != View.VISIBLE; i++) {
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        image = host.getViewFor(largeId).findViewById(R.id.widget_avatar_img);
      }
      View large = host.getViewFor(largeId);
      // Once the picture is shown, the text avatar is hidden.
      assertEquals(View.GONE, large.findViewById(R.id.widget_avatar).getVisibility());
      assertNotNull(((ImageView) image).getDrawable());
      // After the avatar re-render, both widgets still keep their own layout, data and tap target.
      assertEquals("/pages/mine/mine", tap(large, R.id.widget_root));
      assertEquals("¥12.50", text(host.getViewFor(smallId), R.id.widget_main));
      assertEquals("/pages/discover/discover", tap(host.getViewFor(smallId), R.id.widget_root));
    } finally {
      server.stop(0);
    }
  }

  @Test
  public void updateAllRebuildsEveryWidget() throws Exception {
    // Both widgets are placed before any data is stored, so only updateAll can bring them up to
    // date.
    int small = host.createWidget(XLWidgetSmallProvider.class, R.layout.xl_widget_safe);
    int large = host.createWidget(XLWidgetLargeProvider.class, R.layout.xl_widget_safe);
    store(sample(), "small_dark");
    XLWidgetUpdater.updateAll(context);
    assertEquals("卡密 · 应用", text(host.getViewFor(small), R.id.widget_sub));
    // The large widget, given a key for a small layout, still shows the account name.
    assertEquals("alice", text(host.getViewFor(large), R.id.widget_name));
  }

  @Test
  public void previewHasNoTaps() throws Exception {
    JSONObject data = new JSONObject(sample());
    RemoteViews small = XLWidgetUpdater.previewViews(context, data, "small_checkin");
    assertEquals(R.layout.xl_widget_small_checkin, small.getLayoutId());
    // Previews are built from the data and key alone and carry no click handlers.
    assertFalse(small.apply(context, null).findViewById(R.id.widget_root).hasOnClickListeners());
    assertEquals(R.layout.xl_widget_large_grid, XLWidgetUpdater.previewViews(context, data, "large_grid").getLayoutId());
    assertEquals(R.layout.xl_widget_large_overview, XLWidgetUpdater.previewViews(context, data, null).getLayoutId());
  }

  /**
   * Replaces the host's update so that it throws once with the message in failure, letting the
   * next update, such as the safe layout, go through.
   */
  @Implements(AppWidgetManager.class)
  public static class FailingHost extends ShadowAppWidgetManager {
    /**
     * Static, because Robolectric creates the shadow itself; a test sets it just before placing a
     * widget.
     */
    static String failure;

    @Implementation
    @Override
    protected void updateAppWidget(int id, RemoteViews views) {
      String message = failure;
      // Cleared before throwing, so exactly one update fails per assignment.
      failure = null;
      if (message != null) {
        throw new IllegalStateException(message);
      }
      super.updateAppWidget(id, views);
    }
  }

  @Test
  @Config(shadows = FailingHost.class)
  public void renderErrorShowsSafeLayoutAndIsStored() {
    store(null, "small_dark");
    // "host down " is 10 characters, so the message has 70. The safe text keeps its first 60
    // characters, which is six repeats.
    FailingHost.failure = "host down ".repeat(7);
    View small = place(XLWidgetSmallProvider.class);
    assertEquals("渲染异常：" + "host down ".repeat(6), text(small, R.id.widget_safe_text));
    String error = XLWidgetStorage.prefs(context).getString(XLWidgetStorage.KEY_ERROR, null);
    // The stored error names the size and the stored layout key, then the exception class and
    // message.
    assertTrue(error, error.startsWith("small[small_dark] java.lang.IllegalStateException: host down"));
    // An empty message makes the safe text fall back to the exception's simple class name.
    FailingHost.failure = "";
    View large = place(XLWidgetLargeProvider.class);
    assertEquals("渲染异常：IllegalStateException", text(large, R.id.widget_safe_text));
    assertTrue(XLWidgetStorage.prefs(context).getString(XLWidgetStorage.KEY_ERROR, null).startsWith("large[small_dark] "));
    // A render that succeeds stores an empty error, which clears the previous one.
    place(XLWidgetLargeProvider.class);
    assertEquals("", XLWidgetStorage.prefs(context).getString(XLWidgetStorage.KEY_ERROR, null));
  }
}

/*
 * Robolectric stands in for the launcher and places one small and one large widget. The data JSON
 * comes from the file named by the widget.data system property, or from the bundled test sample
 * when that property is unset. That JSON and the widget.layout key are committed to preferences
 * before updateAll rebuilds both widgets. The run then polls while an avatar url may still be
 * downloading, and finally walks each widget's visible views and renders it at a fixed dp size to
 * a PNG.
 */
package com.selretix.desktopwidget;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The README's start: Robolectric plays the launcher, which places one small and one large widget,
 * and the app, which stores the data JSON and layout key and refreshes every widget. Each widget's
 * texts, taps and avatar are printed, and a picture of it is written under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetStart {
  private final Context context = RuntimeEnvironment.getApplication();

  @Test
  public void start() throws Exception {
    ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(context));
    // Each widget starts with the layout id given here, but what is printed is whatever the
    // providers' updates render into it, since updateAll below rebuilds both.
    int small = host.createWidget(XLWidgetSmallProvider.class, R.layout.xl_widget_small_compact);
    int large = host.createWidget(XLWidgetLargeProvider.class, R.layout.xl_widget_large_overview);

    String data = System.getProperty("widget.data");
    String json = data == null ? XLWidgetTest.sample() : new String(Files.readAllBytes(Paths.get(data)), "UTF-8");
    // commit writes synchronously, so updateAll sees these values; an unset widget.layout puts
    // null, which removes the key.
    XLWidgetStorage.prefs(context).edit().putString(XLWidgetStorage.KEY_DATA, json)
        .putString(XLWidgetStorage.KEY_LAYOUT, System.getProperty("widget.layout")).commit();
    XLWidgetUpdater.updateAll(context);
    JSONObject stored = XLWidgetStorage.data(context);
    JSONObject user = stored == null ? null : stored.optJSONObject("user");
    // Waits at most 50 × 100 ms, about 5 s, and only while the stored user has an avatar and the
    // large widget lacks the picture. Idling the main looper runs work posted to it meanwhile, and
    // the view is fetched anew each round.
    for (int i = 0; i < 50 && user != null && user.has("avatar") && !avatarShown(host.getViewFor(large)); i++) {
      Thread.sleep(100);
      shadowOf(Looper.getMainLooper()).idle();
    }
    show("small", host.getViewFor(small), 170, 80);
    show("large", host.getViewFor(large), 340, 340);
  }

  /**
   * False when the layout has no avatar image view, so layouts without one never block the wait
   * above.
   */
  private static boolean avatarShown(View view) {
    ImageView image = view.findViewById(R.id.widget_avatar_img);
    return image != null && image.getVisibility() == View.VISIBLE && image.getDrawable() != null;
  }

  private void show(String name, View view, int widthDp, int heightDp) throws Exception {
    System.out.println("== " + name + " widget, layout key " + XLWidgetStorage.layout(context));
    print(view);
    System.out.println("avatar picture shown: " + avatarShown(view));
    // Sizes are in dp. At density 2 the large widget's 340 dp becomes 680 px.
    float density = context.getResources().getDisplayMetrics().density;
    int width = Math.round(widthDp * density);
    int height = Math.round(heightDp * density);
    // An exact measure and a layout must come before draw, or the view has no size and draws
    // nothing.
    view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
    view.layout(0, 0, width, height);
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    view.draw(new Canvas(bitmap));
    // The path is relative to the working directory, and FileOutputStream throws if target/ does
    // not exist.
    try (OutputStream out = new FileOutputStream("target/widget-" + name + ".png")) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("picture: target/widget-" + name + ".png");
  }

  /**
   * Depth-first walk; a hidden view is skipped along with all its children.
   */
  private void print(View view) {
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    // Views without an id print with an empty name.
    String id = view.getId() == View.NO_ID ? "" : context.getResources().getResourceEntryName(view.getId());
    if (view instanceof TextView) {
      System.out.println(id + ": " + ((TextView) view).getText());
    }
    if (view.hasOnClickListeners()) {
      // The click starts an activity; getNextStartedActivity removes it from the queue, so each
      // tap reads its own intent.
      view.performClick();
      Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
      System.out.println(id + " taps to " + intent.getData() + " (path " + intent.getStringExtra("path") + ")");
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        print(((ViewGroup) view).getChildAt(i));
      }
    }
  }
}

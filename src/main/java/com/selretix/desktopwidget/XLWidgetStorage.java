package com.selretix.desktopwidget;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the widgets show, stored by the app in one preferences file: the data JSON, the layout key
 * and the last render error.
 */
final class XLWidgetStorage {
  static final String PREFS = "xl_widget";
  static final String KEY_DATA = "data";
  static final String KEY_LAYOUT = "layout";
  static final String KEY_ERROR = "error";

  private XLWidgetStorage() {
  }

  static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  /**
   * Null when nothing is stored or the stored text is not a JSON object.
   */
  static JSONObject data(Context context) {
    String json = prefs(context).getString(KEY_DATA, null);
    if (json == null) {
      return null;
    }
    try {
      return new JSONObject(json);
    } catch (JSONException error) {
      return null;
    }
  }

  static String layout(Context context) {
    return prefs(context).getString(KEY_LAYOUT, null);
  }

  /**
   * An empty text clears the error.
   */
  static void saveError(Context context, String text) {
    prefs(context).edit().putString(KEY_ERROR, text).apply();
  }
}

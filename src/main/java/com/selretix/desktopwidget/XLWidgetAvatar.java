package com.selretix.desktopwidget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Avatar pictures: downloaded once into the app's cache folder, one file per url, and cut round.
 */
final class XLWidgetAvatar {
  private XLWidgetAvatar() {
  }

  private static File cacheFile(Context context, String url) {
    return new File(context.getCacheDir(), "xl_avatar_" + Integer.toHexString(url.hashCode()));
  }

  /**
   * Null when nothing is cached for the url or the file does not decode.
   */
  static Bitmap loadCached(Context context, String url) {
    File file = cacheFile(context, url);
    return file.isFile() ? BitmapFactory.decodeFile(file.getPath()) : null;
  }

  /**
   * Fetches the url on a background thread and runs done on that thread, whether or not the fetch
   * worked. The bytes go to a temporary file first, so a half-written picture is never read.
   */
  static void download(Context context, String url, Runnable done) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        File target = cacheFile(context, url);
        File part = new File(target.getPath() + ".part");
        try {
          HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
          connection.setConnectTimeout(10000);
          connection.setReadTimeout(15000);
          try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
              out.write(buffer, 0, n);
            }
          } finally {
            connection.disconnect();
          }
          part.renameTo(target);
        } catch (Exception error) {
          part.delete();
        } finally {
          done.run();
        }
      }
    }, "xl-avatar").start();
  }

  /**
   * A square of sizeDp density-independent pixels holding the centre of the source in a circle,
   * transparent outside it. Null for a null source.
   */
  static Bitmap round(Context context, Bitmap source, int sizeDp) {
    if (source == null) {
      return null;
    }
    int size = Math.round(sizeDp * context.getResources().getDisplayMetrics().density);
    float scale = (float) size / Math.min(source.getWidth(), source.getHeight());
    Matrix matrix = new Matrix();
    matrix.setScale(scale, scale);
    matrix.postTranslate((size - source.getWidth() * scale) / 2, (size - source.getHeight() * scale) / 2);
    BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
    shader.setLocalMatrix(matrix);
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setShader(shader);
    Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    new Canvas(result).drawCircle(size / 2f, size / 2f, size / 2f, paint);
    return result;
  }
}

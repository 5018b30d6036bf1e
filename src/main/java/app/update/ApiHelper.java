/*
 * Static wrappers, each forwarding to one Android framework constructor or builder setter, so
 * callers reach these calls through a single class.
 */
package app.update;

import android.content.ClipData;
import android.content.Context;
import android.media.MediaRecorder;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContentInfo;

/**
 * The class is abstract and has only static members, so it is never instantiated.
 */
public abstract class ApiHelper {
  public static MediaRecorder createRecorder(Context context) {
    return new MediaRecorder(context);
  }

  public static ContentInfo.Builder newContentInfoBuilder(ClipData clip, int source) {
    return new ContentInfo.Builder(clip, source);
  }

  public static void includeOtherUidNetworks(NetworkRequest.Builder builder) {
    builder.setIncludeOtherUidNetworks(true);
  }

  /**
   * The ContentInfo.Builder setters change the builder in place; the builder they return is not
   * used.
   */
  public static void applyFlags(ContentInfo.Builder builder, int flags) {
    builder.setFlags(flags);
  }

  public static void applyLinkUri(ContentInfo.Builder builder, Uri uri) {
    builder.setLinkUri(uri);
  }

  public static void applyExtras(ContentInfo.Builder builder, Bundle extras) {
    builder.setExtras(extras);
  }
}

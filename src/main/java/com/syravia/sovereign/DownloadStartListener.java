/*
 * Sends WebView download requests to the activity's in-app attachment download, with a file name
 * guessed from the URL, content disposition and MIME type.
 */
package com.syravia.sovereign;

import android.webkit.DownloadListener;
import android.webkit.URLUtil;

/** WebView download handler → in-app attachment download. */
public final class DownloadStartListener implements DownloadListener {
  public final MainActivity activity;

  public DownloadStartListener(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onDownloadStart(
      String url,
      String userAgent,
      String contentDisposition,
      String mimeType,
      long contentLength) {
    if (url == null || url.isEmpty()) return;
    String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
    // A fresh inner bridge is created for each download, and a missing MIME type falls back to
    // application/octet-stream.
    activity.new GubuNativeBridge().downloadAttachmentInApp(url, fileName, mimeType == null ? "application/octet-stream" : mimeType);
  }
}

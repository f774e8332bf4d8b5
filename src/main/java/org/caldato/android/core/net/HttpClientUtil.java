/*
 * Fetches resources over HTTP or HTTPS from a semicolon-separated list of alternative URLs, trying
 * each in order until one answers 200 or 206. setupClient builds a DefaultHttpClient over a
 * thread-safe connection pool, and its https scheme uses EasySSLSocketFactory loaded with the
 * configured certificates. It runs at construction and again, as a BroadcastReceiver, when a
 * network connects. getData reads a whole response as a UTF-8 string, while getFile returns a
 * CloserInputStream that can resume at a byte offset and must be closed to release its connection.
 */
package org.caldato.android.core.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.caldato.android.core.simple.Common;
import org.caldato.android.core.simple.TracerHead;

public class HttpClientUtil extends BroadcastReceiver {

  /**
   * Replaced on each setupClient call; requests issued afterwards use the new client.
   */
  private DefaultHttpClient httpClient;

  private final List<String> possibleUrls;
  private final String[] trustedCertificates;
  private final TracerHead tracer;

  public HttpClientUtil(TracerHead tracer, String urls, String[] certs) {
    this.tracer = tracer;
    possibleUrls = Arrays.asList(urls.split(";"));
    trustedCertificates = certs;
    setupClient();
  }

  public void onReceive(Context context, Intent intent) {
    tracer.logd(
        "HttpClientUtil.onRecieve network connectivity change");
    // Only broadcasts carrying extras are examined; a connected or connecting active network
    // rebuilds the client, while a lost network is only logged.
    if (intent.getExtras() != null) {
      ConnectivityManager connectivityManager = (ConnectivityManager) context
          .getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
      if (ni != null && ni.isConnectedOrConnecting()) {
        tracer.logd(
            "HttpClientUtil.onRecieve Network", ni.getTypeName(), "connected");
        setupClient();
      } else if (intent.getBooleanExtra(
          ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE)) {
        tracer.logd(
            "HttpClientUtil.onRecieve There's no network connectivity");
      }
    }
  }

  public String getData(String params) throws IOException, FileNotFoundException {
    // Offset 0 sends no Range header; closing in finally consumes the entity even if copying
    // fails.
    InputStream in = call(possibleUrls, params, 0);
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try {
      Common.copy(in, baos);
    } finally {
      in.close();
    }
    return new String(baos.toByteArray(), "UTF-8");
  }

  /**
   * Uses its own URL list and appends nothing to it; after a bytepos above 0, isRestart on the
   * result tells whether the server ignored the range and sent from the start.
   */
  public CloserInputStream getFile(String urls, long bytepos) throws IOException {
    return call(Arrays.asList(urls.split(";")), "", bytepos);
  }

  private void setupClient() {
    try {
      EasySSLSocketFactory sf = new EasySSLSocketFactory(tracer);
      // Each string is converted separately, so one bad entry is logged and skipped; a null array
      // or any other failure reaches the outer catch and becomes a RuntimeException.
      for (String trustedCertificate : trustedCertificates) {
        try {
          sf.addCertificate(new ByteArrayInputStream(Common.toByteArray(trustedCertificate)));
        } catch (Exception e) {
          tracer.loge(
              "HttpClientUtil.<init> unable to add certificate", e);
        }
      }

      HttpParams params = new BasicHttpParams();
      HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
      HttpProtocolParams.setContentCharset(params, "UTF-8");

      SchemeRegistry schemeRegistry = new SchemeRegistry();
      schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
      schemeRegistry.register(new Scheme("https", sf, 443));

      // Pooled connections are reused only after their response body has been consumed or closed.
      ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, schemeRegistry);
      httpClient = new DefaultHttpClient(ccm, params);
    } catch (Exception e) {
      tracer.logd(
          "HttpClientUtil.<init>", e);
      throw new RuntimeException(e);
    }
  }

  private CloserInputStream call(List<String> urls, String param, long bytepos) throws IOException {
    IOException exception = null;
    int httpResp = 0;
    for (String url : urls) {
      try {
        tracer.logd(
            "HttpClientUtil.call", url);
        HttpGet get = new HttpGet(url + param);
        if (bytepos > 0) {
          tracer.logd(
              "HttpClientUtil.call", bytepos);
          // Requests everything from the offset on, e.g. bytepos 1000 sends "bytes=1000-".
          get.addHeader("Range", "bytes=" + bytepos + "-");
        }
        HttpResponse resp = httpClient.execute(get);
        httpResp = resp.getStatusLine().getStatusCode();
        tracer.logd(
            "HttpClientUtil.call http response", url, httpResp, resp.getEntity().getContentLength());
        // A 200 means the full body came back and is flagged as a restart; a 206 means the range
        // was honoured.
        if (httpResp == HttpStatus.SC_OK || httpResp == HttpStatus.SC_PARTIAL_CONTENT) {
          return new CloserInputStream(resp.getEntity(), httpResp == HttpStatus.SC_OK);
        }
        // Other statuses release the connection and the loop moves on to the next URL.
        resp.getEntity().consumeContent();
      } catch (IOException ioe) {
        tracer.logd(
            "HttpClientUtil.call IOE", url, ioe);
        exception = ioe;
      }
    }
    // Only the last status is kept and an IOException does not reset it, so a 404 from the first
    // URL followed by an IOException from the second still throws FileNotFoundException.
    if (httpResp == HttpStatus.SC_NOT_FOUND) {
      throw new FileNotFoundException("File Not Found");
    } else {
      if (exception != null) {
        throw exception;
      } else {
        throw new IOException("HTTP Response: " + httpResp);
      }
    }
  }

  /**
   * Only single-byte read is overridden, so array reads go through InputStream's per-byte default.
   */
  public static class CloserInputStream extends InputStream {

    private final InputStream stream;
    private final HttpEntity  entity;
    private final boolean     restart;

    CloserInputStream(HttpEntity entity, boolean restart) throws IllegalStateException, IOException {
      this.entity = entity;
      this.stream = this.entity.getContent();
      this.restart = restart;
    }

    public boolean isRestart() {
      return restart;
    }

    public int read() throws IOException {
      return stream.read();
    }

    /**
     * InputStream.close does nothing itself; consumeContent in finally drains the entity and frees
     * the connection.
     */
    public void close() throws IOException {
      try {
        super.close();
      } finally {
        entity.consumeContent();
      }
    }
  }
}

/*
 * Supplies TLS sockets to the Apache HTTP client. Its server check first accepts a leaf
 * certificate equal to one of the added certificates and otherwise defers to the platform's
 * default X.509 trust managers. The constructor builds a TLS context whose only trust manager is
 * this object, so each handshake calls checkServerTrusted, and then collects the default managers.
 * Certificates may be added at any time and are consulted from the next handshake on.
 */
package org.caldato.android.core.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.caldato.android.core.simple.Common;
import org.caldato.android.core.simple.TracerHead;

public class EasySSLSocketFactory extends SSLSocketFactory implements X509TrustManager {

  /**
   * Default platform managers; the constructor guarantees at least one, which checkClientTrusted
   * relies on for get(0).
   */
  private final List<X509TrustManager> x509TrustManagers = new ArrayList<X509TrustManager>();
  private final List<X509Certificate>  trustedCertificates = new ArrayList<X509Certificate>();
  private final SSLContext             sslContext = SSLContext.getInstance("TLS");
  private final javax.net.ssl.SSLSocketFactory socketFactory;
  private final TracerHead             tracer;

  public EasySSLSocketFactory(TracerHead tracer) 
        throws NoSuchAlgorithmException, 
               KeyManagementException, 
               KeyStoreException, 
               UnrecoverableKeyException {
    super(null, null, null, null, null, null);
    this.tracer = tracer;
    // Registering this object as the sole trust manager routes all certificate checks for this
    // context's sockets through the methods below.
    sslContext.init(null, new TrustManager[] { this }, null);
    try {
      TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory
          .getDefaultAlgorithm());
      // A null key store makes the factory use the platform's default trust store.
      tmf.init((KeyStore)null);
      TrustManager tms[] = tmf.getTrustManagers();
      for (TrustManager tm : tms) {
        if (tm instanceof X509TrustManager) {
          x509TrustManagers.add((X509TrustManager) tm);
        }
      }
    } catch (Exception e) {
      tracer.loge(
          "EasySSLSocketFactory.<init>", e);
      throw new RuntimeException(e);
    }
    if (x509TrustManagers.size() == 0) {
      tracer.loge(
          "EasySSLSocketFactory.<init> no TrustManagers found");
      throw new RuntimeException("Couldn't find any X509TrustManagers");
    }
    socketFactory = sslContext.getSocketFactory();
  }
  
  @Override
  public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
    // Wraps an already connected socket; verify throws when the host name does not match the
    // server certificate, so the socket is then not returned.
    SSLSocket sslSocket = (SSLSocket) socketFactory.createSocket(socket, host, port, autoClose);
    getHostnameVerifier().verify(host, sslSocket);
    return sslSocket;
  }

  @Override
  public Socket createSocket() throws IOException {
    return socketFactory.createSocket();
  }
  
  /**
   * Reads the whole stream into memory and parses one X.509 certificate; on any failure the error
   * is logged and nothing is added, so callers get no exception.
   */
  public void addCertificate(InputStream trustedCertificate) {
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      Common.copy(trustedCertificate, baos);
      trustedCertificate.close();
      ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
      CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
      trustedCertificates.add((X509Certificate) certificateFactory.generateCertificate(bais));
    } catch (Exception e) {
      tracer.loge("EasySSLSocketFactory.addCertificate", e);
    }
  }
  
  public void addCertificate(X509Certificate trustedCertificate) {
    trustedCertificates.add(trustedCertificate);
  }
  
  public void checkClientTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
    // Client checks use only the first platform manager; added certificates play no part here.
    X509TrustManager defaultX509TrustManager = x509TrustManagers.get(0);
    defaultX509TrustManager.checkClientTrusted(certificates, authType);
  }

  public void checkServerTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
    // Pinned certificates are accepted first, then the platform trust managers are asked
    for (X509Certificate cert : trustedCertificates) {
      // Only the leaf at index 0 is compared, by encoded equality, so an added issuer certificate
      // matches only a server presenting that same certificate.
      if (certificates[0].equals(cert)) {
        return;
      }
    }
    // The first platform manager that accepts the chain ends the check; rejections are ignored,
    // and only if all reject is a message-less CertificateException thrown.
    for (X509TrustManager x509TrustManager : x509TrustManagers) {
      try {
        x509TrustManager.checkServerTrusted(certificates, authType);
        return;
      } catch (CertificateException ce) {
      }
    }
    throw new CertificateException();
  }

  /**
   * Collects issuers from every platform manager; the added certificates are not included.
   */
  public X509Certificate[] getAcceptedIssuers() {
    ArrayList<X509Certificate> certificates = new ArrayList<X509Certificate>();
    for (X509TrustManager x509TrustManager : x509TrustManagers) {
      certificates.addAll(Arrays.asList(x509TrustManager.getAcceptedIssuers()));
    }
    return certificates.toArray(new X509Certificate[certificates.size()]);
  }
}

/*
 * Apache HttpClient socket factory whose TLS sockets come from its own SSLContext. That context is
 * backed by a trust manager that checks the leaf certificate's dates and then delegates to the
 * platform's default X509 trust manager. After wrapping a socket, the factory runs the inherited
 * hostname verifier, so layered connections check both the chain and the host name.
 */
package jp.quanonex.miku2go;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

public final class LenientSslSocketFactory extends SSLSocketFactory {
	
	 /**
	  * Created during field initialization, which is why the constructor declares
	  * NoSuchAlgorithmException. The init call below must run before any socket is made.
	  */
	 private SSLContext sslContext = SSLContext.getInstance("TLS");

	 public LenientSslSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
	    super(truststore);

	    // platform trust manager used to verify the server chain
	    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
	    // Passing a null KeyStore makes the factory use the platform's default trusted
	    // certificates.
	    tmf.init((KeyStore) null);
	    X509TrustManager systemTm = null;
	    for (TrustManager manager : tmf.getTrustManagers()) {
	      if (manager instanceof X509TrustManager) {
	        systemTm = (X509TrustManager) manager;
	        break;
	      }
	    }
	    final X509TrustManager defaultTm = systemTm;

	    TrustManager tm = new X509TrustManager() {
	      @Override
	      public final void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
	      }

	      @Override
	      public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
	    	  // Any failure is rethrown as one CertificateException. This covers an expired or
	    	  // not-yet-valid leaf, a rejected chain and a missing platform manager, since a null
	    	  // defaultTm throws inside the try.
	    	  try {
	    		  chain[0].checkValidity();
	    		  defaultTm.checkServerTrusted(chain, authType);
	    	  } catch (Exception e) {
	    		  throw new CertificateException("Certificate not valid or trusted.");
	    	  }
	      }

	      @Override
	      public final X509Certificate[] getAcceptedIssuers() {
	        return defaultTm != null ? defaultTm.getAcceptedIssuers() : new X509Certificate[0];
	      }
	    };

	    // No key managers are given, so no client certificate is offered; the null randomness
	    // argument selects the default source.
	    sslContext.init(null, new TrustManager[] { tm }, null);
	  }

	  @Override
	  public final Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
	    SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
	    // The inherited verifier throws if the host does not match the certificate, in which case
	    // the socket is never returned.
	    getHostnameVerifier().verify(host, sslSocket);
	    return sslSocket;
	  }

	  @Override
	  public final Socket createSocket() throws IOException {
	    // Returns an unconnected socket; the hostname check above applies only to the layered
	    // createSocket.
	    return sslContext.getSocketFactory().createSocket();
	  }
}

/*
 * Builds SSL server sockets from a keystore and settings read from Constants.KEYSTORE_CONFIG_FILE,
 * and client sockets from the platform's default SSL socket factory. getServerSocket first rejects
 * old Java versions and reloads the settings into the fields. It then registers the configured
 * security provider and creates the key managers, the SSL context and the listening socket. Only
 * server sockets use the keystore, the cipher list and the client-authentication setting.
 */
package stec.iws;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.Hashtable;

import javax.net.ServerSocketFactory;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocketFactory;

import stec.lang.DString;

/**
 * This socket handler creates SSL sockets to support HTTPS (Secure http)
 * using Sun's JSSE (Java Secure Sockets Extension).
 */
public final class JsseSecureSocketHandler extends SocketHandler {

  private static final String copyright = "Copyright (c) 1998-2002 Example Software. All rights reserved.";

  /**
   * When true the server socket requires each client to present a certificate.
   */
  private boolean authenticateClient;
  private String protocol;
  private String keyAlgorithm;
  private String keystoreFile;
  private String keystoreType;
  private String keystorePassword;
  private String providerClass;
  /**
   * Null keeps the provider's default suites on the server socket.
   */
  private String[] cipherSuites;
  private String[] unusedCipherSuites;


  /**
   * Get a ServerSocket for the given port
   */
  public final ServerSocket getServerSocket(int port, int backlog, String interfaceAddress) throws Exception {
    ServerSocketFactory sslserverfactory;
    
    checkJavaVersion();
    // Settings are read again on each call, so a changed config file takes effect for the next
    // server socket.
    loadConfig();

    // The provider class is loaded by name and must have a public no-argument constructor.
    Security.addProvider((Provider) Class.forName(providerClass).newInstance());

    KeyStore keystore = KeyStore.getInstance(keystoreType);
    keystore.load(new FileInputStream(keystoreFile), keystorePassword.toCharArray());
    KeyManagerFactory keyfactory = KeyManagerFactory.getInstance(keyAlgorithm);
    // The keystore password is also used to unlock the private keys.
    keyfactory.init(keystore, keystorePassword.toCharArray());

    SSLContext sslcontext = SSLContext.getInstance(protocol);
    // Only key managers are passed; the null trust managers and null random source make SSLContext
    // fall back to its defaults.
    sslcontext.init(keyfactory.getKeyManagers(), null, null);
    sslserverfactory = sslcontext.getServerSocketFactory();

    ServerSocket sock;
    // A backlog of -1 means unset: without an interface address the factory's own default applies,
    // while the three-argument overload needs a number, so Constants.DEFAULT_BACKLOG is used.
    if (interfaceAddress == null) {
      if (backlog == -1) {
        sock = sslserverfactory.createServerSocket(port);
      } else {
        sock = sslserverfactory.createServerSocket(port, backlog);
      }
    } else {
      if (backlog == -1) {
        backlog = Constants.DEFAULT_BACKLOG;
      }
      sock = sslserverfactory.createServerSocket(port, backlog, InetAddress.getByName(interfaceAddress));
    }
    SSLServerSocket sslsock = (SSLServerSocket) sock;
    if (cipherSuites != null) {
      sslsock.setEnabledCipherSuites(cipherSuites);
    }
    sslsock.setNeedClientAuth(authenticateClient);

    return(sslsock);
  }

  /** Load config settings */
  private final void loadConfig() throws Exception {
    // Defaults are set first, so any key missing from the file keeps them; values in this file are
    // read as plain Strings, not String arrays.
    authenticateClient = false;
    protocol = Constants.DEFAULT_KEYSTORE_PROTOCOL;
    keyAlgorithm = Constants.DEFAULT_KEYSTORE_KEY_ALGORITHM;
    keystoreFile = Constants.DEFAULT_KEYSTORE_FILE;
    keystoreType = Constants.DEFAULT_KEYSTORE_TYPE;
    keystorePassword = Constants.DEFAULT_KEYSTORE_PASSWORD;
    providerClass = Constants.DEFAULT_KEYSTORE_PROVIDER_CLASSFILE;

    Hashtable config = Utils.load(Constants.KEYSTORE_CONFIG_FILE);
    Object value;
    value = config.get("protocol");
    if (value != null) { protocol = (String) value; }
    value = config.get("key_algorithm");
    if (value != null) { keyAlgorithm = (String) value; }
    value = config.get("authenticate_client");
    if (value != null) {
      if (((String) value).equalsIgnoreCase("y")) {
        authenticateClient = true;
      } else {
        authenticateClient = false;
      }
    }
    value = config.get("keystore_file");
    if (value != null) { keystoreFile = (String) value; }
    // A relative keystore path is resolved against the server's base directory.
    if (!Utils.isAbsolute(keystoreFile)) {
      keystoreFile = Utils.normalizeURI(keystoreFile);
      if (keystoreFile.charAt(0) == '.') {
        // starts with './'
        keystoreFile = keystoreFile.substring(1);
      }
      keystoreFile = Utils.concatURIs(iws.getBaseDirectory(), keystoreFile);
    }
    value = config.get("keystore_type");
    if (value != null) { keystoreType = (String) value; }
    value = config.get("keystore_password");
    if (value != null) { keystorePassword = (String) value; }
    value = config.get("provider_classfile");
    if (value != null) { providerClass = (String) value; }
    // Each comma-separated entry is trimmed; a count of zero leaves cipherSuites as it was.
    value = config.get("cipher_suites");
    if (value != null) {
      String list = ((String) value).trim();
      int n = DString.dcount(list, ',');
      if (n > 0) {
        cipherSuites = new String[n];
        for (int i = 0; i < n; i++) {
          cipherSuites[i] = DString.extract(list, ',', i).trim();
        }
      }
    }
  }

  /**
   * Get a socket for the given host and port
   */
  public final Socket getSocket(String host, int port) throws Exception {
    checkJavaVersion();
    // Client sockets use the platform default factory, not the keystore loaded for server sockets.
    SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
    return(factory.createSocket(host, port));
  }

  /**
   * Called before any socket is created, by both getServerSocket and getSocket.
   */
  private final void checkJavaVersion() throws Exception {
    String v = System.getProperty("java.version");
    // This reads "1.x" version strings. For example, "1.1.8" is rejected and "1.3.1" passes;
    // "9" and later ("17.0.1") do not start with "1." and pass.
    if (v.charAt(0) == '1' && v.charAt(1) == '.' && v.charAt(2) < '2') {
      throw new Exception(iws.localStrings.getLocalString("err.ssl_requires_java_version"));
    }
  }

}

package com.xk72.proxy.ssl;

import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.http.CertificateInfo;
import com.xk72.util.ObjectUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;

/**
 * Generator which returns a series of SSLParameterSet objects to try when connecting to a host. Configurations
 * that failed, and the point generation reached, are remembered per host.
 */
public class SSLSocketConfigurationGenerator {

  private static final Logger LOG = Logger.getLogger("com.xk72.proxy.ssl.SSLSocketConfigurationGenerator");

  private static final String SSL_V2_HELLO = "SSLv2Hello";

  /**
   * Protocol groups used when generating configurations.
   */
  static String[][] PROTOCOL_GROUPS = { { "TLSv1.2", "TLSv1.1" },
      { "TLSv1" }, { "SSLv3" } };

  /**
   * Cipher suites available in Java (filtered to exclude null, anonymous,
   * export-grade and DES ciphers).
   */
  private static final String[] ALL_CIPHER_SUITES;

  /**
   * Whether or not the SSLv2Hello protocol is supported.
   */
  static final boolean v2HelloEnabled;

  static {
    // Any failure is rethrown unchecked, so the class fails to initialise and every later use of
    // it throws.
    try {
      final SSLContext ctx = SSLContextFactory.createSystemTrustContext();

      ALL_CIPHER_SUITES = filterCipherSuites(ctx.getSupportedSSLParameters().getCipherSuites());
      v2HelloEnabled = ObjectUtils.containsObject(ctx.getSupportedSSLParameters().getProtocols(), SSL_V2_HELLO);

      if (LOG.isLoggable(Level.FINE)) {
        LOG.fine("Initialised possible SSL/TLS ciphers: " + Arrays.toString(ALL_CIPHER_SUITES));
      }
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Remember specific configuration information for each host this is later
   * used by the algorithm to speed up generation.
   */
  private static volatile Map<String, SSLSessionCache> hostConfigs;

  static {
    // Copy-on-write: readers use the current map without locking, writers swap in a new map under
    // the class lock, and a published map is never changed.
    hostConfigs = Collections.emptyMap();
  }

  private static String[] filterCipherSuites(final String[] ciphers) {
    final List<String> list = new ArrayList<String>();
    for (String s : ciphers) {
      if (isCipherSupported(s)) {
        list.add(s);
      }
    }
    return list.toArray(new String[list.size()]);
  }

  private static boolean isCipherSupported(final String s) {

    // Filters on substrings of the standard suite name; a suite matching none of these patterns is
    // kept.
    if (s.contains("_WITH_NULL_")) {
      return false;
    }
    if (s.contains("_DH_anon_") || s.contains("_ECDH_anon_")) {
      return false;
    }
    if (s.contains("_RC4_40_") || s.contains("_DES40_CBC_") || s.contains("_DES_CBC_40_")) {
      return false;
    }
    if (s.contains("_DES_CBC_") || s.contains("_DES_CBC_")) {
      return false;
    }

    return true;
  }

  /**
   * State of the algorithm, as we move through the cipher choices we end up in
   * complete state.
   */
  private State state;
  private final CertificateInfo request;
  private String[] clientCipherSuites = null;
  private CipherCursor cipherCursor;
  private CipherCursor historyCursor;

  /**
   * Create a new socket configuration generator.
   * 
   * @param request
   *          Request this is for.
   */
  public SSLSocketConfigurationGenerator(final CertificateInfo request) {
    // Every new generator starts at the client stage with the cursor at its zero starting
    // position.
    this.state = State.CLIENT;
    this.cipherCursor = new CipherCursor(0, 0, false);
    this.request = request;
  }

  /**
   * @return Next configuration in the list, or null if there are no more. This could generate a new configuration.
   */
  SSLParameterSet nextConfiguration(final ProxyEvent event) {
    SSLParameterSet params;

    // COMPLETE is terminal; every later call returns null.
    if (state == State.COMPLETE) {
      return null;
    }

    // Looked up on each call, so failures recorded by other generators for the same host are seen.
    final SSLSessionCache hostConfig = hostConfigs.get(event.getHost());

    // Evaluate first choice to use the client cipher list. This only occurs
    // once for a session.
    if (state == State.CLIENT) {
      // Needs both values. The suites come from getCertificateChain() and the single protocol name
      // from getKeyPair().getName().
      if (request.getKeyPair() != null && request.getCertificateChain() != null) {
        final String clientProtocol = request.getKeyPair().getName();
        final List<String> clientCiphers = supportedClientCiphers(request);
        if (clientCiphers.isEmpty()) {
          LOG.warning("We cannot support any of the cipher suites listed by the client.");
        } else {
          clientCipherSuites = clientCiphers.toArray(new String[clientCiphers.size()]);
          params = new SSLParameterSet(new String[] { clientProtocol }, clientCipherSuites);

          // use the client configuration unless it previously failed for
          // this host
          if (hostConfig == null || !hostConfig.containsConfiguration(params)) {
            if (LOG.isLoggable(Level.FINE)) {
              LOG.fine("Using client configuration to connect to host " + event.getHost());
            }
            return params;
          } else {
            if (LOG.isLoggable(Level.FINE)) {
              LOG.fine("Skipping client configuration that previously failed to connect to host " + event.getHost());
            }
          }
        }
      }
      // Move onto iterating over previous configurations.
      state = State.REMEMBERED;
    }
    if (state == State.REMEMBERED) {
      // Our next strategy is to try the remembered configuration.
      if (hostConfig != null) {
        final CipherCursor savedHistory = hostConfig.getCipherCursor();
        if (savedHistory != null) {
          params = buildConfiguration(savedHistory);
          // Null only when the remembered cursor points at the CLIENT choice and this generator
          // has no client suites; generation then takes over.
          if (params != null) {
            if (LOG.isLoggable(Level.FINE)) {
              LOG.fine("Using remembered configuration for host " + event.getHost() + ": " + savedHistory);
            }
            return params;
          }
        }
      }
      // Move onto iterating over generated configurations.
      state = State.GENERATED;
    }
    // Generate configurations as a last resort.
    if (state == State.GENERATED) {
      // configurationSucceeded copies this cursor, so it must exist before success is reported in
      // GENERATED or COMPLETE.
      if (historyCursor == null) {
        historyCursor = new CipherCursor(0, 0, false);
      }
      // Skips positions that build nothing, namely the CLIENT choice with no client suites.
      while (state != State.COMPLETE) {
        params = buildConfiguration(cipherCursor);
        // Copied before advancing, so historyCursor holds the position that produced params, which
        // is what a success stores.
        historyCursor.copyFrom(cipherCursor);
        cipherCursor.advance();
        // check for completion
        if (cipherCursor.cipherIndex == CipherChoice.values().length) {
          state = State.COMPLETE;
        }
        if (params != null) {
          return params;
        }
      }
    }
    return null;
  }

  /**
   * @return True if there are no more configuratons to try, false otherwise.
   */
  public boolean isComplete() {
    return state == State.COMPLETE;
  }

  private SSLParameterSet buildConfiguration(final CipherCursor cursor) {
    // protocolIndex must stay below PROTOCOL_GROUPS.length, which is 3.
    String[] protocols = PROTOCOL_GROUPS[cursor.protocolIndex];

    if (cursor.v2Hello) {
      // SSLv2Hello goes first: a group of {"TLSv1"} becomes {"SSLv2Hello", "TLSv1"}.
      final String[] newProtocols = new String[protocols.length + 1];
      newProtocols[0] = SSL_V2_HELLO;
      System.arraycopy(protocols, 0, newProtocols, 1, protocols.length);
      protocols = newProtocols;
    }
    String[] cipherSuites;

    final CipherChoice choice = CipherChoice.values()[cursor.cipherIndex];

    switch (choice) {
      case CLIENT:
        if (clientCipherSuites == null) {
          return null;
        }
        cipherSuites = clientCipherSuites;
        break;
      case DEFAULT:
        // For DEFAULT the parameter set gets no explicit suite list.
        cipherSuites = null;
        break;
      case ALL:
        cipherSuites = ALL_CIPHER_SUITES;
        break;
      default:
        throw new IllegalStateException("Unsupported cipher choice " + choice);
    }
    return new SSLParameterSet(protocols, cipherSuites);
  }

  private List<String> supportedClientCiphers(final CertificateInfo request) {
    final List<String> ciphers = new ArrayList<String>();

    for (CipherSuite suite : request.getCertificateChain()) {
      // Keeps the client's order; suites missing from ALL_CIPHER_SUITES, including the filtered
      // ones, are dropped.
      if (ObjectUtils.containsObject(ALL_CIPHER_SUITES, suite.getLegacyName())) {
        ciphers.add(suite.getLegacyName());
      } else {
        if (LOG.isLoggable(Level.FINE)) {
          LOG.fine("Client specified a cipher suite we cannot support: " + suite);
        }
      }
    }
    if (LOG.isLoggable(Level.FINE)) {
      final int missed = request.getCertificateChain().length - ciphers.size();
      if (missed > 0) {
        LOG.fine("The client specified " + missed + "/" + request.getCertificateChain().length + " cipher suites we cannot support.");
      }
    }
    return ciphers;
  }

  /**
   * Remember a configuration which failed to connect to a host. This moves
   * the algorithm on from the client stage to the remembered stage, or from
   * the remembered stage to the generated stage.
   * 
   * @param event
   *          Creation event invoking the call.
   * @param params
   *          Parameters which failed.
   */
  public void configurationFailed(final ProxyEvent event, final SSLParameterSet params) {
    // The failed set is stored in every stage, though only the client stage checks it.
    final SSLSessionCache hostConfig = hostConfigFor(event.getHost());
    hostConfig.addConfiguration(params);
    if (state == State.CLIENT) {
      state = State.REMEMBERED;
    } else if (state == State.REMEMBERED) {
      state = State.GENERATED;
      // With the remembered cursor cleared, a later generator for this host goes straight past
      // REMEMBERED unless a success stores a new one.
      hostConfig.setCipherCursor(null);
    }
  }

  /**
   * Remember the last cipher used for a host if it was in generated mode.
   * The remembered configuration is tried before generation the next time.
   * 
   * @param event
   *          Creation event invoking the call.
   */
  public void configurationSucceeded(final ProxyEvent event) {
    // Only generated successes are remembered; a client or remembered success leaves the host
    // entry unchanged.
    if (state == State.GENERATED || state == State.COMPLETE) {
      hostConfigFor(event.getHost()).setCipherCursor(historyCursor.copy());
    }
  }

  /**
   * @param host
   *          Host to find information about.
   * @return Configuration for a particular host. Access is synchronized to
   *         avoid creation conflicts.
   */
  private SSLSessionCache hostConfigFor(final String host) {
    // The unlocked read covers the common case. containsKey is repeated under the lock so two
    // threads never both insert and lose one entry.
    SSLSessionCache hostConfig = hostConfigs.get(host);

    if (hostConfig == null) {
      synchronized (SSLSocketConfigurationGenerator.class) {
        if (!hostConfigs.containsKey(host)) {
          // The old map is copied rather than changed, since readers may still hold it.
          final Map<String, SSLSessionCache> hostConfigMap = new HashMap<String, SSLSessionCache>(hostConfigs);
          hostConfigMap.put(host, new SSLSessionCache());
          hostConfigs = hostConfigMap;
        }
        hostConfig = hostConfigs.get(host);
      }
    }
    return hostConfig;
  }

  /**
   * Stages of the algorithm: the client's own configuration, then the one remembered for the host,
   * then generated ones until none are left.
   */
  private enum State {
    CLIENT, REMEMBERED, GENERATED, COMPLETE
  }

  /**
   * Cipher suites to offer: the client's, the JDK defaults, or every supported suite.
   */
  private enum CipherChoice {
    CLIENT, DEFAULT, ALL
  }
}

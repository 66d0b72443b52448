/*
 * Turns an exception into a one-line display message. Proxy, remote-close and imported-transaction
 * errors show only their message, even when it is null. Other exceptions are prefixed with a class
 * name from DomainListCodec, and null input gives null.
 */
package com.xk72.charles.lib;

import com.xk72.charles.export.ImportedTransactionErrorException;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.http.RemoteServerClosedConnectionException;

public class ExceptionMessages {

  public static String describeException(Exception e) {
    if (e == null) {
      return null;
    } else if (e instanceof ProxyException || e instanceof RemoteServerClosedConnectionException || e instanceof ImportedTransactionErrorException) {
      return e.getMessage();
    } else if (e.getMessage() != null) {
      return DomainListCodec.getClassName(e.getClass()) + ": " + e.getMessage();
    } else {
      return DomainListCodec.getClassName(e.getClass());
    }
  }
  
}

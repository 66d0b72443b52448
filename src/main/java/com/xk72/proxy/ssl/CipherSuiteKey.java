/*
 * Immutable key of two ints that is equal to another only when both ints match in the same order.
 */
package com.xk72.proxy.ssl;

/**
 * Key made of a pair of int values.
 */
class CipherSuiteKey {

  private final int first;
  private final int second;

  public CipherSuiteKey(int first, int second) {
    super();
    this.first = first;
    this.second = second;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Example: (1, 2) gives 31 * (31 + 1) + 2 = 994.
    result = prime * result + first;
    result = prime * result + second;
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof CipherSuiteKey) {
      return first == ((CipherSuiteKey) obj).first && second == ((CipherSuiteKey) obj).second;
    }
    return false;
  }  
}

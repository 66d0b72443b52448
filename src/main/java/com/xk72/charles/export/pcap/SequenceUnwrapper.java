package com.xk72.charles.export.pcap;

/**
 * Maps one direction's 32-bit sequence numbers onto an increasing long by counting wraps past
 * 2^32.
 */
class SequenceUnwrapper {

  private Integer lastSeq;
  private Long lastUnwrapped;
  private int wrapCount;

  public long unwrap(int seq) {
    // Sequence numbers wrap back to 0
    // We want to map any that fall below the previous one as being greater
    // Chances are that each stream lives a short enough time that we'll be unlikely to see the same wrapped number

    long unwrapped;
    if (seq < 0) {
      // Reads seq as unsigned. For example, -1 gives 4294967295 and Integer.MIN_VALUE gives
      // 2147483648.
      unwrapped = (long) Integer.MAX_VALUE + (seq - Integer.MIN_VALUE) + 1;

    } else {
      unwrapped = seq;
    }

    if (lastSeq != null && seq >= 0 && lastSeq < 0) {
      wrapCount++;
    }
    unwrapped += wrapCount * 4294967296L;

    // Only advancing values update the state, so a retransmitted or reordered segment below the
    // high mark cannot count as a wrap.
    if (lastUnwrapped == null || unwrapped > lastUnwrapped) {
      lastSeq = seq;
      lastUnwrapped = unwrapped;
    }
    return unwrapped;
  }
}

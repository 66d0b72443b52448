/*
 * Visits model nodes and folds each distinct Transaction into running statistics: counts by
 * status, the minimum, maximum and total for each request and response part, DNS, connect and SSL
 * timings, durations, transfer rates, and the earliest and latest timestamps. Build it empty or
 * with nodes, then call addNodes any number of times. A transaction seen before is skipped, so
 * overlapping node sets are not counted twice. Request and response active periods go into two
 * IntervalUnionTimers, so concurrent transfers are measured once. Results are read through
 * getters, and a minimum that saw no qualifying value stays at its MAX_VALUE start.
 */
package com.xk72.charles.gui.transaction.lib;

import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.ModelUtils;
import com.xk72.charles.model.NodeVisitor;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.ProxyEventStatus;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class TransactionSummary extends NodeVisitor {
  /**
   * The statistics kept for each size.
   */
  public enum Dimension {
    /**
     * These ordinals index the last axis of every size array, so reordering the constants changes
     * which slot each statistic uses.
     */
    MIN, MAX, TOTAL, COMPLETED
  }

  /**
   * The parts of a request or response that are sized separately.
   */
  public enum Type {
    /**
     * These ordinals index the first axis of requestSizes and responseSizes.
     */
    HEADER, BODY, HANDSHAKE, TOTAL
  }

  /**
   * Transactions already added. Because it is a HashSet, duplicates are detected through
   * Transaction's equals and hashCode.
   */
  private final Set<Transaction> seenTransactions;
  private Set<String> protocolVersions;

  private int totalCount;
  private int completedCount;
  private int incompleteCount;
  private int exceptionCount;
  private int blockedCount;
  private int keptAliveCount;

  /**
   * Indexed by Dimension ordinal. Holds request plus response size per transaction.
   */
  private long[] totalSizes = new long[Dimension.values().length];
  /**
   * Indexed as [Type ordinal][Dimension ordinal].
   */
  private long[][] requestSizes = new long[Type.values().length][Dimension.values().length];
  private long[][] responseSizes = new long[Type.values().length][Dimension.values().length];
  private long decodedRequestBytes;
  private long decodedResponseBytes;

  private long totalDuration;
  private long sumFirstDuration;
  private long sumTransferDuration;
  private long sumTailDuration;
  private long minCompleteDuration;
  private long maxDuration;
  private long minFirstDuration;
  private long maxFirstDuration;

  private long dnsTotal;
  private long connectTotal;
  private long sslTotal;
  private long minDns;
  private long minConnect;
  private long minSsl;
  private long maxDns;
  private long maxConnect;
  private long maxSsl;
  private int dnsCount;
  private int connectCount;
  private int sslCount;

  private Date earliestStartTime;
  private Date latestEndTime;
  private Date earliestRequestBegin;
  private Date latestRequestComplete;
  private Date earliestResponseBegin;

  /**
   * Rates are bytes per second: a size divided by a duration in milliseconds over 1000.
   */
  private float minRequestRate;
  private float maxRequestRate;
  private float minResponseRate;
  private float maxResponseRate;
  private float minOverallRate;
  private float maxOverallRate;

  /**
   * Overlapping periods are merged, so the merged duration counts concurrent time once.
   */
  private IntervalUnionTimer requestIntervals;
  private IntervalUnionTimer responseIntervals;

  public TransactionSummary() {
    this.seenTransactions = new HashSet<Transaction>();
    this.protocolVersions = new HashSet<String>();
    this.totalCount = 0;
    this.completedCount = 0;
    this.incompleteCount = 0;
    this.exceptionCount = 0;
    this.keptAliveCount = 0;

    // MIN slots start at Long.MAX_VALUE so that any smaller qualifying value replaces them. The
    // other slots start at zero.
    for (Dimension dimension : Dimension.values()) {
      if (dimension == Dimension.MIN) {
        this.totalSizes[dimension.ordinal()] = Long.MAX_VALUE;
      } else {
        this.totalSizes[dimension.ordinal()] = 0;
      }
    }

    for (int i = 0; i < this.requestSizes.length; i++) {
      for (Dimension dimension : Dimension.values()) {
        if (dimension == Dimension.MIN) {
          this.requestSizes[i][dimension.ordinal()] = Long.MAX_VALUE;
        } else {
          this.requestSizes[i][dimension.ordinal()] = 0;
        }
      }
    }

    for (int i = 0; i < this.responseSizes.length; i++) {
      for (Dimension dimension : Dimension.values()) {
        if (dimension == Dimension.MIN) {
          this.responseSizes[i][dimension.ordinal()] = Long.MAX_VALUE;
        } else {
          this.responseSizes[i][dimension.ordinal()] = 0;
        }
      }
    }

    this.decodedRequestBytes = 0;
    this.decodedResponseBytes = 0;

    this.totalDuration = 0;
    this.sumFirstDuration = 0;
    this.sumTransferDuration = 0;
    this.sumTailDuration = 0;
    this.minCompleteDuration = Long.MAX_VALUE;
    this.maxDuration = 0;
    this.minFirstDuration = Long.MAX_VALUE;
    this.maxFirstDuration = 0;
    this.earliestStartTime = null;
    this.latestEndTime = null;

    this.minRequestRate = Float.MAX_VALUE;
    this.maxRequestRate = 0.0f;
    this.minResponseRate = Float.MAX_VALUE;
    this.maxResponseRate = 0.0f;
    this.minOverallRate = Float.MAX_VALUE;
    this.maxOverallRate = 0.0f;

    this.minDns = Long.MAX_VALUE;
    this.minConnect = Long.MAX_VALUE;
    this.minSsl = Long.MAX_VALUE;

    this.requestIntervals = new IntervalUnionTimer();
    this.responseIntervals = new IntervalUnionTimer();
  }

  /**
   * Same as the empty constructor followed by addNodes.
   */
  public TransactionSummary(ModelNode[] modelNodes) {
    this();
    this.addNodes(modelNodes);
  }

  /**
   * Statistics accumulate across calls, and a transaction reached again is skipped.
   */
  public void addNodes(ModelNode[] modelNodes) {
    this.visitAll(modelNodes);
  }

  @Override
  protected void visit(ModelNode node) {
    // Only Transaction nodes contribute to the statistics.
    if (node instanceof Transaction) {
      this.addTransaction((Transaction) node);
    }
  }

  private void addTransaction(Transaction transaction) {
    // Returning before any counting keeps every statistic free of duplicates.
    if (this.seenTransactions.contains(transaction)) {
      return;
    }

    this.seenTransactions.add(transaction);

    String protocolVersion = transaction.getProtocolVersion();
    if (protocolVersion != null) {
      this.protocolVersions.add(protocolVersion);
    }

    this.totalCount++;

    // getKeptAlive gives a Boolean, so comparing with Boolean.TRUE counts only a true value and
    // treats null as not kept alive.
    if (Boolean.TRUE.equals(transaction.getKeptAlive())) {
      this.keptAliveCount++;
    }

    if (this.earliestStartTime == null || (transaction.getStartTime() != null && transaction.getStartTime().before(this.earliestStartTime))) {
      this.earliestStartTime = transaction.getStartTime();
    }

    if (this.latestEndTime == null || (transaction.getEndTime() != null && transaction.getEndTime().after(this.latestEndTime))) {
      this.latestEndTime = transaction.getEndTime();
    }

    // earlier and later ignore null on either side, so a missing time never replaces a known one.
    this.earliestStartTime = earlier(this.earliestStartTime, transaction.getStartTime());
    this.earliestRequestBegin = earlier(this.earliestRequestBegin, transaction.getRequestBeginTime());
    this.earliestResponseBegin = earlier(this.earliestResponseBegin, transaction.getResponseBeginTime());
    this.latestEndTime = later(this.latestEndTime, transaction.getEndTime());
    this.latestRequestComplete = later(this.latestRequestComplete, transaction.getRequestCompleteTime());

    ProxyEventStatus status = transaction.getStatus();

    long totalRequestSize = transaction.getTotalRequestSize();
    // Request sizes always pass true for goodExample, so their MIN and COMPLETED slots include
    // every transaction whatever its status. Handshake and header pass true for allowZeroForMin,
    // so a zero size of theirs never becomes the minimum, while zero total and body sizes can.
    this.accumulate(totalRequestSize, this.requestSizes[Type.TOTAL.ordinal()], false, true);
    this.accumulate(transaction.getRequestHandshakeSize(), this.requestSizes[Type.HANDSHAKE.ordinal()], true, true);
    this.accumulate(transaction.getRequestHeaderSize(), this.requestSizes[Type.HEADER.ordinal()], true, true);
    this.accumulate(transaction.getRequestSize(), this.requestSizes[Type.BODY.ordinal()], false, true);
    this.decodedRequestBytes += transaction.getTotalDecodedRequestSize();

    long totalResponseSize = transaction.getTotalResponseSize();
    // Response sizes feed MIN and COMPLETED only when the status is COMPLETE. MAX and TOTAL take
    // every transaction.
    this.accumulate(totalResponseSize, this.responseSizes[Type.TOTAL.ordinal()], false, status == ProxyEventStatus.COMPLETE);
    this.accumulate(transaction.getResponseHandshakeSize(), this.responseSizes[Type.HANDSHAKE.ordinal()], true, status == ProxyEventStatus.COMPLETE);
    this.accumulate(transaction.getResponseHeaderSize(), this.responseSizes[Type.HEADER.ordinal()], true, status == ProxyEventStatus.COMPLETE);
    this.accumulate(transaction.getResponseSize(), this.responseSizes[Type.BODY.ordinal()], false, status == ProxyEventStatus.COMPLETE);

    this.accumulate(totalRequestSize + totalResponseSize, this.totalSizes, false, status == ProxyEventStatus.COMPLETE);

    // Only a non-null duration counts, so dnsCount and connectCount can differ from totalCount.
    if (transaction.getDnsDuration() != null) {
      long dnsDuration = transaction.getDnsDuration();
      // DNS durations under 10 ms are ignored
      if (dnsDuration >= 10l) {
        dnsCount++;
        dnsTotal += dnsDuration;
        minDns = Math.min(minDns, dnsDuration);
        maxDns = Math.max(maxDns, dnsDuration);
      }
    }

    // Unlike DNS, connect and SSL times have no threshold: any non-null value, including 0, is
    // counted and can become the minimum.
    if (transaction.getConnectDuration() != null) {
      connectCount++;
      long connectDuration = transaction.getConnectDuration();
      connectTotal += connectDuration;
      minConnect = Math.min(minConnect, connectDuration);
      maxConnect = Math.max(maxConnect, connectDuration);
    }

    if (transaction.getSslDuration() != null) {
      sslCount++;
      long sslDuration = transaction.getSslDuration();
      sslTotal += sslDuration;
      minSsl = Math.min(minSsl, sslDuration);
      maxSsl = Math.max(maxSsl, sslDuration);
    }

    // Exceptions and blocked transactions are only counted; all others
    // contribute to the durations, rates and intervals below
    if (status == ProxyEventStatus.EXCEPTION) {
      this.exceptionCount++;
    } else if (status == ProxyEventStatus.BLOCKED) {
      this.blockedCount++;
    } else {
      // Any status other than EXCEPTION, BLOCKED and COMPLETE is counted as incomplete. Decoded
      // response bytes are added only for COMPLETE.
      if (status == ProxyEventStatus.COMPLETE) {
        this.decodedResponseBytes += transaction.getTotalDecodedResponseSize();
        this.completedCount++;
      } else {
        this.incompleteCount++;
      }

      // One timestamp serves every elapsed-time argument below, so those arguments agree with each
      // other.
      long now = System.currentTimeMillis();

      if (transaction.getStartTime() != null) {
        // The milliseconds from start to now are passed along. The result feeds the duration sum,
        // the complete-only minimum and the maximum over all counted statuses.
        long totalDuration = ModelUtils.computeTotalDuration(transaction, now - transaction.getStartTime().getTime());
        this.totalDuration += totalDuration;

        if (status == ProxyEventStatus.COMPLETE && totalDuration < this.minCompleteDuration) {
          this.minCompleteDuration = totalDuration;
        }
        if (totalDuration > this.maxDuration) {
          this.maxDuration = totalDuration;
        }

        // Total rate includes the request and the response
        float totalRate = (totalRequestSize + totalResponseSize) / (totalDuration / 1000.0f);
        // Float division by zero does not throw. A zero duration gives Infinity, or NaN when the
        // size is also zero, and neither passes this less-than test. For example, 3000 bytes in
        // 1500 ms gives 2000 bytes per second.
        if (totalRate < this.minOverallRate) {
          this.minOverallRate = totalRate;
        }
        // Requiring a positive duration keeps an Infinity rate out of the maximum.
        if (totalDuration > 0 && totalRate > this.maxOverallRate) {
          this.maxOverallRate = totalRate;
        }
      }

      // Components only considered once the response has begun
      if (transaction.getStartTime() != null && transaction.getResponseBeginTime() != null) {
        // Wait and request durations get 0 as the second argument, while the response duration
        // gets the milliseconds since the response began.
        long firstDuration = ModelUtils.computeWaitDuration(transaction, 0L);
        long transferDuration = ModelUtils.computeRequestDuration(transaction, 0L);
        long tailDuration = ModelUtils.computeResponseDuration(transaction, now - transaction.getResponseBeginTime().getTime());

        this.sumFirstDuration += firstDuration;
        this.sumTransferDuration += transferDuration;
        this.sumTailDuration += tailDuration;

        if (firstDuration < this.minFirstDuration) {
          this.minFirstDuration = firstDuration;
        }
        if (firstDuration > this.maxFirstDuration) {
          this.maxFirstDuration = firstDuration;
        }

        float requestRate = totalRequestSize / (transferDuration / 1000.0f);
        // Request rate is total request size over transfer duration. For example, 500 bytes over
        // 250 ms gives 2000 bytes per second. A zero transfer time never lowers the minimum, for
        // the reason given for the overall rate.
        if (requestRate < this.minRequestRate) {
          this.minRequestRate = requestRate;
        }
        // The max only counts when the transfer duration is positive
        if (transferDuration > 0 && requestRate > this.maxRequestRate) {
          this.maxRequestRate = requestRate;
        }

        float responseRate = totalResponseSize / (tailDuration / 1000.0f);
        // Response rate is total response size over tail duration. It follows the same Infinity
        // and NaN rules, so the minimum stays Float.MAX_VALUE when every tail duration was zero.
        if (responseRate < this.minResponseRate) {
          this.minResponseRate = responseRate;
        }
        // The max only counts when the tail duration is positive
        if (tailDuration > 0 && responseRate > this.maxResponseRate) {
          this.maxResponseRate = responseRate;
        }
      }

      // Both ends must be known. The extra size is the total request size, so
      // getRequestIntervalTotal sums bytes.
      if (transaction.getRequestBeginTime() != null && transaction.getRequestCompleteTime() != null) {
        this.requestIntervals.add(transaction.getRequestBeginTime(), transaction.getRequestCompleteTime(), transaction.getTotalRequestSize());
      }

      // Only the begin time is checked. The end comes from ModelUtils.getResponseEndTime.
      if (transaction.getResponseBeginTime() != null) {
        this.responseIntervals.add(transaction.getResponseBeginTime(), ModelUtils.getResponseEndTime(transaction), transaction.getTotalResponseSize());
      }
    }
  }

  /**
   * Folds one size into a Dimension-indexed array. MAX and TOTAL always take the value. MIN needs
   * goodExample, and when allowZeroForMin is true it also needs a positive value. COMPLETED sums
   * only when goodExample is true.
   */
  private void accumulate(long value, long[] dimensions, boolean allowZeroForMin, boolean goodExample) {
    // For example, a header size of 0 with allowZeroForMin true fails (0 > 0 || !true), so MIN is
    // unchanged. A body size of 0 with false passes and sets MIN to 0.
    if (goodExample && value < dimensions[Dimension.MIN.ordinal()] && (value > 0 || !allowZeroForMin)) {
      dimensions[Dimension.MIN.ordinal()] = value;
    }
    if (value > dimensions[Dimension.MAX.ordinal()]) {
      dimensions[Dimension.MAX.ordinal()] = value;
    }
    dimensions[Dimension.TOTAL.ordinal()] += value;

    if (goodExample) {
      dimensions[Dimension.COMPLETED.ordinal()] += value;
    }
  }

  /**
   * Returns null only when both dates are null. On equal times it returns date2.
   */
  private Date earlier(Date date1, Date date2) {
    if (date1 == null) {
      return date2;
    } else if (date2 == null) {
      return date1;
    } else {
      return date1.before(date2) ? date1 : date2;
    }
  }

  /**
   * Mirror of earlier: null only when both are null, and date2 on a tie.
   */
  private Date later(Date date1, Date date2) {
    if (date1 == null) {
      return date2;
    } else if (date2 == null) {
      return date1;
    } else {
      return date1.after(date2) ? date1 : date2;
    }
  }

  public long getMaxDuration() {
    return maxDuration;
  }

  public long getMaxFirstDuration() {
    return maxFirstDuration;
  }

  /**
   * Indexed by Dimension ordinal. MIN stays Long.MAX_VALUE unless some COMPLETE transaction was
   * added.
   */
  public long[] getTotalSizes() {
    return totalSizes;
  }

  /**
   * Indexed as [Type ordinal][Dimension ordinal]. The request MIN and COMPLETED slots cover all
   * statuses.
   */
  public long[][] getRequestSizes() {
    return requestSizes;
  }

  public long[][] getResponseSizes() {
    return responseSizes;
  }

  public float getMaxResponseRate() {
    return maxResponseRate;
  }

  public float getMaxOverallRate() {
    return maxOverallRate;
  }

  public Date getLatestEndTime() {
    return latestEndTime;
  }

  public Date getLatestRequestComplete() {
    return latestRequestComplete;
  }

  /**
   * Long.MAX_VALUE when no COMPLETE transaction had a start time.
   */
  public long getMinCompleteDuration() {
    return minCompleteDuration;
  }

  /**
   * Long.MAX_VALUE when no counted transaction had both a start and a response begin time.
   */
  public long getMinFirstDuration() {
    return minFirstDuration;
  }

  public float getMinResponseRate() {
    return minResponseRate;
  }

  public float getMinOverallRate() {
    return minOverallRate;
  }

  public Date getEarliestStartTime() {
    return earliestStartTime;
  }

  public Date getEarliestRequestBegin() {
    return earliestRequestBegin;
  }

  public Date getEarliestResponseBegin() {
    return earliestResponseBegin;
  }

  public int getTotalCount() {
    return totalCount;
  }

  public int getCompletedCount() {
    return completedCount;
  }

  public int getExceptionCount() {
    return exceptionCount;
  }

  public int getBlockedCount() {
    return blockedCount;
  }

  public int getKeptAliveCount() {
    return keptAliveCount;
  }

  public int getIncompleteCount() {
    return incompleteCount;
  }

  public long getTotalDuration() {
    return totalDuration;
  }

  public long getSumFirstDuration() {
    return sumFirstDuration;
  }

  /**
   * Overlaps are counted once. For example, periods 0 to 100 and 50 to 150 merge to 150, where
   * adding them separately gives 200.
   */
  public long getRequestIntervalDuration() {
    return requestIntervals.getMergedDuration();
  }

  /**
   * Sum of the total request sizes passed with each interval. This is a byte count, not a
   * duration.
   */
  public long getRequestIntervalTotal() {
    return requestIntervals.getSumOfDurations();
  }

  public long getSumTailDuration() {
    return sumTailDuration;
  }

  public long getResponseIntervalDuration() {
    return responseIntervals.getMergedDuration();
  }

  public long getResponseIntervalTotal() {
    return responseIntervals.getSumOfDurations();
  }

  public long getDecodedRequestBytes() {
    return decodedRequestBytes;
  }

  public long getDecodedResponseBytes() {
    return decodedResponseBytes;
  }

  public long getSumTransferDuration() {
    return sumTransferDuration;
  }

  public float getMinRequestRate() {
    return minRequestRate;
  }

  public float getMaxRequestRate() {
    return maxRequestRate;
  }

  public long getDnsTotal() {
    return dnsTotal;
  }

  public long getConnectTotal() {
    return connectTotal;
  }

  /**
   * Long.MAX_VALUE when no DNS duration of 10 ms or more was seen.
   */
  public long getMinDns() {
    return minDns;
  }

  public long getMinConnect() {
    return minConnect;
  }

  public long getMaxDns() {
    return maxDns;
  }

  public long getMaxConnect() {
    return maxConnect;
  }

  /**
   * Counts only DNS durations of 10 ms or more, the same ones summed in dnsTotal.
   */
  public int getDnsCount() {
    return dnsCount;
  }

  public int getConnectCount() {
    return connectCount;
  }

  public long getSslTotal() {
    return sslTotal;
  }

  public long getMinSsl() {
    return minSsl;
  }

  public long getMaxSsl() {
    return maxSsl;
  }

  public int getSslCount() {
    return sslCount;
  }

  /**
   * Distinct non-null protocol versions across all added transactions.
   */
  public Set<String> getProtocolVersions() {
    return protocolVersions;
  }
}

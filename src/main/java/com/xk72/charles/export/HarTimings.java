/*
 * Holds a HAR entry's send, wait and receive durations and, once its start and end times are set,
 * derives the transaction's intermediate timestamps from them.
 */
package com.xk72.charles.export;

import com.xk72.charles.model.Transaction;

import java.util.Date;

class HarTimings
{
    private final Long sendDuration, waitDuration, receiveDuration;

    public HarTimings(Long sendDuration, Long waitDuration, Long receiveDuration)
    {
        this.sendDuration = sendDuration;
        this.waitDuration = waitDuration;
        this.receiveDuration = receiveDuration;
    }

    /**
     * Derives the request complete, response begin and request begin times of a transaction
     * from the send, wait and receive durations.
     */
    public void applyTimings(Transaction transaction)
    {
        // The forward chain runs from request begin: send gives request complete, then wait gives
        // response begin.
        if (sendDuration != null && transaction.getRequestBeginTime() != null)
        {
            transaction.setRequestCompleteTime(new Date(transaction.getRequestBeginTime().getTime() + sendDuration));
        }
        if (waitDuration != null && transaction.getRequestCompleteTime() != null)
        {
            transaction.setResponseBeginTime(new Date(transaction.getRequestCompleteTime().getTime() + waitDuration));
        }

        // When receive and the end time exist, the chain is recomputed backwards from the end and
        // overrides the forward results: end 1000, receive 200, wait 300 and send 50 give response
        // begin 800, request complete 500 and request begin 450.
        if (receiveDuration != null && transaction.getEndTime() != null)
        {
            transaction.setResponseBeginTime(new Date(transaction.getEndTime().getTime() - receiveDuration));
            if (waitDuration != null)
            {
                transaction.setRequestCompleteTime(new Date(transaction.getResponseBeginTime().getTime() - waitDuration));
                if (sendDuration != null)
                {
                    transaction.setRequestBeginTime(new Date(transaction.getRequestCompleteTime().getTime() - sendDuration));
                }
            }
        }
    }
}

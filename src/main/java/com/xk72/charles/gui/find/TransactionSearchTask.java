/*
 * Searches one transaction's text for matches of the owner's regex and hands the hits to the
 * owner's callback. Each area turned on in the owner's where mask is turned into a string and
 * scanned by the task's single Matcher: the summary, the request header and body, and the response
 * header and body. Each non-empty match becomes a ModelNodeHit. A transaction larger than 1 MiB
 * first takes a permit from the shared SearchTask semaphore and gives it back in a finally. Every
 * run ends with exactly one addHits call, which gets an empty list when nothing matched or the
 * search was skipped.
 */
package com.xk72.charles.gui.find;

import com.xk72.charles.lib.ContentTypes;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;

class TransactionSearchTask implements Runnable
{
  /**
   * The Pattern can be shared, but a Matcher is not safe to share between threads, so each task
   * builds its own and collectHits resets it for each area.
   */
  private final Matcher matcher;
  /**
   * Stays null until the first non-empty match, so a task with no hits creates no list. The outer
   * finally in run then passes an empty list instead.
   */
  private List<ModelNodeHit> hits;
  final Transaction transaction;
  final ModelNode node;
  final HitFinder owner;

  TransactionSearchTask(HitFinder owner, Transaction transaction, ModelNode node)
  {
    this.owner = owner;
    this.transaction = transaction;
    this.node = node;
    // The empty input is only a placeholder, because collectHits resets the matcher to the real
    // text before every scan.
    matcher = owner.pattern.matcher("");
    hits = null;
  }

  @Override
  public void run()
  {
    try
    {
      // Skips all work once the search is over. The outer finally still reports an empty list, so
      // the callback's count of finished tasks stays right.
      if (owner.callback.isFinished())
        return;
      // For CONNECT transactions both bodies are skipped, but the summary and headers are still
      // searched.
      boolean isConnect = "CONNECT".equals(transaction.getMethod());
      // large transactions have to take a permit before they are searched
      boolean cancellable = transaction.getTotalSize() > 1048576L;
      if (cancellable)
      {
        try
        {
          // Blocks until a permit is free. The limit is 1048576 bytes (1 MiB), so a 2 MB
          // transaction waits here and a 500 KB one does not. If the thread is interrupted it
          // returns without searching and without a permit.
          SearchTask.SEARCH_SEMAPHORE.acquire();
        }
        catch (InterruptedException ie)
        {
          return;
        }
      }

      try
      {
        // Checked again because waiting for a permit can take long, and the search may finish
        // during that wait.
        if (owner.callback.isFinished())
          return;

        // mask bits: 16 summary, 1 request header, 2 request body, 4 response header, 8 response body
        if ((owner.whereMask & 16) != 0)
          collectHits(node, 16, transaction.toString());

        // The header can be null, and this check keeps toString from being called on it.
        if (transaction.getRequestHeader() != null)
        {
          if ((owner.whereMask & 1) != 0)
            collectHits(node, 1, transaction.getRequestHeader().toString());
        }

        if (transaction.hasRequestBody())
        {
          // The request body is searched only when bit 2 is set, the method is not CONNECT, and
          // acceptsBody allows the guessed content type. guessContentType gets true here and false
          // for the response side.
          if ((owner.whereMask & 2) != 0 && !isConnect && acceptsBody(ContentTypes.guessContentType(transaction.getRequestHeader(), true, transaction.getPath())))
          {
            try
            {
              // A body that cannot be decoded throws IOException. It is swallowed, so that area
              // yields no hits and the response areas are still searched.
              collectHits(node, 2, ContentTypes.decodeText(transaction.getRequestHeader(), transaction.getDecodedRequestBody()));
            }
            catch (IOException ignored)
            {
            }
          }
        }

        if (transaction.getResponseHeader() != null)
        {
          if ((owner.whereMask & 4) != 0)
            collectHits(node, 4, transaction.getResponseHeader().toString());
        }

        if (transaction.hasResponseBody())
        {
          if ((owner.whereMask & 8) != 0 && !isConnect && acceptsBody(ContentTypes.guessContentType(transaction.getResponseHeader(), false, transaction.getPath())))
          {
            try
            {
              collectHits(node, 8, ContentTypes.decodeText(transaction.getResponseHeader(), transaction.getDecodedResponseBody()));
            }
            catch (IOException ignored)
            {
            }
          }
        }
      }
      finally
      {
        // Releases only when a permit was acquired. An interrupted acquire returns before this
        // try, so no permit is ever released without being taken.
        if (cancellable)
          SearchTask.SEARCH_SEMAPHORE.release();
      }
    }
    finally
    {
      // A null list means no match was recorded or the search stopped early.
      if (hits == null)
        owner.callback.addHits(Collections.<ModelNodeHit>emptyList());
      else
        owner.callback.addHits(hits);
    }
  }

  /**
   * The argument is a content type string or null. Types that ContentTypes reports as textual are
   * checked first and accepted, so only a type reported as binary and not textual is rejected.
   * Null and unknown types are searched.
   */
  private boolean acceptsBody(String transaction)
  {
    if (transaction == null)
      return true;
    else if (ContentTypes.isTextualType(transaction))
      return true;
    else if (ContentTypes.isBinaryType(transaction))
      return false;
    else
      return true;
  }

  private void collectHits(ModelNode node, int where, String charSequence)
  {
    // Reusing the matcher also clears any position left from the previous area.
    matcher.reset(charSequence);
    while (matcher.find())
    {
      int startIndex = matcher.start();
      int endIndex = matcher.end();
      // Zero-length matches are dropped. For example, the pattern a* against "bcd" matches empty
      // text at every position and records nothing, while find() still moves forward.
      if (endIndex > startIndex)
      {
        if (hits == null)
          hits = new ArrayList<ModelNodeHit>();
        // Each hit stores the full text and the match offsets. For example, pattern b in "abc"
        // gives start 1 and end 2, tagged with the area's mask bit.
        hits.add(new ModelNodeHit(node, where, startIndex, endIndex, charSequence));
      }
    }
  }
}

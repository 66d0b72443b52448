package com.xk72.charles.gui.find;

import com.xk72.charles.model.ModelNode;
import com.xk72.util.GlobRegex;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * <p>
 * Searches a model tree for matches of the given find options.
 * </p>
 * 
 * <p>
 * Also creates regexes based on the find parameters.
 * </p>
 */
public class SearchTask {
  /**
   * Cap on hits per search. DialogSearchCallback stops taking batches once it is reached.
   */
  public static final int MAX_RESULTS = 100000;
  /**
   * 8 core threads, up to 16, and a queue of 8. When every thread is busy and the queue is full,
   * the submitting thread runs the task itself instead of rejecting it.
   */
  static final ExecutorService EXECUTOR = new ThreadPoolExecutor(
      8, 16, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(8),
      new SearchThreadFactory(), new ThreadPoolExecutor.CallerRunsPolicy());
  /**
   * Fair semaphore with 2 permits: waiting threads acquire it in arrival order.
   */
  static final Semaphore SEARCH_SEMAPHORE = new Semaphore(2, true);

  private final SearchCallback callback;
  private final FindOptions options;
  private final ModelNode root;


  public SearchTask(SearchCallback callback, FindOptions options, ModelNode root) {
    this.callback = callback;
    this.options = options;
    this.root = root;
  }

  public void execute() {
    // start always comes first, so an empty query still goes through start and then finish.
    callback.start(this.options);
    String toFind = options.getText();
    // Short circuit search if there is no root or searchString is null or empty.
    if (this.root == null || toFind == null || toFind.isEmpty()) {
      callback.finish();
      return;
    }
    try {
      // Build up the find expression.
      Pattern p = compilePattern(toFind, options.isRegEx(), options.isCaseSensitive(), options.isWholeWords());
      // Only the PATH scope limits transactions by URL; other scopes pass null.
      new HitFinder(
          options.getScope() == FindOptions.Scope.PATH ? options.getPath() : null,
          p, options.getWhereFlags(), callback).start(this.root);
      // The tree walk is done, so no more phases will be registered.
      callback.completePhase();
    } catch (RuntimeException e) {
      // Finishing here lets a later start() be accepted. An invalid regex also ends up here, as
      // PatternSyntaxException is a RuntimeException.
      callback.finish();
      throw e;
    }
  }

  /**
   * Create a compiled pattern for the specified search patter and options.
   * 
   * @param isRegex If true then 'searchString' is considered a regular expression.
   * @param isCaseSensitive If true then the search is case sensitive, otherwise it is case
   *          insensitive.
   * @param isWholeWord If true then the pattern needs to match whole words rather than anywhere in any
   *          words.
   */
  public static Pattern compilePattern(String searchString, boolean isRegex, boolean isCaseSensitive,
      boolean isWholeWord) {
    int max = searchString.length();
    StringBuffer searchPattern = new StringBuffer(max + 8);
    // Puts \b on both sides of a group, so "foo" becomes \b(?:foo)\b and matches whole words only.
    if (isWholeWord)
      searchPattern.append('\\').append('b').append("(?:");
    if (isRegex)
      searchPattern.append(searchString);
    else
      searchPattern.append(GlobRegex.globToRegex(searchString));
    if (isWholeWord)
      searchPattern.append(')').append('\\').append('b');
    // MULTILINE lets ^ and $ match at every line. Case-insensitive matching also folds Unicode
    // case.
    int flags = Pattern.MULTILINE;
    if (!isCaseSensitive)
      flags = flags | Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
    return Pattern.compile(searchPattern.toString(), flags);
  }
}

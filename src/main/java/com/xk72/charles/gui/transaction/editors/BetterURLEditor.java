/*
 * Edits a request line: a method box, a URL field and an HTTP version box sit above the scrolled
 * view, with an editable table of query parameters docked at the bottom. createContent builds the
 * URL text and parses the query string into a UrlEncodedParser. That parser backs the table and is
 * handed, with the URL text, to a RequestLineUpdater. save commits pending edits, parses the URL
 * text back into a URI and validates it. It then writes method, protocol, host, port, path, query
 * and version into the transaction and rebuilds the request header, changing between HTTP/1 and
 * HTTP/2 field types when the version requires it. save reads the package-visible transaction and
 * query fields.
 */
package com.xk72.charles.gui.transaction.editors;

import com.renleto.CharlesContext;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.lib.MemoryJTable;
import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.lib.UpDownTablePanel;
import com.xk72.charles.gui.transaction.editors.urlencoded.EditableURLEncodedParserTableModel;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractScrollPaneTransactionViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerContent;
import com.xk72.charles.lib.ContentTypes;
import com.xk72.charles.lib.UrlEncodedParser;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Fields;
import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.http2.Http2Fields;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.KeyboardFocusManager;
import java.awt.event.FocusEvent;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

public class BetterURLEditor extends AbstractScrollPaneTransactionViewer
{
  /**
   * When true, the URL field holds only the path; when false, it holds host, port and path, with
   * the scheme only when the transaction has a protocol.
   */
  private final boolean fullUrlMode;
  private final JPanel panel;
  final JComboBox<String> methodBox;
  final JTextField urlField;
  final JComboBox<String> versionBox;
  private final JTable paramTable;
  Transaction transaction;
  UrlEncodedParser query;

  public BetterURLEditor(boolean fullUrl)
  {
    fullUrlMode = fullUrl;

    panel = new JPanel(FormUtils.createLayout("ins 0", null, true, false));

    JPanel scrollPanel = new JPanel();
    scrollPanel.setLayout(new GridLayout(1, 1));
    // The base class's scroll pane is wrapped inside the outer panel, which is what this class's
    // getComponent returns in its place.
    JComponent scrollPane = super.getComponent();
    scrollPanel.add(scrollPane);
    panel.add(scrollPanel, "dock center");
    
    JPanel topPanel = new JPanel();
    topPanel.setLayout(new MigLayout("wrap,fillx,ins r", "[]r[]r[]", "[]"));
    
    // The leading null gives an empty choice, and the box is editable so methods not listed, such
    // as CONNECT, can be typed.
    methodBox = new JComboBox<>(new String[] { null, "GET", "POST", "PUT", "DELETE", "HEAD", "TRACE", "OPTIONS" });
    methodBox.setEditable(true);
    topPanel.add(methodBox);

    urlField = new JTextField(10);
    topPanel.add(urlField, "growx, push");

    // Also editable with an empty first choice; the selected text is stored as the protocol
    // version, and "HTTP/2.0" selects HTTP/2 header fields in save.
    versionBox = new JComboBox<>(new String[] { null, "HTTP/1.0", "HTTP/1.1", "HTTP/2.0" });
    versionBox.setEditable(true);
    topPanel.add(versionBox);
    
    panel.add(topPanel, "dock north");
        
    paramTable = new MemoryJTable("URLEncodedQueryEditor.TABLE_COLUMN_STATES") {
      @Override
      protected void layoutColumns()
      {
        // The first column is packed to its content with a margin of 5 and the second fills the
        // remaining width.
        TableUtils.packColumn(this, 0, 5);
        TableUtils.fillColumn(this, 1);
      }
    };
    TableUtils.configureTable(paramTable);
    TableUtils.configureTableEditing(paramTable);
    paramTable.setRowSelectionAllowed(true);
    paramTable.setColumnSelectionAllowed(false);
    paramTable.setSurrendersFocusOnKeystroke(true);
    
    JPanel bottomPanel = UpDownTablePanel.createUpDownPanel(paramTable, null, 0);
    panel.add(bottomPanel, "dock south");
  }

  @Override
  public String getTitle()
  {
    return "URL";
  }

  @Override
  public int getPriority()
  {
    return 4;
  }

  @Override
  public boolean canView(Transaction transaction, int direction)
  {
    // Offered for every transaction in either direction.
    return true;
  }

  @Override
  public int getPreferredHeight()
  {
    return 300;
  }

  @Override
  public void clear()
  {
    super.clear();
    // With transaction null, save writes nothing until content is created again.
    transaction = null;
    query = null;
  }

  @Override
  public JComponent getComponent()
  {
    return panel;
  }

  @Override
  public ViewerContent createContent(Transaction transaction, int direction)
  {
    String urlString = buildUrl(transaction);
    // The same parser object backs the table model and is passed to the updater, so edits made in
    // the table change the parameters the updater holds.
    UrlEncodedParser paramParser = loadContent(transaction, direction);

    paramTable.setModel(new EditableURLEncodedParserTableModel(paramParser));
    return new RequestLineUpdater(this, paramTable, null, paramTable.getTableHeader(), transaction, paramParser, urlString);
  }

  private String buildUrl(Transaction transaction)
  {
    String urlString;
    if (fullUrlMode) {
      // Only the path is edited; protocol, host and port are taken from the transaction
      urlString = transaction.getPath();
    } else {
      try {
        String rawUrl = new URI(transaction.getProtocol(), null, transaction.getHost(), transaction.getPort(), transaction.getPath(), null, null).toString();
        String protocolLess = rawUrl.startsWith("//") ? rawUrl.substring(2) : rawUrl;
        urlString = protocolLess;
      } catch (URISyntaxException e) {
        // On a syntax failure the error is reported and the transaction's toString is shown
        // instead.
        CharlesContext.getInstance().error("Unexpected URI syntax exception in transaction", e);
        urlString = transaction.toString();
      }
    }
    return urlString;
  }

  private UrlEncodedParser loadContent(Transaction transaction, int direction)
  {
    String rawQuery = transaction.getQuery();
    // A null query becomes empty text, so the parser starts with no parameters.
    String queryString = rawQuery != null ? rawQuery : "";

    Fields fields = getFields(transaction, direction);
    // The charset comes from the header fields for this direction and is null when there are none.
    String charset = fields != null ? ContentTypes.getCharset(fields) : null;

    return new UrlEncodedParser(queryString, charset);
  }

  @Override
  public boolean save(boolean revertOnly)
  {
    // If the base save fails, nothing is written to the transaction.
    if (!super.save(revertOnly)) {
      return false;
    }

    // Let the focused component commit its pending edit
    Component focus = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
    if (focus != null) {
      // The synthetic FOCUS_LOST event is dispatched directly to the owner, so focus does not
      // actually move.
      focus.dispatchEvent(new FocusEvent(focus, FocusEvent.FOCUS_LOST, false, null));
    }
    
    // Stops any cell edit in the parameter table so the last typed value is in the parser before
    // query.toString is read below.
    TableUtils.stopEditing((Container) paramTable);

    try {
      if (transaction != null) {
        String urlStr = urlField.getText();
        URI uri;
        if (fullUrlMode) {
          int port = transaction.getPort();
          String rawUrl = transaction.getProtocol() + "://" + transaction.getHost() + (port < 0 ? "" : (":" + port)) + (urlStr.startsWith("/") ? "" : "/") + urlStr;
          uri = new URI(rawUrl);
        } else {
          if (urlStr.contains("://")) {
            uri = new URI(urlStr);
          } else {
            uri = new URI("http://" + urlStr);
          }
        }

        // Query parameters must come from the table, not the URL field; each failed check throws,
        // and the catch below returns false.
        if (uri.getQuery() != null) {
          throw new URISyntaxException(urlField.getText(), "Don't supply query string in here");
        } else if (uri.getHost() == null || uri.getHost().isEmpty()) {
          throw new URISyntaxException(urlField.getText(), "Missing host");
        } else if (uri.getScheme() == null || uri.getScheme().isEmpty()) {
          throw new URISyntaxException(urlField.getText(), "Missing protocol");
        }

        String selectedMethod = (String) methodBox.getSelectedItem();
        // Only CONNECT may have an empty path.
        if (!"CONNECT".equals(selectedMethod) && (uri.getPath() == null || uri.getPath().isEmpty())) {
          throw new URISyntaxException(urlField.getText(), "Missing path");
        }

        transaction.setMethod(selectedMethod);
        transaction.setProtocol(uri.getScheme());
        transaction.setHost(uri.getHost());
        // getPort returns -1 when the URI has no port, and that value is stored as is; the raw
        // path keeps its percent-encoding.
        transaction.setPort(uri.getPort());
        transaction.setPath(uri.getRawPath());

        String queryString = query.toString();
        // With no parameters the query is set to null rather than to an empty string.
        if (queryString.length() > 0) {
          transaction.setQuery(queryString);
        } else {
          transaction.setQuery(null);
        }
        
        String protocolVersion = (String) versionBox.getSelectedItem();
        // Selecting the blank choice stores a null protocol version.
        transaction.setProtocolVersion(protocolVersion);
        
        Fields requestHeader = transaction.getRequestHeader();
        if (requestHeader != null) {
          // Switch the header implementation when moving between HTTP/1.x and HTTP/2
          Fields fields = null;
          // fields keeps the old header only when its type changes; otherwise the same header
          // object is updated in place and no fields are copied.
          if ("HTTP/2.0".equals(protocolVersion)) {
            if (!(requestHeader instanceof Http2Fields)) {
              fields = requestHeader;
              requestHeader = new Http2Fields();
            }
          } else {
            if (requestHeader instanceof Http2Fields) {
              fields = requestHeader;
              requestHeader = new HttpFields();
            }
          }
          // CONNECT headers take only host, port and version; other methods take method, protocol,
          // host, port, file and version. Each value is read back from the transaction after the
          // setters above.
          if ("CONNECT".equals(selectedMethod)) {
            ((HttpFields) requestHeader).setConnect(transaction.getHost(), transaction.getPort(), transaction.getProtocolVersion());
          } else {
            ((HttpFields) requestHeader).setRequestFields(transaction.getMethod(), transaction.getProtocol(), transaction.getHost(), transaction.getPort(), transaction.getFile(), transaction.getProtocolVersion(), false);
          }
          // Host gets "host:port", for example "h:8080", or just "h" when the port is negative.
          requestHeader.setHost(transaction.getHost() + (transaction.getPort() < 0 ? "" : (":" + transaction.getPort())));
          if (fields != null) {
            for (int i = 0, count = fields.getFieldCount(); i < count; i++) {
              String name = fields.getFieldName(i);
              String value = fields.getFieldValue(i);
              // Fields from the old header are copied except pseudo-headers, Host and Cookie: Host
              // was set above, and cookies are copied as a whole on the next step.
              if (!Http2Fields.isPseudoHeader(name) && !"Host".equalsIgnoreCase(name) && !"Cookie".equalsIgnoreCase(name)) {
                requestHeader.addField(name, value);
              }
            }
            requestHeader.setCookies(fields.getCookies());
            // Only a newly built header has to be installed; a header updated in place is already
            // the transaction's own.
            transaction.setRequestHeader(requestHeader);
          }
        }
      }
      return true;
    } catch (URISyntaxException e) {
      if (!revertOnly) {
        // A normal save that fails queues a runnable on the event thread, while a revert-only save
        // just returns false.
        SwingUtilities.invokeLater(new HeadersFocusRunnable(this));
      }
      return false;
    }
  }
}

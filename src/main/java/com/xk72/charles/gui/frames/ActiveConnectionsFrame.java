/*
 * Shows a live table of proxy connections. ActiveTableModel keeps each tracked connection in an
 * ArrayList in arrival order, which backs the rows with the newest shown first. Entries not yet
 * removed are also kept in a doubly linked list, which is used to look connections up.
 * ActiveConnectionsListener sends connection and transaction events to the model through Swing
 * tasks. A repeating TrimTask drops completed rows whose end time is more than five minutes old.
 * The constructor starts that timer, shutdown cancels it, and makeTable builds the sortable table
 * with its renderers.
 */
package com.xk72.charles.gui.frames;

import com.xk72.charles.gui.lib.ColumnPositionsTableModel;
import com.xk72.charles.gui.lib.JTableFrame;
import com.xk72.charles.gui.lib.MemoryJTable;
import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.session.tables.DateTimeTableCellRenderer;
import com.xk72.charles.gui.session.tables.DurationTableCellRenderer;
import com.xk72.charles.gui.session.tables.SizeTableCellRenderer;
import com.xk72.charles.gui.session.tables.SizeValue;
import com.xk72.charles.gui.session.tables.YesNoTableCellRenderer;
import com.xk72.proxy.Connection;
import com.xk72.proxy.Connection.Route;
import com.xk72.proxy.Connection.Type;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyListener;
import com.xk72.util.BackgroundExecutor;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.TimerTask;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

public class ActiveConnectionsFrame extends JTableFrame implements FrameMarker
{
  /*****************************************************************************************************************************************************
  /*
  /* Inner classes
  /*
  /*****************************************************************************************************************************************************/

  static class ActiveTableModel extends AbstractTableModel implements ColumnPositionsTableModel
  {
    /**
     * Each entry's number equals its index in this list. Screen row r maps to index size-(r+1), so
     * with 3 entries row 0 is index 2, the newest.
     */
    private final ArrayList<ActiveConnectionEntry> connections = new ArrayList<ActiveConnectionEntry>();
    /**
     * Head and tail of the linked list of entries whose connection has not terminated. findEntry
     * and unlink walk only this list, so a completed connection is no longer found.
     */
    private ActiveConnectionEntry head;
    private ActiveConnectionEntry tail;
    /**
     * The most endpoints summarizeRemotes writes out before it adds an "and N more..." suffix.
     */
    private static final int MAX_LISTED_REMOTES = 100;

    public int[] getInitialPositions()
    {
      // Holds one value per column, 0 to 12. The -1 values fall on columns 2, 3, 4 and 10, which
      // are the same columns makeTable hides by default.
      return new int[]{0, 2, -1, -1, -1, 3, 4, 5, 6, 7, -1, 8, 1};
    }

    public String getColumnFullName(int column)
    {
      return getColumnName(column);
    }

    @Override
    public Class<?> getColumnClass(int column)
    {
      switch (column)
      {
        // Connections, Transactions and Active return Integer so the sorter orders them
        // numerically. Dates use DateTimeTableCellRenderer and the Long duration uses
        // DurationTableCellRenderer, both set in makeTable.
        case 6:
        case 7:
        case 8:
          return Integer.class;
        case 9:
        case 10:
          return Date.class;
        case 11:
          return Long.class;
        default:
          return super.getColumnClass(column);
      }
    }

    @Override
    public int getRowCount()
    {
      return connections.size();
    }

    @Override
    public String getColumnName(int column)
    {
      switch(column)
      {
        case 0:
          return "Status";
        case 1:
          return "Type";
        case 2:
          return "Client Process";
        case 3:
          return "TLS";
        case 4:
          return "Connected From";
        case 5:
          return "Connected To";
        case 6:
          return "Connections";
        case 7:
          return "Transactions";
        case 8:
          return "Active";
        case 9:
          return "Start";
        case 10:
          return "End";
        case 11:
          return "Duration";
        case 12:
          return "Proxy";
      }
      return null;
    }

    @Override
    public int getColumnCount()
    {
      return 13;
    }

    @Override
    public Object getValueAt(int row, int column)
    {
      int rows = connections.size();
      if (row >= rows)
        return null;

      // Reverses the order so the newest entry is on top. For example, with 5 entries row 1 reads
      // index 5-(1+1)=3.
      ActiveConnectionEntry ace = connections.get(rows - (row + 1));
      Connection connection = ace.connection;

      Date endTime = null;

      switch (column)
      {
        // -1 is not a display column. It returns the Connection object itself to any caller that
        // needs the connection behind a row.
        case -1:
          return connection;
        case 0:
          // A row shows "Connecting" until its first remote endpoint is recorded, then "Active",
          // and "Complete" once remove has run.
          return ace.active ? describeStatus(ace.entries) : "Complete";
        case 9:
          return ace.startTime;
        case 10:
          return ace.endTime;
        case 11:
          // An open connection is measured up to the current time, so its duration grows each time
          // the row is painted.
          endTime = ace.endTime != null ? ace.endTime : new Date();
          return endTime.getTime() - ace.startTime.getTime();
        case 1:
          Connection.Type type = connection.getType();
          return type == null ? null : type.getDisplayName(connection);
        case 6:
          // This is the number of distinct remote endpoints recorded, not a count of sockets.
          return ace.entries.size();
        case 7:
          // requestCount goes up on start and down only on cancel, so it counts transactions that
          // were not cancelled.
          return ace.requestCount;
        case 8:
          // responseCount goes down on complete or cancel, so it counts transactions still in
          // flight.
          return ace.responseCount;
        case 5:
          return summarizeRemotes(ace.entries);
        case 4:
          return ace.remoteAddress;
        case 2:
          return connection.getAlias();
        case 3:
          return connection.getDescription();
        case 12:
          return connection.getRoute().getDisplayName(connection);
      }
      return null;
    }

    private String describeStatus(List<RemoteEndpoint> entries)
    {
      return entries.isEmpty() ? "Connecting" : "Active";
    }

    private Object summarizeRemotes(List<RemoteEndpoint> entries)
    {
      // A single endpoint is returned as the object itself and is shown through its toString.
      if (entries.isEmpty())
        return null;
      if (entries.size() == 1)
        return entries.get(0);

      StringBuilder sb = new StringBuilder();
      Iterator<RemoteEndpoint> ii = entries.iterator();
      sb.append(ii.next().toString());
      int count = 1;
      // count++ runs only while entries remain, so exactly MAX_LISTED_REMOTES endpoints are joined
      // by newlines. With 150 endpoints, 100 are listed and then " and 50 more..." is added.
      while(ii.hasNext() && count++ < MAX_LISTED_REMOTES)
      {
        sb.append("\n");
        sb.append(ii.next());
      }
      if (entries.size() > MAX_LISTED_REMOTES)
      {
        sb.append(" and ");
        sb.append(entries.size() - MAX_LISTED_REMOTES);
        sb.append(" more...");
      }
      return sb.toString();
    }

    /**
     * A child connection is mapped to its parent, so events on a child update the parent's row.
     * The result is null when the connection was never added or has already been removed.
     */
    private synchronized ActiveConnectionEntry findEntry(Connection connection)
    {
      if (connection.getParent() != null)
        connection = connection.getParent();
      ActiveConnectionEntry ace = head;
      while(ace != null)
      {
        if (ace.connection.equals(connection))
          return ace;
        ace = ace.next;
      }
      return null;
    }

    /**
     * Unlike findEntry, this does not map a child to its parent. remove already returns early for
     * children.
     */
    private synchronized ActiveConnectionEntry unlink(Connection connection)
    {
      ActiveConnectionEntry ace = head;
      while(ace != null)
      {
        if (ace.connection.equals(connection))
        {
          if (ace.previous == null)
            head = ace.next;
          else
            ace.previous.next = ace.next;
          if (ace.next == null)
            tail = ace.previous;
          else
            ace.next.previous = ace.previous;
          // Clears the links so the detached entry no longer points into the list.
          ace.next = null;
          ace.previous = null;
          return ace;
        }
        ace = ace.next;
      }
      return null;
    }

    public synchronized void add(Connection connection)
    {
      // Adding a connection that is already tracked, or whose parent is tracked, does nothing.
      ActiveConnectionEntry ace = findEntry(connection);
      if (ace != null)
        return;
      // The number is taken before connections.add, so it equals the entry's index after the add.
      ace = new ActiveConnectionEntry(connection, connections.size());
      if (tail == null)
        head = ace;
      else
      {
        tail.next = ace;
        ace.previous = tail;
      }
      tail = ace;

      connections.add(ace);
      // Row 0 is reported as inserted because the newest entry always shows at the top.
      fireTableRowsInserted(0, 0);
    }

    public synchronized void remove(Connection connection)
    {
      // Child terminations are ignored, and only the top-level connection's end completes the row.
      if (connection.getParent() != null)
        return;

      ActiveConnectionEntry ace = unlink(connection);
      // The row stays in connections, shown as Complete, until trim expires it. endTime is what
      // isExpired tests.
      ace.endTime = new Date();
      ace.active = false;

      int rows = connections.size();
      int idx = rows - (ace.number + 1);

      fireTableRowsUpdated(idx, idx);
    }

    /**
     * Removes expired entries in place. After connections.remove(i), the screen row was
     * oldSize-(i+1), which equals the new size minus i. For example, removing index 1 of 5 deletes
     * row 3. i-- revisits the shifted element, and each later entry's number is lowered by the
     * count of removals so far. The second loop checks that every number still equals its index
     * and throws IllegalStateException if not.
     */
    public synchronized void trim()
    {
      int count = 0;
      for (int i = 0; i < connections.size(); i++)
      {
        ActiveConnectionEntry ace = connections.get(i);
        if (isExpired(ace))
        {
          connections.remove(i);
          int idx = connections.size() - i;
          fireTableRowsDeleted(idx, idx);
          i--;
          count++;
        }
        else
        {
          ace.number -= count;
        }
      }
      for (int i = 0; i < connections.size(); i++)
      {
        if (connections.get(i).number != i)
          throw new IllegalStateException();
      }
    }

    private boolean isExpired(ActiveConnectionEntry ace)
    {
      Date filterBefore = new Date(System.currentTimeMillis() - IDLE_TIMEOUT_MILLIS);
      // Active entries have a null endTime, and the && never reaches them. A completed entry
      // expires once it ended more than IDLE_TIMEOUT_MILLIS ago.
      return !ace.active && ace.endTime.before(filterBefore);
    }

    public void remoteConnection(Connection connection, ProxyEvent event)
    {
      ActiveConnectionEntry ace = findEntry(connection);

      String proxyId = event.getExternalProxyProtocol();

      // With an external proxy, the endpoint is the proxy's address and port, tagged with the
      // protocol. Otherwise it is the remote's own address and port.
      InetAddress remote = proxyId == null ? event.getRemoteAddress() : event.getProxyAddress();
      int port = proxyId == null ? event.getRemotePort() : event.getProxyPort();

      RemoteEndpoint entry = new RemoteEndpoint(remote, port, proxyId);
      // RemoteEndpoint compares by value, so reconnecting to the same endpoint adds no duplicate.
      // No table event is fired here.
      if (!ace.entries.contains(entry))
        ace.entries.add(entry);
    }

    public void transactionStarted(Connection connection)
    {
      ActiveConnectionEntry ace = findEntry(connection);
      ace.responseCount++;
      // Starting a transaction raises both counters, and complete or cancel lowers them again.
      ace.requestCount++;
      int rows = connections.size();
      int idx = rows - (ace.number + 1);
      fireTableRowsUpdated(idx, idx);
    }

    public void transactionComplete(Connection connection)
    {
      ActiveConnectionEntry ace = findEntry(connection);
      ace.responseCount--;
      int rows = connections.size();
      int idx = rows - (ace.number + 1);
      fireTableRowsUpdated(idx, idx);
    }

    public void transactionCancelled(Connection connection)
    {
      ActiveConnectionEntry ace = findEntry(connection);
      ace.responseCount--;
      // Cancel lowers both counters, so a cancelled transaction leaves no trace in the
      // Transactions column.
      ace.requestCount--;
      int rows = connections.size();
      int idx = rows - (ace.number + 1);
      fireTableRowsUpdated(idx, idx);
    }

    /**
     * One remote end a connection talked to: the remote, or the external proxy when one was used.
     */
    static class RemoteEndpoint
    {
      final InetAddress address;
      final int port;
      final String proxyId;

      RemoteEndpoint(InetAddress address, int port, String proxyId)
      {
        this.address = address;
        this.port = port;
        this.proxyId = proxyId;
      }

      @Override
      public boolean equals(Object o)
      {
        if (!(o instanceof RemoteEndpoint))
          return false;
        RemoteEndpoint other = (RemoteEndpoint)o;
        // Objects.equals allows a null address or proxyId. hashCode hashes the same three fields,
        // so list lookups and any hash-based use agree with equals.
        return port == other.port && Objects.equals(address, other.address) && Objects.equals(proxyId, other.proxyId);
      }

      @Override
      public int hashCode()
      {
        return Objects.hash(address, port, proxyId);
      }

      @Override
      public String toString()
      {
        // Formats as host address, colon, port, for example ":443" when the address is null. With
        // a proxyId it adds " (HTTP proxy)" or the like, using the stored protocol name.
        String s = (address != null ? address.getHostAddress() : "") + ":" + port;
        return proxyId != null ? s + " (" + proxyId + " proxy)" : s;
      }
    }
  }

  private static final long IDLE_TIMEOUT_MILLIS = 1000 * 60 * 5;    // 5 minutes
  /**
   * Its identity is the attribute key that ActiveConnectionsListener sets on each ProxyEvent to
   * mark whether its transaction is being counted.
   */
  static final Object TRACKED_ATTRIBUTE = new Object();

  private final TimerTask task;
  private final ProxyListener listener;
  /**
   * Stays null until makeTable runs. TrimTask checks for that before it trims.
   */
  ActiveTableModel activeTableModel;

  public ActiveConnectionsFrame()
  {
    super("Active Connections");
    task = new TrimTask(this);
    listener = new ActiveConnectionsListener(this);
    // Pruning is driven by this timer rather than by proxy events, so expired rows go away even
    // when traffic stops.
    BackgroundExecutor.scheduleRepeating(task, 1000, 1000);
  }

  public ProxyListener getListener()
  {
    return listener;
  }

  public void shutdown()
  {
    // Only stops the trimming. The proxy listener is separate, and the caller detaches it.
    task.cancel();
  }

  @Override
  protected JTable makeTable()
  {
    activeTableModel = new ActiveTableModel();
    TableRowSorter<TableModel> tableSorter = new TableRowSorter<TableModel>(activeTableModel);

    // Every column starts visible except the four turned off below.
    boolean[] columnVisibility = new boolean[activeTableModel.getColumnCount()];
    for (int i = 0; i < columnVisibility.length; i++)
      columnVisibility[i] = true;
    columnVisibility[2] = false;     // process
    columnVisibility[3] = false;     // security
    columnVisibility[4] = false;     // requesting
    columnVisibility[10] = false;    // end time
    MemoryJTable table = new MemoryJTable(activeTableModel, columnVisibility, tableSorter, "ActiveConnectionsFrame.TABLE_COLUMN_STATES")
    {
      protected void layoutColumns()
      {
        // Each column is packed to fit a sample of its widest expected value, such as
        // "Connecting", the OPAQUE type name, 1000 for counts, the current date, 99999 for the
        // duration and the SOCKS route name. Column 5 then takes the remaining width.
        TableUtils.packColumn(this, 0, 5, "Connecting", true);
        TableUtils.packColumn(this, 1, 5, Connection.Type.OPAQUE.getDisplayName(null), true);
        TableUtils.packColumn(this, 6, 5, 1000, true);
        TableUtils.packColumn(this, 7, 5, 1000, true);
        TableUtils.packColumn(this, 8, 5, 1000, true);
        TableUtils.packColumn(this, 9, 5, new Date(), true);     // start time
        TableUtils.packColumn(this, 11, 5, 99999, true);     // duration
        TableUtils.packColumn(this, 12, 5, Connection.Route.SOCKS.getDisplayName(null), true);     // proxied-via
        TableUtils.setProportionalColumnWidths(this, new int[] { 5 }, new float[] { 1 });
      }
    };

    table.setDefaultRenderer(Date.class, new DateTimeTableCellRenderer());
    table.setDefaultRenderer(Boolean.class, new YesNoTableCellRenderer());
    table.setDefaultRenderer(Long.class, new DurationTableCellRenderer());
    table.setDefaultRenderer(SizeValue.class, new SizeTableCellRenderer());
    table.addMouseListener(new ConnectionTablePopupListener(this, 5));
    TableUtils.configureTable(table);

    return table;
  }
}

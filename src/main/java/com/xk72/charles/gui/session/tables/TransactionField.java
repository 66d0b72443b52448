package com.xk72.charles.gui.session.tables;

import com.xk72.charles.model.HasSource;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Fields;

import java.util.Date;

/**
 * The sequence table's fixed columns, in column order: the value each shows for a transaction,
 * its type (which picks the renderer) and whether it can be edited.
 */
public enum TransactionField {
    /**
     * Declaration order is the column order. ICON has an empty header and passes the transaction
     * itself to the icon renderer.
     */
    ICON("", "Icon", Transaction.class),
    HTTP_STATUS("Code", "Response Code", Integer.class),
    HTTP_METHOD("Method", "Method", String.class),
    HOST("Host", "Host", String.class),
    PATH("Path", "Path", String.class),
    REQUEST_TIME("Start", "Request Start Time", Date.class),
    DURATION("Duration", "Duration", Long.class),
    /**
     * Size is wrapped in SizeValue so that its type picks its own renderer rather than a plain
     * number one.
     */
    TOTAL_SIZE("Size", "Total Size", SizeValue.class),
    STATUS("Status", "Status", String.class),
    INFO("Info", "Info", String.class),
    NOTES("Notes", "Notes", String.class);

    private final String name;
    private final String fullName;
    private final Class<?> type;

    TransactionField(String name, String fullName, Class<?> type) {
        this.name = name;
        this.fullName = fullName;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getFullName() {
        return fullName;
    }

    public Class<?> getType() {
        return type;
    }

    /**
     * Only the notes of a recorded transaction can be edited in the table.
     */
    public boolean isEditable(ModelNode node) {
        return this == NOTES && node instanceof Transaction;
    }

    public void setValue(Object value, ModelNode node) {
        // Other fields ignore edits. The value must be a String or null, or the cast fails.
        if (this == NOTES && node instanceof Transaction) {
            ((Transaction) node).setNotes((String) value);
        }
    }

    public Object get(Transaction t) {
        switch (this) {
            case ICON:
                return t;
            case HTTP_STATUS:
                return t.getResponseStatus();
            case HTTP_METHOD:
                return t.getMethod();
            case HOST:
                return t.getHost();
            case PATH:
                return t.getFile();
            case REQUEST_TIME:
                return t.getStartTime();
            case DURATION:
                return t.getDuration();
            case TOTAL_SIZE:
                return new SizeValue(t.getTotalSize());
            case STATUS:
                return Transaction.getStatusDescription(t.getStatus());
            case INFO:
                // A failed transaction shows its exception message. Otherwise the response
                // Content-Type is shown, or null when there is no response header.
                if (t.getException() != null) {
                    return t.getException().getMessage();
                }
                Fields responseHeader = t.getResponseHeader();
                return responseHeader != null ? responseHeader.getField("Content-Type") : null;
            case NOTES:
                return t.getNotes();
            // Not reached while every constant has a case.
            default:
                return null;
        }
    }

    /**
     * Values for a node derived from another transaction: the icon is the node's own, everything
     * else comes from its source.
     */
    public Object getDecoratedTransactionValue(HasSource node) {
        if (this == ICON) {
            return node;
        }
        Transaction source = node.getSource();
        // A node with no source shows blank in every column except the icon.
        return source != null ? get(source) : null;
    }
}

package com.xk72.charles.model;

import java.util.EventObject;

/**
 * A change to a model node. The source is the node that changed or gained or lost a child; the
 * subject is that child, or the node a peripheral change (such as a new referee) is about.
 */
public class ModelEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private final ModelNode subject;
    private final boolean peripheralChange;

    /**
     * No subject: the change is to the source node itself, and it is not peripheral.
     */
    public ModelEvent(ModelNode source) {
        this(source, null, false);
    }

    public ModelEvent(ModelNode source, ModelNode subject) {
        this(source, subject, false);
    }

    /**
     * The subject may be null. The other constructors always pass false for peripheralChange.
     */
    public ModelEvent(ModelNode source, ModelNode subject, boolean peripheralChange) {
        super(source);
        this.subject = subject;
        this.peripheralChange = peripheralChange;
    }

    public ModelNode getSubject() {
        return subject;
    }

    public boolean isPeripheralChange() {
        return peripheralChange;
    }
}

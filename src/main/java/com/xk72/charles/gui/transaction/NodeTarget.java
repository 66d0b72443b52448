/*
 * Declares a target that takes an array of model nodes, can be reset, and supplies a view
 * component, a title and a close check.
 */
package com.xk72.charles.gui.transaction;

import com.xk72.charles.model.ModelNode;

import java.awt.Component;

public interface NodeTarget {
    public static final String CLIENT_PROPERTY = "myClientProperty";
    public void setNodes(ModelNode[] nodes);
    
    public void reset();
    public Component getView();
    public String getTitle();
    public boolean canClose();
}

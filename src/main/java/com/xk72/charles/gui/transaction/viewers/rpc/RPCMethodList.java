/*
 * List of RPCMethod entries with no behaviour beyond ArrayList.
 */
package com.xk72.charles.gui.transaction.viewers.rpc;

import java.util.ArrayList;

public class RPCMethodList extends ArrayList<RPCMethod> {

}

/*
 * Saves the response bodies of successful transactions under the selected nodes into a directory,
 * with host and path levels as subfolders. actionPerformed first finds the nearest ancestor that
 * contains all selected nodes. collectTransactions then gathers completed 2xx transactions
 * depth-first, and buildRelativePath turns each one into a path relative to that ancestor.
 * Clashing paths are settled with query-string suffixes or the user's duplicate choice. The
 * ordered file list and the file-to-transaction map go to SaveTransactionsTask, which runs on a
 * background executor with a progress monitor.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.gui.lib.ExtendedJOptionPane;
import com.xk72.charles.gui.lib.FileChooserFactory;
import com.xk72.charles.lib.DomainListCodec;
import com.xk72.charles.model.Host;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Path;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.ProxyEventStatus;
import com.xk72.util.BackgroundExecutor;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.ProgressMonitor;

public class SaveTransactionsAction extends AbstractAction {
    /**
     * Cap applied to each transaction file name in buildRelativePath and to the whole relative
     * path string in appendQuery.
     */
    private static final int MAX_NAME_LENGTH = 200;
    private final ModelNode nodes[];

    public SaveTransactionsAction(ModelNode node) {
        this(new ModelNode[] {node
        });
    }

    public SaveTransactionsAction(ModelNode nodes[]) {
        super("Save All…");
        this.nodes = nodes;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        if(nodes != null && nodes.length > 0) {
            // walk up from the first node until an ancestor contains all selected nodes
            ModelNode commonParent = nodes[0].getParent();
            do {
                // With no common ancestor, buildRelativePath is given null and climbs every node
                // to the top of the tree.
                if(commonParent == null)
                    break;
                int index = 1;
                // Counts how many of nodes[1..] lie under the candidate. If the count stops short
                // of the end, one node is outside it and the candidate moves up a level. For
                // example, with b/x and c/y under a, candidate b fails on y, and a succeeds.
                do {
                    if(index < nodes.length && isDescendantOf(commonParent, nodes[index])) {
                        index++;
                        continue;
                    }
                    break;
                } while(true);
                if(index < nodes.length)
                    commonParent = commonParent.getParent();
                else
                    break;
            } while(true);
            List<Transaction> transactions = new ArrayList<>();
            // The shared visited map stops a transaction from being listed twice when one selected
            // node lies inside another selected Path.
            Map<ModelNode, Boolean> visited = new HashMap<>();
            ModelNode selected[] = nodes;
            int count = selected.length;
            for(int j = 0; j < count; j++) {
                ModelNode node = selected[j];
                collectTransactions(transactions, visited, node);
            }

            try {
                JFileChooser chooser = FileChooserFactory.createFileChooser();
                // 1 is JFileChooser.DIRECTORIES_ONLY.
                chooser.setFileSelectionMode(1);
                chooser.setDialogTitle("Select a directory to save into");
                chooser.setApproveButtonText("Select");
                if(chooser.showOpenDialog((Component)event.getSource()) == 0) {
                    File directory = chooser.getSelectedFile();
                    if(directory.isDirectory()) {
                        // files keeps the save order. fileTransactions maps each file to its
                        // transaction, and a null value marks a plain slot whose occupant moved to
                        // a query-suffixed name.
                        List files = new ArrayList();
                        Map fileTransactions = new HashMap();
                        // The duplicate prompt appears at most once per run; its answer then
                        // applies to all later clashes.
                        int duplicateMode = ASK_ON_DUPLICATE;
                        Iterator<Transaction> iterator = transactions.iterator();
                        do {
                            if(!iterator.hasNext())
                                break;
                            Transaction transaction = iterator.next();
                            // Transactions whose decoded response body is null get no file.
                            if(transaction.getDecodedResponseBody() != null) {
                                String relativePath = buildRelativePath(commonParent, transaction);
                                File file = new File(directory, relativePath);
                                if(!fileTransactions.containsKey(file)) {
                                    files.add(file);
                                    fileTransactions.put(file, transaction);
                                } else {
                                    // On a clash, an earlier occupant that has a query moves to
                                    // its relative path plus the encoded "?query", so /p/list?a=1
                                    // and /p/list?a=2 can both be saved. Its plain slot stays in
                                    // the map with a null value, so a later query-less transaction
                                    // can still take it.
                                    Transaction existing = (Transaction) fileTransactions.get(file);
                                    if(existing != null && existing.getQuery() != null) {
                                        File queryFile = new File(directory, appendQuery(relativePath, existing));
                                        files.set(files.indexOf(file), queryFile);
                                        fileTransactions.put(queryFile, existing);
                                        fileTransactions.put(file, null);
                                    }
                                    // The newcomer also gets a query-suffixed name when it has a
                                    // query; only if that name is still taken is the duplicate
                                    // mode used.
                                    if(transaction.getQuery() != null)
                                        file = new File(directory, appendQuery(relativePath, transaction));
                                    // A null result covers both an unused name and a slot freed
                                    // just above.
                                    if(fileTransactions.get(file) == null) {
                                        files.add(file);
                                        fileTransactions.put(file, transaction);
                                    } else {
                                        // Choosing "Cancel" or closing the dialog returns before
                                        // anything is saved.
                                        if(duplicateMode == ASK_ON_DUPLICATE) {
                                            int choice = ExtendedJOptionPane.showOptions((Component)event.getSource(), "Multiple responses for the same file exist." + "\"" + file.getAbsolutePath() + "\" already exists.", "Duplicate Responses", 1, 2, null, new String[] {
                                                "Save Last", "Save First", "Save All", "Cancel"
                                            }, "Save Last");
                                            if(choice == 0)
                                                duplicateMode = SAVE_LAST;
                                            else if(choice == 1)
                                                duplicateMode = SAVE_FIRST;
                                            else if(choice == 2)
                                                duplicateMode = SAVE_ALL;
                                            else
                                                return;
                                        }
                                        // SAVE_FIRST has no case, so the earlier transaction stays
                                        // mapped and this one is dropped. SAVE_LAST only remaps
                                        // the existing key, which keeps its place in files.
                                        switch(duplicateMode) {
                                            case SAVE_LAST:
	                                            fileTransactions.put(file, transaction);
	                                            break;

                                            case SAVE_ALL:
                                                // Numbers the clash before the extension: index.html
                                                // becomes index1.html, then index2.html, and so on
                                                // until a name absent from the map is found.
                                                String baseName = file.getName();
                                                int dot = baseName.lastIndexOf('.');
                                                String extension;
                                                if(dot != -1) {
                                                    extension = baseName.substring(dot);
                                                    baseName = baseName.substring(0, dot);
                                                } else {
                                                    extension = "";
                                                }
                                                int suffix = 1;
                                                for(; fileTransactions.containsKey(file); suffix++)
                                                    file = new File(file.getParentFile(), baseName + suffix + extension);

                                                files.add(file);
                                                fileTransactions.put(file, transaction);
                                                break;
                                        }
                                    }
                                }
                            }
                        } while(true);
                        // The monitor's range is the number of files; both collections, this
                        // action and the event go to the task.
                        ProgressMonitor monitor = new ProgressMonitor((Component)event.getSource(), "Saving files…", "", 0, files.size());
                        BackgroundExecutor.execute(new SaveTransactionsTask(this, files, monitor, fileTransactions, event));
                    } else {
                        ExtendedJOptionPane.showMessage((Component)event.getSource(), "Invalid directory selected. Please select a " + "directory to save into.", "Save All", 0);
                    }
                }
            } catch(IOException e) {
                ExtendedJOptionPane.showMessage((Component)event.getSource(), e, "Save All", 0);
            }
        }
    }

    /**
     * Duplicate modes: dialog choices 0, 1 and 2 map to SAVE_LAST, SAVE_FIRST and SAVE_ALL, and
     * the starting mode means "not yet asked".
     */
    private static final int ASK_ON_DUPLICATE = 0;
    private static final int SAVE_LAST = 1;
    private static final int SAVE_FIRST = 2;
    private static final int SAVE_ALL = 3;

    /**
     * Depth-first walk. Path nodes recurse into their children, and Transaction nodes are kept
     * only when complete with a 2xx status (204 / 100 == 2 is kept, 304 is not). Other node types
     * are neither kept nor descended into.
     */
    private static void collectTransactions(List<Transaction> list, Map<ModelNode, Boolean> visited, ModelNode node) {
        if(!visited.containsKey(node)) {
            visited.put(node, Boolean.TRUE);
            if((node instanceof Path)) {
                for(ModelNode child : ((Path)node).getChildren())
                    collectTransactions(list, visited, child);
            } else if((node instanceof Transaction)) {
                Transaction transaction = (Transaction)node;
                if(transaction.getStatus() == ProxyEventStatus.COMPLETE && transaction.getResponseStatus() / 100 == 2)
                    list.add(transaction);
            }
        }
    }

    /**
     * Climbs from node to root, prepending one segment per level, so the result reads top-down.
     * Host segments carry "_port" when the port is not -1, Host and Path segments end in '/', and
     * the transaction supplies the file name; each segment passes through DomainListCodec.encode.
     * For example, host h port 8080, path images and logo.png give the encoded "h_8080/" +
     * "images/" + "logo.png". The root itself adds nothing.
     */
    private static String buildRelativePath(ModelNode root, ModelNode node) {
        StringBuffer buffer = new StringBuffer();
        while(node != root)  {
            if((node instanceof Transaction)) {
                String s = SaveBodyAction.fileNameFor((Transaction)node);
                // An empty name, as from a path ending in '/', becomes index.html.
                if(s.length() == 0)
                    s = "index.html";
                if(s.length() > MAX_NAME_LENGTH)
                    s = s.substring(0, MAX_NAME_LENGTH);
                buffer.insert(0, s);
            } else if((node instanceof Host)) {
                Host host = (Host)node;
                buffer.insert(0, DomainListCodec.encode(host.getHostName() + (host.getPort() != -1 ? "_" + host.getPort() : "") + "/", true));
            } else if((node instanceof Path)) {
                buffer.insert(0, DomainListCodec.encode(((Path)node).getPathName() + "/", true));
            }
	        node = node.getParent();
        }
        return buffer.toString();
    }

    /**
     * Climbs from node until it meets ancestor or runs off the top, so a node counts as its own
     * descendant.
     */
    private static boolean isDescendantOf(ModelNode ancestor, ModelNode node) {
        for(; node != ancestor && node != null; node = node.getParent());
        return node != null;
    }

    /**
     * Appends the encoded "?query" to the full relative path; the length cap counts the folder
     * segments too.
     */
    private static String appendQuery(String s, Transaction transaction) {
        String s1 = s + DomainListCodec.encode("?" + transaction.getQuery(), false);
        if(s1.length() > MAX_NAME_LENGTH) {
            s1 = s1.substring(0, MAX_NAME_LENGTH);
        }
        return s1;
    }
}

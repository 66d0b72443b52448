/*
 * Exports one transaction's WebSocket data messages into a chosen directory, one file per message.
 * actionPerformed skips control frames and numbers the remaining messages in order. Each file name
 * is built from a URL-derived base (baseFileName) plus an index, a side and an extension
 * (messageFileName). Files that already exist are counted and confirmed in a single prompt. The
 * list then goes to SaveWebSocketMessagesTask on a background executor with a progress monitor.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.gui.lib.ExtendedJOptionPane;
import com.xk72.charles.gui.lib.FileChooserFactory;
import com.xk72.charles.lib.DomainListCodec;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.websocket.WebSocketMessage;
import com.xk72.util.BackgroundExecutor;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;

public class SaveWebSocketMessagesAction extends AbstractAction {
    private final Transaction transaction;

    /**
     * Limits only the path-derived base name; the host fallback is not cut.
     */
    private static final int MAX_NAME_LENGTH = 32;

    public SaveWebSocketMessagesAction(Transaction transaction) {
        super("Save WebSocket Messages…");
        this.transaction = transaction;
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        if(transaction != null) {
            JFileChooser fileChooser = FileChooserFactory.createFileChooser();
            fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            fileChooser.setDialogTitle("Select a directory to save into");
            fileChooser.setApproveButtonText("Select");
            if(fileChooser.showOpenDialog((Component) actionEvent.getSource()) == JFileChooser.APPROVE_OPTION) {
                File directory = fileChooser.getSelectedFile();
                if(!directory.isDirectory()) {
                    ExtendedJOptionPane.showMessage((Component)actionEvent.getSource(), "Invalid directory selected. Please select a " + "directory to save into.", "Save All", JOptionPane.ERROR_MESSAGE);
                } else {
	                List<WebSocketMessage> messages = transaction.getWebSocketMessages();
                    String baseName = baseFileName(transaction);
                    // The count and the last existing file decide which confirmation text appears.
                    int replacementCount = 0;
                    List<WebSocketMessageFile> messageFiles = new ArrayList<>(messages.size());
	                File replacingFile = null;
                    // x walks every message, while y numbers only data messages from 1. So for
                    // ping, text, binary the files are numbered 000001 and 000002, with no gap.
                    for(int x = 0, y = 0; x < messages.size(); x++) {
	                    WebSocketMessage msg = messages.get(x);
                        if (msg.getType().isControl()) {
                            continue;
                        }
                        String messageFileName;
                        // Client and server messages share one counter, so the numbers follow the
                        // interleaved order of the conversation.
                        switch(msg.getSource()) {
                            case CLIENT:
                                y++;
                                messageFileName = messageFileName(baseName, y, msg);
                                break;
                            case SERVER:
                                y++;
                                messageFileName = messageFileName(baseName, y, msg);
                                break;
                            default:
                                messageFileName = null;
                        }
                        File messageFile = new File(directory, messageFileName);
                        // Existence is checked before anything is written, so one prompt can cover
                        // every clash.
                        if (messageFile.exists()) {
                            replacementCount++;
                            replacingFile = messageFile;
                        }
                        messageFiles.add(new WebSocketMessageFile(messageFile, msg));
                    }
                    // With one clash the file is named; with several, only the count is shown.
                    if (replacementCount > 0) {
                        int op = replacementCount == 1 ?
                                      ExtendedJOptionPane.showOptions(
                                              (Component) actionEvent.getSource(),
                                              "A file named \"" + replacingFile.getName()
                                              + "\" already exists.", "Replace Existing File",
                                              JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null,
                                              new String[] {"Replace", "Cancel"}, "Replace") :
                                      ExtendedJOptionPane.showOptions(
                                              (Component) actionEvent.getSource(),
                                              replacementCount + " files already exist and will be " +
                                              "replaced.", "Replace Existing Files",
                                              JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null,
                                              new String[] {"Replace All", "Cancel"}, "Replace All");
                        // anything other than the explicit replace choice aborts
                        if (op != 0) {
                            return;
                        }
                    }
                    // An empty list means there were no messages or all were control frames, and
                    // no replace prompt could have appeared.
                    if (messageFiles.isEmpty()) {
                        ExtendedJOptionPane.showMessage((Component)actionEvent.getSource(), "No messages were found to save.", "Save All", JOptionPane.ERROR_MESSAGE);
                    } else {
                        ProgressMonitor progressMonitor = new ProgressMonitor((Component)actionEvent.getSource(), "Saving files…", "", 0, messageFiles.size());
                        BackgroundExecutor.execute(new SaveWebSocketMessagesTask(this, messageFiles, progressMonitor, actionEvent));
                    }
                }
            }
        }
    }

    /**
     * Takes the last path segment. If it is empty (the path ends in '/'), the host is used
     * instead; otherwise the segment is cut to 32 characters. Every form is encoded. For example,
     * "/chat/socket" gives "socket".
     */
    private static String baseFileName(Transaction transaction) {
        String fileName = transaction.getPath();
        fileName = fileName.substring(fileName.lastIndexOf('/') + 1);
        if (fileName.isEmpty())
            return DomainListCodec.encode(transaction.getHost(), false);
        else if (fileName.length() > MAX_NAME_LENGTH)
            return DomainListCodec.encode(fileName.substring(0, MAX_NAME_LENGTH), false);
        else
            return DomainListCodec.encode(fileName, false);
    }

    /**
     * Builds base_NNNNNN_side.ext with the index zero-padded to six digits: base "socket", index 7
     * and a client text message give socket_000007_client.txt. TEXT and ENCODED_TEXT use .txt and
     * all other types .bin. Sources other than CLIENT or SERVER get no side tag.
     */
    private String messageFileName(String baseName, int index, WebSocketMessage message) {
        StringBuffer fileNameBuffer = new StringBuffer();
        fileNameBuffer.append(baseName)
                .append('_')
                .append(String.format("%06d", index));
        switch(message.getSource()) {
            case CLIENT:
                fileNameBuffer.append("_client");
                break;
            case SERVER:
                fileNameBuffer.append("_server");
                break;
        }
        switch(message.getType()) {
            case TEXT:
            case ENCODED_TEXT:
                fileNameBuffer.append(".txt");
                break;
            default:
                fileNameBuffer.append(".bin");
                break;
        }
        return fileNameBuffer.toString();
    }
}

/*
 * Turns the protobuf text view into an editor that writes edited text back into the transaction
 * body. The constructor wires a document listener and a swapper so that any text change sets the
 * dirty flag. buildViewer clears the flag after each rebuild, and save re-encodes only while the
 * flag is still set. Save parses the text with TextFormat against the descriptor kept by the last
 * buildViewer. It then writes length-delimited binary messages, a single binary message, or JSON
 * when the schema came from cache.
 */
package com.xk72.charles.gui.transaction.editors.protobuf;

import com.google.protobuf.DynamicMessage;
import com.google.protobuf.Message;
import com.google.protobuf.TextFormat;
import com.google.protobuf.UninitializedMessageException;
import com.renleto.CharlesContext;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerContent;
import com.xk72.charles.gui.transaction.viewers.protobuf.DescriptorResult;
import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufTextViewer;
import com.xk72.charles.model.Transaction;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.event.DocumentListener;

@SuppressWarnings("WeakerAccess")
public class ProtocolBuffersBodyEditor extends ProtobufTextViewer {
  private static final Logger logger=Logger.getLogger(ProtocolBuffersBodyEditor.class.getName());

  /** Separates consecutive messages of a delimited stream in the text view. */
  private static final String NEXT_MESSAGE_DELIMITER=">--------------------------------next message--------------------------------<\n";

  /**
   * Target recorded by createContent; save writes the re-encoded body back to this same
   * transaction and body index.
   */
  private Transaction transaction;
  private int index;
  private DescriptorResult protoModel;
  
  /**
   * True once the text has changed since the last buildViewer; while it is false, save leaves the
   * body untouched.
   */
  private volatile boolean dirty=false;
  
  void markDirty() {
    dirty=true;
  }
  
  public ProtocolBuffersBodyEditor() {
    super(true);
    DocumentListener documentListener=new BodyEditorDocumentListener(this);
    // The listener is attached to the current document now, and the swapper moves it to any later
    // replacement document.
    textViewer.getTextComponent().getDocument().addDocumentListener(documentListener);
    textViewer.getTextComponent().addPropertyChangeListener("document", new DocumentListenerSwapper(this, documentListener));
  }
  
  @Override
  public ViewerContent createContent(Transaction transaction, int index) {
    this.transaction=transaction;
    this.index=index;
    return super.createContent(transaction, index);
  }

  @Override
  protected ViewerContent buildViewer(DescriptorResult model, Transaction transaction) {
    protoModel=model;
    ViewerContent content=super.buildViewer(model, transaction);
    // Cleared after the superclass builds the view, so that document events fired while the view
    // loads its text do not count as edits.
    dirty=false;
    return content;
  }

  @Override
  public boolean save(boolean silenent) {
    // If the superclass refuses to save, nothing is written here.
    if (!super.save(silenent)) return false;

    if (transaction!=null && dirty) {
      try {
        String text=textViewer.getTextComponent().getText();
        
        // A complete model means the body is a stream of length-delimited messages, shown in the
        // text separated by NEXT_MESSAGE_DELIMITER.
        if (protoModel.isComplete()) {
          ByteArrayOutputStream stream=new ByteArrayOutputStream();
          
          int startIndex=0;
          // Text "A<delim>B" yields two chunks, A and B. Text "A<delim>" yields only A, because
          // startIndex then equals the length and the loop ends. Empty text writes an empty body.
          while(startIndex<text.length()) {
            int nextIndex=text.indexOf(NEXT_MESSAGE_DELIMITER, startIndex);
            
            String messageText;
            if (nextIndex<0) {
              messageText=text.substring(startIndex);
              startIndex=text.length();
            }
            else {
              messageText=text.substring(startIndex, nextIndex);
              startIndex=nextIndex+NEXT_MESSAGE_DELIMITER.length();
            }
            
            // A fresh builder is made for each chunk so that fields from one message never merge
            // into the next.
            Message.Builder builder=DynamicMessage.newBuilder(protoModel.getDescriptor());
            // Malformed text makes merge throw TextFormat.ParseException, an IOException, which
            // lands in the catch below before any body is set.
            TextFormat.merge(messageText, protoModel.getMessageType().getExtensionRegistry(), builder);

            // build throws UninitializedMessageException when required fields are missing.
            Message message=builder.build();
            message.writeDelimitedTo(stream);
          }
          
          setBodyBytes(transaction, index, stream.toByteArray());
        }
        else {
          Message.Builder builder=DynamicMessage.newBuilder(protoModel.getDescriptor());
          TextFormat.merge(text, protoModel.getMessageType().getExtensionRegistry(), builder);

          Message message=builder.build();

          // A cached schema means the body is stored as JSON text produced by toJson rather than
          // as binary.
          if (protoModel.isFromCache()) {
            String bodyText=toJson(protoModel.getSchema(), message);
            setBodyText(transaction, index, bodyText);
          }
          else {
            byte[] bodyBytes=message.toByteArray();
            setBodyBytes(transaction, index, bodyBytes);
          }
        }
      }
      catch(IOException | UninitializedMessageException ex) {
        logger.log(Level.WARNING, ex.toString(), ex);
        if (!silenent) {
          CharlesContext.getInstance().error("Failed to parse and serialise Protobuf message: "+ex.getMessage());
        }
        return false;
      }
    }
    
    return true;
  }
}

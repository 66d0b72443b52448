package com.xk72.charles.gui.transaction.viewers;

import com.xk72.util.MemberAnnotation;
import com.xk72.util.TypeAnnotation;

/**
 * Holds forced viewer settings for one side of a transaction. protobufDelimited is a Boolean, so
 * null is a third state distinct from false.
 */
@TypeAnnotation
@MemberAnnotation
public class TransactionViewerContentTypeManager$ViewerContentTypeConfig implements Cloneable {

  private TransactionViewer$ViewerContentType type;
  private String protobufMessageType;
  private boolean json = false;
  private Boolean protobufDelimited;

  /**
   * Leaves every field at its default: null type, message type and delimited flag, and json false.
   */
  @SuppressWarnings("UnusedDeclaration") public TransactionViewerContentTypeManager$ViewerContentTypeConfig() {
  }

  public TransactionViewerContentTypeManager$ViewerContentTypeConfig(TransactionViewer$ViewerContentType type, String protobufMessageType,
                                 boolean json,
                                 Boolean protobufDelimited) {
    this.type = type;
    this.protobufMessageType = protobufMessageType;
    this.json = json;
    this.protobufDelimited = protobufDelimited;
  }

  public TransactionViewer$ViewerContentType getType() {
    return type;
  }

  public void setType(TransactionViewer$ViewerContentType type) {
    this.type = type;
  }

  public String getProtobufMessageType() {
    return protobufMessageType;
  }

  public void setProtobufMessageType(String protobufMessageType) {
    this.protobufMessageType = protobufMessageType;
  }

  public Boolean isProtobufDelimited() {
    return protobufDelimited;
  }

  public void setProtobufDelimited(Boolean protobufDelimited) {
    this.protobufDelimited = protobufDelimited;
  }

  public boolean isJson() {
    return json;
  }

  public void setJson(boolean json) {
    this.json = json;
  }
}

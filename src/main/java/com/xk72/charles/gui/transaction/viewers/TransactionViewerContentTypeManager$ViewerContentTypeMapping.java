package com.xk72.charles.gui.transaction.viewers;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.xk72.charles.lib.Switchable;
import com.xk72.net.Location;
import com.xk72.net.LocationRule;
import com.xk72.util.MemberAnnotation;
import com.xk72.util.TypeAnnotation;

/**
 * A mapping of request/response to content type for viewers
 */
@TypeAnnotation
@MemberAnnotation
@XStreamAlias("viewerMapping")
public class TransactionViewerContentTypeManager$ViewerContentTypeMapping implements Switchable, LocationRule, Cloneable {

  /**
   * New mappings start enabled. MappingSaveCallback also re-enables a mapping on every save from
   * the location editor.
   */
  private boolean enabled = true;
  private Location location;
  /**
   * Either side may be null, in which case getContentTypeConfig returns null for that side and no
   * type is forced.
   */
  private TransactionViewerContentTypeManager$ViewerContentTypeConfig requestType;
  private TransactionViewerContentTypeManager$ViewerContentTypeConfig responseType;

  public TransactionViewerContentTypeManager$ViewerContentTypeMapping() {
  }

  public TransactionViewerContentTypeManager$ViewerContentTypeMapping(Location location, TransactionViewerContentTypeManager$ViewerContentTypeConfig requestType, TransactionViewerContentTypeManager$ViewerContentTypeConfig responseType) {
    this.location = location;
    this.requestType = requestType;
    this.responseType = responseType;
  }

  @Override
  public TransactionViewerContentTypeManager$ViewerContentTypeMapping clone() {
    // This is a shallow copy, so the clone shares its Location and both configs with the original.
    // The catch cannot run because the class implements Cloneable.
    try {
      return (TransactionViewerContentTypeManager$ViewerContentTypeMapping) super.clone();
    } catch (CloneNotSupportedException e) {
      return null;
    }
  }

  @Override
  public boolean isEnabled() {
    return enabled;
  }

  @Override
  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  @Override public Location getLocation() {
    return location;
  }

  public void setLocation(Location location) {
    this.location = location;
  }

  public TransactionViewerContentTypeManager$ViewerContentTypeConfig getRequestType() {
    return requestType;
  }

  public void setRequestType(TransactionViewerContentTypeManager$ViewerContentTypeConfig requestType) {
    this.requestType = requestType;
  }

  public TransactionViewerContentTypeManager$ViewerContentTypeConfig getResponseType() {
    return responseType;
  }

  public void setResponseType(TransactionViewerContentTypeManager$ViewerContentTypeConfig responseType) {
    this.responseType = responseType;
  }

  /**
   * Combines all four fields with the usual 31 multiplier. 1231 and 1237 are the values
   * Boolean.hashCode gives for true and false.
   */
  @Override public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + (enabled ? 1231 : 1237);
    result = prime * result + ((location == null) ? 0 : location.hashCode());
    result = prime * result + ((requestType == null) ? 0 : requestType.hashCode());
    result = prime * result + ((responseType == null) ? 0 : responseType.hashCode());
    return result;
  }

  @Override public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (!(obj instanceof TransactionViewerContentTypeManager$ViewerContentTypeMapping)) {
      return false;
    }
    TransactionViewerContentTypeManager$ViewerContentTypeMapping other = (TransactionViewerContentTypeManager$ViewerContentTypeMapping) obj;
    if (enabled != other.enabled) {
      return false;
    }
    if (location == null) {
      if (other.location != null) {
        return false;
      }
    } else if (!location.equals(other.location)) {
      return false;
    }
    // The configs are compared by identity. ViewerContentTypeConfig does not override equals or
    // hashCode, so this agrees with hashCode above.
    if (requestType != other.requestType) {
      return false;
    }
    if (responseType != other.responseType) {
      return false;
    }
    return true;
  }
}

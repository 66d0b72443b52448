package com.xk72.charles.gui.transaction.viewers;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.xk72.charles.tools.AbstractEnabledToolConfiguration;
import com.xk72.charles.tools.lib.LocationUsingToolConfiguration;
import com.xk72.net.LocationRule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Mapping configuration
 */
@XStreamAlias("viewerMappings")
public class TransactionViewerContentTypeManager$ViewerContentTypeMappingConfiguration extends AbstractEnabledToolConfiguration
    implements LocationUsingToolConfiguration {

  /**
   * Starts as an empty list rather than null. setMappings can still store null, which
   * getOrCreateConfiguration then replaces.
   */
  private List<TransactionViewerContentTypeManager$ViewerContentTypeMapping> mappings = new ArrayList<TransactionViewerContentTypeManager$ViewerContentTypeMapping>(0);

  public List<TransactionViewerContentTypeManager$ViewerContentTypeMapping> getMappings() {
    return mappings;
  }

  public void setMappings(List<TransactionViewerContentTypeManager$ViewerContentTypeMapping> mappings) {
    this.mappings = mappings;
  }

  /**
   * The mappings themselves are the location rules that this tool reports as in use.
   */
  @Override public Collection<? extends LocationRule> getUsedLocations() {
    return getMappings();
  }

  public void fireUpdated() {
    // The event is still delivered with null for both values, because PropertyChangeSupport only
    // drops events whose old and new values are equal and non-null.
    propertyChangeSupport.firePropertyChange("configuration", null, null);
  }
}

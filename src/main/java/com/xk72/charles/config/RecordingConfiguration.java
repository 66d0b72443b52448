/*
 * Keeps the hosts to record and the hosts to ignore as two location lists, plus three numeric
 * limits. Every setter notifies listeners through firePropertyChange, passing the old value for
 * numbers and null for a replaced list. init passes the shared configuration to the superclass
 * first and then to both lists.
 */
package com.xk72.charles.config;

/**
 * What is recorded: include and exclude hosts, and the limits on the recording.
 */
public class RecordingConfiguration extends AbstractConfiguration {

    private LocationPatternConfiguration recordHosts = new LocationPatternConfiguration();
    private LocationPatternConfiguration ignoreHosts = new LocationPatternConfiguration();
    /** Most transactions kept in the recording session; 0 means no limit. */
    private int maxTransactions;
    /** Most WebSocket messages kept per transaction; -1 means no limit. */
    private int maxWebSocketMessages = -1;
    /** Largest body recorded, in MiB; 0 means no limit. */
    private int limit;

    @Override
    public void init(CharlesConfiguration configuration) {
        super.init(configuration);
        // Each list's init also turns a null rule list from a saved file into an empty one, so
        // callers of the getters need not check for null.
        recordHosts.init(configuration);
        ignoreHosts.init(configuration);
    }

    public LocationPatternConfiguration getRecordHosts() {
        return recordHosts;
    }

    public void setRecordHosts(LocationPatternConfiguration recordHosts) {
        // The list is stored by reference and no old value is sent, so listeners must read the new
        // list from the event or the getter.
        this.recordHosts = recordHosts;
        firePropertyChange("recordHosts", null, recordHosts);
    }

    public LocationPatternConfiguration getIgnoreHosts() {
        return ignoreHosts;
    }

    public void setIgnoreHosts(LocationPatternConfiguration ignoreHosts) {
        this.ignoreHosts = ignoreHosts;
        firePropertyChange("ignoreHosts", null, ignoreHosts);
    }

    public int getMaxTransactions() {
        return maxTransactions;
    }

    public void setMaxTransactions(int maxTransactions) {
        // The old count is read before the assignment so that listeners receive both the previous
        // and the new limit.
        int old = this.maxTransactions;
        this.maxTransactions = maxTransactions;
        firePropertyChange("maxTransactions", old, maxTransactions);
    }

    public int getMaxWebSocketMessages() {
        return maxWebSocketMessages;
    }

    public void setMaxWebSocketMessages(int maxWebSocketMessages) {
        int old = this.maxWebSocketMessages;
        this.maxWebSocketMessages = maxWebSocketMessages;
        firePropertyChange("maxWebSocketMessages", old, maxWebSocketMessages);
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        // As the field is counted in MiB, a limit of 10 stands for 10 × 1024 × 1024 = 10,485,760
        // bytes.
        int old = this.limit;
        this.limit = limit;
        firePropertyChange("limit", old, limit);
    }
}

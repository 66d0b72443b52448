package com.xk72.charles.config;

import java.util.ArrayList;
import java.util.List;

/**
 * Protocol Buffers decoding: the registered descriptor files and how fetched descriptors are
 * cached.
 */
public class ProtobufConfiguration extends AbstractConfiguration {

    private List<DescriptorFile> descriptors = new ArrayList<DescriptorFile>();
    private boolean cacheDescriptors = true;
    /** Milliseconds a descriptor fetched without cache headers is kept. */
    private long heuristicTTL = 60 * 60 * 1000L;

    public List<DescriptorFile> getDescriptors() {
        return descriptors;
    }

    public void setDescriptors(List<DescriptorFile> descriptors) {
        // Keeps the caller's list itself, not a copy, and fires no property change; the same holds
        // for the other setters here.
        this.descriptors = descriptors;
    }

    public boolean isCacheDescriptors() {
        return cacheDescriptors;
    }

    public void setCacheDescriptors(boolean cacheDescriptors) {
        this.cacheDescriptors = cacheDescriptors;
    }

    /**
     * Defaults to 60 * 60 * 1000 = 3,600,000 ms, one hour.
     */
    public long getHeuristicTTL() {
        return heuristicTTL;
    }

    public void setHeuristicTTL(long heuristicTTL) {
        this.heuristicTTL = heuristicTTL;
    }

    /**
     * A registered descriptor set file: its name and contents.
     */
    public static class DescriptorFile {

        private String name;
        private byte[] desc;

        /**
         * Leaves name and desc null.
         */
        public DescriptorFile() {
        }

        public DescriptorFile(String name, byte[] desc) {
            this.name = name;
            this.desc = desc;
        }

        public String getName() {
            return name;
        }

        /**
         * Returns the stored array itself; writing to it changes this entry.
         */
        public byte[] getDesc() {
            return desc;
        }
    }
}

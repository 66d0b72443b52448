/*
 * Holds the rewrite tool's debug flag and an ordered list of rewrite sets. It also gathers the
 * location rules of every set for callers that need them.
 */
package com.xk72.charles.tools.rewrite;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.xk72.charles.config.CharlesConfiguration;
import com.xk72.charles.tools.AbstractEnabledToolConfiguration;
import com.xk72.charles.tools.lib.LocationUsingToolConfiguration;
import com.xk72.net.LocationRule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Configuration for the rewrite tool.
 */
@XStreamAlias("rewrite")
public class RewriteConfiguration extends AbstractEnabledToolConfiguration implements
    LocationUsingToolConfiguration {
    /** Verbose */
    private boolean debugging;
    /** Sets */
    private List<RewriteSet> sets;

    public RewriteConfiguration() {
        this.sets = new ArrayList<>();
    }

    @Override
    public void init(final CharlesConfiguration configuration) {
        super.init(configuration);
        // A null list is replaced with an empty one. Otherwise each set is initialised and null
        // entries are removed through the iterator, which avoids a
        // ConcurrentModificationException; for example [a, null, b] becomes [a, b].
        if (this.sets != null) {
            for (final Iterator<RewriteSet> itSets = this.sets.iterator(); itSets.hasNext(); ) {
                final RewriteSet set = itSets.next();
                if (set != null) {
                    set.init();
                } else {
                    // Remove any null sets
                    itSets.remove();
                }
            }
        } else {
            this.sets = new ArrayList<>();
        }
    }

    public List<RewriteSet> getSets() {
        return this.sets;
    }

    public void setSets(final List<RewriteSet> sets) {
        this.sets = sets;
    }

    public boolean isDebugging() {
        return this.debugging;
    }

    public void setDebugging(final boolean debugging) {
        this.debugging = debugging;
    }

    public void addSet(final RewriteSet set) {
        // Appends to the end, so sets keep insertion order, and the filter applies them in that
        // order.
        this.sets.add(set);
    }

    @Override
    public Collection<? extends LocationRule> getUsedLocations() {
        // The rules of all sets, active or not, are joined in set order; duplicates across sets
        // are kept.
        final List<LocationRule> list = new ArrayList<>();
        for (final RewriteSet set : getSets()) {
            list.addAll(set.getHosts().getLocationPatterns());
        }
        return list;
    }
}

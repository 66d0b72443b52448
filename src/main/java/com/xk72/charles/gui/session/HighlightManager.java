/*
 * Assigns a highlight colour to transaction and path nodes by matching their protocol, host and
 * port against a copied list of categories and, for transactions, each category's extra
 * conditions. Model add and change events drive updateHighlight one node at a time.
 * setConfiguration swaps in a new copy and then tells every registered HighlightListener, so nodes
 * that already exist can be recoloured. The chosen colour is stored on the node under
 * HIGHLIGHT_COLOR_PROPERTY and written only when it differs. Listener lists are replaced rather
 * than mutated, so a notification loop iterates a stable snapshot.
 */
package com.xk72.charles.gui.session;

import com.xk72.charles.config.CategoryConfiguration;
import com.xk72.charles.model.Host;
import com.xk72.charles.model.ModelDescendantListener;
import com.xk72.charles.model.ModelEvent;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Path;
import com.xk72.charles.model.Transaction;
import com.xk72.net.Location;
import com.xk72.net.LocationMatcher;
import com.xk72.util.ObjectUtils;
import com.xk72.util.StringMatcher;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class HighlightManager implements ModelDescendantListener {

    /**
     * Node property key holding the chosen Color, or null when no category matches.
     */
    public static final String HIGHLIGHT_COLOR_PROPERTY = "HighlightManager.Color";

    /**
     * Copy-on-write list: a loop keeps iterating the list it started with, while add and remove
     * publish a new one.
     */
    private volatile List<HighlightListener> listeners = Collections.emptyList();
    /**
     * Unset until setConfiguration runs. updateHighlight reads it once into a local, so one node
     * is judged against a single configuration.
     */
    private volatile CategoryConfiguration configuration;

    public HighlightManager() {
    }

    public void setConfiguration(CategoryConfiguration cfg) {
        // keep a copy of the categories
        CategoryConfiguration copy = new CategoryConfiguration();
        copy.setCategories(ObjectUtils.cloneAll(cfg.getCategories()));
        configuration = copy;

        // Listeners run only after the new configuration is published, so a listener that
        // recomputes highlights sees the new categories.
        for (HighlightListener hl : listeners) {
            hl.highlightsChanged();
        }
    }

    public void addListener(HighlightListener v) {
        synchronized (listeners) {
            // Sized one larger for the appended listener. Adding the same listener twice registers
            // it twice, and it is then notified twice.
            List<HighlightListener> newListeners = new ArrayList<HighlightListener>(listeners.size() + 1);
            newListeners.addAll(listeners);
            newListeners.add(v);
            listeners = newListeners;
        }
    }

    public void removeListener(HighlightListener v) {
        synchronized (listeners) {
            // Removing a listener that was never added changes nothing. If it was added twice,
            // only the first occurrence goes.
            if (listeners.contains(v)) {
                List<HighlightListener> newListeners = new ArrayList<HighlightListener>(listeners);
                newListeners.remove(v);
                listeners = newListeners;
            }
        }
    }

    @Override
    public void modelDescendantRemoved(ModelEvent modelEvent) {
        // not used
    }

    @Override
    public void modelDescendantAdded(ModelEvent modelEvent) {
        // For an addition the affected node is the event's subject.
        updateHighlight(modelEvent.getSubject());
    }

    @Override
    public void modelDescendantChanged(ModelEvent modelEvent) {
        // For a change the affected node is the event source, not the subject.
        updateHighlight((ModelNode) modelEvent.getSource());
    }

    /**
     * Only Transaction and Path nodes are recoloured; any other node keeps whatever colour
     * property it has. A transaction supplies its own protocol, host and actual port, while a path
     * supplies those of its Host.
     */
    public void updateHighlight(ModelNode node) {
        CategoryConfiguration cfg = configuration;
        if (node instanceof Transaction) {
            Transaction txn = (Transaction) node;
            applyHighlight(node, cfg, new Location(txn.getProtocol(), txn.getHost(), txn.getActualPort(), null, null));
        } else if (node instanceof Path) {
            Host h = ((Path) node).getHost();
            applyHighlight(node, cfg, new Location(h.getProtocol(), h.getHostName(), h.getActualPort(), null, null));
        }
    }

    /**
     * The location selects candidate categories and the lambda vetoes those whose conditions fail.
     * Example: a REQUEST_METHOD condition with value POST, tested on a GET transaction, gives a
     * false match. Without negate that is false^false, so the category is rejected; with negate it
     * is true^false, so the category passes.
     */
    private void applyHighlight(final ModelNode node, CategoryConfiguration cfg, Location loc) {
        CategoryConfiguration.Category category = LocationMatcher.findCategory(
                loc,
                cfg.getCategories(),
                true,
                c -> {
                    for (CategoryConfiguration.CategoryCondition cc : c.getConditions()) {
                        // A category with at least one condition can never match a Path node. A
                        // category with no conditions skips the loop and accepts any node whose
                        // location matched.
                        if (!(node instanceof Transaction)) {
                            return false;
                        }

                        try {
                            // Tag conditions test the transaction's whole tag collection with
                            // matchAny rather than one value.
                            if (cc.getType() == CategoryConfiguration.ConditionType.TAG) {
                                if (cc.isNegate() ^ StringMatcher.matchAny(cc.getValue(), ((Transaction) node).getTags(), cc.isCaseSensitive(), cc.isMatchWholeValue(), cc.isRegex())) {
                                    continue;
                                } else {
                                    return false;
                                }
                            } else {
                                // the transaction's value must match the condition (or not, when negated)
                                String value = conditionValue(cc, (Transaction) node);

                                if (!(cc.isNegate() ^ StringMatcher.matches(cc.getValue(), value, cc.isCaseSensitive(), cc.isMatchWholeValue(), cc.isRegex()))) {
                                    return false;
                                }
                            }
                        } catch (NullPointerException npe) {
                            // Any NullPointerException while a condition is evaluated rejects the
                            // category instead of escaping from applyHighlight.
                            return false;
                        }
                    }

                    // passed all conditions
                    return true;
                });

        Color existing = (Color) node.getProperty(HIGHLIGHT_COLOR_PROPERTY);
        // When no category matches, the colour becomes null, clearing any earlier highlight.
        Color newColor = category == null ? null : category.getColor();

        // Writes only on a real change, so recomputing an unchanged node leaves its property
        // alone.
        if (!Objects.equals(existing, newColor)) {
            node.putProperty(HIGHLIGHT_COLOR_PROPERTY, newColor, true);
        }
    }

    /**
     * Maps a non-tag condition to the transaction string it tests. The response code becomes its
     * decimal text, so 404 gives "404". Headers are looked up by the condition's name, giving null
     * when the header map is absent. TAG and any other type give null.
     */
    private String conditionValue(CategoryConfiguration.CategoryCondition cc, Transaction node) {
        switch (cc.getType()) {
            case REQUEST_METHOD:
                return node.getMethod();
            case RESPONSE_CODE:
                return String.valueOf(node.getResponseStatus());
            case REQUEST_HEADER:
                return node.getRequestHeader() == null ? null : node.getRequestHeader().get(cc.getName());
            case RESPONSE_HEADER:
                return node.getResponseHeader() == null ? null : node.getResponseHeader().get(cc.getName());
            case TAG:
                return null;
            default:
                return null;
        }
    }
}

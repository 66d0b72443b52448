package com.xk72.charles.gui.transaction;

import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.transaction.viewers.ConfigurableViewer;
import com.xk72.charles.gui.transaction.viewers.ContentAwareViewer;
import com.xk72.charles.gui.transaction.viewers.TransactionViewer;
import com.xk72.charles.gui.transaction.viewers.TransactionViewer.ViewerContentType;
import com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager;
import com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager.ViewerContentTypeConfig;
import com.xk72.charles.gui.transaction.viewers.ViewerContainer;
import com.xk72.charles.gui.transaction.viewers.ViewerLifecycleAware;
import com.xk72.charles.model.Transaction;

import java.awt.Component;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;

/**
 * The tabbed viewer panel.
 * 
 */
public class TabbedViewerPanel implements ViewerContainer {

    /**
     * The tabbed pane.
     */
    final JTabbedPane tabbedPane;

    /**
     * Viewers
     */
    private final List<TransactionViewer> viewers;
    
    /**
     * Active viewer configs
     */
    private Map<TransactionViewer, ViewerContentTypeConfig> viewerConfigs;

    /**
     * The currently shown transaction.
     */
    Transaction transaction;
    /**
     * The frame type flags (request or response).
     */
    int flags;
    
    /**
     * Is update in progress.
     */
    boolean updating;
    
    /**
     * Once set, every later update picks the highest priority tab instead of keeping the user's
     * selection; it is never reset here.
     */
    boolean defaultSelectionDone;
    
    /**
     * Default viewer will be shown if none of the active viewers
     * is active.
     */
    private int defaultTabIndex;

    /**
     * The shown viewers.
     */
    private final List<TransactionViewer> shownViewers = new ArrayList<TransactionViewer>();

    /**
     * The currently shown viewer.
     */
    private TransactionViewer currentViewer;

    /**
     * If true, the selected viewer is reloaded each time it is shown and
     * the tabs are refreshed when the current viewer is released.
     */
    private final boolean keepLoaded;

    /**
     * List containing the viewers in priority order (lowest priority first).
     */
    private final List<TransactionViewer> sortedViewers = new ArrayList<TransactionViewer>();
    
    /**
     * Creates a new tabbed viewer panel.
     * 
     * @param viewers the transaction viewers
     * @param keepLoaded If true, the selected viewer is reloaded each time it is shown
     *        and the tabs are refreshed when the current viewer is released.
     */
    public TabbedViewerPanel(final List<TransactionViewer> viewers, boolean keepLoaded) {
        this.viewers = viewers;
        this.keepLoaded = keepLoaded;
        
        // Starts empty so hit selection and reordering work before any transaction is shown.
        this.viewerConfigs = Collections.emptyMap();
        sortedViewers.addAll(viewers);
        // Sorting a copy leaves the tab order of the viewers list untouched; only selection uses
        // priority.
        Collections.sort(sortedViewers, new ViewerPriorityComparator());
        
        tabbedPane = new JTabbedPane(JTabbedPane.BOTTOM);
        
        UIUtils.configureAttachedTabs(tabbedPane);
        
        tabbedPane.addChangeListener(new TabChangeListener(this));
        
        final TransactionViewerContentTypeManager.ViewerContentTypeMappingConfiguration contentTypeManager = TransactionViewerContentTypeManager.getOrCreateConfiguration();
        // A configuration change reshows the current transaction so viewers can pick up new
        // content types.
        contentTypeManager.addPropertyChangeListener("configuration",
                new ConfigurationChangeListener(this));
    }
    
    /*
     * Moves a lower priority transaction viewer on top of a higher priority
     * transaction viewer if it is being shown.
     */
    private void reorderViewer(final TransactionViewer movingViewer) {
        // Viewers not in the sorted list are ignored.
        final int movingViewerIndex = sortedViewers.indexOf(movingViewer);
        if (movingViewerIndex == -1) {
            return;
        }
        
        final int size = sortedViewers.size();
        // Scans from the highest priority down for the first tabbed viewer above the moving one.
        // Inserting at i + 1 before removing keeps i + 1 valid, because the removed index is
        // lower. For example, with [A,B,C] and A moving above tabbed B, A is added at 2 and then
        // index 0 is removed, giving [B,A,C].
        for (int i = size - 1; i > movingViewerIndex; --i) {
            final TransactionViewer currentViewer = sortedViewers.get(i);
            if (viewerConfigs.containsKey(currentViewer)) {
                sortedViewers.add(i + 1, movingViewer);
                sortedViewers.remove(movingViewerIndex);
                break;
            }
        }
    }
    
    public JComponent getComponent() {
        return tabbedPane;
    }

    public void addMouseListenerToViewers(MouseListener ml) {
        for (final TransactionViewer viewer : viewers) {
            viewer.addMouseListener(ml);
        }
    }

    /**
     * Shows a transaction in the viewer panel.
     * 
     * @param transaction the transaction
     * @param flags flags, bit 1 indicates 
     * that the transaction request is displayed
     * @exception ViewChangeFailedException if the current viewer could not be released
     */
    public void showTransaction(final Transaction transaction, final int flags) {
        // First release the shown viewers; fail if the current viewer vetoes
        if (!releaseCurrentViewer(true)) {
            // The caller has to handle the veto; the panel state stays on the old transaction.
            throw new ViewChangeFailedException();
        }
        
        this.transaction = transaction;
        this.flags = flags;
        
        updateViewers(transaction, flags);
        showViewer(transaction, flags);
    }

    /**
     * Releases all shown viewers and the current viewer.
     * 
     * @param testForCloseVeto if true, test if the current viewer could get closed
     * @return false if the test failed
     */
    private boolean releaseCurrentViewer(boolean testForCloseVeto) { 
        // Every viewer shown for the old transaction is detached, not only the current one.
        int size = shownViewers.size();
        for (int i = 0; i < size; ++i) {
            TransactionViewer viewer = shownViewers.get(i);
            if (viewer instanceof ContentAwareViewer) {
                ((ContentAwareViewer)viewer).saveViewState(transaction);
            }
        }
        shownViewers.clear();
        
        if (currentViewer != null) {
            // In veto mode the viewer is asked, not forced. A refusal returns early, with
            // shownViewers already cleared and currentViewer kept.
            if (!currentViewer.save(!testForCloseVeto) && testForCloseVeto) {
                return false;
            }
            if (currentViewer instanceof ViewerLifecycleAware) {
                ((ViewerLifecycleAware) currentViewer).detached(this);
            }
            currentViewer = null;
        }

        return true;
    }

    public void selectViewerForHit(ModelNodeHit hit) {
        Iterator<TransactionViewer> i = viewerConfigs.keySet().iterator();
        // The highest non-null score wins; on a tie the first viewer in the map keeps its place.
        // Viewers that return null are skipped.
        int bestKey = Integer.MIN_VALUE;
        TransactionViewer bestViewer = null;
        while (i.hasNext()) {
            final TransactionViewer currentViewer = i.next();
            Integer key = currentViewer.getHitScore(hit);
            if (key != null && key.intValue() > bestKey) {
                bestKey = key;
                bestViewer = currentViewer;
            }
        }
        
        if (bestViewer != null) {
            selectViewerTab(bestViewer);
            bestViewer.showHit(hit);
        }
    }

    public void clearViewers() {
        // Forced release: no veto is checked and the result is ignored.
        releaseCurrentViewer(false);
        
        // Clear all viewers
        for (final TransactionViewer viewer : viewers) {
            viewer.clear();
        }
    }

    private void addOrReplaceTab(final TransactionViewer viewer) {
        if (isTabbed(viewer)) {
            // Removing first keeps a component from appearing in two tabs and moves it to the end.
            tabbedPane.remove(viewer.getComponent());
        }
        
        JComponent viewerComp = viewer.getComponent();
        tabbedPane.add(viewer.getTitle(), viewerComp);
    }

    private void insertTab(final TransactionViewer viewer, final int index) {
        final int viewerIndex = tabbedPane.indexOfComponent(viewer.getComponent());
        // Skips any change when the tab is already at the wanted position, which avoids extra tab
        // change events.
        if (viewerIndex == index) {
            return;
        }
        
        if (viewerIndex >= 0) {
            tabbedPane.remove(viewer.getComponent());
        }
        tabbedPane.add(viewer.getComponent(), viewer.getTitle(), index);
    }
    
    private boolean isTabbed(final TransactionViewer viewer) {
        return tabbedPane.indexOfComponent(viewer.getComponent()) != -1;
    }

    private void removeViewerTab(final TransactionViewer viewer) {
        tabbedPane.remove(viewer.getComponent());
        viewer.clear();
    }

    private void selectViewerTab(final TransactionViewer viewer) {
        tabbedPane.setSelectedComponent(viewer.getComponent());
    }

    private TransactionViewer getSelectedViewer() {
        final Component selectedComponent = tabbedPane.getSelectedComponent();
        for (final TransactionViewer viewer : viewers) {
            if (viewer.getComponent() == selectedComponent) {
                return viewer;
            }
        }
        return null;
    }
    
    /*
     * Updates the tabs (active viewers) based on the specified transaction.
     * Tries to keep the selected viewer, initializes the selection if
     * the selected viewer cannot be kept.
     */
    private void updateViewers(final Transaction transaction, final int flags) {
        // While updating is true, TabChangeListener sees tab changes caused by this rebuild.
        synchronized (tabbedPane) {
            updating = true;
            
            // This is the tab the user selected before the rebuild; it is kept when the viewer
            // still applies.
            TransactionViewer currentViewer = getSelectedViewer();
            
            Map<TransactionViewer, ViewerContentTypeConfig> viewerConfigs = 
                new LinkedHashMap<TransactionViewer, ViewerContentTypeConfig>();
            
            final List<TransactionViewer> toReleaseViewers = new ArrayList<TransactionViewer>();

            final ViewerContentTypeConfig payloadContentTypeConfig = getContentTypeConfig(transaction, flags);
            final ViewerContentTypeConfig autoDetectedContentTypeConfig = 
                new TransactionViewerContentTypeManager().getContentTypeConfig(transaction, flags);

            for (int i = 0; i < viewers.size(); ++i) {
                final TransactionViewer viewer = viewers.get(i);
                ViewerContentType contentType = viewer.getContentType();
                // Match order gives precedence: the content type stored on the transaction first,
                // then the detected type, then canView. The config found is remembered for
                // ConfigurableViewer.
                if (contentType != null && matchesContentType(contentType, payloadContentTypeConfig)) {
                    viewerConfigs.put(viewer, payloadContentTypeConfig);
                    continue;
                }
                if (contentType != null && matchesContentType(contentType, autoDetectedContentTypeConfig)) {
                    viewerConfigs.put(viewer, autoDetectedContentTypeConfig);
                    continue;
                }
                if (viewer.canView(transaction, flags)) {
                    viewerConfigs.put(viewer, null);
                    continue;
                }
                // The selected viewer can no longer show this transaction, so a new selection has
                // to be made below.
                if (viewer == currentViewer) {
                    currentViewer = null;
                }
                toReleaseViewers.add(viewer);
            }

            // Tab viewers in list order
            int i = 0;
            Iterator<TransactionViewer> it = viewerConfigs.keySet().iterator();
            while (it.hasNext()) {
                TransactionViewer viewer = it.next();
                // Existing tab slots are reused in place; any extra viewers are appended.
                if (i < tabbedPane.getTabCount()) {
                    insertTab(viewer, i);
                }
                else {
                    addOrReplaceTab(viewer);
                }
                ++i;
            }
            
            // Release unused viewers (these are the ones that are not shown in any tab)
            it = toReleaseViewers.iterator();
            while (it.hasNext()) {
                TransactionViewer viewer = it.next();
                // Removing a component that is not tabbed does no harm, and the viewer is also
                // cleared.
                removeViewerTab(viewer);
            }
            
            // Select a tab
            if (currentViewer == null || defaultSelectionDone) {
                defaultSelectionDone = true;
                TransactionViewer selectedViewer = null;
                
                // Select the tabbed viewer with the highest priority
                final int sortedSize = sortedViewers.size();
                // sortedViewers has the lowest priority first, so the scan runs backwards.
                for (int viewerPriority = sortedSize - 1; viewerPriority >= 0; --viewerPriority) {
                    final TransactionViewer currentViewer2 = sortedViewers.get(viewerPriority);
                    if (viewerConfigs.containsKey(currentViewer2)) {
                        selectedViewer = currentViewer2;
                        break;
                    }
                }
                
                // If no viewer was found, show the default viewer if it is tabbed.
                if (selectedViewer == null) {
                    // Falls back to defaultTabIndex in the original list. It must be a valid index
                    // into viewers, or get throws.
                    selectedViewer = viewers.get(defaultTabIndex);
                    if (!isTabbed(selectedViewer)) {
                        // The fallback can still be null, in which case no tab is selected.
                        selectedViewer = currentViewer;
                    }
                }

                if (selectedViewer != null) {
                    selectViewerTab(selectedViewer);
                }
            }
            else {
                selectViewerTab(currentViewer);
            }
            
            updating = false;
            
            // Published only at the end, so showViewer and selectViewerForHit see either the old
            // map or the finished new one.
            this.viewerConfigs = viewerConfigs;
        }
    }

    private boolean matchesContentType(ViewerContentType c1, ViewerContentTypeConfig c2) {
        // Compares by identity; a null on either side never matches.
        return c1 != null && c2 != null && c1 == c2.getType();
    }

    /**
     * Returns the payload content type property for the specified transaction.
     */
    private ViewerContentTypeConfig getContentTypeConfig(final Transaction transaction, final int flags) {
        // Bit 1 selects the request property; otherwise the response property is used.
        if ((flags & 1) != 0) {
            return (ViewerContentTypeConfig)transaction.getProperty("com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager.REQUEST_VIEWER_CONTENT_TYPE_PROPERTY");
        }
        return (ViewerContentTypeConfig)transaction.getProperty("com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager.RESPONSE_VIEWER_CONTENT_TYPE_PROPERTY");
    }

    /**
     * Shows the transaction in the selected viewer.
     *  
     * @param transaction the transaction
     * @param flags the transaction type flags, bit 1 indicates the request
     * @return the selected viewer
     */
    final TransactionViewer showViewer(final Transaction transaction, final int flags) {
        TransactionViewer selectedViewer = getSelectedViewer();

        // Covers the case where both are null, so an empty pane returns null here.
        if (selectedViewer == currentViewer) {
            return selectedViewer;
        }
        
        if (selectedViewer == null) {
            return null;
        }
        
        // If current viewer differs from the selected viewer, 
        // release the previous viewer
        if (currentViewer != null) {
            if (!currentViewer.save(false)) {
                // A vetoed release keeps the old viewer current, and the caller gets it back.
                return currentViewer;
            }
            if (currentViewer instanceof ViewerLifecycleAware) {
                ((ViewerLifecycleAware) currentViewer).detached(this);
            }
            // The viewer the user picked outranks the tabbed viewers from now on, so the
            // priority selection in updateViewers keeps it.
            reorderViewer(selectedViewer);
            
            if (keepLoaded) {
                // Refresh the tabs for the transaction
                updateViewers(transaction, flags);
                
                // Reget the selected viewer
                selectedViewer = getSelectedViewer();
            }
        }
        
        // Without keepLoaded, a viewer already loaded for this transaction is not loaded again.
        if (keepLoaded || !shownViewers.contains(selectedViewer)) {
            final ViewerContentTypeConfig contentTypeConfig = viewerConfigs.get(selectedViewer);
            if (selectedViewer instanceof ConfigurableViewer) {
                ((ConfigurableViewer) selectedViewer).setContentTypeConfig(contentTypeConfig);
            }
            
            // Locks the transaction so other threads locking it cannot change it while the viewer
            // reads it.
            synchronized (transaction) {
                selectedViewer.setTransaction(transaction, flags);
            }
            
            if (selectedViewer instanceof ContentAwareViewer) {
                ((ContentAwareViewer)selectedViewer).restoreViewState(transaction);
            }
            
            if (!shownViewers.contains(selectedViewer)) {
                shownViewers.add(selectedViewer);
            }
        }
        
        currentViewer = selectedViewer;
        
        if (selectedViewer instanceof ViewerLifecycleAware) {
            ((ViewerLifecycleAware) selectedViewer).attached(this);
        }
        
        return selectedViewer;
    }
    
    @Override
    public void refresh() {
        if (currentViewer != null) {
            // Tabs are refreshed only when the release succeeds and keepLoaded is set.
            if (currentViewer.save(false) && keepLoaded) {
                updateViewers(transaction, flags);
            }
        }
    }

    public boolean canClose() {
        if (currentViewer != null) {
            // Asks the current viewer without forcing it; false means it refuses to close.
            return currentViewer.save(false);
        }
        return true;
    }
    
    public int getDefaultTabIndex() {
        return defaultTabIndex;
    }

    public void setDefaultTabIndex(int defaultTabIndex) {
        this.defaultTabIndex = defaultTabIndex;
    }
}

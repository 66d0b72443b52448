/*
 * Hosts a frame's content in one JTabbedPane whose overview, summary and chart tabs are optional
 * and added by subclasses through the add…Tab helpers. Menu actions select tabs by component.
 * Selecting a tab fires TabChangeListener, which calls refresh so the current value is reloaded
 * through loadContent. GeneralViewFrame and TransactionViewFrame route nodes through showNodes,
 * which hands them only to the selected tab's NodeTarget. A tab therefore gets fresh data only
 * when it is selected or the model changes.
 */
package com.xk72.charles.gui.transaction.frames;

import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.session.list.NodeSelector;
import com.xk72.charles.gui.transaction.NodeTarget;
import com.xk72.charles.gui.transaction.chart.ChartPane;
import com.xk72.charles.gui.transaction.general.GeneralPanel;
import com.xk72.charles.gui.transaction.general.GeneralViewerPane;
import com.xk72.charles.gui.transaction.general.GeneralViewerSpec;
import com.xk72.charles.gui.transaction.summary.SummaryPane;
import com.xk72.charles.model.ModelNode;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JTabbedPane;

public abstract class AbstractTabbedModelViewFrame extends ModelTrackingFrame {
   public JTabbedPane tabbedPane;
   ChartPane chartPane;
   protected GeneralViewerPane generalPane;
   protected SummaryPane summaryPane;

   /**
    * Each action assumes its pane's tab was added by the matching add…Tab helper; the pane field
    * stays null until then.
    */
   protected final AbstractAction overviewAction = new AbstractAction("Overview") {
      @Override
      public void actionPerformed(ActionEvent e) {
         tabbedPane.setSelectedComponent(generalPane.getView());
      }
   };

   protected final AbstractAction summaryAction = new AbstractAction("Summary") {
      @Override
      public void actionPerformed(ActionEvent e) {
         tabbedPane.setSelectedComponent(summaryPane.getView());
      }
   };

   protected final AbstractAction chartAction = new AbstractAction("Chart") {
      @Override
      public void actionPerformed(ActionEvent e) {
         tabbedPane.setSelectedComponent(chartPane.getView());
      }
   };

   public AbstractTabbedModelViewFrame(NodeSelector session) {
      super(session);

      tabbedPane = new JTabbedPane();
      UIUtils.configureScopeBarTabs(tabbedPane);
      // refresh does nothing while no value is current, so tab changes fired while subclasses add
      // tabs during construction load nothing.
      tabbedPane.addChangeListener(new TabChangeListener(this));
   }

   @Override
   public Component getComponent() {
      return this.tabbedPane;
   }

   protected void addChartTab() {
      chartPane = new ChartPane(session);
      tabbedPane.add(chartPane.getView(), chartPane.getTitle());
   }

   protected void addSummaryTab() {
      summaryPane = new SummaryPane(session);
      tabbedPane.add(summaryPane.getView(), summaryPane.getTitle());
   }

   protected void addOverviewTab(GeneralViewerSpec viewerSpec) {
      generalPane = new GeneralPanel(viewerSpec);
      tabbedPane.add(generalPane.getView(), generalPane.getTitle());
   }

   @Override
   public void reset() {
      super.reset();

      // The null checks are needed because subclasses add only some of these tabs; ComposeFrame
      // adds none of them.
      if (generalPane != null)
         generalPane.reset();
      if (summaryPane != null)
         summaryPane.reset();
   }

   protected void showNodes(ModelNode[] nodes) {
      JComponent component = (JComponent)tabbedPane.getSelectedComponent();
      // The selected view must carry its NodeTarget under this client property key; if the
      // selected tab has none, this method throws instead of loading the nodes.
      NodeTarget t = (NodeTarget)component.getClientProperty("myClientProperty");
      if (t != null)
         t.setNodes(nodes);
      else
         throw new IllegalArgumentException("Tabbed pane component not created by a TransactionViewerComponent");
   }
}

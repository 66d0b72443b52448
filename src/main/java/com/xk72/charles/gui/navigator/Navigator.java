package com.xk72.charles.gui.navigator;

import com.xk72.charles.gui.session.list.SessionNodeList;
import com.xk72.charles.model.EditableTransaction;
import com.xk72.charles.model.ModelNode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.regex.Pattern;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/**
 * Manages selection and navigation of elements contained within a GUI component.
 */
public abstract class Navigator<T> {
   /**
    * Only the candidate text is lower-cased, so the match ignores case only when the search text
    * is already lower case; "Host" never matches.
    */
   private final static NodeTextMatcher<String> stringMatcher = (s, str) -> str.toLowerCase().contains(s);
   /**
    * find() accepts a match anywhere in the text, not only a whole-string match.
    */
   private final static NodeTextMatcher<Pattern> patternMatcher = (s, str) -> s.matcher(str).find();
   public static final String NAVIGATOR_KEY = "charles.Navigator";
   private transient ChangeEvent changeEvent;
   protected final EventListenerList listeners = new EventListenerList();
   protected final SelectionTracker<T> tracker = new SelectionTracker<T>(this);
   private final NavigationSource<T> source;
   private volatile boolean navigable = true;

   @SuppressWarnings({"unchecked"})
   public static <T> Navigator<T> getNavigator(Object o) {
      if (o instanceof Navigator) {
         return (Navigator<T>) o;
      }
      if (o instanceof JComponent) {
         return (Navigator<T>) ((JComponent) o).getClientProperty(NAVIGATOR_KEY);
      }
      return null;
   }

   public Navigator(NavigationSource<T> source) {
      this.source = source;
      // The tracker hears every addition to the source, so a selection asked for before its item
      // existed can be applied later.
      this.source.addListener(tracker);
   }

   public NavigationSource<T> getModel() {
      return source;
   }

   public boolean isNavigable() {
      return navigable;
   }

   public abstract JComponent getComponent();

   public abstract T[] getSelectedNodes();

   public abstract T getItemAt(int x, int y);

   public abstract boolean selectItem(T node);

   public abstract boolean selectItems(T[] nodes);

   public boolean selectByText(String s, T fieldObj) {
      return selectMatching(stringMatcher, s, fieldObj);
   }

   public boolean selectByPattern(Pattern s, T fieldObj) {
      return selectMatching(patternMatcher, s, fieldObj);
   }

   protected abstract <S> boolean selectMatching(NodeTextMatcher<S> matcher, S s, T fieldObj);

   /**
    * Whether the node's shown text contains the (lower-case) text.
    */
   public boolean matchesText(String s, T node) {
      return matches(stringMatcher, s, node);
   }

   public boolean matchesPattern(Pattern p, T node) {
      return matches(patternMatcher, p, node);
   }

   protected abstract <S> boolean matches(NodeTextMatcher<S> matcher, S s, T node);

   public abstract void selectRowAt(int x, int y);

   public void addChangeListener(ChangeListener l) {
      listeners.add(ChangeListener.class, l);
   }

   public void removeChangeListener(ChangeListener l) {
      listeners.remove(ChangeListener.class, l);
   }

   public void addActionListener(ActionListener l) {
      listeners.add(ActionListener.class, l);
   }

   public void removeActionListener(ActionListener l) {
      listeners.remove(ActionListener.class, l);
   }

   protected void fireStateChanged() {
      // Guaranteed to return a non-null array
      Object[] listeners = this.listeners.getListenerList();
      // Process the listeners last to first, notifying
      // those that are interested in this event
      for (int i = listeners.length - 2; i >= 0; i -= 2) {
         if (listeners[i] == ChangeListener.class) {
            // One ChangeEvent is created lazily and reused for every notification.
            if (changeEvent == null) {
               changeEvent = new ChangeEvent(this);
            }
            ((ChangeListener) listeners[i + 1]).stateChanged(changeEvent);
         }
      }
      // Recomputed after listeners run, so during notification isNavigable() still returns the
      // previous value.
      navigable = computeNavigable();
   }

   private boolean computeNavigable() {
      // navigable only when the source is a session node list and the single
      // selected, non-editable node is the last node in that list; while nodes
      // are being added the previous state is kept
      if (source instanceof SessionNodeList) {
         SessionNodeList nm = (SessionNodeList)source;
         if (nm.isAdding()) {
            return navigable;
         }
         T[] selection = getSelectedNodes();
         if (selection != null && selection.length == 1) {
            // Assumes the items of a SessionNodeList source are ModelNodes; any other item type
            // throws ClassCastException.
            ModelNode selectedNode = (ModelNode)selection[0];
            // Example: in a list of 10 nodes only the node at index 9 qualifies.
            if (!(selectedNode instanceof EditableTransaction) && nm.indexOfNode(selectedNode) == nm.size() - 1) {
               return true;
            }
         }
      }
      return false;
   }

   public void fireActionPerformed(ActionEvent ev) {
      // Guaranteed to return a non-null array
      Object[] listeners = this.listeners.getListenerList();
      // Process the listeners last to first, notifying
      // those that are interested in this event
      for (int i = listeners.length - 2; i >= 0; i -= 2) {
         if (listeners[i] == ActionListener.class) {
            ((ActionListener) listeners[i + 1]).actionPerformed(ev);
         }
      }
   }
}

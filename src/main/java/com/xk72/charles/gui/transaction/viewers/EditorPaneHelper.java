package com.xk72.charles.gui.transaction.viewers;

import com.renleto.CharlesContext;
import com.xk72.charles.config.UserInterfaceConfiguration;
import com.xk72.charles.gui.lib.AntiAliasingJEditorPane;
import com.xk72.charles.gui.lib.AquaAppearance;
import org.bounce.text.LineNumberMargin;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerContent;

import de.sciss.syntaxpane.DefaultSyntaxKit;
import de.sciss.syntaxpane.SyntaxView;
import de.sciss.syntaxpane.util.Configuration;

import java.awt.Color;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JEditorPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

/**
 * Helper around an editor pane that is (sometimes) syntax highlighted
 */
public abstract class EditorPaneHelper {

  private static final Logger logger = Logger.getLogger("com.xk72.charles.gui.transaction.viewers.EditorPaneHelper");

  private final JEditorPane editorPane;
  private final LineNumberMargin lineNumberMargin;
  // Dark theme syntax properties, loaded on first use
  private Properties darkProperties;
  /**
   * Holds the last appearance applied. It starts false, so an early check in light mode changes
   * nothing.
   */
  private boolean darkMode;

  public EditorPaneHelper() {
    this(false, true);
  }


  /**
   * Default constructor
   *
   * @param editable    true if the editor is editable
   * @param lineNumbers true if the editor should have line-numbering
   */
  public EditorPaneHelper(boolean editable, boolean lineNumbers) {
    editorPane = new AntiAliasingJEditorPane();
    editorPane.setEditable(editable);
    UIUtils.configurePlainTextComponent(editorPane);
    if (lineNumbers) {
      lineNumberMargin = new LineNumberMargin(editorPane);
      if (UIUtils.isQuaqua()) {
        lineNumberMargin.setBackground(new Color(0xd6d6d6));
      }
    } else {
      lineNumberMargin = null;
    }
    setupEditor(editorPane);

    AquaAppearance.addAppearanceListener(editorPane, ev ->  {
      updateDarkMode();
    });
  }

  private void updateDarkMode() {
    if (AquaAppearance.isDark(editorPane) == darkMode) {
      return;
    }
    darkMode = AquaAppearance.isDark(editorPane);
    // Only a syntax kit whose root view's first child is a SyntaxView can be re-themed. Plain-text
    // content is left as it is.
    if (!(editorPane.getEditorKit() instanceof DefaultSyntaxKit)
        || editorPane.getUI().getRootView(editorPane).getViewCount() == 0
        || !(editorPane.getUI().getRootView(editorPane).getView(0) instanceof SyntaxView)) {
      return;
    }

    // The dark properties are loaded once and cached. If loading fails, a warning is logged and an
    // empty set is cached, so dark mode then adds no overrides.
    if (this.darkProperties == null) {
        Properties properties = new Properties();
        try {
          properties.load(getClass().getResourceAsStream("/jsyntaxpane-dark.properties"));
        } catch (IOException ex) {
          logger.warning("Failed to load jsyntaxpane dark properties: " + ex.getMessage());
        }
        this.darkProperties = properties;
    }

    SyntaxView v = (SyntaxView)editorPane.getUI().getRootView(editorPane).getView(0);
    if (darkMode) {
      // The dark keys go into a new Configuration rather than into the kit's own config. Light
      // mode can then reconfigure straight from the kit's config.
      final Configuration configuration = new Configuration(editorPane.getEditorKit().getClass(), ((DefaultSyntaxKit) editorPane.getEditorKit()).getConfig());
      configuration.putAll(darkProperties);
      v.reconfigure(configuration);
    } else {
      v.reconfigure(((DefaultSyntaxKit) editorPane.getEditorKit()).getConfig());
    }
  }

  /**
   * Called to set up the editor before use
   *
   * @param editorPane the editor
   */
  protected abstract void setupEditor(final JEditorPane editorPane);

  /**
   * Called to configure the editor for the content to render
   *
   * @param editorPane the editor pane
   */
  protected abstract void configureEditor(final JEditorPane editorPane);

  /**
   * @return the local editor pane
   */
  public JEditorPane getTextComponent() {
    return editorPane;
  }

  /**
   * Show content in the editor
   *
   * @param content the content to show
   * @return a component containing the editor pane
   */
  public ViewerContent showText(final String content) {
    // Null content clears the pane and returns null. An empty string is still configured and
    // shown.
    if (content != null) {
      configureEditor(editorPane);
      setContent(content);
      // Runs after configureEditor and setContent, so the check sees the editor kit and views that
      // were just installed.
      // Newly installed views start with the kit's light colours, so the last applied appearance
      // is reset.
      darkMode = false;
      updateDarkMode();
      final UserInterfaceConfiguration userInterfaceConfiguration = CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration();
      // The margin is passed only when the user setting asks for it. It is still null if this
      // helper was built without line numbers.
      return new ViewerContent(editorPane, userInterfaceConfiguration.isShowLineNumbers() ? lineNumberMargin : null);

    } else {
      // Text changes are made while holding the editor kit's monitor, the same lock that
      // setContent takes.
      synchronized (editorPane.getEditorKit()) {
        editorPane.setText("");
      }
      return null;
    }
  }


  /**
   * Set the content into the viewer
   *
   * @param content content to set
   */
  private void setContent(final String content) {
    if (editorPane.getEditorKit() instanceof DefaultSyntaxKit) {
      synchronized (editorPane.getEditorKit()) {
        try {
          Document document = editorPane.getDocument();
          // The old text is always removed. Empty content simply leaves the document empty.
          document.remove(0, document.getLength());
          if (!content.isEmpty()) {
            document.insertString(0, content, null);
          }
        } catch (BadLocationException e) {
          // ignored
        } catch (Throwable t) {
          // Any failure other than BadLocationException switches the pane to text/plain and shows
          // the content without highlighting. A BadLocationException instead leaves the document
          // as it is, possibly empty.
          logger.log(Level.WARNING, "Unexpected error parsing content, falling back to plain text rendering", t);
          UIUtils.configurePaneContentType(editorPane, "text/plain");
          editorPane.setText(content);
        }
      }
    } else {
      editorPane.setText(content);
    }
    // Leaves the caret at the start with nothing selected.
    editorPane.setSelectionStart(0);
    editorPane.setSelectionEnd(0);
    editorPane.invalidate();
  }

}

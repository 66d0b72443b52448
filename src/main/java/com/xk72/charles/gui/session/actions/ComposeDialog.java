/*
 * Shows a form for composing a new request, with fields for the URL, method, content type and
 * protocol version and buttons for Compose and Cancel. The Compose listener calls tryParseURL and,
 * when that succeeds, calls submit and then close. submit reads the combo boxes and passes
 * everything to the owning AbstractComposeAction.compose. The content type box starts disabled and
 * is toggled by ComposeMethodListener through its package-private field, and submit sends its
 * value only while it is enabled.
 */
package com.xk72.charles.gui.session.actions;

import com.xk72.charles.gui.lib.DialogUtils;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.lib.PackAwareJDialog;
import com.xk72.charles.lib.UrlUtil;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.event.FocusEvent;
import java.net.URI;
import java.net.URL;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

public class ComposeDialog extends PackAwareJDialog
{
	private static final Logger logger = Logger.getLogger("com.xk72.charles.gui.settings.ComposeDialog");
	private final AbstractComposeAction composeAction;
	private final JTextField input = new JTextField(20);
	private final JComboBox<String> method = new JComboBox<String>(new String[]{"GET", "POST", "PUT", "DELETE", "HEAD", "TRACE"});
	/**
	 * This field is package-private so ComposeMethodListener can enable or disable it.
	 */
	final JComboBox<String> contentType = new JComboBox<String>(new String[]{"application/x-www-form-urlencoded", "multipart/form-data; boundary=********", "text/plain", "text/xml", "text/json", "text/javascript"});
	private final JComboBox<String> protocolVersion = new JComboBox<String>(new String[]{"HTTP/1.0", "HTTP/1.1", "HTTP/2.0"});
	private final JButton okButton = new JButton("Compose");

	public ComposeDialog(Frame owner, AbstractComposeAction composeAction)
	{
		super(owner, "Compose Request");
		this.composeAction = composeAction;

		// The field starts with the scheme prefix, so the user only has to type the host and path.
		input.setText("http://");

		final Container cp = getContentPane();
		cp.setLayout(FormUtils.createDialogLayout());

		final JPanel main = new JPanel(FormUtils.createPanelLayout());
		cp.add(main, "push, grow");

		final JPanel form = new JPanel(FormUtils.createFormLayout());

		main.add(form);

		form.add(new JLabel("URL:"));
		form.add(input);

		// The method box is editable, so it accepts typed text, and the method sent may be any
		// string rather than only a listed one. The protocol version box below is also editable.
		method.setEditable(true);
		method.addItemListener(new ComposeMethodListener(this));
		form.add(new JLabel("Method:"));
		form.add(method);

		contentType.setEditable(true);
		// The box starts disabled to match the first listed method, GET, which is selected
		// initially; ComposeMethodListener enables it for POST and PUT.
		contentType.setEnabled(false);
		form.add(new JLabel("Content type:"));
		form.add(contentType);

		protocolVersion.setSelectedItem("HTTP/1.1");
		protocolVersion.setEditable(true);
		form.add(new JLabel("Protocol version:"), "label");
		form.add(protocolVersion, "growx");

		okButton.addActionListener(new ComposeOkListener(this));
		final JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(new ComposeCancelListener(this));

		JPanel buttons = new JPanel(new MigLayout("fillx,ins 0", "[]", "[]"));
		buttons.add(cancelButton, "tag cancel, split");
		buttons.add(okButton, "tag ok");

		cp.add(buttons, "gaptop u");

		// Pressing Enter triggers Compose through the default button.
		getRootPane().setDefaultButton(okButton);
		DialogUtils.bindEscapeKey(this);
		DialogUtils.disposeOnClose(this);
		setResizable(true);
		pack();
		setLocationRelativeTo(getOwner());
	}

	final void close()
	{
		dispose();
	}

	final void submit(URL url)
	{
		// commit any pending edit in the focused field before reading the values
		final Component c = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
		if (c != null)
		{
			final FocusEvent ev = new FocusEvent(c, FocusEvent.FOCUS_LOST, false, null);
			c.dispatchEvent(ev);
		}

		// The content type is passed as null while its box is disabled.
		composeAction.compose(url, (String) method.getSelectedItem(), contentType.isEnabled() ? (String) contentType.getSelectedItem() : null, (String) protocolVersion.getSelectedItem());
	}

	protected URL tryParseURL()
	{
		final String rawURL = input.getText();
		if (rawURL != null && rawURL.length() > 0)
		{
			try
			{
				String urlToParse = rawURL;
				if (!urlToParse.contains("://") && !urlToParse.startsWith("/"))
				{
					urlToParse = "http://" + rawURL;
				}
				URI uri = new URI(urlToParse);
				if (uri.isAbsolute() && ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())))
				{
					return UrlUtil.toURL(uri);
				}
			}
			catch (Exception ex)
			{
			}
		}

		// Empty and rejected input both reach this point. The code gives error feedback, selects
		// the text and refocuses the field, then returns null, which keeps the dialog open.
		UIManager.getLookAndFeel().provideErrorFeedback(input);
		input.selectAll();
		input.requestFocusInWindow();
		return null;
	}
}

/*
 * Shows a captured request or response body as protocol buffer messages, and leaves the actual
 * view to subclasses through buildViewer. createContent runs three stages. loadContent reads the
 * message type, descriptor key, JSON flag and delimited flag from the Content-Type parameters or
 * from an injected viewer config. parseMessage loads a schema and decodes the body, falling back
 * to the default descriptor set and then to a schema-less type. Failures become a banner with a
 * Settings button that edits per-transaction overrides, which are stored as transaction
 * properties. The descriptor pool, message registry and descriptor cache are static and lazily
 * created, so every viewer instance shares them.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.DescriptorValidationException;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.util.JsonFormat;
import com.google.protobuf.util.JsonFormat.TypeRegistry;
import com.renleto.CharlesContext;
import com.xk72.charles.config.ProtobufConfiguration;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.lib.DialogUtils;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.transaction.viewers.ConfigurableViewer;
import com.xk72.charles.gui.transaction.viewers.ProtobufOptionsPanel;
import com.xk72.charles.gui.transaction.viewers.TransactionViewer.ViewerContentType;
import com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager.ViewerContentTypeConfig;
import com.xk72.charles.gui.transaction.viewers.ViewerContentTypeRow;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractScrollPaneTransactionViewer;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractTransactionViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerContent;
import com.xk72.charles.lib.ContentTypes;
import com.xk72.charles.model.Transaction;
import com.xk72.protobuf.DescriptorPool;
import com.xk72.protobuf.DescriptorRegistry;
import com.xk72.protobuf.MessageRegistry;
import com.xk72.protobuf.MessageType;
import com.xk72.protobuf.NoSuchMessageTypeException;
import com.xk72.protobuf.ProtobufSchema;
import com.xk72.util.Strings;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.List;

import javax.activation.MimeType;
import javax.activation.MimeTypeParseException;
import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.border.EmptyBorder;

import lombok.SneakyThrows;
import net.miginfocom.swing.MigLayout;

public abstract class AbstractProtocolBuffersViewer extends AbstractScrollPaneTransactionViewer implements ConfigurableViewer {
	/**
	 * Static and shared by every instance. Each one is created on first call to its getter, so
	 * read them through the getters because the fields may still be null.
	 */
	private static DescriptorPool descriptorPool;
	private static MessageRegistry messageRegistry;
	private static DescriptorCache registry;

	/**
	 * Where the settings a message is viewed with come from.
	 */
	public enum ConfigLocation {
		/**
		 * startAsyncLoad picks the value. HEADER means no config was injected, VIEWER_MAPPING
		 * means a config was injected but the transaction has no stored override, and VIEW_AS_TYPE
		 * means the Settings dialog stored an override on the transaction.
		 */
		HEADER, VIEWER_MAPPING, VIEW_AS_TYPE
	}

	/**
	 * The registry of the descriptors added in the Protobuf settings, created on first use.
	 */
	public static DescriptorRegistry getRegistry() {
		if (registry == null) {
			registry = new DescriptorCache();
		}
		return registry;
	}

	public static DescriptorPool getDescriptorPool() {
		if (descriptorPool == null) {
			descriptorPool = new DefaultDescriptorPool();
		}
		return descriptorPool;
	}

	public static MessageRegistry getMessageRegistry() {
		if (messageRegistry == null) {
			// Built over the shared pool, so the first call here also creates the pool if it does
			// not exist yet.
			messageRegistry = new MessageRegistry(getDescriptorPool());
		}
		return messageRegistry;
	}

	@Override
	public ViewerContentType getContentType() {
		return ViewerContentType.PROTOBUF;
	}

	public static final String PROTOBUF_MIME_TYPE = "application/x-protobuf";
	public static final String PROTOBUFFER_MIME_TYPE = "application/x-protobuffer";
	public static final String GOOGLE_PROTOBUF_MIME_TYPE = "application/x-google-protobuf";

	@Override
	public boolean canView(Transaction transaction, int viewerLocation) {
		// Accept a JSON content type if a protobuf message type is specified for the transaction.

		if (isProtobufMimeType(ContentTypes.getContentType(getFields(transaction, viewerLocation)))) {
			// A JSON body qualifies only when its Content-Type names a protobuf message type.
			// Plain protobuf types fail that test and are matched below instead.
			return true;
		}

		// Fall back to the protobuf content types

		String contentType = AbstractTransactionViewer.getHeaderText(transaction, viewerLocation);
		// Uses equals, so only exact, case-matching values of the three constants are accepted.
		return contentType != null && (contentType.equals(PROTOBUF_MIME_TYPE) || contentType.equals(GOOGLE_PROTOBUF_MIME_TYPE) || contentType.equals(PROTOBUFFER_MIME_TYPE));
	}

	/**
	 * Returns true only for a JSON base type that is application/json+protobuf or carries a
	 * type_url or messageType parameter. For example, "application/json; messageType=pkg.Msg"
	 * gives true and "application/x-protobuf" gives false. A malformed value is swallowed and
	 * gives false.
	 */
	private boolean isProtobufMimeType(String contentType) {
		if (contentType == null) return false;
		try {
			MimeType mimeType = new MimeType(contentType);
			if (ContentTypes.isJsonType(mimeType.getBaseType())) {
				// For "application/json+protobuf" the message type is implicitly protobuf.
				// Otherwise the user can specify a message type in either the "type_url" or the
				// "messageType" parameters.

				if ("application/json+protobuf".equals(mimeType.getBaseType())) return true;
				if (mimeType.getParameter("type_url") != null) return true;
				if (mimeType.getParameter("messageType") != null) return true;
			}
		} catch (MimeTypeParseException ignore) {
		}
		return false;
	}

	/**
	 * Null means view settings come from the Content-Type header. When set, the settings come from
	 * this config, and loadContent never reads the header.
	 */
	private ViewerContentTypeConfig contentTypeConfig;

	@Override
	public void setContentTypeConfig(ViewerContentTypeConfig contentTypeConfig) {
		this.contentTypeConfig = contentTypeConfig;
	}

	@Override
	public ViewerContent createContent(Transaction transaction, int location) {
		// Declared outside the try so the catch can still pass it to the error panel. It is null
		// there if loadContent itself threw.
		ViewerOption descriptorResolverResult = null;

		try {
			// Load the view options from the Content-Type header or the viewer settings

			descriptorResolverResult = loadContent(transaction, location);

			// Parse the message

			DescriptorResult descriptorResult = parseMessage(transaction, location, descriptorResolverResult);
			ViewerContent result = buildViewer(descriptorResult, transaction);

			// Did we have a parsing exception?

			Component miscPanel = null;
			// The result carries an exception only when decoding fell back to an untyped message
			// (see decodeMessage). The partial untyped view is then shown together with an error
			// banner.
			if (descriptorResult.getException() != null) {
				miscPanel = createErrorForException(transaction, location, descriptorResolverResult, descriptorResult.getException()).getMainView();
			} else if (descriptorResolverResult.getLocation() == ConfigLocation.VIEW_AS_TYPE) {
				// Bit 1 of location marks a request. For example, location 1 reads "request" and
				// location 2 reads "response".
				miscPanel = createErrorPanel(transaction, location, descriptorResolverResult, "Viewer settings have been customised for this " + (((location & 1) != 0) ? "request" : "response") + ".").getMainView();
			}

			// Build the result

			return miscPanel == null ? result : new ViewerContent(result.getMainView(), result.getRowHeader(), miscPanel);
		} catch (Exception exception) {
			// Handles cases like the Content-Type being syntactically incorrect.

			ViewerContent errorPanel = createErrorForException(transaction, location, descriptorResolverResult, exception);
			// With no decoded content, the main view is an empty transparent panel. In JSON mode
			// it instead holds a note, because JSON cannot be decoded without a message type.
			JPanel jPanel = new JPanel();
			jPanel.setLayout(new FlowLayout(FlowLayout.LEADING));
			jPanel.setOpaque(false);
			if (descriptorResolverResult != null && descriptorResolverResult.isEnabled()) {
				jPanel.add(FormUtils.createWrappingLabel("We cannot parse JSON encoded messages to protobuf (even partially) without the correct message type.", 640));
			}
			return new ViewerContent(jPanel, null, errorPanel.getMainView());
		}
	}

	// Abstract 

	protected abstract ViewerContent buildViewer(DescriptorResult descriptorResult, Transaction transaction);

	// Stage 1: Load descriptor location and message type from the Content-Type header or the Charles viewer option settings.

	protected ViewerOption loadContent(Transaction transaction, int location) throws MimeTypeParseException {
		// Header path, traced: type_url "a/b/pkg.Msg" splits at the last slash into key "a/b" and
		// type "pkg.Msg", while "pkg.Msg" alone gives a null key. When present, type_url takes
		// precedence over the desc and messageType parameters.
		boolean protobufJson;
		String descriptorKey;
		String protobufMessageType;
		Boolean protobufDelimited;
		if (contentTypeConfig == null) {
			// A syntactically bad header throws MimeTypeParseException here. createContent catches
			// it and shows the Content-Type error banner.
			MimeType contentType = new MimeType(ContentTypes.getContentType(getFields(transaction, location)));
			protobufJson = ContentTypes.isJsonType(contentType.getBaseType());
			String typeURL = contentType.getParameter("type_url");
			if (typeURL == null) {
				descriptorKey = contentType.getParameter("desc"); //the descriptor url
				protobufMessageType = contentType.getParameter("messageType"); //the message type
			} else {
				int lastSlash = typeURL.lastIndexOf('/');
				if (lastSlash < 0) {
					descriptorKey = null;
					protobufMessageType = typeURL;
				} else {
					descriptorKey = typeURL.substring(0, lastSlash);
					protobufMessageType = typeURL.substring(lastSlash + 1);
				}
			}
			// JSON always forces non-delimited. Otherwise a missing parameter leaves null, which
			// tells parseMessage to try both modes. Boolean.valueOf is true only for "true",
			// ignoring case, so any other value means false.
			protobufDelimited = protobufJson ? Boolean.FALSE : contentType.getParameter("delimited") == null ? null : Boolean.valueOf(contentType.getParameter("delimited"));
		} else {
			// No descriptor key in config mode. loadDescriptor therefore throws
			// DescriptorMissingException, and the default descriptor set is used.
			descriptorKey = null;
			protobufMessageType = contentTypeConfig.getProtobufMessageType();
			protobufJson = contentTypeConfig.isJson();
			protobufDelimited = contentTypeConfig.isProtobufDelimited();
		}
		// ViewerOption carries these values back out through getKey (descriptor key),
		// getDescription (message type), isEnabled (JSON) and getDefaultValue (delimited), as
		// parseMessage reads them.
		return new ViewerOption(startAsyncLoad(transaction, location), protobufJson, descriptorKey, protobufMessageType, protobufDelimited);
	}

	// Stage 2: Parse the message

	@SneakyThrows
	protected DescriptorResult parseMessage(Transaction transaction, final int location, ViewerOption result) {
		MessageRegistry messageRegistry = getMessageRegistry();

		Exception problem = null;

		// Load the descriptor.  Fall back to the default descriptor set if it cannot be loaded.

		ProtobufSchema registry = null;
		// A missing key is not an error. Any other load failure, such as a bad URL, I/O or an
		// invalid descriptor, is kept in problem, and decoding still goes on against the default
		// set.
		try {
			registry = loadDescriptor(result.getKey(), messageRegistry);
		} catch (DescriptorMissingException missingDescriptor) {
			registry = messageRegistry.getDefaultDescriptorSet();
		} catch (Exception failure) {
			problem = failure;
			registry = messageRegistry.getDefaultDescriptorSet();
		}

		String messageType = result.getDescription();
		boolean protobufJson = result.isEnabled();
		Boolean protobufDelimited = result.getDefaultValue();
		try {
			// Attempt to use the specified descriptor with the specified message type, or an error if one has occurred.

			if (messageType == null || messageType.isEmpty()) throw new MessageTypeMissingException();
			MessageType descriptor = registry.getMessageType(messageType);

			// An explicit delimited flag means one attempt. Null means try non-delimited first,
			// then delimited.
			if (protobufDelimited != null) {
				return decodeMessage(transaction, location, registry, descriptor, protobufJson, protobufDelimited, problem);
			}

			try {
				return decodeMessage(transaction, location, registry, descriptor, protobufJson, false, problem);
			} catch (Exception failure) {
				// Try delimited
				if (problem == null) problem = failure;
				return decodeMessage(transaction, location, registry, descriptor, protobufJson, true, problem);
			}
		} catch (Exception failure2) {
			// Attempt without the descriptor, using a purely schema-less approach.

			if (problem == null) problem = failure2;

			try {
				// The default set's getMessageType(null) supplies the schema-less type. The
				// previously chosen registry is still passed along for JSON type lookups.
				MessageType descriptor = messageRegistry.getDefaultDescriptorSet().getMessageType(null);
				if (protobufDelimited != null) {
					return decodeMessage(transaction, location, registry, descriptor, protobufJson, protobufDelimited, problem);
				}
				try {
					return decodeMessage(transaction, location, registry, descriptor, protobufJson, false, problem);
				} catch (Exception failure) {
					// Try delimited
					return decodeMessage(transaction, location, registry, descriptor, protobufJson, true, problem);
				}
			} catch (Exception ignore) {
			}
			// If the schema-less decode also fails, the first recorded problem is rethrown.
			// @SneakyThrows lets this checked exception through without a throws clause.
			throw problem;
		}
	}

	private ProtobufSchema loadDescriptor(String descriptorUrl, MessageRegistry messageRegistry) throws DescriptorMissingException, Exception {
		// Null, empty or the bare type.googleapis.com prefix (what loadContent leaves of a
		// standard type URL such as type.googleapis.com/pkg.Msg) means there is no descriptor to
		// fetch.
		if (descriptorUrl == null || descriptorUrl.isEmpty() || descriptorUrl.equals("type.googleapis.com")) {
			throw new DescriptorMissingException();
		}
		
		ProtobufConfiguration protobufConfiguration = CharlesContext.getInstance().getConfiguration().getProtobufConfiguration(); 
		// The global Protobuf settings decide whether fetched descriptors are cached and with what
		// heuristic TTL.
		return messageRegistry.load(protobufConfiguration.isCacheDescriptors(), protobufConfiguration.getHeuristicTTL(), descriptorUrl);
	}

	@SneakyThrows
	private DescriptorResult decodeMessage(final Transaction transaction, final int location, ProtobufSchema registry, MessageType descriptor, boolean protobufJson, boolean protobufDelimited, Exception exception) {
		List messages;
		if (protobufJson) {
			// JSON cannot be delimited. This throw makes the delimited retry in parseMessage fail
			// for JSON, which sends it on to the next fallback.
			if (protobufDelimited)
				throw new IllegalArgumentException();
			// A JSON body is parsed as a single message, with a type registry of every descriptor
			// in the schema.
			try (Reader is = new StringReader(getBodyText(transaction, location))) {
				messages = Collections.singletonList(descriptor.parseJson(buildTypeRegistry(registry), is));
			}
		} else {
			// A binary body may decode into several messages when delimited.
			try (InputStream is = getBodyStream(transaction, location)) {
				messages = descriptor.parse(is, protobufDelimited);
			}
		}
		// The earlier problem is kept only for an untyped, schema-less decode. A successful typed
		// decode drops it, even if the descriptor load had failed and the default set was used.
		return new DescriptorResult(registry, descriptor, descriptor.getDescriptor(), protobufJson, protobufDelimited, messages, descriptor.isUntyped() ? exception : null);
	}

	// Stage 3: Build the error view

	protected ViewerContent createErrorForException(Transaction transaction, int location, ViewerOption descriptorResolverResult, Throwable exception) {
		// Checks run in order and the first matching type picks the message.
		if (exception instanceof DescriptorMissingException) {
			return createErrorPanel(transaction, location, descriptorResolverResult, "No descriptor specified");
		}
		if (exception instanceof MimeTypeParseException) {
			return createErrorPanel(transaction, location, descriptorResolverResult, "Error parsing Content-Type header: " + exception.getMessage());
		}
		if (exception instanceof URISyntaxException) {
			return createErrorPanel(transaction, location, descriptorResolverResult, "Invalid descriptor URL '" + descriptorResolverResult.getKey() + "': " + exception.getMessage());
		}
		// Matches an IllegalArgumentException with exactly this message, which the code treats as
		// a descriptor URL with no protocol.
		if (exception instanceof IllegalArgumentException && "URI is not absolute".equals(exception.getMessage())) {
			return createErrorPanel(transaction, location, descriptorResolverResult, "Invalid descriptor URL '" + descriptorResolverResult.getKey() + "', it must start with a valid protocol (usually 'http:' or 'https:')");
		}
		if (exception instanceof DescriptorValidationException) {
			return createErrorPanel(transaction, location, descriptorResolverResult, "Error parsing the descriptor file retrieved from '" + descriptorResolverResult.getKey() + "': " + exception.getMessage());
		}
		if (exception instanceof MessageTypeMissingException) {
			return createErrorPanel(transaction, location, descriptorResolverResult, "No message type specified.");
		}
		if (exception instanceof InvalidProtocolBufferException) {
			return createErrorPanel(transaction, location, descriptorResolverResult, "Error parsing message: " + exception.getMessage() + "  Check the correct message type has been specified.");
		}
		if (exception instanceof NoSuchMessageTypeException) {
			// Mentions the descriptor file only when a non-blank descriptor key was given.
			return createErrorPanel(transaction, location, descriptorResolverResult, "The specified message type (" + ((NoSuchMessageTypeException) exception).getMessageType() + ") could not be found in " + ((Strings.isBlank(descriptorResolverResult.getKey()) ? "" : "the specified descriptor file or ")) + "the descriptor registry.");
		}
		if (exception instanceof IOException) {
			return createErrorPanel(transaction, location, descriptorResolverResult, "IO exception retrieving the descriptor file from '" + descriptorResolverResult.getKey() + "': " + exception.getMessage());
		}
		// Any other failure falls through to its toString, which names the exception class.
		return createErrorPanel(transaction, location, descriptorResolverResult, "Failed to parse data (" + exception + ")");
	}

	/**
	 *
	 * Determine where the view has been configured.
	 *
	 * @return the location used to configure the view: the Content-Type
	 *         header, the view mapper for Protobuf or the view settings for the
	 *         request/response.
	 */
	private ConfigLocation startAsyncLoad(final Transaction transaction, final int location) {
		// Only classifies where the settings come from. A stored per-transaction config outranks
		// the injected mapping.
		if (contentTypeConfig == null) {
			return ConfigLocation.HEADER;
		} else {
			return getContentTypeConfig(transaction, location) == null ? ConfigLocation.VIEWER_MAPPING : ConfigLocation.VIEW_AS_TYPE;
		}
	}

	protected ViewerContent createErrorPanel(final Transaction transaction, final int location, final ViewerOption descriptorResolverResult, String message) {
		JPanel messagePanel = new JPanel();
		messagePanel.setOpaque(false);
		// The first column fills and grows to hold the label, and the second column holds the
		// Settings button.
		messagePanel.setLayout(new MigLayout("ins 5 6 5 6", "[fill,grow][]"));
		messagePanel.add(FormUtils.createWrappingLabel(message, 200));
		messagePanel.add(new JButton(new AbstractAction("Settings") {
			@Override
			public void actionPerformed(ActionEvent e) {
				JPanel panel = new JPanel(ViewerContentTypeRow.createLayout());
				ProtobufOptionsPanel protobufOptionsPanel = new ProtobufOptionsPanel();
				// The dialog is pre-filled from the current options. With no options (loadContent
				// failed), the fields start empty and JSON is off.
				protobufOptionsPanel.setMessageType(descriptorResolverResult == null ? null : descriptorResolverResult.getDescription());
				protobufOptionsPanel.setDelimitedMode(descriptorResolverResult == null ? null : descriptorResolverResult.getDefaultValue());
				protobufOptionsPanel.setJsonSelected(descriptorResolverResult == null ? false : descriptorResolverResult.isEnabled());
				protobufOptionsPanel.addToPanel(panel);
				panel.add(FormUtils.createHelpLabel(describeSettings()), "span,left,growx");
				// The callback receives this viewer, the transaction and the location, so it can
				// apply the chosen settings to that single request or response.
				DialogUtils.showOkCancelDialog("View Settings", panel, new ViewSettingsDialogCallback(AbstractProtocolBuffersViewer.this, transaction, location, protobufOptionsPanel), CharlesFrame.getInstance());
			}

			private String describeSettings() {
				boolean request = (location & 1) != 0;
				String requestOrResponse = request ? "request" : "response";
				// Says "to" for requests and "from" for responses. For example: "all requests to
				// this location".
				return "This dialog changes the settings for viewing this " + requestOrResponse + ".  To change the default view settings for all " + requestOrResponse + "s " + (request ? "to" : "from") + " this location please configure a Viewer Mapping.";
			}

		}), "wmin button");
		JPanel panel = new JPanel(new BorderLayout());
		panel.setOpaque(false);
		panel.add(messagePanel, BorderLayout.CENTER);
		panel.add(new JSeparator(), BorderLayout.SOUTH);
		// Leaves a 2-pixel gap below the separator line.
		panel.setBorder(new EmptyBorder(0, 0, 2, 0));
		return new ViewerContent(panel);
	}

	private ViewerContentTypeConfig getContentTypeConfig(Transaction transaction, int location) {
		ViewerContentTypeConfig result;
		// The request or response property key is chosen by bit 1 of location.
		// storeContentTypeConfig writes the same keys, and a stored value switches ConfigLocation
		// to VIEW_AS_TYPE.
		if ((location & 1) != 0) {
			result = (ViewerContentTypeConfig) transaction.getProperty("com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager.REQUEST_VIEWER_CONTENT_TYPE_PROPERTY");
		} else {
			result = (ViewerContentTypeConfig) transaction.getProperty("com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager.RESPONSE_VIEWER_CONTENT_TYPE_PROPERTY");
		}
		return result;
	}

	/**
	 * Package-private writer for the property that getContentTypeConfig reads back, so the two
	 * must keep identical keys.
	 */
	void storeContentTypeConfig(Transaction transaction, int location, ViewerContentTypeConfig config) {
		if ((location & 1) != 0) {
			transaction.putProperty("com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager.REQUEST_VIEWER_CONTENT_TYPE_PROPERTY", config, true);
		} else {
			transaction.putProperty("com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager.RESPONSE_VIEWER_CONTENT_TYPE_PROPERTY", config, true);
		}
	}

	@SneakyThrows
	protected String toJson(ProtobufSchema descriptorPool, Message message) {
		// Registering every schema descriptor lets the printer resolve message types it meets
		// inside the message. @SneakyThrows rethrows print failures unchecked.
		TypeRegistry registry = buildTypeRegistry(descriptorPool);
		return JsonFormat.printer().usingTypeRegistry(registry).print(message);
	}

	/**
	 * Collects every descriptor the schema exposes into a JSON TypeRegistry, which is used for
	 * both parsing and printing.
	 */
	private TypeRegistry buildTypeRegistry(ProtobufSchema descriptorPool) {
		TypeRegistry.Builder builder = TypeRegistry.newBuilder();
		for (Descriptor descriptor : descriptorPool.getDescriptors()) {
			builder.add(descriptor);
		}
		return builder.build();
	}
}

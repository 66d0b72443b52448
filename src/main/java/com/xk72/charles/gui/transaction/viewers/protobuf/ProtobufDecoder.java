/*
 * Decodes a protobuf payload named by a type URL into a DecodedMessage. The type URL is split into
 * a site and a message type name, and the site selects a schema. Failures fall back to the message
 * registry's default descriptor set.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.google.protobuf.ByteString;
import com.renleto.CharlesContext;
import com.xk72.charles.config.ProtobufConfiguration;
import com.xk72.protobuf.MessageType;
import com.xk72.protobuf.NoSuchMessageTypeException;
import com.xk72.protobuf.ProtobufSchema;

import java.io.IOException;
import java.io.InputStream;

public class ProtobufDecoder {
	private final ProtobufSchema schema;

	public ProtobufDecoder(ProtobufSchema schema) {
		this.schema = schema;
	}

	public DecodedMessage decode(String urlTypeName, ByteString data) {
		MessageType messageDescriptor = findMessageType(urlTypeName);
		try (InputStream is = data.newInput()) {
			return new DecodedMessage(
					messageDescriptor,
					messageDescriptor.decode(is));
		}
		catch (IOException e) {
			// I/O errors while reading the message are rethrown as unchecked exceptions.
			throw new RuntimeException(e);
		}
	}

	private MessageType findMessageType(String urlTypeName) {
		// Splits at the last slash: "a/b/foo.Bar" gives site "a/b" and type name "foo.Bar".
		int slash = urlTypeName.lastIndexOf('/');
		String site;
		String messageTypeName;
		if (slash < 0) {
			// With no slash the site stays null, so resolveSchema throws on it and control goes
			// straight to the default-schema fallback.
			site = null;
			messageTypeName = urlTypeName;
		}
		else {
			site = urlTypeName.substring(0, slash);
			messageTypeName = urlTypeName.substring(slash + 1);
		}

		try {
			ProtobufSchema typeSchema = resolveSchema(site);
			return typeSchema.getMessageType(messageTypeName);
		}
		catch (Exception ignored) {
			// Fall back to the default schema, first by name and then without a type name
			try {
				return AbstractProtocolBuffersViewer.getMessageRegistry().getDefaultDescriptorSet().getMessageType(messageTypeName);
			}
			catch (NoSuchMessageTypeException notFound) {
				try {
					return AbstractProtocolBuffersViewer.getMessageRegistry().getDefaultDescriptorSet().getMessageType(null);
				}
				catch (NoSuchMessageTypeException next) {
					// The exception reported is the one from the by-name lookup, not the one from
					// the nameless lookup.
					throw new RuntimeException(notFound);
				}
			}
		}
	}

	private ProtobufSchema resolveSchema(String site) throws Exception {
		// The type.googleapis.com site resolves to the schema this decoder was built with. Any
		// other site is looked up in the message registry using the configured descriptor-caching
		// flag and heuristic TTL.
		if (site.equals("type.googleapis.com"))
			return schema;

		ProtobufConfiguration configuration = CharlesContext.getInstance().getConfiguration().getProtobufConfiguration();
		return AbstractProtocolBuffersViewer.getMessageRegistry().getSchema(schema, configuration.isCacheDescriptors(), configuration.getHeuristicTTL(), site);
	}
}

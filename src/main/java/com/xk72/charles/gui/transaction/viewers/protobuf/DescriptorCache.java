/*
 * Descriptor registry that mirrors its loaded descriptors into the saved protobuf configuration.
 * The constructor registers a listener for the protobufConfiguration property and then loads every
 * configured descriptor file. The map ties each loaded descriptor to the configuration entry it
 * came from, so that removal can delete that same entry.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.renleto.CharlesContext;
import com.xk72.charles.config.ProtobufConfiguration;
import com.xk72.protobuf.DescriptorRegistry;
import com.xk72.protobuf.LoadedDescriptor;
import com.xk72.util.StreamUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

class DescriptorCache extends DescriptorRegistry {

	private final Map<LoadedDescriptor, ProtobufConfiguration.DescriptorFile> descriptorFiles = new HashMap<>();

	public DescriptorCache() {
		CharlesContext.getInstance().getConfiguration().addPropertyChangeListener("protobufConfiguration", new DescriptorChangeListener(this));
		reloadDescriptors();
	}

	final void reloadDescriptors() {
		ProtobufConfiguration configuration = CharlesContext.getInstance().getConfiguration().getProtobufConfiguration();
		if (configuration.getDescriptors() != null) {
			for (ProtobufConfiguration.DescriptorFile descFile : configuration.getDescriptors()) {
				// A descriptor file that fails to load is skipped silently, and the remaining
				// files still load.
				try {
					// Loads through the superclass so the file is not added to the configuration a second time
					LoadedDescriptor schema = super.addDescriptor(descFile.getName(), new ByteArrayInputStream(descFile.getDesc()));
					descriptorFiles.put(schema, descFile);
				}
				catch (Exception ignored) {
				}
			}
		}
	}

	@Override
	public void clear() {
		// Only the in-memory registry and the map are cleared. The configuration's descriptor list
		// is kept, which lets reloadDescriptors rebuild from it.
		descriptorFiles.clear();
		super.clear();
	}

	@Override
	public synchronized LoadedDescriptor addDescriptor(String name, InputStream binaryDescriptorStream) {
		// The stream is read into a byte array once, so the same bytes can be both parsed and
		// stored in the configuration.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		StreamUtils.copy(binaryDescriptorStream, baos);
		byte[] data = baos.toByteArray();

		LoadedDescriptor schema = super.addDescriptor(name, new ByteArrayInputStream(data));

		ProtobufConfiguration configuration = CharlesContext.getInstance().getConfiguration().getProtobufConfiguration();
		ProtobufConfiguration.DescriptorFile descriptorFile = new ProtobufConfiguration.DescriptorFile(name, data);
		descriptorFiles.put(schema, descriptorFile);
		configuration.getDescriptors().add(descriptorFile);

		return schema;
	}

	@Override
	public synchronized void removeDescriptor(LoadedDescriptor schema) {
		super.removeDescriptor(schema);
		ProtobufConfiguration.DescriptorFile descriptorFile = descriptorFiles.remove(schema);
		// An unknown schema maps to null here, so the list's remove returns false and
		// IllegalStateException is thrown after the registry removal has already happened.
		if (!CharlesContext.getInstance().getConfiguration().getProtobufConfiguration().getDescriptors().remove(descriptorFile))
			throw new IllegalStateException("Could not find descriptor in configuration to remove");
	}

}

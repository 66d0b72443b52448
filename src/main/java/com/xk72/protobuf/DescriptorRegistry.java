package com.xk72.protobuf;

import com.google.protobuf.AnyProto;
import com.google.protobuf.ApiProto;
import com.google.protobuf.DescriptorProtos;
import com.google.protobuf.DescriptorProtos.FileDescriptorSet;
import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.DescriptorValidationException;
import com.google.protobuf.Descriptors.FileDescriptor;
import com.google.protobuf.DurationProto;
import com.google.protobuf.EmptyProto;
import com.google.protobuf.FieldMaskProto;
import com.google.protobuf.SourceContextProto;
import com.google.protobuf.StructProto;
import com.google.protobuf.TimestampProto;
import com.google.protobuf.TypeProto;
import com.google.protobuf.WrappersProto;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * The descriptor sets added by the user, after two built-in ones: the well-known types and the
 * descriptor types. A descriptor set may use the types of the descriptor sets before it.
 */
public class DescriptorRegistry {
	/**
	 * The built-in sets added by the constructor. removeDescriptor and clear rely on them staying
	 * at indexes 0 and 1.
	 */
	private static final int BUILT_IN_COUNT = 2;

	private final List<LoadedDescriptor> descriptors = new ArrayList<LoadedDescriptor>();

	/**
	 * What the registry holds at one moment.
	 */
	public static class Contents {
		private final List<Descriptor> messageTypes;
		private final LoadedDescriptor[] descriptors;

		Contents(List<Descriptor> messageTypes, LoadedDescriptor[] descriptors) {
			this.messageTypes = messageTypes;
			this.descriptors = descriptors;
		}

		/**
		 * All message types, nested ones included, by full name.
		 */
		public List<Descriptor> getMessageTypes() {
			return messageTypes;
		}

		public LoadedDescriptor[] getDescriptors() {
			return descriptors;
		}
	}

	/**
	 * Reads the registry anew on each call, so the pool reflects sets added or removed later.
	 */
	private final DescriptorPool pool = new DescriptorPool() {
		public Collection<Descriptor> getMessageTypes() {
			List<Descriptor> types = new ArrayList<Descriptor>();
			// UNKNOWN comes first, ahead of the sorted types.
			types.add(ProtobufSchema.UNKNOWN);
			types.addAll(getContents().getMessageTypes());
			return types;
		}
	};

	public DescriptorRegistry() {
		descriptors.add(new LoadedDescriptor("Well-Known Types", Arrays.asList(AnyProto.getDescriptor(), ApiProto.getDescriptor(), DurationProto.getDescriptor(),
				EmptyProto.getDescriptor(), FieldMaskProto.getDescriptor(), SourceContextProto.getDescriptor(), StructProto.getDescriptor(),
				TimestampProto.getDescriptor(), TypeProto.getDescriptor(), WrappersProto.getDescriptor())));
		descriptors.add(new LoadedDescriptor("Descriptor Types", Arrays.asList(DescriptorProtos.getDescriptor())));
	}

	/**
	 * In registration order, built-ins first, so a set may use the types of any set added before
	 * it.
	 */
	private List<FileDescriptor> allFiles() {
		List<FileDescriptor> files = new ArrayList<FileDescriptor>();
		for (LoadedDescriptor descriptor : descriptors) {
			files.addAll(descriptor.files);
		}
		return files;
	}

	/**
	 * Adds a binary descriptor set (as written by protoc --descriptor_set_out).
	 *
	 * @throws IllegalArgumentException if it is not a valid descriptor set, or needs types that are
	 *         not registered
	 */
	public synchronized LoadedDescriptor addDescriptor(String name, InputStream binaryDescriptorStream) {
		try {
			FileDescriptorSet set = FileDescriptorSet.parseFrom(binaryDescriptorStream);
			// Missing or circular dependencies throw IllegalArgumentException from buildFiles,
			// which passes through here unchanged. The registry is changed only after the build
			// succeeds.
			LoadedDescriptor descriptor = new LoadedDescriptor(name, ProtobufSchema.buildFiles(set, allFiles()));
			descriptors.add(descriptor);
			return descriptor;
		} catch (IOException e) {
			throw new IllegalArgumentException("Not a descriptor set: " + e.getMessage(), e);
		} catch (DescriptorValidationException e) {
			throw new IllegalArgumentException("Invalid descriptor set: " + e.getMessage(), e);
		}
	}

	/**
	 * @throws IllegalStateException for a built-in descriptor set, or one the others depend on
	 */
	public synchronized void removeDescriptor(LoadedDescriptor descriptor) {
		int index = descriptors.indexOf(descriptor);
		// A set that is not registered has index -1 and lands here too.
		if (index < BUILT_IN_COUNT) {
			throw new IllegalStateException("Cannot remove " + descriptor.name);
		}
		// All checks run before the removal, so the registry is unchanged when one throws.
		for (LoadedDescriptor other : descriptors) {
			if (other == descriptor) {
				continue;
			}
			for (FileDescriptor file : other.files) {
				for (FileDescriptor dependency : file.getDependencies()) {
					// A dependency counts only if the other set does not also hold that file
					// itself.
					if (descriptor.files.contains(dependency) && !other.files.contains(dependency)) {
						throw new IllegalStateException(other.name + " depends on " + dependency.getName());
					}
				}
			}
		}
		descriptors.remove(index);
	}

	/**
	 * Removes every descriptor set but the built-in ones.
	 */
	public synchronized void clear() {
		// Removes from the end down to the built-ins. No dependency check is needed, since every
		// dependent set goes as well.
		while (descriptors.size() > BUILT_IN_COUNT) {
			descriptors.remove(descriptors.size() - 1);
		}
	}

	public synchronized Contents getContents() {
		// A new schema is built on each call. It includes the files' dependencies, and types are
		// sorted by full name.
		ProtobufSchema schema = new ProtobufSchema(allFiles());
		List<Descriptor> types = new ArrayList<Descriptor>();
		for (Descriptor type : schema.getDescriptors()) {
			types.add(type);
		}
		types.sort(Comparator.comparing(Descriptor::getFullName));
		return new Contents(types, descriptors.toArray(new LoadedDescriptor[descriptors.size()]));
	}

	public DescriptorPool getPool() {
		return pool;
	}
}

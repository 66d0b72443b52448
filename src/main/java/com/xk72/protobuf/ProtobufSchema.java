/*
 * Collects a set of descriptor files and every file they import, directly or indirectly, into one
 * table of message types keyed by full name and one extension registry. The constructor first
 * walks the imports depth first. It then registers each top-level type, each nested type, and each
 * extension declared at file level or inside a message. getMessageType resolves a name against
 * that table and falls back to the field-less UNKNOWN type. The static buildFiles turns a
 * FileDescriptorSet into built descriptors: each import is built before the file that needs it,
 * and files already available are reused.
 */
package com.xk72.protobuf;

import com.google.protobuf.DescriptorProtos.DescriptorProto;
import com.google.protobuf.DescriptorProtos.FileDescriptorProto;
import com.google.protobuf.DescriptorProtos.FileDescriptorSet;
import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.DescriptorValidationException;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Descriptors.FileDescriptor;
import com.google.protobuf.ExtensionRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A set of proto files: their message types, by full name, and their extensions.
 */
public class ProtobufSchema {
	/**
	 * A message type with no fields, so that every field of a message decoded as it is unknown.
	 */
	public static final Descriptor UNKNOWN;

	static {
		// UNKNOWN is built once, at class load; a validation failure becomes an
		// IllegalStateException, so class initialization fails.
		try {
			FileDescriptorProto proto = FileDescriptorProto.newBuilder()
					.setName("unknown.proto")
					.addMessageType(DescriptorProto.newBuilder().setName("Unknown"))
					.build();
			// The file declares no package, so the type's full name is just "Unknown", the name
			// getMessageType checks for.
			UNKNOWN = FileDescriptor.buildFrom(proto, new FileDescriptor[0]).findMessageTypeByName("Unknown");
		} catch (DescriptorValidationException e) {
			throw new IllegalStateException(e);
		}
	}

	private final List<FileDescriptor> files;
	/**
	 * Insertion order makes getDescriptors yield each type before its nested types. A later type
	 * with the same full name replaces the earlier one but keeps its position.
	 */
	private final Map<String, Descriptor> messageTypes = new LinkedHashMap<String, Descriptor>();
	private final ExtensionRegistry extensionRegistry = ExtensionRegistry.newInstance();

	/**
	 * The files' dependencies are included as well.
	 */
	public ProtobufSchema(Collection<FileDescriptor> files) {
		// A LinkedHashSet keeps first-reached order and drops repeats, so an import shared by
		// several files is indexed once.
		Set<FileDescriptor> all = new LinkedHashSet<FileDescriptor>();
		for (FileDescriptor file : files) {
			collectFiles(file, all);
		}
		// Example: given [a.proto] where a imports b, files is [a, b], so a file comes before its
		// imports.
		this.files = new ArrayList<FileDescriptor>(all);
		for (FileDescriptor file : this.files) {
			for (Descriptor type : file.getMessageTypes()) {
				addMessageType(type);
			}
			for (FieldDescriptor extension : file.getExtensions()) {
				addExtension(extension);
			}
		}
	}

	private static void collectFiles(FileDescriptor file, Set<FileDescriptor> all) {
		// add is false for a file already seen, which ends the recursion on shared imports and on
		// cycles.
		if (all.add(file)) {
			for (FileDescriptor dependency : file.getDependencies()) {
				collectFiles(dependency, all);
			}
		}
	}

	private void addMessageType(Descriptor type) {
		// Recursion registers nested types under names such as "pkg.Outer.Inner", so they are
		// looked up like top-level ones.
		messageTypes.put(type.getFullName(), type);
		for (Descriptor nested : type.getNestedTypes()) {
			addMessageType(nested);
		}
		for (FieldDescriptor extension : type.getExtensions()) {
			addExtension(extension);
		}
	}

	private void addExtension(FieldDescriptor extension) {
		if (extension.getJavaType() == FieldDescriptor.JavaType.MESSAGE) {
			// The registry needs a default instance for a message-typed extension; with only
			// descriptors at hand, DynamicMessage supplies one.
			extensionRegistry.add(extension, com.google.protobuf.DynamicMessage.getDefaultInstance(extension.getMessageType()));
		} else {
			extensionRegistry.add(extension);
		}
	}

	public List<FileDescriptor> getFiles() {
		return files;
	}

	/**
	 * @param name the full name of the type, or null for the untyped message type
	 */
	public MessageType getMessageType(String name) throws NoSuchMessageTypeException {
		if (name == null) {
			// A null name gives UNKNOWN with the flag true, as the explicit "Unknown" fallback
			// below does; resolved types pass false.
			return new MessageType(this, UNKNOWN, true);
		}
		// Names taken from .proto references carry a leading dot, e.g. ".pkg.Msg"; stripping it
		// matches the key "pkg.Msg".
		if (name.startsWith(".")) {
			name = name.substring(1);
		}
		Descriptor type = messageTypes.get(name);
		if (type == null) {
			// UNKNOWN is not in the table, so its name is tried only after a miss; a schema type
			// with the same full name wins.
			if (UNKNOWN.getFullName().equals(name)) {
				return new MessageType(this, UNKNOWN, true);
			}
			throw new NoSuchMessageTypeException(name);
		}
		return new MessageType(this, type, false);
	}

	public Iterable<Descriptor> getDescriptors() {
		return messageTypes.values();
	}

	public ExtensionRegistry getExtensionRegistry() {
		return extensionRegistry;
	}

	/**
	 * Builds the files of a descriptor set. A dependency comes from the set itself or else from the
	 * files available; a file of the set that is already available is not built again.
	 */
	static List<FileDescriptor> buildFiles(FileDescriptorSet set, Collection<FileDescriptor> available) throws DescriptorValidationException {
		// Seeding with the available files by name makes buildFile return those instead of
		// building a same-named proto from the set.
		Map<String, FileDescriptor> built = new LinkedHashMap<String, FileDescriptor>();
		for (FileDescriptor file : available) {
			built.put(file.getName(), file);
		}
		Map<String, FileDescriptorProto> protos = new LinkedHashMap<String, FileDescriptorProto>();
		for (FileDescriptorProto proto : set.getFileList()) {
			protos.put(proto.getName(), proto);
		}
		List<FileDescriptor> result = new ArrayList<FileDescriptor>();
		for (FileDescriptorProto proto : set.getFileList()) {
			// Results follow the set's file order, one per entry; each top-level call gets a fresh
			// chain for cycle detection.
			result.add(buildFile(proto.getName(), protos, built, new LinkedHashSet<String>()));
		}
		return result;
	}

	private static FileDescriptor buildFile(String name, Map<String, FileDescriptorProto> protos, Map<String, FileDescriptor> built, Set<String> building) throws DescriptorValidationException {
		// A file built earlier, or available, returns before the circular check, so a diamond of
		// imports is not reported as a cycle.
		FileDescriptor file = built.get(name);
		if (file != null) {
			return file;
		}
		FileDescriptorProto proto = protos.get(name);
		if (proto == null) {
			throw new IllegalArgumentException("Missing dependency " + name);
		}
		// building holds the names on the current chain of imports; meeting a name again means the
		// file imports itself, directly or through others.
		if (!building.add(name)) {
			throw new IllegalArgumentException("Circular dependency on " + name);
		}
		FileDescriptor[] dependencies = new FileDescriptor[proto.getDependencyCount()];
		for (int i = 0; i < dependencies.length; i++) {
			// Imports are built first, in declared order, because buildFrom takes their
			// descriptors in the same order as the proto's dependency list.
			dependencies[i] = buildFile(proto.getDependency(i), protos, built, building);
		}
		file = FileDescriptor.buildFrom(proto, dependencies);
		// Recorded so later imports of this name reuse the descriptor.
		built.put(name, file);
		return file;
	}
}

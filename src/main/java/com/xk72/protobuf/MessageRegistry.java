package com.xk72.protobuf;

import com.google.protobuf.DescriptorProtos.FileDescriptorSet;
import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.DescriptorValidationException;
import com.google.protobuf.Descriptors.FileDescriptor;
import com.xk72.util.HttpCache;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Finds the schema for a message: the default one over the descriptor pool, or one read from a
 * descriptor set URL, which is cached.
 */
public class MessageRegistry {
	/**
	 * The limit passed to the cache.
	 */
	private static final int CACHE_LIMIT = 100;

	private final DescriptorPool pool;
	private final HttpCache<FileDescriptorSet, DescriptorValidationException> cache = new HttpCache<FileDescriptorSet, DescriptorValidationException>(CACHE_LIMIT) {
		@Override
		protected FileDescriptorSet parse(byte[] content) throws IOException {
			return FileDescriptorSet.parseFrom(content);
		}
	};

	public MessageRegistry(DescriptorPool pool) {
		this.pool = pool;
	}

	private Set<FileDescriptor> poolFiles() {
		// Ordered and without duplicates: a file shared by several types appears once. Kept
		// mutable so getSchema can add to it.
		Set<FileDescriptor> files = new LinkedHashSet<FileDescriptor>();
		for (Descriptor type : pool.getMessageTypes()) {
			files.add(type.getFile());
		}
		return files;
	}

	/**
	 * The schema of the types in the descriptor pool.
	 */
	public ProtobufSchema getDefaultDescriptorSet() {
		return new ProtobufSchema(poolFiles());
	}

	/**
	 * The schema of the descriptor set at a URL; its dependencies may also come from the pool.
	 *
	 * @param useCache whether a cached copy may be used
	 * @param heuristicTTL how long, in milliseconds, a copy without expiry headers is kept
	 */
	public ProtobufSchema load(boolean useCache, long heuristicTTL, String descriptorUrl) throws IOException, URISyntaxException, DescriptorValidationException {
		return load(useCache, heuristicTTL, descriptorUrl, poolFiles());
	}

	private ProtobufSchema load(boolean useCache, long heuristicTTL, String descriptorUrl, Collection<FileDescriptor> available) throws IOException, URISyntaxException, DescriptorValidationException {
		// A malformed URL throws URISyntaxException before any fetch.
		FileDescriptorSet set = cache.get(new URI(descriptorUrl), useCache, heuristicTTL);
		// The files are built again on each call, even when the set came from the cache.
		return new ProtobufSchema(ProtobufSchema.buildFiles(set, available));
	}

	/**
	 * The schema for the types of an Any type URL's site, whose descriptor set is read from the
	 * site; its dependencies may also come from the current schema.
	 */
	public ProtobufSchema getSchema(ProtobufSchema current, boolean useCache, long heuristicTTL, String site) throws IOException, URISyntaxException, DescriptorValidationException {
		Set<FileDescriptor> available = poolFiles();
		// Duplicates are dropped by the set, so files in both the pool and the current schema
		// appear once.
		available.addAll(current.getFiles());
		return load(useCache, heuristicTTL, site, available);
	}

	public HttpCache<FileDescriptorSet, DescriptorValidationException> getCache() {
		return cache;
	}
}

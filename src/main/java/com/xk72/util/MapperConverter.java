package com.xk72.util;

import com.thoughtworks.xstream.converters.collections.MapConverter;
import com.thoughtworks.xstream.mapper.Mapper;

/**
 * Saves maps as entries of key and value, each written with the class names (or aliases) the
 * mapper gives, so the maps of configurations by name read back with their own types.
 */
class MapperConverter extends MapConverter {

    MapperConverter(Mapper mapper) {
        // Adds nothing to MapConverter; the mapper given decides the names written.
        super(mapper);
    }
}

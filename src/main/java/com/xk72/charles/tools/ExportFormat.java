package com.xk72.charles.tools;

import com.xk72.charles.export.SessionExporter;

import java.lang.reflect.InvocationTargetException;

/**
 * One of the session formats Auto Save can write, offered by label in its settings and stored by
 * exporter class name.
 */
public class ExportFormat {

    private final Class<? extends SessionExporter> exporterClass;
    private final String label;
    private final String id;

    public ExportFormat(Class<? extends SessionExporter> exporterClass, String label, String id) {
        this.exporterClass = exporterClass;
        this.label = label;
        this.id = id;
    }

    public String getClassName() {
        return exporterClass.getName();
    }

    public String getLabel() {
        return label;
    }

    public String getId() {
        return id;
    }

    public SessionExporter createExporter() {
        try {
            return exporterClass.getDeclaredConstructor().newInstance();
        } catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return label;
    }
}

/*
 * Supplies the shared plumbing for GUI tools: a fixed name, the shared context, lazy per-tool
 * configuration lookup and a listener list for activation events. Subclasses supply the activation
 * state and the action. getConfiguration looks up the stored configuration by getConfigKey and, on
 * a miss, builds one through createConfiguration and registers it, so later calls return the
 * stored object. Listener registration and event firing share this object's lock.
 */
package com.xk72.charles.tools.lib;

import com.renleto.CharlesContext;
import com.xk72.charles.config.Configuration;
import com.xk72.charles.tools.gui.CharlesGUITool;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.KeyStroke;

/**
 * This class is a base implementation of {@link CharlesGUITool}, which handles
 * default activatable behaviour and listener management.
 */
public abstract class AbstractCharlesTool implements CharlesGUITool {
    /** Charles core API */
    public CharlesContext context;

    /**
     * Created on the first addToolListener call; while it is null, removal does nothing and the
     * fire methods notify no one.
     */
    private List<ToolListener> listeners;

    private final String name;

    public AbstractCharlesTool(String name) {
        this.name = name;
        context = CharlesContext.getInstance();
    }

    @Override
    public void init() {
    }

    @Override
    public abstract boolean isSupportsActivate();

    @Override
    public abstract boolean isActivatable();

    @Override
    public abstract boolean isActive();

    @Override
    public abstract void activate(boolean activate);

    @Override
    public abstract void update();

    @Override
    public abstract Action getAction();

    @Override
    public KeyStroke getAccelerator() {
        // Null means the tool has no keyboard shortcut unless a subclass overrides this.
        return null;
    }

    protected String getConfigKey() {
        // Defaults to the tool name, so two tools with the same name share one stored
        // configuration unless one of them overrides this.
        return getName();
    }

    public Configuration getConfiguration() {
        Configuration config = CharlesContext.getInstance().getConfiguration().getToolConfiguration().getConfig(getConfigKey());
        // On first use nothing is stored yet, so a new configuration is created and registered
        // under the same key.
        if (config == null) {
            config = createConfiguration();
            CharlesContext.getInstance().getConfiguration().getToolConfiguration().createConfig(getConfigKey(), config);
        }
        return config;
    }

    protected Configuration createConfiguration() {
        Class configurationClass = getConfigurationClass();
        if (configurationClass != null) {
            try {
                // Uses the declared no-argument constructor; each reflective failure below is
                // rethrown unchecked as IllegalStateException, with the cause kept.
                return (Configuration) configurationClass.getDeclaredConstructor().newInstance();
            } catch (InstantiationException e) {
                throw new IllegalStateException(e);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            } catch (IllegalArgumentException e) {
                throw new IllegalStateException(e);
            } catch (InvocationTargetException e) {
                throw new IllegalStateException(e);
            } catch (NoSuchMethodException e) {
                throw new IllegalStateException(e);
            } catch (SecurityException e) {
                throw new IllegalStateException(e);
            }
        }
        // With no configuration class there is nothing to build, and null is returned.
        return null;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public synchronized void addToolListener(ToolListener listener) {
        if (listeners == null) {
            listeners = new ArrayList<>();
        }
        // Duplicates are not checked, so a listener added twice is notified twice, and
        // removeToolListener drops one entry per call.
        listeners.add(listener);
    }

    @Override
    public synchronized void removeToolListener(ToolListener listener) {
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    /**
     * Fires the <code>toolActivated</code> event to all listeners.
     */
    protected void fireToolActivated() {
        List<ToolListener> list;
        synchronized (this) {
            // Copying under the lock and notifying outside it lets a listener add or remove
            // listeners during dispatch without a ConcurrentModificationException and without this
            // object's monitor being held.
            list = listeners != null ? new ArrayList<>(listeners) : null;
        }
        if (list != null) {
            for (ToolListener l : list) {
                l.toolActivated(this);
            }
        }
    }

    /**
     * Fires the <code>toolDeactivated</code> event to all listeners.
     */
    protected void fireToolDeactivated() {
        List<ToolListener> list;
        synchronized (this) {
            list = listeners != null ? new ArrayList<>(listeners) : null;
        }
        if (list != null) {
            for (ToolListener l : list) {
                l.toolDeactivated(this);
            }
        }
    }
}

package com.xk72.proxy;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;

/**
 * Creates instances of java.net.Socket that can be re-used after {@link #close()}ing
 * by calling {@link #resetSocket()}, which uses reflection to clear the socket's
 * created, bound, connected and closed flags and to install a new implementation.
 */
public class ReusableSocket extends Socket
{

    private static Method setImplMethod;
    private static boolean supported = false;

    private static Field createdField;
    private static Field boundField;
    private static Field connectedField;
    private static Field closedField;

    /**
     * Looks up private members of java.net.Socket once. Any failure, such as setAccessible being
     * refused, leaves supported false.
     */
    static
    {
        try
        {
            setImplMethod = Socket.class.getDeclaredMethod("setImpl");
            setImplMethod.setAccessible(true);

            createdField = Socket.class.getDeclaredField("created");
            createdField.setAccessible(true);
            boundField = Socket.class.getDeclaredField("bound");
            boundField.setAccessible(true);
            connectedField = Socket.class.getDeclaredField("connected");
            connectedField.setAccessible(true);
            closedField = Socket.class.getDeclaredField("closed");
            closedField.setAccessible(true);

            supported = true;
        }
        catch (Throwable t)
        {
            // reflection unavailable; resetting stays unsupported
        }
    }

    protected boolean isSupported()
    {
        return supported;
    }

    /*
     * Resets the socket so that it can be reused.
     */
    protected void resetSocket() throws IOException
    {
        // Callers must check isSupported first, or this throws IllegalStateException rather than
        // IOException.
        if (!isSupported())
        {
            throw new IllegalStateException("Cannot reset socket");
        }
        try
        {
            // Close errors are ignored because the socket is rebuilt either way.
            close();
        }
        catch (Throwable t)
        {
            // swallow any exception when closing
        }
        try
        {
            // A failure part way through can leave only some flags cleared. Any such failure
            // surfaces as an IOException wrapping the cause.
            boundField.set(this, false);
            createdField.set(this, false);
            connectedField.set(this, false);
            closedField.set(this, false);
            setImplMethod.invoke(this);
        }
        catch (Throwable t)
        {
            throw new IOException("Failed to reset socket", t);
        }
    }
}

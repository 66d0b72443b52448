/*
 * Maps model tree nodes to icon names. A properties file is loaded once from the context class
 * loader and maps MIME types, transaction states, HTTP status codes and status families to icon
 * names. Transactions are resolved through it by progress state, then connection kind, exact
 * status, status family and finally response content type. Editable and validator transactions,
 * hosts and the other-hosts node get fixed names chosen from their flags, and any other node
 * yields null.
 */
package com.xk72.charles.gui;

import com.xk72.charles.gui.session.trees.OtherHostsNode;
import com.xk72.charles.lib.ContentTypes;
import com.xk72.charles.model.EditableTransaction;
import com.xk72.charles.model.Host;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.validator.ValidatorTransaction;
import com.xk72.proxy.ProxyEventStatus;
import com.xk72.proxy.http.HttpUtils;

import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ModelNodeIconResolver {
    private static final Logger logger = Logger.getLogger("com.xk72.charles.gui.IconManager");
    /**
     * Filled once by the static initialiser and afterwards only read here; keys include MIME
     * types, major types ending in a slash, state names, status codes and families such as 2xx.
     */
    private static Properties iconMap = new Properties();

    static {
        try {
            // An IOException is logged rather than thrown, and lookups for entries that were not
            // read then return null.
            iconMap.load(Thread.currentThread().getContextClassLoader().getResourceAsStream("iconmap.properties"));
        } catch (IOException ioexception) {
            logger.log(Level.WARNING, ioexception.toString(), ioexception);
        }
    }

    /**
     * Return the icon name to use for a particular MIME type.
     *
     * @param mimeType The mime type to lookup
     * @return The name of the icon to use, or null if there is none.
     */
    public static String lookupIcon(String mimeType) {
        // A null MIME type yields null without touching the map.
        if (mimeType != null) {
            String key = mimeType;
            // Parameters after a semicolon are dropped, so "text/html; charset=utf-8" becomes
            // "text/html".
            int p = key.indexOf(";");
            if (p != -1) {
                key = key.substring(0, p).trim();
            }

            String icon = iconMap.getProperty(key);
            if (icon == null) {
                // fall back to the major type, e.g. "image/"
                p = key.indexOf("/");
                // With no exact entry, "image/png" falls back to the key "image/", while a type
                // without a slash is retried unchanged.
                if (p != -1) {
                    key = key.substring(0, p + 1);
                }

                icon = iconMap.getProperty(key);
            }

            return icon;
        }

        return null;
    }

    public static String getTransactionIcon(Transaction transaction) {
        String s = null;

        ProxyEventStatus status = transaction.getStatus();
        // Requests still being read or connected show upload, a fully received request waiting for
        // its response shows waiting, and a response in progress shows download.
        switch (status) {
            case BEFORE:
            case RECEIVED_REQUEST_FIRST_LINE:
            case RECEIVED_REQUEST_URL:
            case RECEIVED_REQUEST_HEADER:
            case RESOLVING:
            case CONNECTING:
            case CONNECTED:
            case RECEIVING_REQUEST_BODY: {
                s = iconMap.getProperty("upload");
                break;
            }
            case RECEIVED_REQUEST_BODY: {
                s = iconMap.getProperty("waiting");
                break;
            }
            case RECEIVED_RESPONSE_HEADER:
            case RECEIVING_RESPONSE_BODY: {
                s = iconMap.getProperty("download");
                break;
            }
            case RECEIVED_RESPONSE_BODY:
            case COMPLETE: {
                // WebSocket is checked before tunnels, so a WebSocket transaction never gets a
                // tunnel icon; Boolean.TRUE.equals treats null flags as false.
                if (Boolean.TRUE.equals(transaction.getWebSocket())) {
                    s = iconMap.getProperty("websocket");
                } else if (Boolean.TRUE.equals(transaction.getTunnel())) {
                    // A tunnelled https transaction shows the ssl icon, and any other tunnel shows
                    // tunnel.
                    if ("https".equals(transaction.getProtocol())) {
                        s = iconMap.getProperty("ssl");
                    } else {
                        s = iconMap.getProperty("tunnel");
                    }
                } else if (transaction.getResponseHeader() != null) {
                    int responseStatus = transaction.getResponseStatus();

                    // do a number lookup on the icon
                    s = iconMap.getProperty("" + responseStatus);
                    if (s == null) {
                        // do a family lookup 2xx
                        s = iconMap.getProperty((responseStatus / 100) + "xx");
                        if (s == null) {
                            s = lookupIcon(ContentTypes.guessContentType(transaction.getResponseHeader(), false, transaction.getPath()));
                        }
                    }
                }
                break;
            }
            case EXCEPTION: {
                s = iconMap.getProperty("exception");
                break;
            }

            case BLOCKED: {
                s = iconMap.getProperty("blocked");
                break;
            }

            // Other states leave s null.
            default:
                break;
        }

        // The exception icon only fills in when nothing was found, so a blocked transaction that
        // also has an exception keeps its blocked icon.
        if (s == null && transaction.getException() != null) {
            s = iconMap.getProperty("exception");
        }

        return s;
    }

    private static String getHostIcon(Host host) {
        // In the secure-scheme branch, "wss" maps to the WebSocket icon. Otherwise HTTP/2 plus a
        // tunnel gives the secure HTTP/2 icon, a tunnel alone gives the secure icon, HTTP/2 alone
        // gives the HTTP/2 icon, and anything else gives the plain HTTP icon.
        if (HttpUtils.isHttpsScheme(host.getProtocol())) {
            if ("wss".equals(host.getProtocol())) {
                return "host-websocket";
            }
            if (Boolean.TRUE.equals(host.getHttp2()) && Boolean.TRUE.equals(host.getTunnel())) {
                return "host-http2-secure";
            } else if (Boolean.TRUE.equals(host.getTunnel())) {
                return "host-secure";
            } else if (Boolean.TRUE.equals(host.getHttp2())) {
                return "host-http2";
            } else if (Boolean.FALSE.equals(host.getTunnel())) {
                return "host-http";
            }
            return "host-http";
        }

        // Plain http and ws get their own icons, and any other protocol is treated as a raw socket
        // host.
        if ("http".equals(host.getProtocol())) {
            return "host-http";
        }

        if ("ws".equals(host.getProtocol())) {
            return "host-websocket";
        }

        return "host-socket";
    }

    /**
     * The checks run in order, so the first matching type wins; a null or unrecognised node gives
     * null.
     */
    public static String getIconName(ModelNode node) {
        if (node instanceof Transaction) {
            return getTransactionIcon((Transaction) node);
        } else if (node instanceof EditableTransaction) {
            return "edit";
        } else if (node instanceof ValidatorTransaction) {
            ValidatorTransaction transaction = (ValidatorTransaction) node;
            // An incomplete run shows waiting and a failed run shows unknown. A finished run is
            // valid, shows exception if it has errors, and shows valid-warnings if it is invalid
            // with no errors.
            if (transaction.isComplete()) {
                if (!transaction.isFailed()) {
                    return transaction.isValid() ? "valid" : (transaction.getErrorCount() > 0 ? "exception" : "valid-warnings");
                } else {
                    return "unknown";
                }
            } else {
                return "waiting";
            }
        } else if (node instanceof Host) {
            return getHostIcon((Host) node);
        } else if (node instanceof OtherHostsNode) {
            return "otherhosts";
        }

        return null;
    }
}

/*
 * Ranks listeners ascending by getOrder() when they are OrderedProxyListener instances. Any other
 * listener counts as Integer.MAX_VALUE, so it sorts after every ordered listener whose order is
 * below MAX_VALUE.
 */
package com.xk72.proxy;

import java.util.Comparator;

/*
    ProxyListenerOrder
    Implementation of java.util.Comparator to allow ordering by proxyListeners order;
    listeners without an order sort last
*/

class ProxyListenerOrder implements Comparator
{
    public int compareOrder(ProxyListener proxyListener1, ProxyListener proxyListener2)
    {
        // Example: an ordered listener with order 5 against a plain listener compares 5 with
        // 2147483647 and returns -1.
        int order1 = Integer.MAX_VALUE;
        int order2 = Integer.MAX_VALUE;

        if (proxyListener1 instanceof OrderedProxyListener)
        {
            OrderedProxyListener listener1 = (OrderedProxyListener) proxyListener1;
            order1 = listener1.getOrder();
        }
        if (proxyListener2 instanceof OrderedProxyListener)
        {
            OrderedProxyListener listener2 = (OrderedProxyListener) proxyListener2;
            order2 = listener2.getOrder();
        }
        // Explicit comparisons avoid the overflow that subtraction would give. For example, -10
        // minus 2147483647 wraps to a positive int.
        if (order1 < order2)
        {
            return -1;
        }
        if (order1 > order2)
        {
            return 1;
        }
        return 0;
    }

    //interface methods (fulfilling java.util.Comparator)
    @Override
    public int compare(Object proxyListener1, Object proxyListener2)
    {
        // The raw Comparator casts its arguments, so a non-ProxyListener argument throws
        // ClassCastException.
        return compareOrder((ProxyListener) proxyListener1, (ProxyListener) proxyListener2);
    }
}

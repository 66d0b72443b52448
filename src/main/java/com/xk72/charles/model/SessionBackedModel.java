/*
 * Gives AbstractSessionListener one fixed Session, which is passed in at construction and returned
 * unchanged by getSession.
 */
package com.xk72.charles.model;

public class SessionBackedModel extends AbstractSessionListener {

    private final Session session;

    public SessionBackedModel(final Session session) {
        this.session = session;
    }

    @Override
    protected Session getSession() {
        return session;
    }
}

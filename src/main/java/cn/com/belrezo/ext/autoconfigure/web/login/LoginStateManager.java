/*
 * Stores, looks up and removes login payloads keyed by a login ticket.
 */
package cn.com.belrezo.ext.autoconfigure.web.login;

public interface LoginStateManager<T> {

    void saveSession(String loginTicket, T payload);

    T getSessionByTicket(String loginTicket);

    void removeSession(String loginTicket);
}

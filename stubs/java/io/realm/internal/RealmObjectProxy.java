// Stand-in for the Realm database library: interface of generated managed-object proxies.
package io.realm.internal;

/**
 * Implemented by managed proxies in the real library. No model instance implements it here,
 * because the in-memory store keeps plain model objects.
 */
public interface RealmObjectProxy {
    /**
     * Realm's interface also declares realmGet$proxyState, which is absent here.
     */
    void realm$injectObjectContext();
}

package io.tormetix.keycloak.multitenant;

import org.keycloak.Config;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;
import org.keycloak.services.resource.RealmResourceProvider;
import org.keycloak.services.resource.RealmResourceProviderFactory;

/**
 * Lets Keycloak load MultiTenantRestProvider into every realm (listed in META-INF/services)
 */
public class MultiTenantRestProviderFactory implements RealmResourceProviderFactory {
    /**
     * The path segment of the resource: /auth/realms/{realm}/multitenant
     */
    @Override
    public String getId() {
        return "multitenant";
    }

    /**
     * A provider for the request's session
     * 
     * @param session
     */
    @Override
    public RealmResourceProvider create(KeycloakSession session) {
        // A new provider is built for each session, so nothing bound to one request's session is
        // shared with another.
        return new MultiTenantRestProvider(session);
    }

    /**
     * Nothing is configured or held by the factory, so init, postInit and close have no work to
     * do.
     */
    @Override
    public void init(Config.Scope config) {
    }

    @Override
    public void postInit(KeycloakSessionFactory factory) {
    }

    @Override
    public void close() {
    }
}

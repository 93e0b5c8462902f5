// Sustituto de Google Identity: la petición de permisos (scopes).
package com.google.android.gms.auth.api.identity;

import com.google.android.gms.common.api.Scope;

import java.util.List;

public final class AuthorizationRequest {

    private final List<Scope> permisos;

    private AuthorizationRequest(List<Scope> permisos) {
        this.permisos = permisos;
    }

    public List<Scope> getRequestedScopes() {
        return permisos;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        private List<Scope> permisos = List.of();

        public Builder setRequestedScopes(List<Scope> permisos) {
            this.permisos = permisos;
            return this;
        }

        public AuthorizationRequest build() {
            return new AuthorizationRequest(permisos);
        }
    }
}

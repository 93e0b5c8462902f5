// Sustituto de Google Identity: la petición de permisos (scopes). Este sustituto concede siempre el mismo permiso,
// así que la petición no guarda los que se piden.
package com.google.android.gms.auth.api.identity;

import com.google.android.gms.common.api.Scope;

import java.util.List;

public final class AuthorizationRequest {

    private AuthorizationRequest() {}

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        public Builder setRequestedScopes(List<Scope> permisos) {
            return this;
        }

        public AuthorizationRequest build() {
            return new AuthorizationRequest();
        }
    }
}

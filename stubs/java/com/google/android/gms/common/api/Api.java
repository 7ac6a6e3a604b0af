// Stand-in for the Play services class Api (Play services are not served by any registry).
// Here it only names an API handed to GoogleApiClient.Builder.addApi (e.g. LocationServices.API).
package com.google.android.gms.common.api;

public final class Api<O> {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}

// Stand-in for Google Play services' Api (not served by any registry): a named API token added to a
// GoogleApiClient, typed by the options it takes.
package com.google.android.gms.common.api;

public final class Api<O extends Api.ApiOptions> {

    public interface ApiOptions {
        interface HasOptions extends ApiOptions {}
        interface NotRequiredOptions extends ApiOptions {}
        interface Optional extends HasOptions, NotRequiredOptions {}

        final class NoOptions implements NotRequiredOptions {
            private NoOptions() {}
        }
    }

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}

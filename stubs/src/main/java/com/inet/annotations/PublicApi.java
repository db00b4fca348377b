// Stand-in for the plugin host's API: marks a class that other plugins may use.
package com.inet.annotations;

public @interface PublicApi {
}

// Stand-in for the plugin host's API: marks a class that is read from and written to JSON.
package com.inet.annotations;

public @interface JsonData {
}

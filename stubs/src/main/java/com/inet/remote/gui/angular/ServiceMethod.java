// Stand-in for the plugin host's API: a method of the web GUI's service, called with JSON.
package com.inet.remote.gui.angular;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * @param <P> the type of the JSON request
 * @param <R> the type of the JSON answer
 */
public abstract class ServiceMethod<P, R> {

    public abstract String getMethodName();

    public abstract short getMethodType();

    public abstract Object invoke( HttpServletRequest request, HttpServletResponse response, Object object ) throws IOException;
}

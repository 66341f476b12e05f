/*
 * Stand-in for the Java Plug-in's authenticator: it holds no credentials, so it answers
 * no authentication request.
 */
package com.sun.deploy.security;

import java.net.Authenticator;

public class DeployAuthenticator extends Authenticator {

    public DeployAuthenticator() {
    }
}

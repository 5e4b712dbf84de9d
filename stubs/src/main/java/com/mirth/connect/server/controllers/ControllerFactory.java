// Stand-in for Mirth Connect: holds only what the SIEM plugin calls.
package com.mirth.connect.server.controllers;

/**
 * Hands out the host's controllers.
 */
public class ControllerFactory {

    private static final ControllerFactory INSTANCE = new ControllerFactory();

    private ControllerFactory() {
    }

    public static ControllerFactory getFactory() {
        return INSTANCE;
    }

    public ExtensionController createExtensionController() {
        return ExtensionController.getInstance();
    }

    public ConfigurationController createConfigurationController() {
        return ConfigurationController.getInstance();
    }
}

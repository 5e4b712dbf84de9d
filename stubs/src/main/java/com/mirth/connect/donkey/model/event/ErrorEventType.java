// Stand-in for Mirth Connect: holds only what the SIEM plugin calls.
package com.mirth.connect.donkey.model.event;

/**
 * Where in a channel an error happened; {@link #toString()} gives its display name.
 */
public enum ErrorEventType {
    ANY("Any"),
    SOURCE_CONNECTOR("Source Connector"),
    DESTINATION_CONNECTOR("Destination Connector"),
    SERIALIZER("Serializer"),
    SOURCE_FILTER_TRANSFORMER("Source Filter/Transformer"),
    DESTINATION_FILTER_TRANSFORMER("Destination Filter/Transformer"),
    RESPONSE_TRANSFORMER("Response Transformer"),
    PREPROCESSOR_SCRIPT("Preprocessor Script"),
    POSTPROCESSOR_SCRIPT("Postprocessor Script"),
    DEPLOY_SCRIPT("Deploy Script"),
    UNDEPLOY_SCRIPT("Undeploy Script"),
    ATTACHMENT_HANDLER("Attachment Handler"),
    USER_DEFINED_TRANSFORMER("User Defined Transformer");

    private final String displayName;

    ErrorEventType(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public String toString() {
        return displayName;
    }
}

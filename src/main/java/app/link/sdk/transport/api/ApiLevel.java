package app.link.sdk.transport.api;

/**
 * Version of the registrar call a connection lookup answers.
 */
public enum ApiLevel {
    API_LEVEL1, API_LEVEL2
}

package com.dorreto.siem.shared.interfaces;

import com.dorreto.siem.shared.SiemConstants;
import com.dorreto.siem.shared.model.SiemProperties;
import com.dorreto.siem.shared.model.SiemServerConfig;
import com.mirth.connect.client.core.ClientException;
import com.mirth.connect.client.core.api.BaseServletInterface;
import com.mirth.connect.client.core.api.MirthOperation;
import com.mirth.connect.client.core.api.Param;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.ExampleObject;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * REST API interface for the SIEM plugin.
 *
 * Declares all HTTP verbs, paths, operation metadata, and permission
 * requirements in one place.
 */
@Path("/plugins/" + SiemConstants.PLUGIN_PATH)
@Tag(name = "Plugin Services")
@Consumes({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
public interface SiemServletInterface extends BaseServletInterface {

    /** Mirth permission required to access the SIEM endpoints. */
    public static final String PERMISSION_ACCESS = "Access Siem System";

    /**
     * Checks whether the plugin has a valid license.
     *
     * @return true if the plugin is licensed
     */
    @POST
    @Path("/_licenseCheck")
    @Operation(summary = "Check whether the plugin has a valid license", hidden = true)
    @MirthOperation(name = "licenseCheck", display = "License Check", type = com.mirth.connect.client.core.Operation.ExecuteType.ASYNC, auditable = false)
    public boolean licenseCheck() throws ClientException;

    /**
     * Returns the current SIEM configuration.
     *
     * @return the SiemProperties
     */
    @GET
    @Path("/config")
    @Operation(summary = "Retrieve the current SIEM configuration.")
    @ApiResponse(content = {
            @Content(mediaType = MediaType.APPLICATION_XML, schema = @Schema(implementation = SiemProperties.class), examples = @ExampleObject(name = "siem_properties", ref = "../apiexamples/ext_siem_properties_xml")),
            @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = SiemProperties.class), examples = @ExampleObject(name = "siem_properties", ref = "../apiexamples/ext_siem_properties_json")) })
    @MirthOperation(name = "getSiemConfig", display = "Get SIEM Config", permission = PERMISSION_ACCESS, auditable = false)
    public SiemProperties getSiemConfig() throws ClientException;

    /**
     * Saves the given SIEM configuration.
     *
     * @param properties the configuration to save
     */
    @POST
    @Path("/config")
    @Operation(summary = "Save the SIEM configuration.")
    @MirthOperation(name = "setSiemConfig", display = "Set SIEM Config", permission = PERMISSION_ACCESS)
    public void setSiemConfig(
            @Param("properties") @RequestBody(description = "The configuration to save.", required = true, content = {
                    @Content(mediaType = MediaType.APPLICATION_XML, schema = @Schema(implementation = SiemProperties.class), examples = @ExampleObject(name = "siem_properties", ref = "../apiexamples/ext_siem_properties_xml")),
                    @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = SiemProperties.class), examples = @ExampleObject(name = "siem_properties", ref = "../apiexamples/ext_siem_properties_json")) }) SiemProperties properties)
            throws ClientException;

    /**
     * Resets the SIEM configuration to factory defaults.
     */
    @DELETE
    @Path("/config/reset")
    @Operation(summary = "Reset the SIEM configuration to factory defaults.")
    @MirthOperation(name = "resetSiemConfig", display = "Reset SIEM Config", permission = PERMISSION_ACCESS)
    public void resetSiemConfig() throws ClientException;

    /**
     * Enables the SIEM integration.
     *
     * @return the response message
     */
    @POST
    @Path("/config/enable")
    @Operation(summary = "Enable the SIEM integration.")
    @MirthOperation(name = "enableSiem", display = "Enable SIEM", permission = PERMISSION_ACCESS)
    public String enableSiem() throws ClientException;

    /**
     * Disables the SIEM integration.
     *
     * @return the response message
     */
    @POST
    @Path("/config/disable")
    @Operation(summary = "Disable the SIEM integration.")
    @ApiResponse(content = {
            @Content(mediaType = MediaType.APPLICATION_XML, examples = @ExampleObject(name = "siem_toggle_response", ref = "../apiexamples/ext_siem_toggle_response_xml")),
            @Content(mediaType = MediaType.APPLICATION_JSON, examples = @ExampleObject(name = "siem_toggle_response", ref = "../apiexamples/ext_siem_toggle_response_json")) })
    @MirthOperation(name = "disableSiem", display = "Disable SIEM", permission = PERMISSION_ACCESS)
    public String disableSiem() throws ClientException;

    /**
     * Tests connectivity to a SIEM destination using the supplied
     * connection details.
     *
     * @param request JSON body with the protocol and protocol-specific
     *                connection settings
     * @return a JSON string with the test result
     */
    @POST
    @Path("/config/test-connection")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(summary = "Test connectivity to the configured SIEM destination.")
    @MirthOperation(name = "testSiemConnection", display = "Test SIEM Connection", permission = PERMISSION_ACCESS, auditable = false)
    public String testConnection(
            @Param("request") @RequestBody(description = "The protocol and credentials to test.", required = true, content = @Content(mediaType = MediaType.APPLICATION_JSON, examples = @ExampleObject(name = "siem_test_connection_request", ref = "../apiexamples/ext_siem_test_connection_request_json"))) String request)
            throws ClientException;

    /**
     * Sends a test alert email to the specified recipients.
     *
     * @param request JSON body with an {@code "emailRecipients"} field.
     * @return a JSON string with the send result
     */
    @POST
    @Path("/config/test-alert")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(summary = "Send a test alert email to the specified recipients.")
    @MirthOperation(name = "testSiemAlert", display = "Test SIEM Alert", permission = PERMISSION_ACCESS, auditable = false)
    public String testAlert(
            @Param("request") @RequestBody(description = "The email recipients for the test alert.", required = true, content = @Content(mediaType = MediaType.APPLICATION_JSON, examples = @ExampleObject(name = "siem_test_alert_request", ref = "../apiexamples/ext_siem_test_alert_request_json"))) String request)
            throws ClientException;

    /**
     * Returns the current SIEM event statistics.
     *
     * @return a JSON string with statistics data
     */
    @GET
    @Path("/statistics")
    @Operation(summary = "Retrieve SIEM event statistics for the current window.")
    @MirthOperation(name = "getSiemStatistics", display = "Get SIEM Statistics", permission = PERMISSION_ACCESS, auditable = false)
    public String getStatistics() throws ClientException;

    /**
     * Resets all SIEM statistics counters.
     */
    @POST
    @Path("/statistics/reset")
    @Operation(summary = "Reset all SIEM statistics counters.")
    @MirthOperation(name = "clearSiemStatistics", display = "Clear SIEM Statistics", permission = PERMISSION_ACCESS, auditable = false)
    public void clearStatistics() throws ClientException;

    /**
     * Returns the current SIEM configuration as a JSON backup string,
     * which can be re-imported via {@code restoreConfig}.
     *
     * @return a JSON string of the backup
     */
    @GET
    @Path("/config/backup")
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(summary = "Download the current SIEM configuration as a backup file.")
    @MirthOperation(name = "backupSiemConfig", display = "Backup SIEM Config", permission = PERMISSION_ACCESS)
    public String backupConfig() throws ClientException;

    /**
     * Restores configuration from a backup payload.
     *
     * @param backup the JSON string returned by {@code backupConfig}
     */
    @POST
    @Path("/config/restore")
    @Consumes(MediaType.APPLICATION_JSON)
    @Operation(summary = "Restore SIEM configuration from a backup.")
    @ApiResponse(responseCode = "204", description = "Restore succeeded")
    @MirthOperation(name = "restoreSiemConfig", display = "Restore SIEM Config", permission = PERMISSION_ACCESS)
    public void restoreConfig(
            @Param("backup") @RequestBody(description = "The backup payload to restore from.", required = true) String backup)
            throws ClientException;

    /**
     * Returns the truststores and their certificate aliases from the SSL Settings plugin.
     * Hidden from the public API documentation.
     */
    @GET
    @Path("/ssl/trusted-stores")
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(summary = "List truststores and their certificate aliases from the SSL Settings plugin.", hidden = true)
    @MirthOperation(name = "getSslTrustedStores", display = "Get SSL Trusted Stores", permission = PERMISSION_ACCESS, auditable = false)
    public String getSslTrustedStores() throws ClientException;

    /**
     * Returns all SIEM server configurations.
     *
     * @return a list of server configurations.
     */
    @GET
    @Path("/servers")
    @Operation(summary = "List all SIEM server configurations.")
    @MirthOperation(name = "getSiemServers", display = "Get SIEM Servers", permission = PERMISSION_ACCESS, auditable = false)
    public List<SiemServerConfig> getServers() throws ClientException;

    /**
     * Creates a new SIEM server configuration.
     *
     * @param server the server configuration to create.
     * @return the created server configuration.
     */
    @POST
    @Path("/servers")
    @Operation(summary = "Create a new SIEM server configuration.")
    @MirthOperation(name = "createSiemServer", display = "Create SIEM Server", permission = PERMISSION_ACCESS)
    public SiemServerConfig createServer(
            @Param("server") @RequestBody(description = "The server configuration to create.", required = true) SiemServerConfig server)
            throws ClientException;

    /**
     * Returns a single SIEM server configuration by its ID.
     *
     * @param siemServerId the server's ID.
     * @return the server configuration.
     */
    @GET
    @Path("/servers/{siemServerId}")
    @Operation(summary = "Retrieve a SIEM server configuration by ID.")
    @MirthOperation(name = "getSiemServer", display = "Get SIEM Server", permission = PERMISSION_ACCESS)
    public SiemServerConfig getServer(
            @Param("siemServerId") @PathParam("siemServerId") String siemServerId) throws ClientException;

    /**
     * Updates an existing SIEM server configuration.
     *
     * @param siemServerId the server's ID.
     * @param server       the updated configuration.
     * @return the updated server configuration.
     */
    @PUT
    @Path("/servers/{siemServerId}")
    @Operation(summary = "Update an existing SIEM server configuration.")
    @MirthOperation(name = "updateSiemServer", display = "Update SIEM Server", permission = PERMISSION_ACCESS)
    public SiemServerConfig updateServer(
            @Param("siemServerId") @PathParam("siemServerId") String siemServerId,
            @Param("server") @RequestBody(description = "The updated server configuration.", required = true) SiemServerConfig server)
            throws ClientException;

    /**
     * Deletes a SIEM server configuration.
     *
     * @param siemServerId the server's ID.
     */
    @DELETE
    @Path("/servers/{siemServerId}")
    @Operation(summary = "Delete a SIEM server configuration.")
    @MirthOperation(name = "deleteSiemServer", display = "Delete SIEM Server", permission = PERMISSION_ACCESS)
    public String deleteServer(
            @Param("siemServerId") @PathParam("siemServerId") String siemServerId) throws ClientException;

    /**
     * Enables a SIEM server configuration.
     *
     * @param siemServerId the server's ID.
     */
    @PUT
    @Path("/servers/{siemServerId}/enable")
    @Operation(summary = "Enable a SIEM server.")
    @MirthOperation(name = "enableSiemServer", display = "Enable SIEM Server", permission = PERMISSION_ACCESS)
    public String enableServer(
            @Param("siemServerId") @PathParam("siemServerId") String siemServerId) throws ClientException;

    /**
     * Disables a SIEM server configuration.
     *
     * @param siemServerId the server's ID.
     */
    @PUT
    @Path("/servers/{siemServerId}/disable")
    @Operation(summary = "Disable a SIEM server.")
    @MirthOperation(name = "disableSiemServer", display = "Disable SIEM Server", permission = PERMISSION_ACCESS)
    public String disableServer(
            @Param("siemServerId") @PathParam("siemServerId") String siemServerId) throws ClientException;

}

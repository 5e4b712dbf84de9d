/*
 * Exposes the SIEM plugin's REST operations on top of MirthServlet. Each handler forwards to
 * SiemService (looked up from the SiemController singleton), to the controller's statistics
 * object, or to the SslPluginService singleton. Each service-backed handler wraps its call the
 * same way: a SiemApiException passes through untouched, while any other exception is logged and
 * turned into a 500 SiemApiException with the UNKNOWN_ERROR code through internalError. Handlers
 * that return String serialize their result with JsonUtils, while those returning SiemProperties
 * or SiemServerConfig hand back the object itself. restoreConfig is the only handler that checks
 * its own input, answering blank or unparsable payloads with a 400 before the service is called.
 */
package com.dorreto.siem.server.servlet;

import com.dorreto.siem.server.controllers.SiemController;
import com.dorreto.siem.server.exception.SiemApiException;
import com.dorreto.siem.server.license.LicenseCheck;
import com.dorreto.siem.server.service.SiemService;
import com.dorreto.siem.server.service.SslPluginService;
import com.dorreto.siem.shared.SiemConstants;
import com.dorreto.siem.shared.SiemErrorCodes;
import com.dorreto.siem.shared.dto.request.TestAlertRequest;
import com.dorreto.siem.shared.dto.request.TestConnectionRequest;
import com.dorreto.siem.shared.dto.response.BackupResponse;
import com.dorreto.siem.shared.dto.response.ToggleResponse;
import com.dorreto.siem.shared.interfaces.SiemServletInterface;
import com.dorreto.siem.shared.model.SiemProperties;
import com.dorreto.siem.shared.model.SiemServerConfig;
import com.dorreto.siem.shared.util.JsonUtils;
import com.mirth.connect.client.core.ClientException;
import com.mirth.connect.server.api.MirthServlet;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Mirth Connect plugin servlet for SIEM operations.
 *
 * <p>This class is a thin HTTP adapter responsible only for:
 * <ul>
 *     <li>License validation</li>
 *     <li>Exception translation to {@link SiemApiException}</li>
 * </ul>
 *
 * <p>All server lifecycle decisions are delegated to {@link SiemService}.
 */
public class SiemPluginServlet extends MirthServlet implements SiemServletInterface 
{

    /**
     * Shared by all instances and used only to log unexpected exceptions before they are wrapped,
     * so the stack trace stays in the server log while the client sees only the message.
     */
    private final static Logger logger = LogManager.getLogger(SiemPluginServlet.class);

    public SiemPluginServlet(@Context HttpServletRequest request, @Context SecurityContext sc) 
    {    
        super(request, sc, SiemConstants.PLUGIN_POINT);
    }

    @Override
    public boolean licenseCheck() 
    {
        // The whole decision is delegated to LicenseCheck with a fixed product label; this class
        // adds no caching or logic of its own.
        return LicenseCheck.execute("SIEM Plugin");
    }

    @Override
    public SiemProperties getSiemConfig() throws ClientException 
    {
        try 
        {
            return service().loadConfig();
        } 
          catch (SiemApiException e) 
          {
            // This clause sits ahead of the generic Exception clause, so an error the service has
            // already classified keeps its own status and code instead of being flattened into a
            // 500.
            throw e;
          }
          catch (Exception e) 
          {
            logger.error("Unexpected error in getSiemConfig()", e);
            // Any other failure, for example a NullPointerException, becomes a 500 carrying that
            // exception's message.
            throw internalError(e);
          }
    }

    @Override
    public void setSiemConfig(SiemProperties properties) throws ClientException 
    {
        try 
        {
            // The properties are passed straight through, so any null check or validation is left
            // to saveConfig.
            service().saveConfig(properties);    
        } 
          catch (SiemApiException e) 
          {
            throw e;
          }
          catch (Exception e) 
          {
            logger.error("Unexpected error in setSiemConfig()", e);
            throw internalError(e);
          }
    }

    @Override
    public void resetSiemConfig() throws ClientException 
    {
        try 
        {
            service().resetConfig();    
        } 
          catch (SiemApiException e) 
          {
            throw e;
          }
          catch (Exception e) 
          {
            logger.error("Unexpected error in resetSiemConfig()", e);
            throw internalError(e);
          }
    }

    @Override
    public String enableSiem() throws ClientException 
    {
        try 
        {
            // The value returned by setEnabled is serialized to a JSON string; enableSiem and
            // disableSiem differ only in the flag they pass.
            return JsonUtils.toJson(service().setEnabled(true));
        } 
            catch (SiemApiException e) 
            {
            throw e;
            }
            catch (Exception e) 
            {
            logger.error("Unexpected error in enableSiem()", e);
            throw internalError(e);
            }
    }

    @Override
    public String disableSiem() throws ClientException 
    {
        try 
        {
            return JsonUtils.toJson(service().setEnabled(false));
        } 
            catch (SiemApiException e) 
            {
                throw e;
            }
            catch (Exception e) 
            {
                logger.error("Unexpected error in disableSiem()", e);
                throw internalError(e);
            }
    }

    @Override
    public String testConnection(String requestBody) throws ClientException 
    {
        try 
        {
            // A malformed body fails here, and unless JsonUtils raises a SiemApiException, the
            // failure lands in the generic catch and is reported as a 500 rather than the 400
            // restoreConfig gives.
            TestConnectionRequest request = JsonUtils.fromJson(requestBody, TestConnectionRequest.class);

            return JsonUtils.toJson(service().testConnection(request));
        } 
            catch (SiemApiException e) 
            {
                throw e;
            }
            catch (Exception e) 
            {
                logger.error("Unexpected error in testConnection()", e);
                throw internalError(e);
            }
    }

    @Override
    public String testAlert(String requestBody) throws ClientException 
    {
        try 
        {
            // Follows the same parse-then-delegate path as testConnection, with TestAlertRequest
            // as the target type.
            TestAlertRequest request = JsonUtils.fromJson(requestBody, TestAlertRequest.class);

            return JsonUtils.toJson(service().testAlert(request));
        } 
            catch (SiemApiException e) 
            {
                throw e;
           }
           catch (Exception e) 
           {
                logger.error("Unexpected error in testAlert()", e);
                throw internalError(e);
           }
    }

    @Override
    public String getStatistics() throws ClientException 
    {
        try 
        {
            // Statistics bypass SiemService and come straight from the controller, and the
            // snapshot is built while this request is handled.
            return JsonUtils.toJson(SiemController.getInstance()
                .getStatistics()
                .buildStatisticsResponse());
        } 
            catch (SiemApiException e) 
            {
                throw e;
            }
            catch (Exception e) 
            {
                logger.error("Unexpected error in getStatistics()", e);
                throw internalError(e);
            }
    }

    @Override
    public void clearStatistics() throws ClientException 
    {
        try 
        {
            // Clears the counters in place on the controller's statistics object without going
            // through SiemService.
            SiemController.getInstance().getStatistics().reset();
        } 
            catch (SiemApiException e) 
            {
                throw e;
            }
            catch (Exception e) 
            {
                logger.error("Unexpected error in clearStatistics()", e);
                throw internalError(e);
            }
    }

    @Override
    public String backupConfig() throws ClientException 
    {
        try 
        {
            // restoreConfig parses its input as BackupResponse, so a backup it accepts must match
            // that JSON shape.
            return JsonUtils.toJson(service().exportBackup());
        } 
          catch (SiemApiException e) 
          {
            throw e;
          }
          catch (Exception e) 
          {
            logger.error("Unexpected error in backupConfig()", e);
            throw internalError(e);
          }
    }

    @Override
    public void restoreConfig(final String backup) throws ClientException 
    {
        // This check runs before parsing, so an empty or whitespace-only payload gets its own 400
        // message; isBlank treats "   " the same as "".
        if (backup == null || backup.isBlank()) 
        {
            throw new SiemApiException(Response.Status.BAD_REQUEST, SiemErrorCodes.INVALID_REQUEST,
                    "Backup payload must not be blank.");
        }

        // Declared final outside the try; because the catch below always throws, the variable is
        // definitely assigned once the parse block completes.
        final BackupResponse backupResponse;
        
        try 
        {
            // The broad catch maps every parse failure to a 400 without logging, and the cause is
            // not passed to the new exception.
            backupResponse = JsonUtils.fromJson(backup, BackupResponse.class);
        } 
          catch (Exception e) 
          {
            throw new SiemApiException(Response.Status.BAD_REQUEST, SiemErrorCodes.INVALID_REQUEST,
                    "Backup payload is not valid JSON.");
          }
        try 
        {
            // Only the import is wrapped in the pass-through/500 pattern, so the validation errors
            // above stay 400 responses.
            service().importBackup(backupResponse);
         } 
           catch (SiemApiException e) 
           {
            throw e;
           }
           catch (Exception e)
           {
            logger.error("Unexpected error in restoreConfig()", e);
            throw internalError(e);
           }
    }

    @Override
    public String getSslTrustedStores() throws ClientException
    {
        try
        {
            // Trusted stores come from the SslPluginService singleton rather than SiemService and
            // are returned as a JSON string.
            return JsonUtils.toJson(SslPluginService.getInstance().getTrustedStores());
        }
        catch (SiemApiException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            logger.error("Unexpected error in getSslTrustedStores()", e);
            throw internalError(e);
        }
    }

    @Override
    public List<SiemServerConfig> getServers() throws ClientException
    {
        try
        {
            // The list is returned as an object rather than a JSON string, unlike the
            // String-returning handlers.
            return service().getServers();
        }
        catch (SiemApiException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            logger.error("Unexpected error in getServers()", e);
            throw internalError(e);
        }
    }

    @Override
    public SiemServerConfig createServer(SiemServerConfig server) throws ClientException
    {
        try
        {
            // The server object is handed over as received, and the method returns whatever config
            // createServer produces.
            return service().createServer(server);
        }
        catch (SiemApiException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            logger.error("Unexpected error in createServer()", e);
            throw internalError(e);
        }
    }

    @Override
    public SiemServerConfig getServer(String siemServerId) throws ClientException
    {
        try
        {
            // The id is passed without any check, so reporting an unknown or null id is left to
            // the service.
            return service().getServer(siemServerId);
        }
        catch (SiemApiException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            logger.error("Unexpected error in getServer()", e);
            throw internalError(e);
        }
    }

    @Override
    public SiemServerConfig updateServer(String siemServerId, SiemServerConfig server) throws ClientException
    {
        try
        {
            // Both the path id and the body are passed, and reconciling any mismatch between them
            // is left to updateServer.
            return service().updateServer(siemServerId, server);
        }
        catch (SiemApiException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            logger.error("Unexpected error in updateServer()", e);
            throw internalError(e);
        }
    }

    @Override
    public String deleteServer(String siemServerId) throws ClientException
    {
        try
        {
            // deleteServer returns nothing, so success is reported as a fixed ToggleResponse(true)
            // that is built only after the call returns without throwing.
            service().deleteServer(siemServerId);
            return JsonUtils.toJson(new ToggleResponse(true));
        }
        catch (SiemApiException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            logger.error("Unexpected error in deleteServer()", e);
            throw internalError(e);
        }
    }

    @Override
    public String enableServer(String siemServerId) throws ClientException
    {
        try
        {
            // Uses the same flag-and-serialize pattern as enableSiem, scoped to one server id.
            return JsonUtils.toJson(service().setServerEnabled(siemServerId, true));
        }
        catch (SiemApiException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            logger.error("Unexpected error in enableServer()", e);
            throw internalError(e);
        }
    }

    @Override
    public String disableServer(String siemServerId) throws ClientException
    {
        try
        {
            return JsonUtils.toJson(service().setServerEnabled(siemServerId, false));
        }
        catch (SiemApiException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            logger.error("Unexpected error in disableServer()", e);
            throw internalError(e);
        }
    }

    private SiemService service() 
    {
        // The service is looked up on every call rather than kept in a field, so each request uses
        // whatever service the controller holds at that moment.
        return SiemController.getInstance().getService();
    }

    private SiemApiException internalError(Exception e) 
    {
        // The exception is built here but thrown by the callers. The client message appends
        // getMessage(), so an exception with no message yields "Unexpected error: null".
        return new SiemApiException(
                Response.Status.INTERNAL_SERVER_ERROR,
                SiemErrorCodes.UNKNOWN_ERROR,
                "Unexpected error: " + e.getMessage());
    }

}

/*
 * Holds one shared set of server-side SIEM parts: init builds them from saved properties, and
 * start and stop then drive them in a fixed order. init must run before start, stop or update,
 * since those use the fields it sets. update passes new properties to the config manager without
 * rebuilding any part.
 */
package com.dorreto.siem.server.controllers;

import com.dorreto.siem.server.alert.AlertEngine;
import com.dorreto.siem.server.repository.SiemServerRepository;
import com.dorreto.siem.server.service.SiemService;
import com.dorreto.siem.server.stats.SiemStatistics;
import com.dorreto.siem.shared.model.SiemProperties;

import java.util.Properties;

/**
 * Singleton that builds and joins the plugin's server-side parts: configuration,
 * statistics, server repository, service, alert engine and event pipeline.
 */
public class SiemController {

    private static final SiemController instance = new SiemController();

    private SiemConfigManager configManager;
    private SiemStatistics statistics;
    private SiemService service;
    private AlertEngine alertEngine;
    private SiemEventController eventController;

    private SiemController() {
    }

    public static SiemController getInstance() {
        return instance;
    }

    /**
     * Builds the parts from the plugin's saved properties.
     */
    public synchronized void init(Properties properties) {
        SiemProperties config = SiemProperties.fromProperties(properties);
        statistics = new SiemStatistics();
        // The event controller is a separate singleton, so calling init again rewires that same
        // instance instead of creating a new one.
        eventController = SiemEventController.getInstance();
        configManager = new SiemConfigManager(config, eventController);
        SiemServerRepository serverRepository = new SiemServerRepository();
        service = new SiemService(configManager, serverRepository);
        alertEngine = new AlertEngine(statistics, configManager);
        // Set after construction because AlertEngine takes the config manager in its constructor,
        // so the two cannot be handed to each other at creation.
        configManager.setAlertEngine(alertEngine);
        eventController.init(configManager, serverRepository, statistics);
    }

    public synchronized void start() {
        // The event pipeline starts before the alert engine; stop reverses this order.
        eventController.start();
        alertEngine.start();
    }

    public synchronized void stop() {
        alertEngine.stop();
        eventController.stop();
    }

    public void update(Properties properties) {
        configManager.applyNewConfig(SiemProperties.fromProperties(properties));
    }

    public SiemService getService() {
        return service;
    }

    public SiemStatistics getStatistics() {
        return statistics;
    }
}

/*
 * Checks that the alert engine's periodic tick mails a no-events alert through a loopback SMTP
 * server once nothing has been forwarded for a minute. It covers both blank business hours and a
 * window that wraps past midnight.
 */
package com.dorreto.siem.server.alert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorreto.siem.server.TestHost;
import com.dorreto.siem.server.servlet.SiemPluginServlet;
import com.dorreto.siem.shared.model.SiemProperties;
import com.icegreen.greenmail.util.GreenMail;

import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;

import org.junit.jupiter.api.Test;

/** The alert engine's tick, which mails through the host's SMTP server. */
class AlertEngineTest {

    @Test
    void theTickMailsThatNoEventsWereForwarded() throws Exception {
        // Blank business hours fail open: the tick runs at any hour.
        assertTheTickMailsWithin("", "18:00", "America/New_York");
    }

    @Test
    void aBusinessHoursWindowMayRunPastMidnight() throws Exception {
        // From an hour ago, past midnight, to the minute before that: it holds the next hour.
        LocalTime start = LocalTime.now(ZoneOffset.UTC).minusHours(1).truncatedTo(ChronoUnit.MINUTES);
        assertTheTickMailsWithin(start.toString(), start.minusMinutes(1).toString(), "UTC");
    }

    private static void assertTheTickMailsWithin(String start, String end, String zone) throws Exception {
        // SMTP starts first so the host's mail settings already point at it when the plugin
        // starts; the finally block stops the plugin before the mail server.
        GreenMail smtp = TestHost.startSmtp();
        try {
            SiemPluginServlet servlet = TestHost.start();

            SiemProperties props = new SiemProperties();
            props.getAlert().setEmailRecipients("soc@example.com");
            props.getAlert().setNoEventMinutes(1);
            props.getAlert().setBusinessHoursStart(start);
            props.getAlert().setBusinessHoursEnd(end);
            props.getAlert().setBusinessHoursZone(zone);
            servlet.setSiemConfig(props);
            servlet.enableSiem();

            // The 75 s wait leaves a margin over one 60 s tick, and only the first message's
            // subject is checked.
            assertTrue(smtp.waitForIncomingEmail(75_000, 1), "no alert within the 60 s tick");
            assertEquals("SIEM Alert: No BridgeLink Events Forwarded", smtp.getReceivedMessages()[0].getSubject());
        } finally {
            TestHost.stop();
            smtp.stop();
        }
    }
}

package com.dorreto.siem.server.alert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorreto.siem.server.TestHost;
import com.dorreto.siem.server.servlet.SiemPluginServlet;
import com.dorreto.siem.shared.model.SiemProperties;
import com.icegreen.greenmail.util.GreenMail;

import org.junit.jupiter.api.Test;

/** The alert engine's tick, which mails through the host's SMTP server. */
class AlertEngineTest {

    @Test
    void theTickMailsThatNoEventsWereForwarded() throws Exception {
        GreenMail smtp = TestHost.startSmtp();
        try {
            SiemPluginServlet servlet = TestHost.start();

            SiemProperties props = new SiemProperties();
            props.getAlert().setEmailRecipients("soc@example.com");
            props.getAlert().setNoEventMinutes(1);
            // Blank business hours fail open: the tick runs at any hour.
            props.getAlert().setBusinessHoursStart("");
            servlet.setSiemConfig(props);
            servlet.enableSiem();

            assertTrue(smtp.waitForIncomingEmail(75_000, 1), "no alert within the 60 s tick");
            assertEquals("SIEM Alert: No BridgeLink Events Forwarded", smtp.getReceivedMessages()[0].getSubject());
        } finally {
            TestHost.stop();
            smtp.stop();
        }
    }
}

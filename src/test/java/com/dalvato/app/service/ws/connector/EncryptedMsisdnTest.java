package com.dalvato.app.service.ws.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Intent;

import com.dalvato.app.AppConfig;
import com.dalvato.app.service.ws.responsehandler.DiscoverResponseHandler;
import com.dalvato.service.webservice.AWsConnector;
import com.dalvato.service.webservice.IWsParameter;
import com.dalvato.service.webservice.ServiceFactoryParametersTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The MSISDN travels Blowfish-encrypted with the app's key: as the log-in notice sends it, and as
 * the number discovery reads it back from the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EncryptedMsisdnTest {

    @Test
    public void msisdnSentByNotifyLoginReadsBackInDiscovery() throws Exception {
        new AppConfig(RuntimeEnvironment.getApplication().getResources());
        AWsConnector notifyLogin = ServiceFactoryParametersTest.connector(
                ServiceFactoryParametersTest.webServiceParameters(), "notifylogin");
        notifyLogin.prepareCall(new Intent().putExtra("msisdn", "+447700900123").putExtra("status", true));
        String sent = null;
        for (Object parameter : notifyLogin.getCall().getParameters()) {
            if ("msisdn".equals(((IWsParameter) parameter).getName())) {
                sent = ((IWsParameter) parameter).getValue();
            }
        }
        assertFalse(sent.contains("7700900123"));

        DiscoverResponseHandler discover = new DiscoverResponseHandler();
        discover.init();
        discover.handleInput("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><result>0</result>"
                + "<encryptedMsisdn>" + sent + "</encryptedMsisdn></response>");
        Intent response = new Intent();
        discover.fillResponse(response);
        // discovery keeps the national number
        assertEquals("7700900123", response.getStringExtra(DiscoverResponseHandler.RETPARAM_MSISDN));
    }
}

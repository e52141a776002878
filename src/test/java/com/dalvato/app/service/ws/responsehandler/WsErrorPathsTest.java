package com.dalvato.app.service.ws.responsehandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.dalvato.service.IParameter;
import com.dalvato.service.webservice.AWsConnector;
import com.dalvato.service.webservice.ServiceFactoryParametersTest;
import com.dalvato.service.webservice.rest.RestWebService;
import com.ixvoza.stubs.WebServiceServer;

import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The error answers of the web services, as the connectors of servicefactory.xml send the calls
 * and their handlers read the stand-in's replies: wrong credentials, an email already used, and an
 * error status whose body names the error.
 */
@RunWith(RobolectricTestRunner.class)
public class WsErrorPathsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private IParameter parameters;
    private RestWebService webService;

    @Before
    public void setUp() {
        WebServiceServer.start();
        parameters = ServiceFactoryParametersTest.webServiceParameters();
        webService = new RestWebService();
        webService.setContext(app);
        webService.addUrl("mainserviceurl", parameters.getP("ServiceUrl").getString(null));
    }

    private Intent call(String connectorName, Intent request) throws Exception {
        return call(ServiceFactoryParametersTest.connector(parameters, connectorName), request);
    }

    /** One call through the connector (the app keeps one per name, with its handler) */
    private Intent call(AWsConnector connector, Intent request) throws Exception {
        connector.prepareCall(request);
        webService.callWs(connector);
        Intent response = new Intent();
        connector.getResponseHandler().fillResponse(response);
        return response;
    }

    private static String newMsisdn() {
        return "49170" + (1000000 + new Random().nextInt(8999999));
    }

    /** Signs up the number on wifi with the PIN the stand-in sent after discovery */
    private Intent signUp(String msisdn, String email, String password) throws Exception {
        call("discoverwithmsisdn", new Intent().putExtra("msisdn", msisdn).putExtra("wifi", true).putExtra("language", "en"));
        return call("signuponwifi", new Intent().putExtra("identifier", msisdn).putExtra("email", email)
                .putExtra("password", password).putExtra("opco", "DE").putExtra("locale", "en")
                .putExtra("pin", WebServiceServer.getSentPin(msisdn)));
    }

    private static int subtype(Intent response) {
        Bundle error = response.getBundleExtra("retparametererror");
        assertEquals(250000, error.getInt("retparametererrortype"));
        return error.getInt("retparametererrorsubtype");
    }

    @Test
    public void wrongPasswordIsReportedAsWrongCredentials() throws Exception {
        String msisdn = newMsisdn();
        assertEquals(0, signUp(msisdn, msisdn + "@example.org", "Secret12").getIntExtra("retparameterresult", -1));

        Intent login = new Intent().putExtra("identifier", msisdn).putExtra("password", "Wrong999")
                .putExtra("opco", "DE").putExtra("service", "CONTACTS");
        Intent response = call("ssoauthonwifi", login);
        assertEquals(-1, response.getIntExtra("retparameterresult", 0));
        assertEquals(1022, subtype(response));

        response = call("ssoauthonwifi", login.putExtra("password", "Secret12"));
        assertEquals(0, response.getIntExtra("retparameterresult", -1));
        assertFalse(response.getStringExtra("retparametervalue").isEmpty());
    }

    @Test
    public void refusedPrepareAfterAnAcceptedOneGivesNoSyncAccount() throws Exception {
        String msisdn = newMsisdn();
        signUp(msisdn, msisdn + "@example.org", "Secret12");
        String token = call("ssoauthonwifi", new Intent().putExtra("identifier", msisdn).putExtra("password", "Secret12")
                .putExtra("opco", "DE").putExtra("service", "CONTACTS")).getStringExtra("retparametervalue");
        AWsConnector prepare = ServiceFactoryParametersTest.connector(parameters, "prepare");
        Intent request = new Intent().putExtra("xvoxkey", "").putExtra("token", token).putExtra("msisdn", msisdn)
                .putExtra("locale", "en").putExtra("emailNeeded", false);
        assertEquals(0, call(prepare, request).getIntExtra("retparameterresult", -1));

        Intent response = call(prepare, request.putExtra("token", "unknown"));
        assertEquals(-1, response.getIntExtra("retparameterresult", 0));
        assertFalse(response.hasExtra("retparameterusername"));
        assertEquals(55, response.getBundleExtra("retparametererror").getInt("retparametererrorsubtype"));
    }

    @Test
    public void emailAlreadyUsedIsRefused() throws Exception {
        String email = newMsisdn() + "@example.org";
        assertEquals(0, signUp(newMsisdn(), email, "Secret12").getIntExtra("retparameterresult", -1));

        Intent response = signUp(newMsisdn(), email, "Other345");
        assertEquals(-1, response.getIntExtra("retparameterresult", 0));
        assertEquals(1019, subtype(response));
    }

    @Test
    public void errorStatusBodyNamesTheError() throws Exception {
        Intent response = signUp(newMsisdn(), "", "");
        assertEquals(-1, response.getIntExtra("retparameterresult", 0));
        assertEquals(1013, subtype(response));
    }
}

package com.dalvato.service.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.dalvato.app.service.ws.responsehandler.ValidateResponseHandler;
import com.dalvato.service.DeviceServiceParserConfig;
import com.dalvato.service.IParameter;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.TServiceParametersTool;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The web-service manager's settings as VoxWebServiceManager.onCreate reads them from servicefactory.xml.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServiceFactoryParametersTest {

    public static IParameter webServiceParameters() {
        DeviceServiceParserConfig config = new DeviceServiceParserConfig();
        config.loadAndParse(RuntimeEnvironment.getApplication().getResources());
        for (Object component : config.getServiceComponents()) {
            ServiceParserConfig.TServiceComponentClass service = (ServiceParserConfig.TServiceComponentClass) component;
            if ("VodafoneWebServiceManager".equals(service._name)) {
                return TServiceParametersTool.getStructuredParameter(service._parameters);
            }
        }
        throw new AssertionError("no VodafoneWebServiceManager in servicefactory.xml");
    }

    public static AWsConnector connector(IParameter a_Parameters, String a_Name) throws Exception {
        IParameter connectorParameters = a_Parameters.getP("connectors").getP(a_Name);
        AWsConnector connector = (AWsConnector) Class.forName(connectorParameters.getP("class").getString("")).newInstance();
        connector.init(connectorParameters, a_Parameters);
        return connector;
    }

    @Test
    public void connectorsTakeTheirSettingsOrTheManagers() throws Exception {
        IParameter parameters = webServiceParameters();
        assertTrue(parameters.getP("ServiceUrl").getString(null).startsWith("http://127.0.0.1:18080/"));
        assertEquals(3, parameters.getP("MaxUnsuccessfulAttemps").getInt(-1));
        assertEquals(-1, parameters.getP("NoSuchSetting").getInt(-1));
        List<String> names = Arrays.asList(parameters.getP("connectors").getChildNames());
        assertTrue(names.contains("validate") && names.contains("notifylogin"));

        AWsConnector validate = connector(parameters, "validate");
        IWsCall call = validate.getCall();
        assertEquals("validate", call.getMethodName());
        assertEquals(IWsCall.METHOD_POST, call.getMethod());
        assertTrue(validate.getResponseHandler() instanceof ValidateResponseHandler);

        // notifylogin names neither method nor handler: GET and the manager's handler apply
        AWsConnector notifyLogin = connector(parameters, "notifylogin");
        assertEquals(IWsCall.METHOD_GET, notifyLogin.getCall().getMethod());
        assertEquals(MainResponseHandler.class, notifyLogin.getResponseHandler().getClass());
    }
}

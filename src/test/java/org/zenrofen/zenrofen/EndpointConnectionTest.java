/*
 * Tests the HTTP client against a calculator service started on a free port before each test and
 * stopped after it. It covers POST and GET round trips and the lastRequest.xml and
 * lastResponse.xml copies written by default. It also covers building a POST with no URL, sending
 * through a proxy, and how SOAP faults are either returned or thrown.
 */
package org.zenrofen.zenrofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.zenrofen.stubs.CalculatorService;

public class EndpointConnectionTest {

    /**
     * The .invalid host never resolves, so this URL works only when a proxy host is given.
     */
    public static final String PROXIED_URL = "http://calculator.invalid/add";

    CalculatorService service;
    String endpointURL;

    /**
     * Puts the operands in as raw element text, so a non-number such as x reaches the service
     * unchanged.
     */
    public static String addRequest(String a, String b) {
        return XMLDocumentTest.ENVELOPE_START + "<soap:Body><c:Add xmlns:c=\"urn:calculator\"><a>" + a
                + "</a><b>" + b + "</b></c:Add></soap:Body></soap:Envelope>";
    }

    @Before
    public void startService() throws Exception {
        service = new CalculatorService(0);
        endpointURL = "http://localhost:" + service.getPort() + "/add";
    }

    @After
    public void stopService() {
        service.stop();
    }

    @Test
    public void postsRequestAndWritesMessageFiles() throws Exception {
        File request = new File("lastRequest.xml");
        File response = new File("lastResponse.xml");
        // Deleting first makes the existence check below prove that this call wrote the files into
        // the working directory.
        request.delete();
        response.delete();
        EndpointConnection connection = new EndpointConnection(endpointURL);
        assertEquals("5", connection.getResponse(XMLDocumentTest.parse(addRequest("2", "3"))).getElementText("result"));
        assertTrue(request.exists() && response.exists());

        request.delete();
        response.delete();
        connection.writeRequestFile(false);
        connection.writeResponseFile(false);
        // With both writers off, 1 + 3.5 still returns 4.5 but neither file appears.
        assertEquals("4.5", connection.getResponse(XMLDocumentTest.parse(addRequest("1", "3.5"))).getElementText("result"));
        assertFalse(request.exists() || response.exists());
    }

    @Test
    public void getsWithQueryString() throws Exception {
        // The query string is added to the endpoint URL, and the service reads a and b from it.
        assertEquals("5", new EndpointConnection(endpointURL).doGetRequest("?a=2&b=3").getElementText("result"));
    }

    @Test
    public void buildsPostWithoutSending() throws Exception {
        // With a null URL, getResponse builds the POST with its headers but sends nothing and
        // returns null.
        EndpointConnection connection = new EndpointConnection(null);
        connection.setRequestHeader("SOAPAction", "urn:calculator/Add");
        assertNull(connection.getResponse(XMLDocumentTest.parse(addRequest("2", "3"))));
        assertEquals("urn:calculator/Add", connection.getPost().getRequestHeader("SOAPAction").getValue());
    }

    @Test
    public void postsThroughProxy() throws Exception {
        CalculatorService proxy = new CalculatorService(80);
        try {
            EndpointConnection connection = new EndpointConnection(PROXIED_URL, "localhost");
            assertEquals("5", connection.getResponse(XMLDocumentTest.parse(addRequest("2", "3"))).getElementText("result"));
        } finally {
            proxy.stop();
        }
    }

    @Test
    public void soapFaultThrowsUnlessSuppressed() throws Exception {
        EndpointConnection connection = new EndpointConnection(endpointURL);
        XMLDocument badRequest = XMLDocumentTest.parse(addRequest("2", "x"));
        // Faults are suppressed by default: the fault envelope comes back as the response, here
        // faultcode soap:Client for operand x.
        assertEquals("soap:Client", connection.getResponse(badRequest).getElementText("faultcode"));

        connection.setSuppressSOAPFaultErrors(false);
        try {
            connection.getResponse(badRequest);
            fail("SOAPFaultError expected");
        } catch (SOAPFaultError fault) {
            assertTrue(fault.getMessage(), fault.getMessage().contains("Fault Code:  soap:Client"));
            assertTrue(fault.getMessage(), fault.getMessage().contains("Fault String:  Operand b is not a number: x"));
        }
    }
}

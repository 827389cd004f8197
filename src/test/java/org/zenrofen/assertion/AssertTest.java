/*
 * Tests the XML assertions. Marker values in an expected document relax the match, and a mismatch
 * raises XMLComparisonFailure naming the differing text and its location. Responses fetched from a
 * live endpoint, directly or through a proxy on localhost port 80, are compared against an
 * expected envelope.
 */
package org.zenrofen.assertion;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.zenrofen.stubs.CalculatorService;
import org.zenrofen.zenrofen.EndpointConnectionTest;
import org.zenrofen.zenrofen.XMLDocumentTest;

public class AssertTest {

    /**
     * $IGNORE and IGNORE accept any text in id and t, $EXISTS rejects an empty e, and v must equal
     * 1 exactly.
     */
    static final String EXPECTED = "<r><id>$IGNORE</id><t>IGNORE</t><e>$EXISTS</e><v>1</v></r>";

    static final String RESPONSE = XMLDocumentTest.ENVELOPE_START
            + "<soap:Body><AddResponse><result>%s</result></AddResponse></soap:Body></soap:Envelope>";

    static ByteArrayInputStream stream(String text) throws Exception {
        return new ByteArrayInputStream(text.getBytes("UTF-8"));
    }

    /**
     * Returns the message of the failure the comparison must raise; the final return is never
     * reached because fail throws.
     */
    static String failureMessage(String actual) throws Exception {
        try {
            Assert.assertEquals(XMLDocumentTest.parse(EXPECTED), XMLDocumentTest.parse(actual));
        } catch (XMLComparisonFailure failure) {
            return failure.getMessage();
        }
        fail("XMLComparisonFailure expected");
        return null;
    }

    @Test
    public void markersRelaxMatching() throws Exception {
        Assert.assertEquals(XMLDocumentTest.parse(EXPECTED), XMLDocumentTest.parse("<r><id>99</id><t>zz</t><e>yes</e><v>1</v></r>"));
    }

    @Test
    public void changedValueFailsWithDetails() throws Exception {
        String message = failureMessage("<r><id>99</id><t>zz</t><e>yes</e><v>2</v></r>");
        // Text differences are reported in this exact layout, and the node path below uses 1-based
        // positions for each step.
        assertTrue(message, message.contains("Expected Text:  1  Actual Text:  2"));
        assertTrue(message, message.contains("/r[1]/v[1]/text()[1]"));
    }

    @Test
    public void existsFailsAgainstEmptyElement() throws Exception {
        failureMessage("<r><id>99</id><t>zz</t><e/><v>1</v></r>");
    }

    @Test
    public void responsesFromEndpointAreCompared() throws Exception {
        CalculatorService service = new CalculatorService(0);
        String url = "http://localhost:" + service.getPort() + "/add";
        String request = EndpointConnectionTest.addRequest("2", "3");
        try {
            // The request is posted to url and its response compared with the expected envelope: 2
            // + 3 answers 5, so the version expecting 6 must fail.
            Assert.assertResponsesEqual(stream(request), stream(String.format(RESPONSE, "5")), url);
            try {
                Assert.assertResponsesEqual(stream(request), stream(String.format(RESPONSE, "6")), url);
                fail("XMLComparisonFailure expected");
            } catch (XMLComparisonFailure expected) {
            }
        } finally {
            service.stop();
        }
        CalculatorService proxy = new CalculatorService(80);
        try {
            // The extra argument names the proxy host; the .invalid URL can only be answered by
            // the service listening on localhost port 80.
            Assert.assertResponsesEqual(stream(request), stream(String.format(RESPONSE, "5")),
                    EndpointConnectionTest.PROXIED_URL, "localhost");
        } finally {
            proxy.stop();
        }
    }
}

/*
 * Adds the first two arguments by sending a SOAP Add request to a calculator service on localhost,
 * then prints the returned result. It then has the service answer again and compares the whole
 * response with an envelope holding the sum worked out locally. A SOAP fault is printed instead,
 * and the service is stopped in the finally block however the run ends.
 */
package org.zenrofen.example;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigDecimal;

import org.zenrofen.assertion.Assert;
import org.zenrofen.stubs.CalculatorService;
import org.zenrofen.zenrofen.EndpointConnection;
import org.zenrofen.zenrofen.SOAPFaultError;
import org.zenrofen.zenrofen.XMLDocument;

/**
 * Adds the two numbers given as arguments with the stand-in calculator service: builds the Add
 * request, sends it, prints the result and checks the whole response against the expected one.
 */
public class AddExample
{
    /**
     * The %s slot takes the Body content, so one template builds both the request and the expected
     * response.
     */
    static final String ENVELOPE = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>%s</soap:Body></soap:Envelope>";

    static InputStream stream( String text ) throws Exception {
        return new ByteArrayInputStream( text.getBytes( "UTF-8" ) );
    }

    public static void main( String[] args ) throws Exception {
        CalculatorService service = new CalculatorService( 0 );
        try {
            String endpointURL = "http://localhost:" + service.getPort() + "/calculator";
            // The a and b elements start empty and are filled next, so args must hold at least two
            // values or the next lines throw ArrayIndexOutOfBoundsException before anything is
            // sent.
            XMLDocument request = new XMLDocument( stream( String.format( ENVELOPE, "<c:Add xmlns:c=\"urn:calculator\"><a/><b/></c:Add>" ) ) );
            request.setElementText( "a", args[0] );
            request.setElementText( "b", args[1] );

            EndpointConnection connection = new EndpointConnection( endpointURL );
            // With suppression off, a fault answer becomes a SOAPFaultError caught below rather
            // than a returned document.
            connection.setSuppressSOAPFaultErrors( false );
            XMLDocument response = connection.getResponse( request );
            System.out.println( args[0] + " + " + args[1] + " = " + response.getElementText( "result" ) );

            // Trimmed and summed as BigDecimal and formatted with toPlainString, as the service
            // does, so 1 and 3.5 give 4.5 and the expected text can match exactly.
            String sum = new BigDecimal( args[0].trim() ).add( new BigDecimal( args[1].trim() ) ).toPlainString();
            Assert.assertResponsesEqual( stream( request.getDocumentText() ),
                stream( String.format( ENVELOPE, "<AddResponse><result>" + sum + "</result></AddResponse>" ) ), endpointURL );
            System.out.println( "The response matches the expected one." );
        } catch ( SOAPFaultError fault ) {
            System.out.println( fault.getMessage() );
        } finally {
            service.stop();
        }
    }
}

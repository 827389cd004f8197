/*
 * Provides JUnit-style static assertions that compare XML documents with XMLUnit. The response
 * variants first post a request to an endpoint and then compare the reply. assertResponsesEqual
 * builds an EndpointConnection, sends the parsed request, logs the reply, parses the expected
 * stream and hands both documents to assertEquals. assertEquals runs a detailed XMLUnit diff, lets
 * SOAPUnitDifferenceListener downgrade marked differences, and throws XMLComparisonFailure when
 * the documents are not similar. Whitespace is set to be ignored once, when the class loads.
 */
package org.zenrofen.assertion;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.custommonkey.xmlunit.DetailedDiff;
import org.custommonkey.xmlunit.Diff;
import org.custommonkey.xmlunit.XMLUnit;
import org.zenrofen.zenrofen.EndpointConnection;
import org.zenrofen.zenrofen.XMLDocument;
import org.xml.sax.SAXException;

public class Assert
{
    private static Log log = 
        LogFactory.getLog(Assert.class);

    static { // global XMLUnit setup for comparisons
        // XMLUnit settings are static, so this applies to every XMLUnit comparison in the JVM, not
        // only to those made here.
        XMLUnit.setIgnoreWhitespace( true );
    }
    
    /**
     * Protected, so only subclasses or classes in this package can create an instance; the
     * assertions themselves are static.
     */
    protected Assert() {}

    // XMLDocument matches

    public static void assertEquals( XMLDocument expectedDoc, XMLDocument actualDoc ) {
        SOAPUnitDifferenceListener listener = new SOAPUnitDifferenceListener();
        Diff myDiff = new Diff( expectedDoc.getDocument(), 
                                actualDoc.getDocument() );
    
        DetailedDiff detail = new DetailedDiff(myDiff);
        // The listener must be installed before similar() runs, because similar() performs the
        // comparison and consults the listener for each difference.
        detail.overrideDifferenceListener( listener );
    
        // Uses similar() rather than identical(), so differences that the listener downgrades,
        // such as ignored values, still pass.
        if ( ! detail.similar() ) {
            throw new XMLComparisonFailure( detail );
        }
    }

    public static void assertResponsesEqual( InputStream request, InputStream response, String endpointURL ) 
    throws ParserConfigurationException, SAXException, IOException, TransformerException
    {
        EndpointConnection endpoint = new EndpointConnection( endpointURL );
        
        // The request stream is parsed into an XMLDocument, serialized again and posted; parse and
        // connection errors propagate to the caller.
        XMLDocument actualResponse = endpoint.getResponse( new XMLDocument( request ) );
        log.debug( "Actual Reponse:\n" + actualResponse.getDocumentText() );
        
        // The expected stream is read only after the call returns, so a failed request leaves it
        // unread.
        XMLDocument expectedResponse = new XMLDocument( response );
        assertEquals( expectedResponse, actualResponse );
    }
    
    /**
     * Behaves the same as the overload above, but routes the request through the given proxy host.
     */
    public static void assertResponsesEqual( InputStream request, InputStream response, String endpointURL, String proxy )
    throws ParserConfigurationException, SAXException, IOException, TransformerException
    {
        EndpointConnection endpoint = new EndpointConnection( endpointURL, proxy );
        
        XMLDocument actualResponse = endpoint.getResponse( new XMLDocument( request ) );
        log.debug( "Actual Reponse:\n" + actualResponse.getDocumentText() );
        
        XMLDocument expectedResponse = new XMLDocument( response );
        assertEquals( expectedResponse, actualResponse );
    }
}

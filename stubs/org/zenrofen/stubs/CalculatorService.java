package org.zenrofen.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for a web service under test, for the tests and the example only: a small SOAP 1.1
 * calculator on localhost. A POST whose Body holds Add with operands a and b, or a GET with
 * ?a=..&b=.., is answered with an envelope holding AddResponse/result, their sum. Anything it
 * cannot add gets a SOAP Fault (faultcode Client) with HTTP 500. Started on port 80 it also
 * stands in for an HTTP proxy: a request whose target is an absolute URL is answered the same way.
 */
public class CalculatorService implements HttpHandler
{
    static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";

    protected HttpServer server;

    /**
     * Starts the service on localhost at the given port, 0 for a free one.
     */
    public CalculatorService( int port ) throws IOException {
        server = HttpServer.create( new InetSocketAddress( "localhost", port ), 0 );
        server.createContext( "/", this );
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop( 0 );
    }

    public void handle( HttpExchange exchange ) throws IOException {
        String answer;
        int status = 200;
        try {
            Map<String,String> operands = "GET".equals( exchange.getRequestMethod() )
                ? readQuery( exchange.getRequestURI().getRawQuery() )
                : readBody( exchange.getRequestBody() );
            answer = "<AddResponse><result>" + number( operands, "a" ).add( number( operands, "b" ) ).toPlainString()
                + "</result></AddResponse>";
        } catch ( IllegalArgumentException e ) {
            status = 500;
            answer = "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>"
                + e.getMessage().replace( "&", "&amp;" ).replace( "<", "&lt;" ) + "</faultstring></soap:Fault>";
        }
        byte[] bytes = ( "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:soap=\"" + SOAP_NS
            + "\"><soap:Body>" + answer + "</soap:Body></soap:Envelope>" ).getBytes( "UTF-8" );
        exchange.getResponseHeaders().set( "Content-Type", "text/xml; charset=utf-8" );
        exchange.sendResponseHeaders( status, bytes.length );
        OutputStream out = exchange.getResponseBody();
        out.write( bytes );
        out.close();
    }

    protected Map<String,String> readQuery( String query ) throws IOException {
        Map<String,String> operands = new HashMap<String,String>();
        if ( query == null ) return operands;
        for ( String pair : query.split( "&" ) ) {
            String[] nameValue = pair.split( "=", 2 );
            operands.put( URLDecoder.decode( nameValue[0], "UTF-8" ),
                          nameValue.length > 1 ? URLDecoder.decode( nameValue[1], "UTF-8" ) : "" );
        }
        return operands;
    }

    /**
     * Reads the operands of the Add element that is the first element in the SOAP Body.
     */
    protected Map<String,String> readBody( InputStream in ) throws IOException {
        Document request;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware( true );
            request = factory.newDocumentBuilder().parse( in );
        } catch ( Exception e ) {
            throw new IllegalArgumentException( "The request is not XML: " + e.getMessage() );
        }
        Node body = request.getElementsByTagNameNS( SOAP_NS, "Body" ).item( 0 );
        Node operation = body == null ? null : body.getFirstChild();
        while ( operation != null && operation.getNodeType() != Node.ELEMENT_NODE ) operation = operation.getNextSibling();
        if ( operation == null ) throw new IllegalArgumentException( "The request has no operation in a SOAP Body." );
        if ( !"Add".equals( operation.getLocalName() ) )
            throw new IllegalArgumentException( "Unknown operation: " + operation.getLocalName() );

        Map<String,String> operands = new HashMap<String,String>();
        for ( String name : new String[] { "a", "b" } ) {
            NodeList found = ( (Element) operation ).getElementsByTagNameNS( "*", name );
            if ( found.getLength() > 0 ) operands.put( name, found.item( 0 ).getTextContent() );
        }
        return operands;
    }

    protected BigDecimal number( Map<String,String> operands, String name ) {
        String text = operands.get( name );
        if ( text == null ) throw new IllegalArgumentException( "Operand " + name + " is missing." );
        try {
            return new BigDecimal( text.trim() );
        } catch ( NumberFormatException e ) {
            throw new IllegalArgumentException( "Operand " + name + " is not a number: " + text );
        }
    }
}

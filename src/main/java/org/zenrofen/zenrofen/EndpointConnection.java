/*
 * Sends XML requests to one HTTP endpoint with Commons HttpClient and parses the replies into
 * XMLDocument objects. getResponse serializes the request document, optionally writes it to a
 * debug file, and passes the text to postRequest. postRequest adds the default and user headers,
 * executes the POST, optionally writes the reply file, parses the reply and, unless faults are
 * suppressed, raises SOAPFaultError for a Fault element. doGetRequest appends a query string to
 * the endpoint URL and parses the GET reply the same way. Flags and headers must be set before the
 * request that should use them.
 */
package org.zenrofen.zenrofen;

import java.io.ByteArrayInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class EndpointConnection
{
    private static final Log log =
        LogFactory.getLog(EndpointConnection.class);

    /**
     * Set to null when the connection is constructed with a null URL; postRequest then builds the
     * POST without sending it.
     */
    protected HttpClient client;
    protected String endpointURL;

    /**
     * Both flags default to true, so requests and replies are written to files named last*.xml
     * unless they are switched off.
     */
    protected Boolean writeResponses = true;
    protected Boolean writeRequests = true;
    /**
     * True by default, so a SOAP Fault comes back as an ordinary document unless
     * setSuppressSOAPFaultErrors(false) is called.
     */
    protected boolean suppressFaultExceptions = true;

    protected URL url;
    /**
     * Assigned only when there is no client; otherwise it stays null.
     */
    protected PostMethod postMethod = null;

    private class HeaderPair {
        String name;
        String value;

        public HeaderPair( String name, String value ) {
            this.name = name;
            this.value = value;
        }
    }

    protected ArrayList<HeaderPair> headerPairList;

    public void setSuppressSOAPFaultErrors( boolean suppressFaultExceptions ) {
        this.suppressFaultExceptions = suppressFaultExceptions;
    }

    /**
     * System properties are JVM-wide, so every later JAXP factory lookup in the process picks
     * these implementations, not only lookups made for this connection. init must run first in
     * each constructor because it creates the client and the header list.
     */
    protected void init() {
        // select the Xerces and Xalan JAXP implementations
        System.setProperty("javax.xml.parsers.DocumentBuilderFactory", "org.apache.xerces.jaxp.DocumentBuilderFactoryImpl");
        System.setProperty("javax.xml.parsers.SAXParserFactory", "org.apache.xerces.jaxp.SAXParserFactoryImpl");
        System.setProperty( "javax.xml.transform.TransformerFactory", "org.apache.xalan.processor.TransformerFactoryImpl" );

        headerPairList = new ArrayList<HeaderPair>();
        client = new HttpClient();
    }

    public EndpointConnection( String endpointURL )
    throws IOException
    {
        log.info("Creating endpoint connection at:  " + endpointURL );
        init();

        this.endpointURL = endpointURL;

        // A null URL leaves url null and drops the client, which gives a connection that prepares
        // requests without sending them.
        if ( endpointURL != null ) url = new URL( endpointURL );
        else                       client = null;
    }

    public EndpointConnection( String endpointURL, String proxy )
    throws IOException
    {
        log.info("Creating endpoint connection at:  " + endpointURL );
        init();

        this.endpointURL = endpointURL;
        // endpointURL becomes the file part of a URL on the proxy host with the default port,
        // while posts still target endpointURL itself.
        url = new URL("http", proxy, -1, endpointURL );
        HostConfiguration hostConfig = client.getHostConfiguration();
        // The proxy port is fixed at 80.
        hostConfig.setProxy( proxy, 80 );
    }

    public void writeResponseFile( boolean writeResponses ) {
        this.writeResponses = writeResponses;
    }

    public void writeRequestFile( boolean writeRequests ) {
        this.writeRequests = writeRequests;
    }

    /**
     * Writes to fileName + messageTypeAppender + ".xml" in the working directory, so ("last",
     * "Response") gives lastResponse.xml and overwrites any earlier file. Write failures are
     * logged and swallowed, so the request still completes.
     */
    protected void writeMessage( String pageText, String fileName, String messageTypeAppender )
    {
        log.info("Content of " + messageTypeAppender + " is: \n" + pageText );

        // A file to make debugging easier - write the message contents out to a file
        try {
            fileName = fileName + messageTypeAppender + ".xml";
            try ( Writer fileWriter = new FileWriter(fileName) ) {
                fileWriter.write(pageText);
            }
        } catch (IOException e) {
            log.warn("Failed while writing to last XML file:  " + e.getMessage() );
            e.printStackTrace();
        }
    }

    protected XMLDocument getRequest( String request )
    throws HttpException, IOException, ParserConfigurationException, SAXException
    {
        GetMethod get = new GetMethod( request );
        try {
            // execute the GET
            client.executeMethod( get );

            String response = get.getResponseBodyAsString();
            // The reply is written before it is parsed, so an unparsable reply is still saved for
            // inspection.
            if ( writeResponses ) writeMessage( response, "last", "Response");

            // Encodes the reply with the platform default charset before parsing it.
            return new XMLDocument( new ByteArrayInputStream( response.getBytes() ) );
        }
        finally {
            // Releasing in finally returns the connection to the client even when parsing throws.
            get.releaseConnection();
        }
    }

    public XMLDocument doGetRequest( String queryString )
    throws HttpException, IOException, ParserConfigurationException, SAXException
    {
        return getRequest( endpointURL + queryString );
    }

    protected XMLDocument postRequest( String request )
    throws HttpException, IOException, ParserConfigurationException, SAXException
    {
        PostMethod post = null;
        StringRequestEntity entity = new StringRequestEntity( request, "text/xml", "utf-8" );
        try {
            // prepare HTTP post
            post = new PostMethod(endpointURL);

            post.setRequestHeader("Accept", "application/xml");
            post.setRequestHeader("Content-Type", "application/xml");
            // Custom headers are applied after the defaults, and setRequestHeader replaces a
            // header of the same name, so a user Content-Type or Accept overrides the default, and
            // the last value added for a name wins.
            Iterator<HeaderPair> it = headerPairList.iterator();
            while ( it.hasNext() ) {
                HeaderPair hp = it.next();
                post.setRequestHeader( hp.name, hp.value );
            }

            post.setRequestEntity( entity ); // set the SOAP content
            if ( client != null ) {
                // execute HTTP post
                client.executeMethod( post );
            }
            else
                postMethod = post; // kept for getPost() when there is no client

            String response = post.getResponseBodyAsString();
            log.info( "Raw response:  " + response );

            if ( writeResponses && client != null ) writeMessage( response, "last", "Response" );
            // A null body yields a null result rather than an exception.
            if ( response != null ) {
                XMLDocument responseDoc = new XMLDocument( new ByteArrayInputStream( response.getBytes( "UTF-8" ) ) );
                // Unless suppressed, a SOAP Fault in the response fails the caller.
                Node faultNode = suppressFaultExceptions ? null : new NodeWalker( responseDoc.getDocument() ).getFirstNode( null, "Fault" );
                // The fault search matches the local name "Fault" in any namespace, ignoring case.
                if ( faultNode != null ) throw new SOAPFaultError( faultNode );
                return( responseDoc );
            }
            return( null );
        }
        finally {
            // release connection
            post.releaseConnection();
        }
    }

    /**
     * Returns the prepared POST only for a connection built with a null URL; otherwise it returns
     * null.
     */
    public PostMethod getPost() {
        return postMethod;
    }

    // getResponse posts the serialized request document and returns the parsed response

    public XMLDocument getResponse( XMLDocument reqDoc )
    throws TransformerException, IOException, ParserConfigurationException, SAXException
    {
        // transformMe serializes the request document to bytes, and both the debug file copy and
        // the posted text come from these bytes.
        byte[] outBytes = reqDoc.transformMe();

        if ( writeRequests )
            writeMessage( new String( outBytes ), "last", "Request" );

        // Decodes as UTF-8, so the serialized bytes are expected to be UTF-8 encoded.
        return( postRequest( new String( outBytes, "UTF-8" ) ) ) ;
    }

    /**
     * Headers build up for the lifetime of this connection and are sent with every later POST, but
     * not with GET requests.
     */
    public void setRequestHeader( String headerName, String headerValue )
    {
        headerPairList.add( new HeaderPair( headerName, headerValue ) );
    }
}

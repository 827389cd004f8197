/*
 * JUnit failure raised when a response contains a SOAP Fault; it holds the fault node and builds
 * its message from that node on demand.
 */
package org.zenrofen.zenrofen;

import junit.framework.AssertionFailedError;

import org.w3c.dom.Node;

public class SOAPFaultError extends AssertionFailedError {
    private static final long serialVersionUID = -716760986418201045L;

    protected Node faultNode;

    public SOAPFaultError( Node faultNode ) {
        this.faultNode = faultNode;
    }

    @Override
    public String getMessage() {
        // faultcode and faultString are found by local name, ignoring case, in the fault subtree
        // and in the siblings after it; a missing one prints "None".
        NodeWalker walker = new NodeWalker( faultNode );

        return "Received SOAP Fault!\nFault Code:  " +
            ( walker.getFirstNode( null, "faultcode" ) != null ? walker.getFirstNode( null, "faultcode" ).getTextContent() : "None" ) +
            "\nFault String:  " +
            ( walker.getFirstNode( null, "faultString" ) != null ? walker.getFirstNode( null, "faultString" ).getTextContent() : "None" ) ;
    }
}

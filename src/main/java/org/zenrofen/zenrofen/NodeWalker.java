/*
 * Searches and edits a DOM subtree by recursive pre-order traversal, applying a NodeOperation
 * callback to each node. forEachNode visits a node, then its children, then its following
 * siblings, so a walk started at root also covers the siblings after root. getNodes and removeNode
 * build callbacks that match elements by local name, ignoring case, and optionally by namespace
 * URI. getFirstNode returns the first match in document order. The static helpers log node details
 * and name node types for debugging.
 */
package org.zenrofen.zenrofen;

import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

// Take a simple functional approach (not defining an iterator, so through recursion). 
// If we are parsing a large request it could take a while.

public class NodeWalker
{
	private static final Log log =
        LogFactory.getLog(NodeWalker.class);

	/**
	 * The starting point for every search made by this instance; it is set once in the
	 * constructor.
	 */
	Node root;

	protected static void showNodeInfo( Node node ) {
		log.info("Node name:  " + node.getNodeName() );
		log.info("Node local name:  " + node.getLocalName() );
		log.info("Node prefix:  " + node.getPrefix() );
		log.info("Node type:  " + node.getNodeType() );
		log.info("Node value:  " + node.getNodeValue() );
		if ( node.getParentNode() != null )
			log.info("Parent Node Name:  " + node.getParentNode().getNodeName() );
		log.info("-------------------------------------");
	}

	/**
	 * Uses the same visiting order as forEachNode, but reads the next sibling after descending,
	 * and it also walks the siblings that follow the starting node.
	 */
	public static void dumpTree( Node node ) {
		if ( node == null ) return;
		showNodeInfo( node );
        Node nextNode = node.getFirstChild();
        if ( nextNode != null ) dumpTree( nextNode );
        nextNode = node.getNextSibling();  // then walk the following siblings
        if ( nextNode != null ) dumpTree( nextNode );

	}

	public NodeWalker( Node root ) {
		this.root = root;
	}

	public static String dumpType( Node node ) {
		return( dumpType( node.getNodeType() ) );
	}

    /**
     * Maps a DOM node-type constant to its name; ATTRIBUTE_NODE and any unlisted value give
     * "Unknown node".
     */
    public static String dumpType( short type ) {
        switch ( type ) {
            case Node.CDATA_SECTION_NODE:
                return "CDATA_SECTION_NODE";
            case Node.COMMENT_NODE:
                return "COMMENT_NODE";
            case Node.DOCUMENT_FRAGMENT_NODE:
                return "DOCUMENT_FRAGMENT_NODE";
            case Node.DOCUMENT_NODE:
                return "DOCUMENT_NODE";
            case Node.DOCUMENT_TYPE_NODE:
                return "DOCUMENT_TYPE_NODE";
            case Node.ELEMENT_NODE:
                return "ELEMENT_NODE";
            case Node.ENTITY_NODE:
                return "ENTITY_NODE";
            case Node.ENTITY_REFERENCE_NODE:
                return "ENTITY_REFERENCE_NODE";
            case Node.NOTATION_NODE:
                return "NOTATION_NODE";
            case Node.PROCESSING_INSTRUCTION_NODE:
                return "PROCESSING_INSTRUCTION_NODE";
            case Node.TEXT_NODE:
                return "TEXT_NODE";
            default:
                return "Unknown node";
        }
    }

	/**
	 * Each child and each following sibling adds a recursion level, so the depth grows with
	 * sibling count as well as nesting; an element with 10,000 children recurses about 10,000
	 * levels deep.
	 */
	protected void forEachNode( Node node, NodeOperation operation ) {
		if ( node == null ) return;
        Node nextSibling = node.getNextSibling();  // read first, the operation may detach the node
		operation.process( node );
        // Children are read after process runs, so the descendants of a node removed by the
        // operation are still visited while detached.
        Node nextNode = node.getFirstChild();
        if ( nextNode != null ) forEachNode( nextNode, operation );
        if ( nextSibling != null ) forEachNode( nextSibling, operation );  // then walk the following siblings
	}

    /**
     * With a null URI any namespace matches. Nodes without a local name, such as text, comments
     * and nodes created without namespace support, never match. Results are in document order, so
     * searching <a><b/></a><b/> for "B" yields both b nodes, the inner one first.
     */
    public ArrayList<Node> getNodes( final String URI, final String elementName ) {
        final ArrayList<Node> nodes = new ArrayList<Node>();
        forEachNode( root, new NodeOperation() {
                           public void process( Node node ) {
                               boolean found = false;
                               if ( URI != null ) {
                                    if ( node.getLocalName() != null &&
                                         node.getLocalName().equalsIgnoreCase( elementName ) &&
                                         node.getNamespaceURI() != null &&
                                         node.getNamespaceURI().equalsIgnoreCase( URI ) ) found = true;
                               }
                               else if ( node.getLocalName() != null &&
                                    node.getLocalName().equalsIgnoreCase( elementName ) ) found = true;

                               if ( found == true ) nodes.add( node);
                           }
        } );

        return nodes;
    }

    /**
     * Removes each element with the given local name in any namespace. A match nested inside an
     * element that was already removed is taken out of its detached parent.
     */
    public void removeNode( final String elementName )
    {
        forEachNode( root, new NodeOperation() {
                           public void process( Node node ) {

                               if ( node.getLocalName() != null &&
                                    node.getLocalName().equalsIgnoreCase( elementName ) )
                               {
                                   // Precondition: a matching node must have a parent, because
                                   // removeChild is called on it directly.
                                   Node parentNode = node.getParentNode();
                                   parentNode.removeChild( node );

                               }
                           }
        } );
    }

	/**
	 * Looks only at the direct children of root, not at root itself or deeper descendants; passing
	 * Node.ELEMENT_NODE returns the child elements.
	 */
	public ArrayList<Node> getChildrenByType( short type ) {
		ArrayList<Node> nodes = new ArrayList<Node>();

        NodeList list = root.getChildNodes();
		for ( int i = 0; i < list.getLength(); i++ ) {
			if ( list.item(i).getNodeType() == type ) nodes.add( list.item(i) );
		}

        return nodes;
	}

	/**
	 * Collects every match before taking the first, so it always walks the whole tree, and it
	 * returns null when nothing matches.
	 */
	public Node getFirstNode( String URI, final String elementName ) {
		ArrayList<Node> nodes = getNodes( URI, elementName );
		if ( nodes.size() > 0 ) return( nodes.get(0) );
        else return( null );
	}

	/**
	 * Callback that forEachNode applies once to each visited node.
	 */
	interface NodeOperation{
		public void process( Node node );
	}
}

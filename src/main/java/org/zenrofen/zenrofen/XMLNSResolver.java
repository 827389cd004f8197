package org.zenrofen.zenrofen;

import java.util.HashMap;

import org.apache.xml.utils.PrefixResolver;
import org.w3c.dom.Node;
import org.w3c.dom.xpath.XPathNSResolver;

/**
 * XMLNSResolver is a class for simply resolving namespaces for XPath expressions or for simply 
 * mapping exactly from a prefix to the actual URI.  This implements the PrefixResolver interface
 *  for Apache internal applications and the XPathNSResolver interface as specified in the DOM XPath API. 
 */
public class XMLNSResolver implements PrefixResolver, XPathNSResolver {

	/**
	 * Holds one URI per prefix: registering a prefix again replaces its URI, and a prefix never
	 * registered resolves to null.
	 */
	HashMap <String,String>namespaceAssociationMap=new HashMap<String,String>();
    
    /**
	 * Register the prefix to URI mapping
	 * @param prefix namespace prefix
	 * @param namespaceURI namespace URI
	 */
	public void registerNamespace(String prefix, String namespaceURI) {
		namespaceAssociationMap.put(prefix, namespaceURI);
	}
	
	/**
	 * return the URI for the prefix
	 * @param prefix the prefix to check
	 * @return the URI associated with that prefix
	 */
	public String getNamespaceForPrefix(String prefix) {
		return namespaceAssociationMap.get(prefix);
	}


	@Override
	public String getNamespaceForPrefix(String prefix, Node context) {
		// The context node is ignored, so namespace declarations in the document itself are never
		// consulted.
		return namespaceAssociationMap.get(prefix);
	}
	
	// PrefixResolver interface implementation.
	@Override
	public String getBaseIdentifier() {
		return null;
	}

	@Override
	public boolean handlesNullPrefixes() {
		return false;
	}

	@Override
	public String lookupNamespaceURI(String prefix) {
		return namespaceAssociationMap.get(prefix);
	}



}

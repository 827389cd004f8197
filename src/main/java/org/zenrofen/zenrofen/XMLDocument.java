package org.zenrofen.zenrofen;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.xpath.XPathNSResolver;
import org.xml.sax.SAXException;

/**
 * A class representing XML Document text in a Java Object using the DOM tree.
 * 
 */
public class XMLDocument implements HttpSendable {
	private static final Log log = LogFactory.getLog(XMLDocument.class);

	// Shared DocumentBuilderFactory.
	private static final DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();

	// Document
	protected Document doc;
	
	// Under the Document is an XMLFragment, which provides all the working
	// functionality.
	protected XMLFragment documentFragment;

	/**
	 * Only XPath calls made through this document use this resolver. Fragments returned by the
	 * lookup methods are built without one and need their own.
	 */
	public void setNSResolver(XPathNSResolver resolver) {
		documentFragment.setNSResolver(resolver);
	}

	/**
	 * builds and initializes the DOM Document and XMLFragment based on an
	 * InputStream (usually of XML text).
	 * 
	 * @param in
	 *            docs InputStream
	 * @throws ParserConfigurationException
	 *             Usually caused when a document builder cannot be found based
	 *             on the Factory settings (namespace aware, etc.)
	 * @throws SAXException
	 *             problem parsing the XML data
	 * @throws IOException
	 *             problem reading on the InputStream
	 */
	protected void buildFragment(InputStream in)
			throws ParserConfigurationException, SAXException, IOException {
		// Namespace awareness must be on before the builder is created, because the builder keeps
		// the factory settings it had at creation. Without it getLocalName returns null for every
		// node, and getOpNode and getRootElement match on local names. The factory is static and
		// shared, so these settings carry over to every later builder.
		builderFactory.setNamespaceAware(true);
		// do not resolve external entities from untrusted input
		builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder builder = builderFactory.newDocumentBuilder();
		doc = builder.parse(in);
		// The fragment is rooted at the Document node itself, not the root element. Searches
		// therefore cover the whole tree, and serialization writes every top-level node.
		documentFragment = new XMLFragment(doc, doc);
	}
	
	/**
	 * creates a new XMLDocument object using the data from the passed InputStream
	 * 
	 * @param in InputStream with XML data
	 * @throws ParserConfigurationException 
	 * @throws SAXException 
	 * @throws IOException 
	 */
	public XMLDocument(InputStream in) throws ParserConfigurationException, SAXException, IOException {
		buildFragment(in);
	}

	/**
	 * Transforms the document data to a byte array.
	 * 
	 * @return the byte array in UTF-8
	 * @throws TransformerException
	 */
	public byte[] transformMe() throws TransformerException {
		return documentFragment.transformMe();
	}

	/**
	 * set an attribute for a specified node
	 * 
	 * @param elementName
	 *            node to find
	 * @param elementAttribute
	 *            attribute in the node to change
	 * @param newValue
	 *            new text value to place in the attribute
	 */
	public void setElementAttribute(String elementName,
			String elementAttribute, String newValue) {
		documentFragment.setElementAttribute(elementName, elementAttribute,
				newValue);
	}

	/**
	 * Return the indicated attribute of the indicated element node. Each
	 * element node in a document is represented with a node, and each attribute
	 * is represented with a node.
	 * 
	 * @param element
	 *            element to get from
	 * @param attribute
	 *            attribute to retrieve
	 * @return the string value of the attribute
	 */
	public String getElementAttribute(String element, String attribute) {
		return documentFragment.getElementAttribute(element, attribute);
	}

	/**
	 * get element text using the name of the element to search for
	 * 
	 * @param URI
	 *            namespace URI for the element (null for no namespace)
	 * @param elementName
	 *            elementName to search for
	 * @return the text value of the desired element
	 */
	public String getElementText(String URI, String elementName) {		
		return documentFragment.getElementText(URI, elementName);
	}

	/**
	 * get element text for a desired element name with no namespace.
	 * 
	 * @param elementName
	 *            elementName to search for
	 * @return the text value of the desired element
	 */
	public String getElementText(String elementName) {
		return documentFragment.getElementText(elementName);
	}

	/**
	 * Get an XMLFragment rooted at any element in the document which is
	 * indicated by the element name.
	 * 
	 * @param URI
	 *            the namespace URI for the element (null for no namespace)
	 * @param elementName
	 *            name of the element to find node
	 * @return the fragment rooted at that element
	 */
	public XMLFragment getFragment(String URI,
			String elementName) {
		return documentFragment.getFragment(URI, elementName);
	}

	/**
	 * Get an XMLFragment rooted at any element in the document which is
	 * indicated by the element name.
	 * 
	 * @param elementName
	 *            name of the element to find node
	 * @return the fragment rooted at that element
	 */
	public XMLFragment getFragment(String elementName) {
		return documentFragment.getFragment(elementName);
	}

	/**
	 * uses XPath to return a fragment matching the supplied expression
	 * 
	 * @param expr
	 *            XPath expression
	 * @return fragment matching the expression
	 */
	public XMLFragment getXPathFragment(String expr) throws TransformerException {

		return documentFragment.getXPathFragment(expr);
	}

	/**
	 * Get a list of fragments, based on a particular element/node tag name.
	 * 
	 * @param URI
	 *            URI for the namespace (null for no namespace)
	 * @param element
	 *            tag name to find
	 * @return list of XMLFragments rooted at the specified element names
	 */
	public ArrayList<XMLFragment> getFragments(String URI,
			String element) {
		return documentFragment.getFragments(URI, element);
	}

	/**
	 * Get a list of fragments, based on a particular element/node tag name.
	 * 
	 * @param element
	 *            tag name to find
	 * @return list of XMLFragments rooted at the specified element names
	 */
	public ArrayList<XMLFragment> getFragments(String element) {
		return documentFragment.getFragments(element);
	}

	/**
	 * uses XPath to return a fragment list matching the supplied expression
	 * 
	 * @param expr
	 *            XPath expression
	 * @return fragment list matching the expression
	 */
	public ArrayList<XMLFragment> getXPathFragments(String expr) throws TransformerException {

		return documentFragment.getXPathFragments(expr);
	}


	/**
	 * Transform the document into string representation.
	 * 
	 * @return document text
	 */
	public String getDocumentText() throws TransformerException {
		try {
			// transformMe always emits UTF-8, so decoding with the same charset keeps non-ASCII
			// text intact.
			return new String(transformMe(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			log.fatal("For some reason, this machine could not support UTF-8.  This shouldn't ever happen.");
		}
		// Reached only when the UTF-8 charset is unavailable.
		return null;
	}

	/**
	 * Writes out the document data to the specified OutputStream.
	 * 
	 * @param out
	 *            OutputStream to write data to
	 * @throws TransformerException 
	 */
	public void writeMe(OutputStream out) throws TransformerException {
		documentFragment.writeMe(out);
	}

	/**
	 * Writes out the document data based on the specified Writer.
	 * 
	 * @param writer
	 *            the writer to write too.
	 * @throws TransformerException 
	 */
	public void writeMe(Writer writer) throws TransformerException {
		documentFragment.writeMe(writer);
	}

	/**
	 * Writes out the document to disk.
	 * 
	 * @param filename
	 *            the filename to write to disk
	 * @throws TransformerException 
	 */
	public void writeMe(String filename) throws TransformerException {
		documentFragment.writeMe(filename);
	}

	/**
	 * return the document object
	 * 
	 * @return the document object
	 */
	public Document getDocument() {
		// This is the live DOM shared with the fragment, so changes made through it show up in
		// every later lookup and serialization.
		return doc;
	}

	/**
	 * Finds an element and replaces the element text with the supplied value
	 * 
	 * @param namespaceURI the namespace URI of the tag (null for no namespace)
	 * @param elementName
	 *            elementName of target element
	 * @param text
	 *            new text value
	 * @throws ElementNotFoundException 
	 */
	public void setElementText(String namespaceURI, String elementName,
			String text) throws ElementNotFoundException {
		documentFragment.setElementText(namespaceURI, elementName, text);
	}

	/**
	 * Finds an element and replaces the element text with the supplied value
	 * The element indicated exists in no namespace.
	 * 
	 * @param elementName
	 *            elementName of target element
	 * @param text
	 *            new text value
	 * @throws ElementNotFoundException 
	 */
	public void setElementText(String elementName,
			String text) throws ElementNotFoundException {
		documentFragment.setElementText(elementName, text);
	}

	/**
	 * Uses XPath to find an element and replaces the element text with the supplied value
	 * 
	 * @param expr
	 *            XPath pointing to a node
	 * @param text
	 *            new text value
	 * @throws ElementNotFoundException 
	 */
	public void setXPathElementText(String expr,
			String text) throws ElementNotFoundException {

		documentFragment.setXPathElementText(expr, text);
	}

	/**
	 * get element text from the node specified by the XPath expression.
	 * 
	 * @param expr
	 *            Xpath pointing to a specific element
	 * @return the text value of the desired element
	 * @throws TransformerException 
	 */
	public String getXPathElementText(String expr) throws TransformerException {

		return documentFragment.getXPathElementText(expr);
	}

	/**
	 * inserts a new element (in no namespace) inside another element
	 * 
	 * @param namespaceURI the namespace URI of the parent element (null for no namespace)
	 * @param parentElementName
	 *            parent element to insert into
	 * @param newElementName
	 *            name of new element
	 * @throws ElementNotFoundException 
	 */
	public void insertElement(String namespaceURI, String parentElementName,
			String newElementName) throws ElementNotFoundException {

		documentFragment
				.insertElement(namespaceURI, parentElementName, newElementName);

	}

	/**
	 * inserts a new element inside another element
	 * 
	 * @param parentElementName
	 *            parent element to insert into. This must not be contained
	 *            in a namespace
	 * @param newElementName
	 *            name of new element
	 * @throws ElementNotFoundException 
	 */
	public void insertElement(String parentElementName, String newElementName) throws ElementNotFoundException {

		insertElement(null, parentElementName, newElementName);
	}

	/**
	 * Inserts a fragment inside an element.
	 * 
	 * @param URI namespace URI of the element to place the fragment in
	 * @param elementName
	 *            name of element to place the fragment in
	 * @param insertionFragment
	 *            the fragment to insert
	 * @throws ElementNotFoundException
	 */
	public void insertFragment(String URI, String elementName,
			XMLFragment insertionFragment) throws ElementNotFoundException {

		documentFragment.insertFragment(URI, elementName,
				insertionFragment);
	}

	/**
	 * Inserts a fragment inside of an element, where that element resides in no
	 * namespace
	 * 
	 * @param elementName
	 *            name of element to place the fragment in
	 * @param insertionFragment
	 *            the fragment to insert
	 * @throws ElementNotFoundException
	 */
	public void insertFragment(String elementName,
			XMLFragment insertionFragment) throws ElementNotFoundException {

		documentFragment.insertFragment(elementName,
				insertionFragment);

	}

	/**
	 * Inserts a fragment into the list, before the indicated index.
	 * @param listTag element node of the list
	 * @param index index to insert fragment
	 * @param fragment fragment to insert
	 * @throws ElementNotFoundException 
	 */
	public void insertIntoList(String listTag, int index,
			XMLFragment fragment) throws ElementNotFoundException {
		// The list tag is looked up in no namespace.
		documentFragment.insertIntoList(null, listTag, index, fragment);
	}
	
	/**
	 * Appends a fragment into the list
	 * @param listTag element node of the list
	 * @param fragment fragment to append
	 */
	public void appendToList(String listTag, XMLFragment fragment) {
		// The list tag is looked up in no namespace.
		documentFragment.appendToList(null, listTag, fragment);
	}

	/**
	 * Removes the element with the supplied tag name
	 * 
	 * @param elementName
	 *            name of the element
	 */
	public void removeElement(String elementName) {

		// Walks the Document directly rather than going through the fragment.
		NodeWalker nw = new NodeWalker(doc);
		nw.removeNode(elementName);
	}

	/**
	 * Returns the root element node of the SOAP Operation. This is to support
	 * both Literal Document and RPC SOAP messages.
	 * 
	 * @return node referring to firstChild element if RPC, or firstChild if
	 *         Literal
	 * @throws ElementNotFoundException
	 */
	protected Node getOpNode() throws ElementNotFoundException {
		// Expects the Envelope to be the document element. It is matched by local name,
		// ignoring case, and its namespace is not checked.
		Node envNode = doc.getDocumentElement();
		if (!envNode.getLocalName().equalsIgnoreCase("Envelope")) {
			throw new ElementNotFoundException(
					"Unable to find Envelope during getOperation.");
		}
		NodeList envChildren = envNode.getChildNodes();
		Node bodyNode = null;
		// Text nodes between elements have a null local name and are skipped by the null test.
		for (int i = 0; i < envChildren.getLength(); i++) {
			bodyNode = envChildren.item(i);
			if (bodyNode.getLocalName() != null
					&& bodyNode.getLocalName().equalsIgnoreCase("Body")) {
				break;
			}
		}
		// When no Body is found, bodyNode still holds the last child visited, so its name is
		// checked again here. A Body with no children is rejected as well.
		if (bodyNode == null || bodyNode.getLastChild() == null
				|| (!bodyNode.getLocalName().equalsIgnoreCase("Body"))) {
			throw new ElementNotFoundException(
					"Unable to find Body during getOperation.");
		}
		NodeList bodyChildren = bodyNode.getChildNodes();
		Node opNode = null;
		// Stops at the first Body child with a local name, which is the first element. Whitespace
		// and comments are passed over. If no child has a local name, the last child is returned.
		for (int i = 0; i < bodyChildren.getLength(); i++) {
			opNode = bodyChildren.item(i);
			if (opNode.getLocalName() != null) {
				break;
			}
		}
		return opNode;
	}

	/**
	 * Returns the name of the root element node in the document
	 * 
	 * @return the name of the root element node
	 */
	public String getRootElement() {
		return doc.getDocumentElement().getLocalName() ;
	}
	
	/**
	 * Returns the local name of the SOAP operation.
	 * 
	 * @return local name of the SOAP operation.
	 * @throws ElementNotFoundException
	 */
	public String getOperation() throws ElementNotFoundException {
		Node opNode = getOpNode();
		return opNode.getLocalName();
	}
	
	/**
	 * Returns the SOAPAction of the SOAP operation.
	 * 
	 * @return SOAPAction of the SOAP operation.
	 * @throws ElementNotFoundException
	 */
	public String getSOAPAction() throws ElementNotFoundException {
		Node opNode = getOpNode();
		String localName = opNode.getLocalName();
		String nsURI = opNode.getNamespaceURI();
	
		// Example: namespace urn:example:svc and local name GetQuote give
		// urn:example:svc/GetQuote.
		return nsURI +"/"+localName;
	}
	
	
	/**
	 * Transform a document to data bytes.
	 * @return byte array of actual document data.
	 * @throws ConversionException if the document cannot be transformed.
	 */
	@Override
	public byte[] getBytes() throws ConversionException {
		try {
			return transformMe();
		} catch (TransformerException e) {
			// Only the message of the TransformerException is carried into the
			// ConversionException.
			throw new ConversionException("Transformer Exception when converting document:  "+e.getMessage());
		}
	}

	/**
	 * Transforms the XML document to text and return it.
	 */
	public String toString() {
		try {
			return getDocumentText();
		} catch (TransformerException e) {
			log.fatal("Unable to transform document to text in toString.");
		}
		// Returns null instead of throwing when serialization fails.
		return null;
	}

}

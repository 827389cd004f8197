package org.zenrofen.zenrofen;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xpath.domapi.XPathEvaluatorImpl;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.w3c.dom.xpath.XPathEvaluator;
import org.w3c.dom.xpath.XPathNSResolver;
import org.w3c.dom.xpath.XPathResult;
import org.xml.sax.SAXException;

/**
 * XML Fragment class. Wraps a particular Node object and all children without
 * regard to where that node is attached in a Document. Allows for extraction
 * and insertion.
 * 
 */
public class XMLFragment {

	private static final Log log = LogFactory.getLog(NodeWalker.class);

	// shared DocumentBuilderFactory.
	private static final DocumentBuilderFactory builderFactory = DocumentBuilderFactory
			.newInstance();

	// root node for the document fragment
	protected Node rootNode;

	// document object that the fragment came from
	protected Document parentDoc;

	// Namespace resolver, if used
	protected XPathNSResolver nsResolver;

	/**
	 * Default empty XMLFragment constructor.
	 */
	public XMLFragment() {
	}

	/**
	 * Special constructor for use from a Document object (used by XMLDocument)
	 * 
	 * @param node
	 *            document node for the fragment
	 * @param doc
	 *            document associated with this fragment
	 */
	public XMLFragment(Node node, Document doc) {
		// The node is held by reference, not copied, so edits through this fragment change the DOM
		// of doc.
		parentDoc = doc;
		rootNode = node;
	}

	/**
	 * set the namespace resolver for use with XPath
	 * 
	 * @param resolver
	 *            namespace resolver
	 */
	public void setNSResolver(XPathNSResolver resolver) {
		this.nsResolver = resolver;
	}

	/**
	 * Creates an XMLFragment from the XML string
	 * 
	 * @param xmlString
	 *            string to serve as an xml document
	 * @throws ParserConfigurationException
	 *             exceptions if problem creating document builder based on the
	 *             document factory
	 * @throws SAXException
	 *             if problems parsing document
	 * @throws IOException
	 *             if I/O problem when doing document parsing
	 */
	public XMLFragment(String xmlString) throws ParserConfigurationException,
			SAXException, IOException {
		// Settings go on the shared static factory before the builder is created, since the
		// builder keeps them.
		builderFactory.setNamespaceAware(true);
		// do not resolve external entities from untrusted input
		builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder builder = builderFactory.newDocumentBuilder();

		// The parser reads the text as UTF-8 bytes, so an XML declaration naming another encoding
		// would not match them.
		ByteArrayInputStream bufIn = new ByteArrayInputStream(xmlString
				.getBytes("UTF-8"));

		parentDoc = builder.parse(bufIn);
		// The root is the document element, so a leading comment, processing instruction or
		// doctype is passed over.
		rootNode = parentDoc.getDocumentElement();

	}

	/**
	 * returns the root node of this fragment
	 * 
	 * @return root node of the fragment
	 */
	public Node getRootNode() {
		return rootNode;
	}

	/**
	 * copies the fragment data to a byte array
	 * 
	 * @return fragment data formatted into a byte array
	 * @throws TransformerException
	 */
	public byte[] transformMe() throws TransformerException {
		// Serialize the root node as indented UTF-8 XML into a byte buffer.
		TransformerFactory tranFactory = TransformerFactory.newInstance();
		Transformer aTransformer = tranFactory.newTransformer();
		// Indented output adds whitespace text nodes when the result is parsed again.
		// getElementText trims its result; getText does not.
		aTransformer.setOutputProperty(OutputKeys.INDENT, "yes");
		aTransformer.setOutputProperty(OutputKeys.METHOD, "xml");
		// UTF-8 here must match the charset that toString and XMLDocument.getDocumentText decode
		// with.
		aTransformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		Source src = new DOMSource(rootNode);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Result dest = new StreamResult(out);

		aTransformer.transform(src, dest);
		return out.toByteArray();
	}

	/**
	 * Write out the contents of the document fragment to the specified
	 * OutputStream.
	 * 
	 * @param out
	 *            the OutputStream to write too.
	 * @throws TransformerException
	 */
	public void writeMe(OutputStream out) throws TransformerException {
		try {
			// The stream is neither flushed nor closed; the caller owns it. I/O errors are logged
			// and not rethrown.
			out.write(transformMe());
		} catch (IOException e) {
			log.info("Failed while writing myself:  " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Write out the contents of the document fragment to the specified Writer.
	 * 
	 * @param writer
	 *            the writer to write too.
	 * @throws TransformerException
	 */
	public void writeMe(Writer writer) throws TransformerException {
		try {
			// toString catches transform errors itself, so this path never throws
			// TransformerException.
			writer.write(toString());
		} catch (IOException e) {
			log.info("Failed while writing myself:  " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Write out the contents of the document fragment to the specified
	 * filename.
	 * 
	 * @param fileName
	 *            the filename to write to.
	 * @throws TransformerException
	 */
	public void writeMe(String fileName) throws TransformerException {
		try {
			// An existing file is overwritten.
			try (Writer fileWriter = new FileWriter(fileName)) {
				fileWriter.write(toString());
			}
		} catch (IOException e) {
			log.info("Failed while writing myself:  " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * retrieve the text from an element in a namespace
	 * 
	 * @param URI
	 *            namespace URI for the element (null for no namespace)
	 * @param elementName
	 *            name of the element
	 * @return the text value of that element
	 */
	public String getElementText(String URI, String elementName) {

		NodeWalker walker = new NodeWalker(rootNode);
		Node elementNode = walker.getFirstNode(URI, elementName);
		String textValue = null;
		if (elementNode != null) {
			// Only the first child is read, so an element whose text follows a comment or child
			// element yields null.
			Node textNode = elementNode.getFirstChild();
			if (textNode != null && textNode.getNodeType() == Node.TEXT_NODE) {
				textValue = textNode.getNodeValue();
			}
		}
		if (textValue != null) {
			// Leading and trailing whitespace is dropped. For example, "\n  42  \n" gives "42".
			return textValue.trim();
		} else {
			return null;
		}
	}

	/**
	 * retrieve the text from an element
	 * 
	 * @param elementName
	 *            name of the element
	 * @return the text value of that element
	 */
	public String getElementText(String elementName) {
		return getElementText(null, elementName);
	}

	/**
	 * retrieve the text from an element indicated by evaluating the supplied
	 * XPath expression. Note that this is a shortcut and the standard practice
	 * would be to use evaluate() and iterate on the expression result.
	 * 
	 * @param expr
	 *            the XPath expression to evaluate to find the element
	 * @return the text value of the indicated element
	 */
	public String getXPathElementText(String expr) {
		// The expression is evaluated with the whole parent document as context, not this
		// fragment's root, so relative paths start at the document.
		XPathEvaluator eval = new XPathEvaluatorImpl(parentDoc);
		XPathResult result = (XPathResult) eval.evaluate(expr, parentDoc, nsResolver, XPathResult.STRING_TYPE, null);
		// With STRING_TYPE an expression that matches nothing yields an empty string, not null.
		return result.getStringValue();
	}

	/**
	 * set an attribute in an element in a namespace
	 * 
	 * @param URI
	 *            namespace URI for the element (null for no namespace)
	 * @param elementName
	 *            node to find
	 * @param elementAttribute
	 *            attribute in the node to change
	 * @param newValue
	 *            new text value to place in the attribute
	 */
	public void setElementAttribute(String URI, String elementName,
			String elementAttribute, String newValue) {
		NodeWalker walker = new NodeWalker(rootNode);
		Node elementNode = walker.getFirstNode(URI, elementName);
		NamedNodeMap map = elementNode.getAttributes();
		Node attrib = map.getNamedItem(elementAttribute);
		if (attrib == null) {
			((Element) elementNode).setAttribute(elementAttribute, newValue);
		} else {
			attrib.setNodeValue(newValue);
		}
	}

	/**
	 * set an attribute in an element in no namespace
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
		this.setElementAttribute(null, elementName, elementAttribute, newValue);
	}

	/**
	 * get the value of an attribute from an element that resides in a namespace
	 * 
	 * @param URI
	 *            namespace URI for the element (null for no namespace)
	 * @param elementName
	 *            the element within with the attribute lives
	 * @param elementAttribute
	 *            the attribute to find
	 * @return the string value of the attribute
	 */
	public String getElementAttribute(String URI, String elementName,
			String elementAttribute) {
		NodeWalker walker = new NodeWalker(rootNode);
		Node elementNode = walker.getFirstNode(URI, elementName);
		NamedNodeMap map = elementNode.getAttributes();
		Node attrib = map.getNamedItem(elementAttribute);
		return attrib == null ? null : attrib.getNodeValue();
	}

	/**
	 * get the value of an attribute from an element that resides in no
	 * namespace
	 * 
	 * @param elementName
	 *            the element within with the attribute lives
	 * @param elementAttribute
	 *            the attribute to find
	 * @return the string value of the attribute
	 */
	public String getElementAttribute(String elementName,
			String elementAttribute) {
		return getElementAttribute(null, elementName, elementAttribute);
	}

	/**
	 * Get an XMLFragment rooted at a node of the supplied URI and name.
	 * 
	 * @param URI
	 *            namespace URI of the element (null for no namespace)
	 * @param elementName
	 *            name of the element
	 * @return the XMLFragment rooted at that element
	 */
	public XMLFragment getFragment(String URI, String elementName) {
		NodeWalker walker = new NodeWalker(rootNode);
		Node targetNode = walker.getFirstNode(URI, elementName);
		if (targetNode != null) {
			DocumentFragment frag = parentDoc.createDocumentFragment();

			frag.appendChild(targetNode.cloneNode(true));

			return new XMLFragment(frag, parentDoc);
		}
		// Returned when no element matches.
		return null; // No suitable node.
	}

	/**
	 * Get an XMLFragment rooted at a node of the supplied name and no
	 * namespace.
	 * 
	 * @param elementName
	 *            name of the element
	 * @return the XMLFragment rooted at that element
	 */
	public XMLFragment getFragment(String elementName) {
		return getFragment(null, elementName);
	}

	/**
	 * uses XPath to return a fragment matching the supplied expression
	 * 
	 * @param expr
	 *            XPath expression
	 * @return fragment matching the expression
	 */
	public XMLFragment getXPathFragment(String expr)
			throws TransformerException {

		XPathEvaluator eval = new XPathEvaluatorImpl(parentDoc);
		// Takes the first match in document order. With no match, the returned fragment's root is
		// null.
		XPathResult result = (XPathResult) eval.evaluate(expr, parentDoc, nsResolver, XPathResult.FIRST_ORDERED_NODE_TYPE, null);
		
		return new XMLFragment(result.getSingleNodeValue(), parentDoc);
	}

	/**
	 * Get a list of fragments, based on a particular element/node tag name.
	 * 
	 * @param URI
	 *            namespace URI of elements to find. (null for no namespace)
	 * @param element
	 *            tag name to find
	 * @return list of XMLFragments rooted at the specified element names
	 */
	public ArrayList<XMLFragment> getFragments(String URI, String element) {

		NodeWalker walker = new NodeWalker(rootNode);
		ArrayList<Node> nodes = walker.getNodes(URI, element);

		ArrayList<XMLFragment> fragmentList = new ArrayList<XMLFragment>();

		// Each fragment wraps the live node; none is copied or detached.
		for (Node node : nodes) {
			fragmentList.add(new XMLFragment(node, parentDoc));
		}

		return fragmentList;
	}

	/**
	 * Get a list of fragments, based on a particular element/node tag name.
	 * This tag name has no namespace.
	 * 
	 * @param element
	 *            tag name to find
	 * @return list of XMLFragments rooted at the specified element names
	 */
	public ArrayList<XMLFragment> getFragments(String element) {
		return getFragments(null, element);
	}

	/**
	 * uses XPath to return a fragment list matching the supplied expression
	 * 
	 * @param expr
	 *            XPath expression
	 * @return fragment list matching the expression
	 */
	public ArrayList<XMLFragment> getXPathFragments(String expr)
			throws TransformerException {

		XPathEvaluator eval = new XPathEvaluatorImpl(parentDoc);
		XPathResult result = (XPathResult) eval.evaluate(expr, parentDoc, nsResolver, XPathResult.ORDERED_NODE_ITERATOR_TYPE, null);
		ArrayList<XMLFragment> frags = new ArrayList<XMLFragment>();
		
		// iterate the result and create new fragments for each iteration.
		Node nextNode = result.iterateNext();
		while (nextNode != null) {
			frags.add(new XMLFragment(nextNode, parentDoc));
			nextNode = result.iterateNext();
		}
		return frags;
	}

	/**
	 * get the text value node (if it exists) of the current root node of this
	 * fragment.
	 * 
	 * @return the text value, or null if the first child is not a text node
	 */
	public String getText() {
		String textValue = null;
		if (rootNode != null) {
			// Unlike getElementText, the value is not trimmed.
			Node textNode = rootNode.getFirstChild();
			if (textNode != null && textNode.getNodeType() == Node.TEXT_NODE) {
				textValue = textNode.getNodeValue();
			}
		}
		return textValue;
	}

	/**
	 * Finds an element in a particular namespace and replaces the first text
	 * node (if it exists) with a new value
	 * 
	 * @param namespaceURI
	 *            the URI of the namespace containing this element (null for no
	 *            namespace)
	 * @param elementName
	 *            element node to find
	 * @param text
	 *            the text value to set
	 * @throws ElementNotFoundException 
	 */
	public void setElementText(String namespaceURI, String elementName, String text) throws ElementNotFoundException {

		NodeWalker walker = new NodeWalker(rootNode);
		Node elementNode = walker.getFirstNode(namespaceURI, elementName);
		if (elementNode != null) {
			Node targetNode = elementNode.getFirstChild();
			// An element whose first child is not a text node gets a new text node in front of its
			// content. Otherwise the first text node receives the text.
			if (targetNode == null || targetNode.getNodeType() != Node.TEXT_NODE) {
				Text textNode = parentDoc.createTextNode(text);
				elementNode.insertBefore(textNode, targetNode);
			} else {
				targetNode.setTextContent(text);
			}
		} else
			throw new ElementNotFoundException("Element name:  "+elementName+" not found.");
	}

	/**
	 * Finds an element with no namespace and replaces the first text node (if
	 * it exists) with a new value
	 * 
	 * @param elementName
	 *            element node to find
	 * @param text
	 *            the text value to set
	 * @throws ElementNotFoundException 
	 */
	public void setElementText(String elementName, String text) throws ElementNotFoundException {

		this.setElementText(null, elementName, text);
	}

	/**
	 * Finds an element using XPath and replaces the first text node with a new
	 * value
	 * 
	 * @param expr
	 *            xpath expression to find an element
	 * @param text
	 *            new value for the element
	 * @throws ElementNotFoundException 
	 */
	public void setXPathElementText(String expr, String text) throws ElementNotFoundException {

		XPathEvaluator eval = new XPathEvaluatorImpl(parentDoc);
		// ANY_UNORDERED_NODE_TYPE may return any one of several matches, not necessarily the first
		// in document order.
		XPathResult result = (XPathResult) eval.evaluate(expr, parentDoc, nsResolver, XPathResult.ANY_UNORDERED_NODE_TYPE, null);
		Node targetNode = result.getSingleNodeValue();
		if (targetNode != null) {
			Node textNode = targetNode.getFirstChild();
			if (textNode == null || textNode.getNodeType() != Node.TEXT_NODE) {
				Text newText = parentDoc.createTextNode(text);
				targetNode.insertBefore(newText, textNode);
			} else
				textNode.setTextContent(text);
		} else
			throw new ElementNotFoundException(
					"Element sought using XPath expression:  " + expr
							+ " not found.");
	}

	/**
	 * inserts a new element inside another element that resides in a namespace
	 * 
	 * @param namespaceURI
	 *            the URI of the namespace the parent containing this element
	 *            (null for no namespace)
	 * @param parentElementName
	 *            parent element to insert into
	 * @param newElementName
	 *            name of new element
	 * @throws ElementNotFoundException
	 */
	public void insertElement(String namespaceURI, String parentElementName,
			String newElementName) throws ElementNotFoundException {
		NodeWalker walker = new NodeWalker(rootNode);
		Node targetNode = walker.getFirstNode(namespaceURI, parentElementName);
		if (targetNode != null) {
			// The new element is always created in no namespace; namespaceURI only locates the
			// parent. It is placed after the parent's last child.
			Element newElement = parentDoc.createElementNS(null,newElementName);
			targetNode.appendChild(newElement);
		} else {
			throw new ElementNotFoundException("Parent element name:  "
					+ parentElementName + " not found.");
		}
	}

	/**
	 * inserts a new element inside another element that resides in no
	 * namespace
	 * 
	 * @param parentElementName
	 *            parent element to insert into
	 * @param newElementName
	 *            name of new element
	 * @throws ElementNotFoundException
	 */
	public void insertElement(String parentElementName, String newElementName)
			throws ElementNotFoundException {

		this.insertElement(null, parentElementName, newElementName);
	}

	/**
	 * Inserts a fragment inside of the element indicated, where that element
	 * lies in the indicated namespace
	 * 
	 * @param namespaceURI namespace URI for the element
	 * @param elementName
	 *            name of element to place the fragment in
	 * @param insertionFragment
	 *            the fragment to insert
	 * @throws ElementNotFoundException
	 */
	public void insertFragment(String namespaceURI, String elementName,
			XMLFragment insertionFragment) throws ElementNotFoundException {

		NodeWalker walker = new NodeWalker(rootNode);
		Node targetNode = walker.getFirstNode(namespaceURI, elementName);
		if (targetNode != null) {

			// A node from another Document cannot be appended directly, so a deep copy is
			// imported. The inserted fragment itself is left unchanged.
			Node importedNode = parentDoc.importNode(insertionFragment
					.getRootNode(), true);
			targetNode.appendChild(importedNode);
		} else
			throw new ElementNotFoundException("Unable to find node:  "
					+ elementName + " for insertion.");
	}

	/**
	 * Inserts a fragment into a list (as indicated by the element node
	 * listTag) at a specific position in the list. This requires that the list
	 * element node is ordered.
	 * 
	 * @param namespaceURI
	 *            namespace URI of the parent node of the list (null for no
	 *            namespace)
	 * @param listTag
	 *            parent node of the list (not a list element)
	 * @param index
	 *            index where the element will be placed (0 for first element).
	 * @param fragment
	 *            fragment to insert
	 * @throws ElementNotFoundException
	 */
	public void insertIntoList(String namespaceURI, String listTag, int index,
			XMLFragment fragment) throws ElementNotFoundException {

		NodeWalker walker = new NodeWalker(rootNode);
		Node listNode = walker.getFirstNode(namespaceURI, listTag);

		walker = new NodeWalker(listNode);
		// The index counts element children only, so whitespace text between items does not shift
		// positions. Example: index 0 inserts before the first item element.
		ArrayList<Node> nodes = walker.getChildrenByType(Node.ELEMENT_NODE);

		Node targetChild = index < nodes.size() ? nodes.get(index) : null;

		if (targetChild == null) {
			throw new ElementNotFoundException(
					"Unable to find list element node:  " + listTag
							+ " for insertion.");
		}
		Node importNode = parentDoc.importNode(fragment.getRootNode(), true);
		listNode.insertBefore(importNode, targetChild);
	}

	/**
	 * Appends a fragment into a list
	 * 
	 * @param namespaceURI
	 *            namespace URI of the element containing this list (null for no
	 *            namespace)
	 * @param listTag
	 *            parent node of the list (not a list element)
	 * @param fragment
	 *            fragment to append
	 */
	public void appendToList(String namespaceURI, String listTag,
			XMLFragment fragment) {
		NodeWalker walker = new NodeWalker(rootNode);
		Node listNode = walker.getFirstNode(namespaceURI, listTag);
		
		// The copy is added after the list's last child.
		Node importNode = parentDoc.importNode(fragment.getRootNode(), true);
		listNode.appendChild(importNode);
	}

	/**
	 * Inserts a fragment inside of the element indicated, where that element
	 * lies in no namespace
	 * 
	 * @param elementName
	 *            name of element to place the fragment in
	 * @param insertionFragment
	 *            the fragment to insert
	 * @throws ElementNotFoundException
	 */
	public void insertFragment(String elementName,
			XMLFragment insertionFragment) throws ElementNotFoundException {

		this.insertFragment(null, elementName, insertionFragment);
	}

	/**
	 * returns the document fragment as a String
	 */
	@Override
	public String toString() {
		try {
			// Returns null when the transform fails. A missing UTF-8 charset is turned into a
			// RuntimeException.
			return new String(transformMe(), "UTF-8");
		} catch (TransformerException e) {
			log.fatal("Unable to transform document to text in toString.");
		} catch (UnsupportedEncodingException e) {
			log.fatal("UnsupportedEncoding during XMLFragment toString");
			throw new RuntimeException(e);
		}
		return null;
	}

}

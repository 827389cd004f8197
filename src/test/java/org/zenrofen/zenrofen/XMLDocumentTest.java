/*
 * Tests the XML document wrapper on a small order document and on SOAP envelopes. It checks that
 * writing out to strings, streams, bytes and files gives identical text. It also covers reading
 * and editing element text and attributes by name, namespace or XPath, working with fragments and
 * lists, finding the SOAP operation and action, and the case-insensitive node walker. A missing
 * element makes getElementText return null, but makes the setters and inserts throw
 * ElementNotFoundException.
 */
package org.zenrofen.zenrofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XMLDocumentTest {

    /**
     * Holds a prefixed element in urn:p, an id attribute, a two-item list and an empty element,
     * which the tests below read and edit.
     */
    static final String ORDER = "<order xmlns:p=\"urn:p\" id=\"7\"><name>Ann</name><p:code>X1</p:code>"
            + "<list><item>a</item><item>b</item></list><empty/></order>";

    /**
     * Shared with the other tests, which append a Body and the closing tag.
     */
    public static final String ENVELOPE_START = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    public static XMLDocument parse(String text) throws Exception {
        return new XMLDocument(new ByteArrayInputStream(text.getBytes("UTF-8")));
    }

    /**
     * Passes only if the call throws ElementNotFoundException; any other exception propagates and
     * fails the test.
     */
    static void assertNotFound(ThrowingRunnable call) throws Exception {
        try {
            call.run();
            fail("ElementNotFoundException expected");
        } catch (ElementNotFoundException expected) {
        }
    }

    /**
     * Unlike Runnable, its run may throw checked exceptions, so the lambdas below can call methods
     * that declare Exception.
     */
    interface ThrowingRunnable {
        void run() throws Exception;
    }

    @Test
    public void loadsAndWritesOut() throws Exception {
        XMLDocument doc = parse(ORDER);
        String text = doc.getDocumentText();
        assertTrue(text, text.contains("<name>Ann</name>"));
        // toString, both writers, getBytes and the file copy must all yield the same text as
        // getDocumentText.
        assertEquals(text, doc.toString());

        StringWriter writer = new StringWriter();
        doc.writeMe(writer);
        assertEquals(text, writer.toString());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        doc.writeMe(out);
        assertEquals(text, new String(doc.getBytes(), "UTF-8"));
        assertEquals(text, out.toString("UTF-8"));

        File file = new File(folder.getRoot(), "doc.xml");
        doc.writeMe(file.getPath());
        assertEquals(text, new String(Files.readAllBytes(file.toPath()), "UTF-8"));

        XMLFragment fragment = new XMLFragment("<a><b>1</b></a>");
        assertTrue(fragment.toString().contains("<b>1</b>"));
        assertEquals("1", parse(fragment.toString()).getElementText("b"));
        // A comment before the root element is accepted when building a fragment.
        assertTrue(new XMLFragment("<!-- note --><a><b>1</b></a>").toString().contains("<b>1</b>"));
    }

    @Test
    public void readsTextAttributesAndXPath() throws Exception {
        XMLDocument doc = parse(ORDER);
        assertEquals("Ann", doc.getElementText("name"));
        // The namespace lookup matches by URI, not prefix, and an unknown URI gives null rather
        // than an exception.
        assertEquals("X1", doc.getElementText("urn:p", "code"));
        assertNull(doc.getElementText("urn:other", "code"));
        assertEquals("7", doc.getElementAttribute("order", "id"));

        XMLNSResolver resolver = new XMLNSResolver();
        resolver.registerNamespace("q", "urn:p");
        // XPath prefixes come from the resolver, so q works even though the document uses p for
        // the same URI.
        doc.setNSResolver(resolver);
        assertEquals("X1", doc.getXPathElementText("/order/q:code"));
        assertEquals("X1", doc.getXPathFragment("//q:code").getText());
        // XPath positions start at 1, so item[2] is b.
        assertEquals("b", doc.getXPathElementText("/order/list/item[2]"));
    }

    @Test
    public void editsElementsAndAttributes() throws Exception {
        final XMLDocument doc = parse(ORDER);
        doc.setElementText("name", "Bob");
        // Setting text on an empty element and setting an attribute it lacks both create the
        // value.
        doc.setElementText("empty", "e");
        doc.setXPathElementText("/order/list/item[2]", "c");
        doc.setElementAttribute("order", "id", "8");
        doc.setElementAttribute("empty", "flag", "y");
        // insertElement adds another item child to list, so three items are counted below.
        doc.insertElement("list", "item");
        doc.removeElement("name");

        // A removed element reads back as null.
        assertNull(doc.getElementText("name"));
        assertEquals("e", doc.getElementText("empty"));
        assertEquals("c", doc.getXPathElementText("/order/list/item[2]"));
        assertEquals("8", doc.getElementAttribute("order", "id"));
        assertEquals("y", doc.getElementAttribute("empty", "flag"));
        assertEquals(3, doc.getFragments("item").size());

        assertNotFound(() -> doc.setElementText("missing", "x"));
        assertNotFound(() -> doc.setXPathElementText("/order/missing", "x"));
        assertNotFound(() -> doc.insertElement("missing", "x"));
        assertNotFound(() -> doc.insertFragment("missing", new XMLFragment("<x/>")));
    }

    @Test
    public void handlesFragments() throws Exception {
        XMLDocument doc = parse(ORDER);
        assertEquals("a", doc.getFragment("item").getElementText("item"));
        assertEquals(2, doc.getFragments("item").size());
        assertEquals("b", doc.getFragments("item").get(1).getText());

        // Fragments from XPath are live: editing one changes the owning document.
        doc.getXPathFragments("//empty").get(0).setElementText("empty", "z");
        assertEquals("z", doc.getElementText("empty"));

        doc.insertFragment("list", new XMLFragment("<extra>x</extra>"));
        assertEquals("x", doc.getElementText("extra"));
        // Items become first, a, b, last; extra is not an item, so index 3 is last, and last()
        // shows appendToList placed it after extra.
        doc.insertIntoList("list", 0, new XMLFragment("<item>first</item>"));
        doc.appendToList("list", new XMLFragment("<item>last</item>"));
        assertEquals("first", doc.getFragments("item").get(0).getText());
        assertEquals("last", doc.getFragments("item").get(3).getText());
        assertEquals("last", doc.getXPathElementText("/order/list/*[last()]"));
    }

    @Test
    public void readsSOAPMessage() throws Exception {
        XMLDocument doc = parse(ENVELOPE_START + "<soap:Body><m:GetQuote xmlns:m=\"urn:example:svc\">"
                + "<sym>X</sym></m:GetQuote></soap:Body></soap:Envelope>");
        // The operation is the local name of the first Body element; the SOAP action joins its
        // namespace URI and that name with a slash; the root is named without its prefix.
        assertEquals("GetQuote", doc.getOperation());
        assertEquals("urn:example:svc/GetQuote", doc.getSOAPAction());
        assertEquals("Envelope", doc.getRootElement());

        final XMLDocument noBody = parse(ENVELOPE_START + "<soap:Header/></soap:Envelope>");
        // Without a Body or an Envelope these lookups throw instead of returning null.
        assertNotFound(() -> noBody.getOperation());
        final XMLDocument noEnvelope = parse(ORDER);
        assertNotFound(() -> noEnvelope.getSOAPAction());
    }

    @Test
    public void nodeWalkerMatchesLocalNamesIgnoringCase() throws Exception {
        NodeWalker walker = new NodeWalker(parse(ORDER).getDocument());
        // Local names and namespace URIs match ignoring case; a null namespace here finds both
        // un-namespaced items.
        assertEquals(2, walker.getNodes(null, "ITEM").size());
        assertEquals(1, walker.getNodes("URN:P", "Code").size());
        assertEquals(0, walker.getNodes("urn:other", "code").size());
        assertEquals("a", walker.getFirstNode(null, "item").getTextContent());
    }
}

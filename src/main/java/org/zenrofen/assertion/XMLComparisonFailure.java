/*
 * Carries the failed DetailedDiff, so the JUnit failure message can list each difference with its
 * expected text, its actual text and its XPath.
 */
package org.zenrofen.assertion;

import java.util.Iterator;
import java.util.List;

import junit.framework.AssertionFailedError;

import org.custommonkey.xmlunit.DetailedDiff;
import org.custommonkey.xmlunit.Difference;
import org.custommonkey.xmlunit.NodeDetail;

public class XMLComparisonFailure extends AssertionFailedError {
    private static final long serialVersionUID = -710374958046826283L;
	private DetailedDiff diff;
	
	public XMLComparisonFailure( DetailedDiff diff ) {
		super("The files are not identical.");
		this.diff = diff;
	}
	
	/**
	 * The XPath is taken from the control node, so it points into the expected document.
	 */
	protected String dumpDifference( Difference dif ) {
		NodeDetail actual = dif.getTestNodeDetail();
		NodeDetail expected = dif.getControlNodeDetail();
		String aText = actual.getValue();
		String eText = expected.getValue();
		String message = "Expected Text:  " + eText + "  Actual Text:  " + aText + "\n";
		message += "   Found at XPath location:  " + expected.getXpathLocation();
		
		return message;
	}
	
	/**
	 * Rebuilds the text on every call and replaces the constructor message. Recoverable
	 * differences are skipped and the numbering counts only the listed ones, so [recoverable,
	 * fatal] yields a single "Difference 1".
	 */
	@Override
	public String getMessage() {
		List<Difference> diffs = diff.getAllDifferences();
        Iterator<Difference> diffIt = diffs.iterator();
        String totalDifs = new String();
        int i = 0;
        while ( diffIt.hasNext() ) {
        	Difference next = diffIt.next();
        	if ( next.isRecoverable() == false )
        		totalDifs += "\nDifference " + (++i) + ":  " + dumpDifference(next);
        }
        
        return totalDifs;
	}
}

/*
 * Relaxes XMLUnit comparisons: when the expected (control) value is a marker, the difference is
 * downgraded instead of failing the comparison.
 */
package org.zenrofen.assertion;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.custommonkey.xmlunit.Difference;
import org.custommonkey.xmlunit.DifferenceListener;
import org.custommonkey.xmlunit.NodeDetail;
import org.w3c.dom.Node;

public class SOAPUnitDifferenceListener  implements DifferenceListener 
{
	private Log logger = 
		LogFactory.getLog(SOAPUnitDifferenceListener.class);
	
	ClassLoader parent = this.getClass().getClassLoader();

	// special control values that relax matching
	static final String kIgnoreValue = "$IGNORE";
	static final String kDeprecatedIgnoreValue = "IGNORE";
	static final String kExistsValue = "$EXISTS";
	static final String kGroovySignifier = "${"; 
	
	/**
	 * Called for "$EXISTS": a null test value means nothing is present on the actual side, so the
	 * difference is kept and the comparison fails.
	 */
	protected int checkExistence(NodeDetail test) {
	    if ( test.getValue() == null ) return(RETURN_ACCEPT_DIFFERENCE); // missing value
	    return(RETURN_IGNORE_DIFFERENCE_NODES_SIMILAR); // a value exists
	}

	/**
	 * The marker match is exact and case-sensitive, so "ignore" is not a marker and its difference
	 * stands; any other control value keeps the difference as XMLUnit reported it.
	 */
	public int differenceFound(Difference dif) {
	    NodeDetail control = dif.getControlNodeDetail();
	    if ( control.getValue().equals( kIgnoreValue ) ||
	         control.getValue().equals( kDeprecatedIgnoreValue ) ) return(RETURN_IGNORE_DIFFERENCE_NODES_SIMILAR);
	  	else if ( control.getValue().equals( kExistsValue ) ) return(checkExistence( dif.getTestNodeDetail() ));
	
	  	return(RETURN_ACCEPT_DIFFERENCE);
	}

	public void skippedComparison(Node control, Node test) {
	    // required by the interface; nothing to do
	}

	
}

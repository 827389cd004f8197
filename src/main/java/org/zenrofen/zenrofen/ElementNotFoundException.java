/*
 * Checked exception, carrying only a message, for an element that cannot be found.
 */
package org.zenrofen.zenrofen;

public class ElementNotFoundException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ElementNotFoundException(String msg) {
        super(msg);
    }
}

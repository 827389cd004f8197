/*
 * Unchecked exception for a failed conversion, such as in HttpSendable.getBytes.
 */
package org.zenrofen.zenrofen;

public class ConversionException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public ConversionException(String msg) {
        super(msg);
    }
}

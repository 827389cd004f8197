/*
 * Contract for objects that can supply their content as bytes to send, failing with
 * ConversionException.
 */
package org.zenrofen.zenrofen;

public interface HttpSendable
{
    public byte[] getBytes() throws ConversionException;
}

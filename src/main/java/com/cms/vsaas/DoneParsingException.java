/*
 * Bare SAXException subtype that callers can catch separately from other SAX errors.
 */
package com.cms.vsaas;

import org.xml.sax.SAXException;

public class DoneParsingException extends SAXException {
}

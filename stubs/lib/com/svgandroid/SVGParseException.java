// Stand-in for com.svgandroid.SVGParseException (a private fork of svg-android that no registry
// serves): an SVG resource could not be read or parsed.
package com.svgandroid;

public class SVGParseException extends Exception {

	public SVGParseException(String message, Throwable cause) {
		super(message, cause);
	}
}

/*
 * Adds nothing to DefineFont2, so it parses and visits as one.
 */
package org.lanreren.swf;

public class DefineFontAlignZones extends DefineFont2 {
}

/*
 * Reads settings in the XMLDecoder format through XmlUtils.readXml and checks two things: a nested
 * CharlesConfiguration graph is rebuilt with its port and SSL location host, and a document naming
 * java.awt.Point fails with an IOException.
 */
package com.xk72.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.xk72.charles.config.CharlesConfiguration;
import com.xk72.charles.lib.DefaultLocationMatch;

/** Settings in the old XMLDecoder format, as a config or an imported settings file holds them. */
class XmlUtilsTest {

	/**
	 * The string is encoded as UTF-8 to match the encoding the XML declaration states.
	 */
	static Object read(String xml) throws IOException {
		return XmlUtils.readXml(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	void oldFormatSettingsAreReadAndOtherClassesAreRefused() throws IOException {
		// In XMLDecoder form, a property element with nested elements reaches the object through
		// its getter, and one holding a value sets it, so the host ends up three objects deep.
		CharlesConfiguration config = (CharlesConfiguration) read("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<java version=\"17\" class=\"java.beans.XMLDecoder\"><object class=\"com.xk72.charles.config.CharlesConfiguration\">"
				+ "<void property=\"proxyConfiguration\"><void property=\"SSLLocations\"><void property=\"locationPatterns\"><void method=\"add\">"
				+ "<object class=\"com.xk72.charles.lib.DefaultLocationMatch\"><void property=\"location\"><object class=\"com.xk72.net.Location\">"
				+ "<void property=\"host\"><string>a.test</string></void></object></void></object></void></void></void>"
				+ "<void property=\"port\"><int>8899</int></void></void></object></java>");
		assertEquals(8899, config.getProxyConfiguration().getPort());
		assertEquals("a.test", ((DefaultLocationMatch) config.getProxyConfiguration().getSSLLocations().getLocationPatterns().get(0)).getLocation().getHost());

		// Point is a plain JDK class that XMLDecoder could build from two ints, yet the read must
		// fail instead.
		assertThrows(IOException.class, () -> read("<java><object class=\"java.awt.Point\"><int>1</int><int>2</int></object></java>"));
	}
}

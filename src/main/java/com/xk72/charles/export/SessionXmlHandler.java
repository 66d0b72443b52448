/*
 * Fills one FiddlerSession from the SAX events of its metadata XML. startElement reacts to three
 * element names. SessionTimers copies its timestamp attributes as raw strings and parses four
 * duration attributes as longs. SessionFlag passes an N/V pair to setFlag, and PipeInfo records
 * the Reused attribute. DefaultHandler's no-op handlers cover all other elements, end tags and
 * text.
 */
package com.xk72.charles.export;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

class SessionXmlHandler extends DefaultHandler {
    final SessionSazImporter.FiddlerSession session;
    final SessionSazImporter importer;

    SessionXmlHandler(SessionSazImporter importer, SessionSazImporter.FiddlerSession session) {
        this.importer = importer;
        this.session = session;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // Matching is on qName, which SAX reports even when the parser is not namespace-aware.
        if (qName.equals("SessionTimers")) {
            // A new timers object is built for each SessionTimers element, so a later element
            // replaces an earlier one.
            SessionSazImporter.FiddlerSessionTimers sessionTimers = new SessionSazImporter.FiddlerSessionTimers();
            sessionTimers.setClientConnected(attributes.getValue("ClientConnected"));
            sessionTimers.setClientBeginRequest(attributes.getValue("ClientBeginRequest"));
            sessionTimers.setClientDoneRequest(attributes.getValue("ClientDoneRequest"));
            // A missing duration attribute becomes 0. A non-numeric one throws
            // NumberFormatException out of the parse.
            sessionTimers.setGatewayTime(parseLongOrZero(attributes.getValue("GatewayTime")));
            sessionTimers.setDnsTime(parseLongOrZero(attributes.getValue("DNSTime")));
            sessionTimers.setTcpConnectTime(parseLongOrZero(attributes.getValue("TCPConnectTime")));
            sessionTimers.setHttpsHandshakeTime(parseLongOrZero(attributes.getValue("HTTPSHandshakeTime")));
            sessionTimers.setServerConnected(attributes.getValue("ServerConnected"));
            sessionTimers.setFiddlerBeginRequest(attributes.getValue("FiddlerBeginRequest"));
            sessionTimers.setServerGotRequest(attributes.getValue("ServerGotRequest"));
            sessionTimers.setServerBeginResponse(attributes.getValue("ServerBeginResponse"));
            sessionTimers.setServerDoneResponse(attributes.getValue("ServerDoneResponse"));
            sessionTimers.setClientBeginResponse(attributes.getValue("ClientBeginResponse"));
            sessionTimers.setClientDoneResponse(attributes.getValue("ClientDoneResponse"));
            session.setSessionTimers(sessionTimers);
        } else if (qName.equals("SessionFlag")) {
            session.setFlag(attributes.getValue("N"), attributes.getValue("V"));
        } else if (qName.equals("PipeInfo")) {
            session.setPipeReused(attributes.getValue("Reused"));
        }
    }

    private long parseLongOrZero(String s) {
        // For example, "15" gives 15 and null gives 0, while "" is not null and throws
        // NumberFormatException.
        return (s == null) ? 0 : Long.parseLong(s);
    }
}

/*
 * Maps files to sessions by extension: each CompositeFileFilter built in the constructor stands
 * for one format, and the load and save methods test them in a fixed order to pick an importer or
 * exporter. loadSessions gives most formats a session of their own, but it gathers AMF dumps, JSON
 * dumps and unrecognised files into one shared collated session, each file becoming one raw-byte
 * transaction. loadSession instead merges every chosen file into one new session. Registered
 * SessionListeners hear of each result through a copied list, so a listener may add or remove
 * listeners while it is being called.
 */
package com.renleto;

import com.xk72.charles.export.CsvExporter;
import com.xk72.charles.export.HarExporter;
import com.xk72.charles.export.HarImporter;
import com.xk72.charles.export.SessionExporter;
import com.xk72.charles.export.SessionFileExporter;
import com.xk72.charles.export.SessionFileImporter;
import com.xk72.charles.export.SessionJsonExporter;
import com.xk72.charles.export.SessionJsonImporter;
import com.xk72.charles.export.SessionSazImporter;
import com.xk72.charles.export.SessionTraceImporter;
import com.xk72.charles.export.TraceExporter;
import com.xk72.charles.export.XmlSessionExporter;
import com.xk72.charles.export.XmlSessionImporter;
import com.xk72.charles.export.pcap.PcapSessionImporter;
import com.xk72.charles.lib.CompositeFileFilter;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.ProxyEventStatus;
import com.xk72.proxy.http.HttpFields;
import com.xk72.util.StreamUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class BaseFileManager implements SessionStore {
  /**
   * Created on the first addListener call, so null means no listener has ever been added; reads
   * and writes happen under this object's monitor.
   */
  private List<SessionListener> sessionListeners;

  /**
   * Protected so subclasses can offer the same filters in their file choosers; the load and save
   * methods test them in their own fixed orders.
   */
  protected final CompositeFileFilter sessionFilter;
  protected final CompositeFileFilter legacySessionFilter;
  protected final CompositeFileFilter amfFilter;
  protected final CompositeFileFilter jsonDumpFilter;
  protected final CompositeFileFilter traceFilter;
  protected final CompositeFileFilter xmlSessionFilter;
  protected final CompositeFileFilter harFilter;
  protected final CompositeFileFilter sazFilter;
  protected final CompositeFileFilter pcapFilter;
  protected final CompositeFileFilter csvFilter;
  protected final CompositeFileFilter jsonSessionFilter;

  public BaseFileManager() {
    sessionFilter = new CompositeFileFilter();
    sessionFilter.addExtension("chls");
    sessionFilter.setDescription("Charles Session File");

    legacySessionFilter = new CompositeFileFilter();
    legacySessionFilter.addExtension("ser");
    legacySessionFilter.setDescription("Legacy Charles Session File");

    amfFilter = new CompositeFileFilter();
    amfFilter.addExtension("amf");
    amfFilter.addExtension("amf0");
    amfFilter.addExtension("amf3");
    amfFilter.setDescription("AMF Dumps");

    jsonDumpFilter = new CompositeFileFilter();
    jsonDumpFilter.addExtension("json");
    jsonDumpFilter.setDescription("JSON Dumps");

    traceFilter = new CompositeFileFilter();
    traceFilter.addExtension("trace");
    traceFilter.setDescription("HTTP Trace Files");

    xmlSessionFilter = new CompositeFileFilter();
    xmlSessionFilter.addExtension("chlsx");
    // Plain .xml files count as XML sessions too, so any .xml file goes to XmlSessionImporter
    // rather than being imported as raw bytes.
    xmlSessionFilter.addExtension("xml");
    xmlSessionFilter.setDescription("XML Session File");

    jsonSessionFilter = new CompositeFileFilter();
    jsonSessionFilter.addExtension("chlsj");
    jsonSessionFilter.setDescription("JSON Session File");

    harFilter = new CompositeFileFilter();
    harFilter.addExtension("har");
    harFilter.setDescription("HTTP Archive");

    sazFilter = new CompositeFileFilter();
    sazFilter.addExtension("saz");
    sazFilter.setDescription("Fiddler session");

    pcapFilter = new CompositeFileFilter();
    pcapFilter.addExtension("pcap");
    pcapFilter.setDescription("Libpcap Files");

    // Only saveSession consults csvFilter; a .csv file passed to the load methods falls through to
    // the generic branch and becomes a raw-byte transaction.
    csvFilter = new CompositeFileFilter("csv", "Comma Separated File");
  }

  @Override
  public synchronized void addListener(SessionListener sl) {
    // Lazy creation keeps an object with no listeners from holding an empty list.
    if (sessionListeners == null) {
      sessionListeners = new ArrayList<>();
    }
    sessionListeners.add(sl);
  }

  @Override
  public synchronized void removeListener(SessionListener sl) {
    if (sessionListeners != null) {
      sessionListeners.remove(sl);
    }
  }

  private void notifySessionAdded(Session session) {
    // The list is copied under the lock and the callbacks run outside it, so a listener that calls
    // addListener or removeListener during the loop cannot disturb the iteration, and no lock is
    // held while listener code runs.
    List<SessionListener> sessionListenersCopy = null;
    synchronized (this) {
      if (sessionListeners != null) {
        sessionListenersCopy = new ArrayList<>(sessionListeners);
      }
    }
    if (sessionListenersCopy != null) {
      for (SessionListener l : sessionListenersCopy) {
        l.sessionAdded(session);
      }
    }
  }

  /**
   * Same snapshot pattern as notifySessionAdded, but fires fileLoaded with the source file, which
   * lets listeners tie the session to the file it came from.
   */
  private void notifyFileListeners(Session session, File sourceFile) {
    List<SessionListener> sessionListenersCopy = null;
    synchronized (this) {
      if (sessionListeners != null) {
        sessionListenersCopy = new ArrayList<>(sessionListeners);
      }
    }
    if (sessionListenersCopy != null) {
      for (SessionListener l : sessionListenersCopy) {
        l.fileLoaded(session, sourceFile);
      }
    }
  }

  /**
   * Same snapshot pattern, firing sessionLoaded; only getCurrentSession uses it.
   */
  private void notifyLoaded(Session session) {
    List<SessionListener> sessionListenersCopy = null;
    synchronized (this) {
      if (sessionListeners != null) {
        sessionListenersCopy = new ArrayList<>(sessionListeners);
      }
    }
    if (sessionListenersCopy != null) {
      for (SessionListener l : sessionListenersCopy) {
        l.sessionLoaded(session);
      }
    }
  }

  /**
   * Returns its argument so the notification can wrap an import expression inside result.add.
   */
  private Session notifyListenersAfterLoad(Session session) {
    notifySessionAdded(session);
    return session;
  }

  /**
   * Used for the formats read from a saved session file (chls, ser, chlsx/xml, chlsj, har, saz),
   * which are announced with fileLoaded instead of sessionAdded.
   */
  private Session notifyFileLoaded(Session session, File sourceFile) {
    notifyFileListeners(session, sourceFile);
    return session;
  }

  /**
   * Returns a new empty Session, after notifying the listeners of it.
   *
   * @return Session
   */
  @Override
  public Session getCurrentSession() {
    // Nothing is stored: each call builds a fresh session and fires sessionLoaded again, so two
    // calls give two unrelated sessions.
    Session sess = new Session();
    notifyLoaded(sess);
    return sess;
  }

  /**
   * Example: [a.har, b.amf, c.txt, d.json] gives two sessions, the HAR session, announced with
   * fileLoaded as soon as it is read, then one collated session holding three transactions for b,
   * c and d, announced with sessionAdded and added last. Trace and pcap files get sessions of
   * their own but are announced with sessionAdded, not fileLoaded. An exception from any import
   * stops the loop; sessions already announced stay announced.
   */
  protected Collection<Session> loadSessions(File[] chosenFiles) throws IOException {
    Collection<Session> result = new ArrayList<>();
    Session collatedSession = null;
    for (File f : chosenFiles) {
      if (amfFilter.accept(f)) {
        collatedSession = importAmf(f, collatedSession);
      } else if (traceFilter.accept(f)) {
        // Passing null asks the importer to create a new session rather than add to an existing
        // one.
        result.add(notifyListenersAfterLoad(importTrace(f, null)));
      } else if (jsonDumpFilter.accept(f)) {
        collatedSession = importJsonDump(f, collatedSession);
      } else if (xmlSessionFilter.accept(f)) {
        result.add(notifyFileLoaded(importXmlSession(f, null), f));
      } else if (jsonSessionFilter.accept(f)) {
        result.add(notifyFileLoaded(importJsonSession(f, null), f));
      } else if (harFilter.accept(f)) {
        result.add(notifyFileLoaded(importHar(f, null), f));
      } else if (sazFilter.accept(f)) {
        result.add(notifyFileLoaded(importSaz(f, null), f));
      } else if (sessionFilter.accept(f) || legacySessionFilter.accept(f)) {
        result.add(notifyFileLoaded(importFile(f), f));
      } else if (pcapFilter.accept(f)) {
        result.add(notifyListenersAfterLoad(importPcap(f, null)));
      } else {
        collatedSession = importGeneric(f, collatedSession);
      }
    }
    // The collated session exists only if at least one AMF, JSON dump or unrecognised file was
    // seen.
    if (collatedSession != null) {
      notifyListenersAfterLoad(collatedSession);
      result.add(collatedSession);
    }
    return result;
  }

  @Override
  public Collection<Session> loadSessions(List<File> files) throws IOException {
    return loadSessions(files.toArray(new File[files.size()]));
  }

  /**
   * Every importer is handed the same session, so each file's content is added to it; the only
   * notification is one sessionAdded after all files are read, and fileLoaded is never fired. An
   * empty array still yields an empty, announced session.
   */
  protected Session loadSession(File[] chosenFiles) throws IOException {
    Session session = new Session();
    for (File f : chosenFiles) {
      if (amfFilter.accept(f)) {
        importAmf(f, session);
      } else if (traceFilter.accept(f)) {
        importTrace(f, session);
      } else if (jsonDumpFilter.accept(f)) {
        importJsonDump(f, session);
      } else if (xmlSessionFilter.accept(f)) {
        importXmlSession(f, session);
      } else if (jsonSessionFilter.accept(f)) {
        importJsonSession(f, session);
      } else if (harFilter.accept(f)) {
        importHar(f, session);
      } else if (sazFilter.accept(f)) {
        importSaz(f, session);
      } else if (sessionFilter.accept(f) || legacySessionFilter.accept(f)) {
        // The saved-session importer is always given null, so the file is read into a session of
        // its own and then merged with addSession.
        session.addSession(importFile(f));
      } else if (pcapFilter.accept(f)) {
        importPcap(f, session);
      } else {
        importGeneric(f, session);
      }
    }
    notifyListenersAfterLoad(session);
    return session;
  }

  @Override
  public Session loadSession(File file) throws IOException {
    // With a single file every branch of loadSessions adds exactly one entry, whether that file's
    // own session or the collated one, so the first element is the session for this file,
    // announced the same way loadSessions would announce it.
    Collection<Session> sessions = loadSessions(new File[] { file });
    if (!sessions.isEmpty()) {
      return sessions.iterator().next();
    } else {
      return null;
    }
  }

  @Override
  public boolean saveSession(Session session, File file) throws IOException {
    SessionExporter exporter;

    // Only .chls, .csv, .trace, .chlsx/.xml, .chlsj and .har can be written; for legacy .ser, AMF,
    // JSON dumps, saz, pcap or any other extension the method returns false without writing
    // anything.
    if (sessionFilter.accept(file)) {
      exporter = new SessionFileExporter();
    } else if (csvFilter.accept(file)) {
      exporter = new CsvExporter();
    } else if (traceFilter.accept(file)) {
      exporter = new TraceExporter();
    } else if (xmlSessionFilter.accept(file)) {
      exporter = new XmlSessionExporter();
    } else if (jsonSessionFilter.accept(file)) {
      exporter = new SessionJsonExporter();
    } else if (harFilter.accept(file)) {
      exporter = new HarExporter();
    } else {
      return false;
    }

    // Exceptions from the exporter propagate to the caller.
    exporter.exportToFile(session, file);
    return true;
  }

  private Session importFile(File f) throws IOException {
    SessionFileImporter imp = new SessionFileImporter();
    // null makes the importer build and return a session of its own.
    return imp.importSession(f, null);
  }

  /**
   * Creates the session when none is given and returns it, so loadSessions can thread one collated
   * session through consecutive calls: the first AMF file with null creates it and later raw files
   * add to it.
   */
  private Session importAmf(File amfFile, Session session) throws IOException {
    if (session == null) {
      session = new Session();
    }
    // The content type is set as the response Content-Type header of the synthetic transaction.
    addFileTransaction(amfFile, "application/x-amf", session);
    return session;
  }

  private Session importJsonDump(File jsonFile, Session session) throws IOException {
    if (session == null) {
      session = new Session();
    }
    addFileTransaction(jsonFile, "text/json", session);
    return session;
  }

  private Session importGeneric(File file, Session session) throws IOException {
    if (session == null) {
      session = new Session();
    }
    addFileTransaction(file, null, session);
    return session;
  }

  /**
   * Turns one file into one completed response: host "Imported", path "/" plus the file name, all
   * five timestamps set to the file's last-modified time and the whole file as the body. Example:
   * /tmp/dump.amf becomes a transaction for path /dump.amf with Content-Type application/x-amf.
   * When contentType is null the response header has no fields.
   */
  private void addFileTransaction(File f, String contentType, Session session) throws IOException {
    // Reading comes first, so a missing or unreadable file throws before any transaction is built
    // or added.
    byte[] bytes = readFileBytes(f);

    Transaction t = new Transaction();
    t.setHost("Imported");
    // Only the name is used, so same-named files from different directories get the same path.
    t.setPath("/" + f.getName());
    t.setStatus(ProxyEventStatus.COMPLETE);
    t.setStartTime(new Date(f.lastModified()));
    t.setRequestBeginTime(new Date(f.lastModified()));
    t.setRequestCompleteTime(new Date(f.lastModified()));
    t.setResponseBeginTime(new Date(f.lastModified()));
    t.setEndTime(new Date(f.lastModified()));

    HttpFields fields = new HttpFields();
    if (contentType != null) {
      fields.addField("Content-Type", contentType);
    }
    t.setResponseHeader(fields);
    t.setResponseBody(bytes);
    session.addTransaction(t);
  }

  /**
   * Reads a file as an array of bytes.
   *
   * @param file to be read
   * @return byte array of contents
   * @throws IOException if some problem occurs
   */
  private byte[] readFileBytes(File file) throws IOException {
    // read the whole file into memory
    ByteArrayOutputStream bout = new ByteArrayOutputStream((int) file.length());
    // try-with-resources closes the input stream even when the copy fails; the output buffer grows
    // if the file is larger than its length suggested.
    try (FileInputStream fin = new FileInputStream(file)) {
      StreamUtils.copy(fin, bout);
    }
    return bout.toByteArray();
  }

  /**
   * A new importer is made per call; given a session it adds into it, given null it creates a new
   * one, which is how loadSession and loadSessions share these helpers.
   */
  private Session importTrace(File traceFile, Session session) throws IOException {
    SessionTraceImporter imp = new SessionTraceImporter();
    return imp.importSession(traceFile, session);
  }

  private Session importXmlSession(File xmlFile, Session session) throws IOException {
    XmlSessionImporter imp = new XmlSessionImporter();
    return imp.importSession(xmlFile, session);
  }

  /**
   * Unlike the other import helpers this one declares no IOException.
   */
  private Session importJsonSession(File jsonFile, Session session) {
    SessionJsonImporter sji = new SessionJsonImporter();
    return sji.importSession(jsonFile, session);
  }

  private Session importHar(File harFile, Session session) throws IOException {
    return new HarImporter().importSession(harFile, session);
  }

  private Session importSaz(File sazFile, Session session) throws IOException {
    SessionSazImporter imp = new SessionSazImporter();
    return imp.importSession(sazFile, session);
  }

  private Session importPcap(File f, Session session) throws IOException {
    PcapSessionImporter imp = new PcapSessionImporter();
    return imp.importSession(f, session);
  }
}

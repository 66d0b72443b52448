/*
 * Incremental parser that reads a byte stream as five-byte record headers (type, major, minor,
 * big-endian two-byte length), each followed by a body, and reports every complete record to the
 * sink. Bytes may arrive singly or in arrays, and the state machine carries over between calls.
 * Unencrypted type-22 bodies are buffered and handed over whole, and the first two bytes of alert
 * bodies are kept. After one invalid header the parser stays in NO_OP and counts all later bytes
 * as application bytes.
 */
package com.xk72.proxy.ssl;

import java.io.ByteArrayOutputStream;

/**
 * Parser for SSL records.
 */
public class SSLRecordParser {
  
  private static final int RECORD_HANDSHAKE = 20;
  private static final int RECORD_ALERT = 21;
  private static final int RECORD_HANDSHAKE_2 = 22;
  private static final int RECORD_APPLICATION = 23;
  
  private final HandshakeParserListener sink;

  private State state = State.READ_RECORD_TYPE;
  /**
   * Set once a type-20 record is dispatched and never cleared. From then on, type-22 and alert
   * records report onExtensionType instead of their content.
   */
  private boolean encrypted = false;
  /**
   * Becomes null at the same moment encrypted becomes true; every write to it is guarded by
   * !encrypted.
   */
  private ByteArrayOutputStream handshakeBuffer = new ByteArrayOutputStream();
  
  private long handshakeBytes = 0;
  private long applicationBytes = 0;
  private long otherBytes = 0;

  private int recordType = -1;
  private int versionMajor = -1;
  private int versionMinor = -1;
  private int recordLength = -1;
  /**
   * Body bytes consumed in the current record; reaching recordLength marks the end of the body.
   */
  private int bytesRead = -1;
  
  private byte alertLevel = -1;
  private byte alertDescription = -1;

  public SSLRecordParser(final HandshakeParserListener sink) {
    this.sink = sink;
  }

  public void update(final int value) {
    if (state == State.NO_OP) {
      // NO_OP is terminal: each byte is counted and nothing is parsed.
      applicationBytes++;
    } else if (state == State.SKIP_RECORD) {
      if (recordType == RECORD_HANDSHAKE_2) {
        if (!encrypted) {
          handshakeBuffer.write(value);
        }
      } else if (recordType == RECORD_ALERT) {
        // Handle alerts
        if (bytesRead == 0) {
          alertLevel = (byte) value;
        } else if (bytesRead == 1) {
          alertDescription = (byte) value;
        }
      }
      
      bytesRead++;
      
      // Dispatches before resetting the state so dispatchRecord still sees this record's type,
      // length and alert bytes.
      if (bytesRead == recordLength) {
        dispatchRecord();
        state = State.READ_RECORD_TYPE;
      }
    } else {
      processRecordByte((byte) value);
    }
  }
  
  public void update(final byte[] bytes, final int offset, final int length) {
    int pos = offset;
    
    while (pos < offset+length) {
      if (state == State.NO_OP) {
        applicationBytes += (offset+length) - pos;
        return;
      }
      
      // Consumes up to the end of the body or of the input, whichever is nearer. For example, 100
      // input bytes with 30 body bytes left takes 30 and leaves 70 for the next header.
      if (state == State.SKIP_RECORD) {
        // optimize the skipping
        int chunk = Math.min((offset+length) - pos, recordLength - bytesRead);
        
        if (recordType == RECORD_HANDSHAKE_2) {
          if (!encrypted) {
            handshakeBuffer.write(bytes, pos, chunk);
          }
        } else if (recordType == RECORD_ALERT) {
          // Handle alerts
          if (chunk > 0 && bytesRead == 0) {
            // Takes the first two alert bytes one at a time so the remaining chunk and bytesRead
            // stay aligned.
            alertLevel = bytes[pos++];
            bytesRead++;
            chunk--;
          }
          if (chunk > 0 && bytesRead == 1) {
            alertDescription = bytes[pos++];
            bytesRead++;
            chunk--;
          }
        }
        
        pos += chunk;
        bytesRead += chunk;

        if (bytesRead == recordLength) {
          dispatchRecord();
          state = State.READ_RECORD_TYPE;
        }
      } else {
        // single byte read
        processRecordByte(bytes[pos++]);
      }
    }
  }
  
  /**
   * Process a single byte of a record header (state != SKIP_RECORD)
   */
  private void processRecordByte(final byte value) {
    // Throws IllegalStateException in NO_OP or SKIP_RECORD; the update methods handle those states
    // themselves.
    switch (state) {
      case NO_OP:
        throw new IllegalStateException();
      case READ_RECORD_TYPE: {
        recordType = value & 0xFF;
        state = State.READ_RECORD_VERISON_MAJOR;
        break;
      }
      case READ_RECORD_VERISON_MAJOR: {
        versionMajor = value & 0xFF;
        state = State.READ_RECORD_VERISON_MINOR;
        break;
      }
      case READ_RECORD_VERISON_MINOR: {
        versionMinor = value & 0xFF;
        state = State.READ_RECORD_LENGTH_HI;
        break;
      }
      case READ_RECORD_LENGTH_HI: {
        // The length is big-endian, so bytes 0x01 0x00 give 256.
        recordLength = (value & 0xFF) << 8;
        state = State.READ_RECORD_LENGTH_LOW;
        break;
      }
      case READ_RECORD_LENGTH_LOW: {
        recordLength |= value & 0xFF;
        // An invalid header ends parsing: its five bytes are counted as application bytes and the
        // sink is told to reset.
        if (!isValidRecordHeader()) {
          applicationBytes += 5;
          state = State.NO_OP;
          sink.onReset();
        } else if (recordLength == 0) {
          // A zero-length record has no body, so it is dispatched here. In SKIP_RECORD, the
          // single-byte update would take the next header byte as body.
          dispatchRecord();
          state = State.READ_RECORD_TYPE;
        } else {
          bytesRead = 0;
          state = State.SKIP_RECORD;
        }
        break;
      }
      case SKIP_RECORD: {
        throw new IllegalStateException();
      }
    }
  }
  
  private boolean isValidRecordHeader() {
    // Accepts types 0 and 20 to 23, major 3, minor 0 to 3, and lengths up to 32768. The length is
    // never negative because it is built from two unsigned bytes.
    return (recordType == RECORD_APPLICATION || recordType == RECORD_HANDSHAKE_2
        || recordType == RECORD_ALERT || recordType == RECORD_HANDSHAKE
        || recordType == 0)
        && versionMajor == 3 && versionMinor >= 0 && versionMinor <= 3
        && recordLength >= 0 && recordLength <= 32768;
  }

  /**
   * Called once a whole record has been read; dispatches the record content to the sink.
   */
  private void dispatchRecord() {
    
    // Counters include the five header bytes, so a 512-byte body adds 517.
    int recordSize = recordLength+5;
        
    switch (recordType) {
    case RECORD_APPLICATION :
      
      applicationBytes += recordSize;
      
      sink.onHandshakeStart();
      
      break;
    case RECORD_HANDSHAKE :

      encrypted = true;
      handshakeBuffer = null;
      handshakeBytes += recordSize;
      sink.onRecordLength(handshakeBytes);
      sink.onHandshakeEnd();
      
      break;
    case RECORD_HANDSHAKE_2 :

      handshakeBytes += recordSize;
      sink.onRecordLength(handshakeBytes);
      
      if (encrypted) {
        sink.onExtensionType(recordType);
      } else {
        // Hands over every buffered body byte of this record, then empties the buffer for the next
        // one.
        sink.onBytes(handshakeBuffer.toByteArray());
        handshakeBuffer.reset();
      }
      
      break;
    case RECORD_ALERT :
      
      handshakeBytes += recordSize;
      sink.onRecordLength(handshakeBytes);
      
      if (encrypted) {
        sink.onExtensionType(recordType);
      } else {
        sink.onAlert(alertLevel, alertDescription);
      }
      
      break;
    default :
      // Only type 0 arrives here, since validation admits no other type without a case.
      otherBytes += recordSize;
      sink.onHandshakeType(recordType);
    }
  }
  
  /**
   * @return Length of handshake bytes seen in stream (including record header bytes and encrypted handshake bytes)
   */
  public long getHandshakeBytes() {
    return handshakeBytes;
  }
  
  /**
   * @return Length of application bytes seen in stream (important - not necessarily decrypted, thus not necessarily application bytes!)
   */
  public long getApplicationBytes() {
    return applicationBytes;
  }
  
  /**
   * @return Length of records of unrecognised types, including their header bytes
   */
  public long getOtherBytes() {
    return otherBytes;
  }

  /**
   * @return Length of the handshake records and of the records of unrecognised types
   */
  public long getNonApplicationBytes() {
    return handshakeBytes + otherBytes;
  }

  private enum State {
    READ_RECORD_TYPE, READ_RECORD_VERISON_MAJOR, READ_RECORD_VERISON_MINOR, READ_RECORD_LENGTH_HI, READ_RECORD_LENGTH_LOW, SKIP_RECORD, NO_OP
  }
}

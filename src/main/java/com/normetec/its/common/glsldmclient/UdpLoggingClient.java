/*
 * Receives log datagrams on local UDP port 5459 from one host, decodes them and hands them to
 * registered listeners on its own thread. The constructor starts the thread at once. run resolves
 * the host, then loops on receive with a 2-second timeout, so a close call, which sets the
 * cancelled flag and interrupts, is noticed within one timeout. Each datagram is an 8-byte
 * timestamp, one type byte and text: RAW_TEXT text goes whole to onLogReceived, and other types go
 * to onEnumReceived with the text split on semicolons. The listener set is shared with callers of
 * addListener and removeListener, and every access locks on it.
 */
package com.normetec.its.common.glsldmclient;

import com.normetec.its.common.logs.ILogger;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UdpLoggingClient extends Thread {
  
  /**
   * Wire codes for the type byte. fromValue maps a code back by a linear scan and throws
   * RuntimeException for any code not listed, which run treats as an invalid packet.
   */
  public enum UdpLogType {
    RAW_TEXT(0),                            // le message est du texte brut
    SOFTWARE_LAUNCHE(1),                    // le logiciel a demarre
    NO_INTERNET_OPTION_ENABLED(2),
    CONFIGURATION_DOWNLOAD_FAILED(3),
    WRONG_TIME(4),
    CONFIGURATION_LOADED(5),
    CONFIGURATION_LOADED_FROM_CACHE(6),
    CONFIGURATION_CACHE_MISS(7),
    PKI_DISABLED(8),
    NO_TECHNICAL_KEY_FOUND(9),
    ERROR_UPDATING_TSL_OR_CRL(10),
    ERROR_REQUESTING_LTCA(11),
    ERROR_REQUESTING_PCA(12),
    LTCA_DOWNLOADED(13),
    PCA_DOWNLOADED(14);

    private final int value;
    private UdpLogType(int value) {
      this.value = value;
    }

    public static UdpLogType fromValue(int value) {
      for (UdpLogType v : values()) {
        if (v.value == value) {
          return v;
        }
      }
      throw new RuntimeException("Unknown UdpLogType value : " + value);
    }

    public int getValue() {
      return value;
    }
  }
  
  public interface UdpLoggingListener {
    public void onEnumReceived(long timestamp, UdpLogType logType, List<String> arguments);
    public void onLogReceived(long timestamp, String message);
  }
  
  /**
   * Volatile so that the flag set by close on another thread is seen by the receive loop.
   */
  private volatile boolean cancelled = false;
  private String host;
  private DatagramSocket socket;
  private InetAddress remoteAddress;
  private Set<UdpLoggingListener> listeners = new HashSet<>();
  private ILogger logger;
  
  public UdpLoggingClient(String host, ILogger logger) {
    this.host = host;
    this.logger = logger;
    // Starting here means reception begins before the caller can add listeners, so datagrams that
    // arrive first reach nobody.
    start();
  }
  
  public void close() {
    cancelled = true;
    interrupt();
  }
  
  @Override
  public void run() {
    try {
      // Resolved only once; an unknown host ends the thread through the UnknownHostException catch
      // at the bottom.
      remoteAddress = InetAddress.getByName(host);
      while(!cancelled) {
        try {
          // Creation de la socket
          if (socket == null) {
            // Created lazily so that after any failure the socket is rebuilt on the next pass; the
            // timeout makes receive return every 2 s so the loop can check cancelled again.
            socket = new DatagramSocket(5459);
            socket.setSoTimeout(2000);
          }
          
          // Reception du message
          final byte[] incomingData = new byte[2048];
          final DatagramPacket incomingPacket = new DatagramPacket(incomingData, incomingData.length);
          // Datagrams longer than the 2048-byte buffer are cut to its size.
          socket.receive(incomingPacket);
          
          // Verification de l'origine du message
          if (!incomingPacket.getAddress().equals(remoteAddress)) {
            continue;
          }
          
          // Verification du message
          if (incomingPacket.getLength() < 9) {
            logger.log(UdpLoggingClient.class.getSimpleName() + " : Received invalid log message");
            continue;
          }
          
          // Lecture du timestamp
          final ByteBuffer bbTs = ByteBuffer.allocate(Long.BYTES);
          bbTs.put(incomingPacket.getData(), 0, Long.BYTES);
          bbTs.flip();
          // ByteBuffer defaults to big-endian, so the first byte on the wire is the most
          // significant byte of the timestamp.
          long timestamp = bbTs.getLong();
          
          // Lecture du type de log
          UdpLogType logType;
          try {
            // The byte is signed, so type codes above 127 arrive as negative ints and are rejected
            // by fromValue.
            logType = UdpLogType.fromValue(incomingPacket.getData()[Long.BYTES]);
          } catch(RuntimeException e) {
            logger.log(UdpLoggingClient.class.getSimpleName() + " : Received invalid log type");
            continue;
          }
          
          // Lecture des arguments
          String logArgs = new String(incomingPacket.getData(), Long.BYTES + 1, incomingPacket.getLength() - Long.BYTES - 1);
          
          // RAW_TEXT
          if (logType == UdpLogType.RAW_TEXT) {
            // Verification du message
            if (logArgs.isEmpty()) {
              logger.log(UdpLoggingClient.class.getSimpleName() + " : Received invalid RAW_TEXT message (no message)");
              continue;
            }
            // Informe les listeners
            synchronized(listeners) {
              for (UdpLoggingListener listener : listeners) {
                listener.onLogReceived(timestamp, logArgs);
              }
            }
            continue;
          }
          
          // Decompose les arguments
          List<String> arguments = null;
          if (!logArgs.isEmpty()) {
            arguments = Arrays.asList(logArgs.split(";"));
          }
          
          // Informe les listeners
          synchronized(listeners) {
            for (UdpLoggingListener listener : listeners) {
              listener.onEnumReceived(timestamp, logType, arguments);
            }
          }
        } catch(SocketTimeoutException e) {
          // Pas de message recu, on recommence
        } catch(Exception e) {
          // Any other failure, including a bind error on port 5459, closes and drops the socket
          // and waits 1 s before retrying.
          logger.error(UdpLoggingClient.class.getSimpleName() + " : Socket failed", e);
          try {
            socket.close();
          } catch(Exception e1) {
            // Ignore the error
          }
          socket = null;
          // An interrupt from close during this wait leaves through the InterruptedException catch
          // and skips the closing log line.
          Thread.sleep(1000);
        }
      }
      
      // Ferme la socket
      logger.log(UdpLoggingClient.class.getSimpleName() + " : closing socket");
      try {
        // The catch also absorbs the case where the socket is null after a failed pass.
        socket.close();
      } catch(Exception e) {
        // Ignore the error
      }
    } catch(InterruptedException e) {
      logger.log(UdpLoggingClient.class.getSimpleName() + " : terminated");
    } catch(UnknownHostException e) {
      logger.error(UdpLoggingClient.class.getSimpleName() + " : cannot start, invalid host", e);
    }
  }
  
  public void addListener(UdpLoggingListener listener) {
    synchronized(listeners) {
      listeners.add(listener);  
    }
  }
  
  public void removeListener(UdpLoggingListener listener) {
    synchronized(listeners) {
      listeners.remove(listener);  
    }
  }
  
}

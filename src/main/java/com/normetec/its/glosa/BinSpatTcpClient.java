/*
 * Keeps a TCP connection to a signal-phase server on a fixed port and sends the topo id as a text
 * line. It then reads binary frames and writes each signal group's state and change time into the
 * matching lanes of that topo. The run loop owns the socket and stream: it connects when none is
 * open and decodes one frame per pass. On any failure it closes both, waits one second and
 * reconnects on the next pass. cancel ends the loop, and oneShot limits it to a single pass.
 */
package com.normetec.its.glosa;

import com.normetec.its.common.ldm.LdmLane;
import com.normetec.its.common.ldm.LdmTopo;
import com.normetec.its.common.ldm.SignalPhase;
import com.normetec.its.common.logs.ILogger;
import com.normetec.its.common.time.ITimeProvider;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public class BinSpatTcpClient extends Thread {

    private static final int WEB_GLOSA_PORT = 1240;

    /**
     * Wire codes of the per-group state byte, 0 to 9; updateTopos maps each to a lane signal
     * colour and any other value to UNKNOW.
     */
    public static final int MovementPhaseState_unavailable = 0;
    public static final int MovementPhaseState_dark = 1;
    public static final int MovementPhaseState_stop_Then_Proceed = 2;
    public static final int MovementPhaseState_stop_And_Remain = 3;
    public static final int MovementPhaseState_pre_Movement = 4;
    public static final int MovementPhaseState_permissive_Movement_Allowed = 5;
    public static final int MovementPhaseState_protected_Movement_Allowed = 6;
    public static final int MovementPhaseState_permissive_clearance = 7;
    public static final int MovementPhaseState_protected_clearance = 8;
    public static final int MovementPhaseState_caution_Conflicting_Traffic = 9;

    /**
     * Volatile because cancel is called from another thread while run polls it.
     */
    private volatile boolean cancelled;

    private BufferedInputStream reader;

    private Socket socket;

    private boolean oneShot = false;

    /**
     * Read timeout in milliseconds, applied only when a connection is opened, so a change takes
     * effect after the next reconnect; a read that waits longer fails the pass and forces a
     * reconnect.
     */
    private int timeout = 4000;

    private ILogger logger;

    private ITimeProvider timeProvider;

    private LdmTopo topo;

    private String host;

    public BinSpatTcpClient(ILogger logger, ITimeProvider tp, LdmTopo topo, String host) {
        this.logger = logger;
        this.timeProvider = tp;
        this.topo = topo;
        this.host = host;
    }

    public BinSpatTcpClient(ILogger logger, ITimeProvider tp, LdmTopo topo, String host, boolean oneShot) {
        this(logger, tp, topo, host);
        this.oneShot = oneShot;
    }

    /**
     * Interrupting wakes the one-second back-off sleep so the loop sees the flag at once.
     */
    public void cancel() {
        this.cancelled = true;
        this.interrupt();
    }

    @Override
    public void run() {
        while (!cancelled) {
            try {
                if (socket == null || socket.isClosed()) {
                    InetAddress addr = InetAddress.getByName(host);
                    if (logger != null) {
                        logger.log("BinSpatTcpClient : connecting to " + host + ":" + WEB_GLOSA_PORT);
                    }
                    socket = new Socket();
                    socket.connect(new InetSocketAddress(addr, WEB_GLOSA_PORT), 5000);
                    if (logger != null) {
                        logger.log("BinSpatTcpClient : connected ! topo id=" + topo.getId());
                    }
                    socket.setSoTimeout(timeout);
                    // the topo id announces which intersection we want to receive
                    String intro = topo.getId() + "\n";
                    socket.getOutputStream().write(intro.getBytes());
                    reader = new BufferedInputStream(socket.getInputStream());
                }

                // Frame layout: 2-byte intersection id, 1-byte group count, then per group a
                // 1-byte signal id, 1-byte state and 2-byte time, so a frame with n groups is 3 +
                // 4n bytes. The intersection id is only logged; lanes are matched by signal id
                // alone.
                int intersectionId = readInt16();
                if (logger != null) {
                    logger.log("BinSpatTcpClient : receive intersectionId=" + intersectionId);
                }
                int signalGroupCount = readInt8();
                if (logger != null) {
                    logger.log("BinSpatTcpClient : intersection have  " + signalGroupCount + " signalGroup");
                }

                for (int i = 0; i < signalGroupCount; i++) {
                    int signalId = readInt8();
                    int etatFeu = readInt8();
                    // received in tenths of a second
                    double tempsAvantChangement = readInt16() / 10.0;
                    if (logger != null) {
                        logger.log("BinSpatTcpClient : state  " + etatFeu);
                    }

                    updateTopos(signalId, etatFeu, tempsAvantChangement);
                }

            } catch (Exception e) {
                // Close failures, including a socket still null after a failed lookup or connect,
                // are swallowed; clearing both fields makes the next pass reconnect.
                try {
                    socket.close();
                } catch (Exception e2) {
                }
                socket = null;
                reader = null;
                if (logger != null) {
                    logger.error("BinSpatTcpClient : error occured", e);
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {
                }
            }

            // In one-shot mode a single pass, whether it decoded a frame or failed, ends the
            // thread.
            if (oneShot) {
                break;
            }
        }

        // Final cleanup; either field may already be null after a failed pass, and any resulting
        // exception is ignored.
        try {
            reader.close();
        } catch (Exception e2) {
        }
        try {
            socket.close();
        } catch (Exception e2) {
        }
    }

    /**
     * Returns the next byte as 0 to 255; end of stream becomes an IOException.
     */
    private int readInt8() throws IOException {
        int i = reader.read();
        if (i < 0) {
            throw new IOException("unable to read from reader");
        }
        return i;
    }

    /**
     * Reads an unsigned big-endian 16-bit value: bytes 0x01 and 0x2C give 256 + 44 = 300, which
     * run turns into 30.0 s. End of stream on either byte raises IOException so run reconnects.
     */
    private int readInt16() throws IOException {
        int i = reader.read();
        if (i < 0) {
            throw new IOException("unable to read from reader");
        }
        int j = i << 8;

        i = reader.read();
        if (i < 0) {
            throw new IOException("unable to read from reader");
        }
        j += i;
        return j;
    }

    private void updateTopos(int signalId, int etatFeu, double tempsAvantChangement) {
        LdmLane.SIGNAL_STATE signalState;
        switch (etatFeu) {
            case MovementPhaseState_unavailable:
                signalState = LdmLane.SIGNAL_STATE.UNKNOW;
                break;
            case MovementPhaseState_dark:
            case MovementPhaseState_pre_Movement:
            case MovementPhaseState_caution_Conflicting_Traffic:
                signalState = LdmLane.SIGNAL_STATE.BLINKING_ORANGE;
                break;
            case MovementPhaseState_stop_Then_Proceed:
            case MovementPhaseState_stop_And_Remain:
                signalState = LdmLane.SIGNAL_STATE.RED;
                break;
            case MovementPhaseState_permissive_Movement_Allowed:
            case MovementPhaseState_protected_Movement_Allowed:
                signalState = LdmLane.SIGNAL_STATE.GREEN;
                break;
            case MovementPhaseState_permissive_clearance:
            case MovementPhaseState_protected_clearance:
                // Clearance states ignore the received time and use a fixed 60 s countdown.
                tempsAvantChangement = 60;
                signalState = LdmLane.SIGNAL_STATE.ORANGE;
                break;
            default:
                if (logger != null) {
                    logger.log("BinSpatTcpClient : received state not managed : " + etatFeu);
                }
                signalState = LdmLane.SIGNAL_STATE.UNKNOW;
                break;
        }

        // Every lane wired to this signal id gets a fresh phase; with now = 1,000,000 ms and 30.0
        // s remaining, timeOfChange is 1,030,000. spatDate records when the update was applied.
        for (LdmLane lane : topo.getLanes()) {
            if (lane.getSignalId() == signalId) {
                long currentTime = timeProvider.timeInMillis();
                SignalPhase signalPhase = new SignalPhase();
                signalPhase.setTimeOfChange((long) (currentTime + tempsAvantChangement * 1000.0));
                signalPhase.setSignal(signalState);
                lane.setCurrentPhase(signalPhase);
                lane.setSpatDate(currentTime);
            }
        }
    }

    /**
     * @return the timeout
     */
    public int getTimeout() {
        return timeout;
    }

    /**
     * @param timeout the timeout to set
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * Compares against the id of the single topo this client was built for.
     */
    public boolean isTopo(int intersectionId) {
        return (intersectionId == topo.getId());
    }

}

/*
 * Keeps a long-lived subscription to a GLS-LDM server on the thread that calls run. The loop
 * connects, sends a subscribe request, reads the first reply line as a full LDM snapshot and then
 * reads each further line as an update, handing each one to the Listener. Every reply line must
 * carry the subscribe request's ID. Any failure is mapped to an LdmError for the listener, closes
 * the socket, reports a null snapshot and retries after one second, until cancel sets the volatile
 * flag checked at the top of each loop pass.
 */
package com.normetec.its.common.glsldmclient;

import com.normetec.its.common.converter.Converter;
import com.normetec.its.common.ldm.Ldm;
import com.normetec.its.common.ldmprovider.ILdmProvider;
import com.normetec.its.common.logs.ILogger;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Error;
import com.thetransactioncompany.jsonrpc2.JSONRPC2ParseException;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Request;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Response;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import net.minidev.json.JSONObject;

/**
 * Classe qui permet de souscrire aux notifications du LDM<br>
 * - Connexion au LDM, envoi de la REQ de souscription, reception de la SNAPSHOT puis reception des CHG Si une erreur est générée, la connexion est fermée, on
 * tente de reconstruire la connexion au bout d'une seconde D'envoyer la requete de souscription d'attendre la premiere reponse bloquante : la snapshot
 * d'attendre les suivantes non bloquantes
 *
 */
public class LdmSubscriber implements Runnable
{

    /**
     * Null or closed means the next loop pass must reconnect and resubscribe; it is reset to null
     * after each failure.
     */
    private Socket socket;
    private BufferedReader reader;

    private String host;
    private int port;

    private ILogger logger;
    private Listener listener;

    /**
     * Built once, so its ID stays the same across reconnections and is the ID every reply must
     * echo.
     */
    private JSONRPC2Request request;

    /**
     * @param p_host
     * @param p_port
     * @param p_logger
     * @param p_listener
     */
    public LdmSubscriber(String p_host, int p_port, ILogger p_logger, Listener p_listener)
    {
        host = p_host;
        port = p_port;
        logger = p_logger;
        listener = p_listener;

        request = RequestBuilder.buildSubscribeRequest();
    }
    
    /**
     * Checks one reply line against the subscribe request: a different ID raises a
     * RuntimeException (reported as NO_RESPONSE), an error object is thrown as a JSONRPC2Error,
     * and a result that is not a JSON object raises a RuntimeException.
     */
    private JSONObject readResponse(String p_responseString) throws JSONRPC2ParseException, JSONRPC2Error
    {
        JSONRPC2Response response = JSONRPC2Response.parse(p_responseString);

        if (!response.getID().toString().equals(request.getID().toString()))
        {
            throw new RuntimeException("ReponseId and RequestId are different (req:" + request.getID() + ", res:"
                + response.getID() + ")");
        }

        if (response.getError() != null)
        {
            throw response.getError(); // TODO map error
        }

        if (!(response.getResult() instanceof JSONObject))
        {
            throw new RuntimeException("Response is not JSON");
        }

        return (JSONObject) response.getResult();
    }
    
    /**
     * Volatile so that a cancel call from another thread is seen by the loop; it is checked only
     * between passes, so a blocked connect or read delays the stop by up to its timeout plus the 1
     * s retry pause.
     */
    private volatile boolean cancelled;

    @Override
    public void run()
    {

        while (!cancelled)
        {
            JSONObject result;

            try
            {
                // Construction si nécessaire de la socket et de la ligne
                // d'envoi de reception

                if (socket == null || socket.isClosed())
                {
                    // Reconnexion
                    InetAddress address = InetAddress.getByName(host);

                    logger.log("Connecting to " + host + ":" + port);

                    // Connexion au GLS-LDM

                    socket = new Socket();
                    // Connect gives up after 3000 ms with a SocketTimeoutException, which is
                    // handled like any other failure below.
                    socket.connect(new InetSocketAddress(address, port), 3000);

                    logger.log("Connected !");

                    // Envoi de la requete

                    socket.setSoTimeout(2000); // 2 secondes de timeout pour
                    // la reception de la snapshot

                    String ldmSubscribeRequest = request.toJSONString() + "\n";
                    logger.log("Request : " + ldmSubscribeRequest);

                    // The request is written as one newline-terminated line because replies are
                    // read back line by line; getBytes uses the platform default charset.
                    socket.getOutputStream().write(ldmSubscribeRequest.getBytes());

                    // Construction d'un lecteur bufferisé qui permet de lire
                    // le flux ligne par ligne
                    reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));

                    // Attente de la reponse

                    String line = reader.readLine();

                    // The first line is the snapshot, read under the 2 s timeout set above; only
                    // after it is delivered does the loop go on to updates.
                    Ldm ldm = Converter.parseLdm(readResponse(line));
                    listener.onSnapshotReceived(ldm);
                }

                // Polling et parsing du JSON
                long before = System.currentTimeMillis();

                // Each later read gets 3 s; if the server stays silent longer, the read throws
                // SocketTimeoutException and the loop does a full reconnect.
                socket.setSoTimeout(3000);
                String line = reader.readLine();
                // Null means the server closed the stream; throwing here turns that into a
                // NO_RESPONSE reconnect, and the message gives how long the read waited.
                if (line == null)
                {
                    throw new RuntimeException(
                        "readline returned null after " + (System.currentTimeMillis() - before) + "ms");
                }

                result = readResponse(line);

                // Updates are passed on as raw JSON objects; unlike the snapshot, they are not
                // converted to Ldm here.
                listener.onUpdateReceived(result);

            }
            catch (Exception e)
            {
                ILdmProvider.LdmError err = null;
                
            	try
                {
                    // Rethrowing the caught exception inside a nested try sends it to the catch
                    // clause matching its type, which sets err.
                    throw e;
                }
                catch (UnknownHostException ex)
                {
                	err = ILdmProvider.LdmError.UNKNOWN_HOST;
                }
                catch (ConnectException ex)
                {
                	err = ILdmProvider.LdmError.NO_PROCESS_LISTENING;
                	
                	if(e.getMessage() != null)
                	{
                		if(e.getMessage().contains("ENETUNREACH") || e.getMessage().contains("EHOSTUNREACH") || e.getMessage().contains("unreachable"))
                		{
                			err = ILdmProvider.LdmError.HOST_UNREACHABLE;
                		}
                	}
                }
                catch (RuntimeException ex)
                {
                	err = ILdmProvider.LdmError.NO_RESPONSE;
                }
                catch (SocketTimeoutException ex)
                {
                	// A timeout counts as HOST_UNREACHABLE here, unlike GlsLdmClient, where it is
                	// NO_PROCESS_LISTENING.
                	err = ILdmProvider.LdmError.HOST_UNREACHABLE;
                }
                catch (IOException ex)
                {
                	err = ILdmProvider.LdmError.IO_ERROR;
                	
                	if(e.getMessage() != null)
                	{
                		if(e.getMessage().contains("unreachable"))
                		{
                			err = ILdmProvider.LdmError.HOST_UNREACHABLE;
                		}
                	}
                	
                }
                catch (JSONRPC2ParseException ex)
                {
                	err = ILdmProvider.LdmError.JSON_PARSE_ERROR;
                }
                catch (JSONRPC2Error ex)
                {
                	err = ILdmProvider.LdmError.JSONRPC_ERROR;
                }
                catch (Exception ex)
                {
                	err = ILdmProvider.LdmError.UNKNOWN_ERROR;
                }
            	
            	listener.onErrorChanged(err);
                
                logger.log(e.getMessage());
                // Insertion d'une tempo d'une seconde avant de retenter

                try
                {
                    // Close errors are ignored, including the NullPointerException raised when the
                    // failure happened before any socket was created, such as an unknown host on
                    // the first pass.
                    socket.close();
                }
                catch (Exception ex)
                {
                }

                socket = null;
                reader = null;

                if (logger != null)
                {
                    logger.error("Error : ", e);
                }

                // Each failure reports the error category first and then a null snapshot, so the
                // listener sees the lost state before the retry.
                listener.onSnapshotReceived(null);

                try
                {
                    // Fixed one-second pause between attempts; an interrupt only cuts the pause
                    // short and does not stop the loop.
                    Thread.sleep(1000);
                }
                catch (InterruptedException e1)
                {
                }
            }
        }

        // Canceled

        try
        {
            // After cancel, reader and socket are closed, and any failure is ignored, including
            // either of them being null.
            reader.close();
        }
        catch (Exception e)
        {
        }
        try
        {
            socket.close();
        }
        catch (Exception e)
        {
        }
    }

    public void cancel()
    {
        cancelled = true;
    }

    /**
     * Callbacks run on the thread executing run, in this order: a snapshot, then updates, and on
     * each failure onErrorChanged followed by onSnapshotReceived(null).
     */
    public interface Listener
    {
        void onSnapshotReceived(Ldm p_ldm);
        
        void onUpdateReceived(JSONObject p_update);
        
        void onErrorChanged(ILdmProvider.LdmError p_error);

    }

}

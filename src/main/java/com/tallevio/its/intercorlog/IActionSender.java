package com.tallevio.its.intercorlog;

import com.tallevio.its.intercorlog.action.CamAction;
import com.tallevio.its.intercorlog.action.DenmAction;
import com.tallevio.its.intercorlog.action.IviAction;
import com.tallevio.its.intercorlog.action.PoiAction;
import com.tallevio.its.intercorlog.action.TlmAction;

/**
 * Actions sender to the central server.<br>
 * Use sendAction() to process an action, and the server will be notified.
 */
public interface IActionSender {
	
	/**
	 * In TcpActionSender, each overload queues the action under its own method name and returns
	 * before it is sent.
	 */
	public void sendAction(TlmAction action);
	public void sendAction(DenmAction action);
	public void sendAction(IviAction action);
	public void sendAction(CamAction action);
	public void sendAction(PoiAction action);
	
	public void close();
}

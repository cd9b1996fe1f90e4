package com.obterel.KX.manager.messages;

import com.obterel.KX.manager.main.EC;
import com.obterel.KX.manager.messagequeue.KEConnectable;
import com.obterel.KX.manager.messagequeue.MessageExchange;
import com.obterel.KX.manager.messagequeue.MessagePacket;

import java.io.IOException;

/**
 * Command sent to a peer. _outputMatcher builds the request and _inputMatcher parses the peer's
 * reply. Only the protected constructor sets a peer; without one, nothing is ever sent.
 */
public class KEOutCommand extends KEBaseCommand {

	public interface CommandCallback{
		public int onResponseParsed(PacketParam response);
	}

	private KEConnectable _peer;

	protected KEOutCommand(PacketMatcher inputMatcher,
			PacketMatcher outputMatcher, KEConnectable peer) {
		super(inputMatcher, outputMatcher);
		this._peer = peer;
	}

	KEOutCommand() {
		super();
	}
	
	KEOutCommand(String inputFmt, PacketParam inParam, String outputFmt) {
		super(inputFmt, inParam, outputFmt);
	}

	KEOutCommand(String inputFmt, Class<?> paramClass, String outputFmt) {
		super(inputFmt, paramClass, outputFmt);
	}
	
	/**
	 * Without a peer, this returns silently and the callback never runs. Once a reply arrives, the
	 * callback always runs, receiving null if the reply cannot be parsed.
	 */
	public void asyncRequest(MessagePacket pkt, final CommandCallback callback) throws IOException {
		if(_peer == null){
			return;
		}
		_peer.asyncRequest(pkt, new MessageExchange(pkt) {
			
			@Override
			public int onReceivePacket(MessagePacket pkt) {
				PacketParam resp;
				try {
					if(KEOutCommand.this._inputMatcher == null) {
						throw new PacketFormatException("InputMatcher doesn't exist.");
					}
					resp = KEOutCommand.this._inputMatcher.parse(pkt);
				} catch (PacketFormatException e) {
					e.printStackTrace();
					resp = null;
				}
				return callback.onResponseParsed(resp);
			}
		});
	}
	
	/**
	 * Send request to device server who will respond with a category of
	 * information.
	 * 
	 * @param pkt
	 *            the request information
	 * @return the respond information from server
	 */
	public PacketParam request(MessagePacket pkt) {
		// Returns null for no peer, a send error, no reply or an unparsable reply, and callers
		// cannot tell these cases apart.
		if(_peer == null){
			return null;
		}
		MessagePacket resp = null;
		try {
			resp = _peer.request(pkt);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		if (resp == null) {// no response
			return null;
		}

		PacketParam param = null;
		try {
			if(_inputMatcher == null) {
				throw new PacketFormatException("InputMatcher doesn't exist.");
			}
			param = _inputMatcher.parse(resp);
		} catch (PacketFormatException e) {
			e.printStackTrace();
			return null;
		}
		return param;
	}

	/**
	 * Send request to device server who will just return a RC code as a
	 * response.
	 * 
	 * @param pkt
	 *            the request information
	 * @return the RC code in the respond from server
	 */
	public EC simpleRequest(MessagePacket pkt) {
		// Unlike request, each failure maps to its own code: DEVICE_NOT_FOUND, SEND_DATA_FAIL or
		// NO_RESPONSE. Otherwise the reply's RC is returned.
		if(_peer == null){
			return EC.DEVICE_NOT_FOUND;
		}
		MessagePacket resp = null;
		try {
			resp = _peer.request(pkt);
		} catch (IOException e) {
			e.printStackTrace();
			return EC.SEND_DATA_FAIL;
		}

		if (resp == null) {// no response
			return EC.NO_RESPONSE;
		}
		return resp.getRC();
	}

	/**
	 * Send a message without receiving a response.
	 * 
	 * @param pkt
	 *            the message to be sent
	 */
	public void sendOneWay(MessagePacket pkt) throws IOException {
		// Does nothing without a peer; IOException reaches the caller.
		if(_peer != null){
			_peer.sendOneway(pkt);
		}
	}
	public KEConnectable getPeer(){
		return _peer;
	}
}

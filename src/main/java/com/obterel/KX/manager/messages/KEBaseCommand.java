/*
 * Base for command classes. It holds an input PacketMatcher that parses incoming packets into a
 * PacketParam, and an output PacketMatcher that builds outgoing packets. Constructors take either
 * ready matchers or format strings. Format strings are compiled through initializeMatcher, which
 * on a format error prints the trace, calls Global.shutdown and leaves the matcher null. parse
 * stores its result as the current input parameter, which subclasses read through getInParam. The
 * default process replies with the request's raw packet and a SUCCESS code.
 */
package com.obterel.KX.manager.messages;

import com.obterel.KX.manager.main.EC;
import com.obterel.KX.manager.main.Global;
import com.obterel.KX.manager.messagequeue.AppRequest;
import com.obterel.KX.manager.messagequeue.MessagePacket;

public abstract class KEBaseCommand implements PacketParam, COMMAND{
	
	protected PacketMatcher _outputMatcher;
	protected PacketMatcher _inputMatcher;
	
	protected Class<?> _inParamClass;
	protected PacketParam _inParam;
	
	KEBaseCommand(){
		_inputMatcher = null;
		_outputMatcher = null;
	}

	/**
	 * Only this constructor sets _inParamClass, taking it from the input matcher's parameter
	 * class.
	 */
	KEBaseCommand(PacketMatcher inputMatcher, PacketMatcher outputMatcher) {
		_inputMatcher = inputMatcher;
		_outputMatcher = outputMatcher;
		if(_inputMatcher != null){
			this._inParamClass = _inputMatcher.getParamClass();
		}
	}
	KEBaseCommand(String inputFmt, String outputFmt) {
		this();
		if (inputFmt != null) {
			// This command, which itself implements PacketParam, is given to the matcher as the
			// input parameter object.
			_inputMatcher = initializeMatcher(inputFmt, this);
		}
		if(outputFmt != null){
			_outputMatcher = initializeMatcher(outputFmt);
		}
	}
	
	KEBaseCommand(String inputFmt, PacketParam inParam, String outputFmt) {
		this();
		if (inputFmt != null) {
			_inputMatcher = initializeMatcher(inputFmt, inParam);
		}
		if(outputFmt != null){
			_outputMatcher = initializeMatcher(outputFmt);
		}
	}

	KEBaseCommand(String inputFmt, Class<?> paramClass, String outputFmt) {
		this();
		if (inputFmt != null) {
			_inputMatcher = initializeMatcher(inputFmt, paramClass);
		}
		if(outputFmt != null){
			_outputMatcher = initializeMatcher(outputFmt);
		}
	}
	
	/**
	 * Precondition: an output format or matcher was supplied; otherwise _outputMatcher is null
	 * here.
	 */
	protected MessagePacket build(int cmd, Object... args){
		return _outputMatcher.put(cmd, args);
	}

	protected PacketMatcher getOutputMatcher(){
		return _outputMatcher;
	}
	
	/**
	 * A bad format string is treated as fatal: the manager is shut down and null is returned.
	 */
	public static PacketMatcher initializeMatcher(String fmt, Class<?> paramClass){
		try {
			return new PacketMatcher(fmt, paramClass);
		} catch (PacketFormatException e) {
			e.printStackTrace();
			Global.shutdown();
			return null;
		}
	}
	
	public static PacketMatcher initializeMatcher(String fmt, PacketParam inParam){
		try {
			return new PacketMatcher(fmt, inParam);
		} catch (PacketFormatException e) {
			e.printStackTrace();
			Global.shutdown();
			return null;
		}
	}
	
	public static PacketMatcher initializeMatcher(String fmt){
		try {
			return new PacketMatcher(fmt);
		} catch (PacketFormatException e) {
			e.printStackTrace();
			Global.shutdown();
			return null;
		}
	}
	
	public PacketParam parse(MessagePacket inPacket) throws PacketFormatException{
		PacketMatcher pm = _inputMatcher;
		if(pm != null){
			// When there is no input matcher, the stored parameter is cleared so data from an
			// earlier packet is not returned.
			this.setInParam(pm.parse(inPacket));
		}else{
			this.setInParam(null);
		}
		return this.getInParam();
	}
	
	public MessagePacket simpleRespond(AppRequest request, EC ret){
		return new MessagePacket(request.getRawPacket(), ret.getValue());
	}

	public MessagePacket process(AppRequest request) {
		return simpleRespond(request, EC.SUCCESS);
	}

    public static PacketMatcher newPacketMatcher(String fmt)
            throws PacketFormatException {
        return new PacketMatcher(fmt);
    }

	public PacketParam getInParam() {
		return _inParam;
	}

	public void setInParam(PacketParam _inParam) {
		this._inParam = _inParam;
	}

}

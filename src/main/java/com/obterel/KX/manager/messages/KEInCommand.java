/*
 * Base for inbound commands. preprocess is the entry point: it refuses the request unless the
 * manager status is STARTED, then parses the packet with the input matcher. When validation is
 * required, it checks the session through the global authenticator. It then calls process with an
 * AppRequest that bundles the packet, connection, session and parsed parameter. Parse and
 * processing failures are logged or printed and yield null instead of a reply. getSessionId reads
 * the session id from the parsed parameter by reflection.
 */
package com.obterel.KX.manager.messages;

import com.obterel.KX.manager.main.EC;
import com.obterel.KX.manager.main.Global;
import com.obterel.KX.manager.messagequeue.AppRequest;
import com.obterel.KX.manager.messagequeue.MessagePacket;
import com.obterel.KX.manager.messagequeue.NetIO;
import com.obterel.KX.manager.security.AppAuthenticator;
import com.obterel.KX.manager.serviceInterface.ServiceInterface;
import com.obterel.KX.manager.session.LoginSession;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

public abstract class KEInCommand extends KEBaseCommand{
    private static final Logger LOG = Log.getLogger(KEInCommand.class);
    /**
     * Every constructor sets this to true; setValidationRequired(false) lets a command run without
     * a session.
     */
    private boolean _validationRequired;
    private NetIO _connection;

    /**
     * Read once when the class is initialized; later reassignments inside Global are not seen
     * here.
     */
    protected static final ServiceInterface SIF = Global.getSIF();

    public KEInCommand(){
        super();
        this._validationRequired = true;
    }
    
    public KEInCommand(String inputFmt, String outputFmt) {
        super(inputFmt, outputFmt);
        this._validationRequired = true;
    }

    public KEInCommand(String inputFmt, PacketParam inParam, String outputFmt) {
        super(inputFmt, inParam, outputFmt);
        this._validationRequired = true;
    }

    public KEInCommand(String inputFmt, Class<?> paramClass, String outputFmt) {
        super(inputFmt, paramClass, outputFmt);
        this._validationRequired = true;
    }
    
	public KEInCommand(String inputFmt) {
		// With the second argument null, this resolves to the (String, String) super constructor,
		// so the command has no output format.
		super(inputFmt, null);
        this._validationRequired = true;
	}
	
	@Override
	public MessagePacket process(AppRequest request){
	    return new MessagePacket(request.getRawPacket(), EC.SUCCESS.getValue());
	}

	/**
	 * Whether the session of the user request must be validated.
	 */
	public boolean isValidationRequired() {
		return _validationRequired;
	}

	public void setValidationRequired(boolean _validationRequired) {
		this._validationRequired = _validationRequired;
	}

	public MessagePacket preprocess(final MessagePacket in, final NetIO connection){
		// Any status other than STARTED gets the maintenance code before parsing starts.
		if(Global.getManagerStatus() != Global.STARTED){
			return new MessagePacket(in, EC.MANAGER_IN_MAITENANCE.getValue());
		}
		MessagePacket result = null;
		LoginSession session = null;
		// Without an input matcher there is no parsing and no session check, and process receives
		// a null session.
		if(_inputMatcher != null){
			try{
				this.parse(in);
			}catch(PacketFormatException e){
				e.printStackTrace();
				// A parse failure returns null, not an error packet.
				return null;
			}catch(Throwable e){
			    LOG.warn("IO error when parsing input packet.", e.toString());
			    return null;
			}
	
			if(isValidationRequired()){
	            if(this._inParam != null){//has session info. validate
	                AppAuthenticator aa = Global.getAuthenticator();
					// Validation combines the packet's command id with the session id read from
					// the parsed parameter.
					session = aa.validRequest(in.getCmd(), getSessionId());
	            }
	            // A null parsed parameter also leaves session null, so it is rejected with
	            // SESSION_INVALID in the same way as an unknown session id.
	            if(session == null){//session is invalid or not provided.
	                return ErrorProcessor.process(EC.SESSION_INVALID.getValue(), in, connection);
	            }
			}
		}
		try{
			result = process(new AppRequest(in, connection, session, this.getInParam()));
		}catch(Throwable e){
		    LOG.warn("IO error when building output packet.", e.toString());
		    return null;
		}
		return result;
	}

	public String getSessionId(){
	    if(_inParam != null){
	        // Uses the declared parameter class when one is set, and otherwise the runtime class
	        // of the parsed parameter.
	        Class<?> clazz = _inParamClass;
	        if(clazz == null){
	            clazz = this._inParam.getClass();
	        }
	        try{
	            // getField finds only public fields, including inherited ones. If that fails,
	            // including a ClassCastException from a non-String value, the code falls back to a
	            // getSessionId method declared directly on clazz, and then to null.
	            Field field = clazz.getField("sessionId");
	            return (String)field.get(_inParam);
	        }catch(Exception e){
	            try{
	                Method method = clazz.getDeclaredMethod("getSessionId");
	                return (String)method.invoke(_inParam);
	            }catch(Exception _ignore){}
	        }
	    }
	    return null;
	}

	public void setConnection(NetIO connection) {
		this._connection = connection;
	}

	public NetIO getConnection() {
		return _connection;
	}
	
	/**
	 * Sends the whole message in one call whatever the sequence and position arguments are. It
	 * reports SUCCESS whenever send returns without throwing.
	 */
	public class DefaultCommandWriter implements PacketWriter {

		private NetIO _conn;

		public DefaultCommandWriter(NetIO netIO) {
			_conn = netIO;
		}

		@Override
		public EC write(MessagePacket msg, int sequence, int currentPos, int len,
				int totalLength) throws IOException {
			
			_conn.send(msg);
			return EC.SUCCESS;
		}
		
	}
	
}

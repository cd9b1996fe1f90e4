/*
 * Frame parser that hands StreamFrameParser a fixed state table for this packet format. A frame is
 * a 4-byte PREAMABLE match, 12 fixed bytes, then a variable part, and the table returns to INIT
 * after each frame.
 */
package com.obterel.KX.manager.messagequeue;

import org.eclipse.jetty.io.Buffers;

public class KEParser extends StreamFrameParser
{
	/**
	 * Row fields are: state, next state, type, tag, tag size, match size, alternate, abort.
	 * Preamble 4 plus 12 fixed bytes equals MessagePacket.HEADER_LENGTH of 16.
	 */
	static CSF_State[] KEPacketDef = {
		new CSF_State (CSF_State.SF_STATE_INIT, CSF_State.SF_STATE_PREAMABLE, 0, null, 0, 0, 0, 0),
		new CSF_State (CSF_State.SF_STATE_PREAMABLE, CSF_State.SF_STATE_FIXSIZE, CSF_State.SF_STATE_PREAMABLE, MessagePacket.PREAMABLE, 4, 0, 0, 0),
		new CSF_State (CSF_State.SF_STATE_FIXSIZE, CSF_State.SF_STATE_BORROWSIZE, CSF_State.SF_STATE_FIXSIZE, null, 0, 12,  0, 0),
		new CSF_State (CSF_State.SF_STATE_BORROWSIZE, CSF_State.SF_STATE_VARSIZE, CSF_State.SF_STATE_BORROWSIZE, null, 0, 0,  CSF_State.SF_STATE_FIXSIZE, 0),
		new CSF_State (CSF_State.SF_STATE_VARSIZE, CSF_State.SF_STATE_INIT, CSF_State.SF_STATE_END, null, 0, 0,  0, 0),		
		new CSF_State (CSF_State.SF_STATE_INVALID, CSF_State.SF_STATE_INIT, CSF_State.SF_STATE_INVALID, null, 0, 0,  0, 0)		
	};

    public KEParser(Buffers buffers, StreamFrameHandler handler)
    {
        super(KEPacketDef, buffers, handler);
    }
}

package com.obterel.KX.manager.messagequeue;

/**
 * One row of a stream frame parser state table: what this state matches and which state comes
 * next.
 */
public class CSF_State {
	public static final int SF_STATE_INVALID = -1;
	public static final int SF_STATE_INIT = 0;
	public static final int SF_STATE_PREAMABLE = 1;
	public static final int SF_STATE_FIXSIZE = 2;
	public static final int SF_STATE_BORROWSIZE = 3;
	public static final int SF_STATE_VARSIZE = 4;
	public static final int SF_STATE_DELIMETER = 5;
	public static final int SF_STATE_END = 6;
	
	public static final int MAX_STATE_NUMBER = 256;
	public static final int MAX_MATCHTAG_SIZE = 8;
	
	public int nState;			// currect state
	public int nNextState;			// default next state
	public int nStateType;			// type of this state
	public byte[] szMatchTag = new byte[MAX_MATCHTAG_SIZE];		// tag pattern for static tag match
	public int nTagSize;
	public int nMatchSize;		// field size for numberic size
	public int nAlternateState;		// alternative next state when same tag
	public int nAbortState;
	
	/**
	 * matchTag is stored as given and may be null, replacing the default eight-byte array;
	 * nTagSize gives how many of its bytes are matched.
	 */
	CSF_State(int state, int nextState, int stateType, byte[] matchTag, int tagSize, int matchSize, int alternateState, int abortState) {
		this.nState = state;			// currect state
		this.nNextState = nextState;			// default next state
		this.nStateType = stateType;			// type of this state
		this.szMatchTag = matchTag;		// tag pattern for static tag match
		this.nTagSize = tagSize;
		this.nMatchSize = matchSize;		// field size for numberic size
		this.nAlternateState = alternateState;		// alternative next state when same tag
		this.nAbortState = abortState;
	}
}

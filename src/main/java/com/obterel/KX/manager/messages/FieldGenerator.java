/*
 * Abstract hook that assigns data to a format field at an index.
 */
package com.obterel.KX.manager.messages;

abstract class FieldGenerator{
	abstract int assign(FormatIndicator field, int idx,
			Object data) throws PacketFormatException;
}

/*
 * Writes each parsed value into its named field of one PacketParam container, for parse(byte[],
 * int, PacketParam).
 */
package com.obterel.KX.manager.messages;

class ReflectGenerator extends FieldGenerator
{
	PacketParam _container;
	
	ReflectGenerator(PacketParam container)
	{
		_container = container;
	}

	@Override
	int assign(FormatIndicator fmt, int argIdx, Object value) throws PacketFormatException
	{
		fmt.setField(_container, value);
		return 0;
	}
}

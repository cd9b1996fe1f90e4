package com.obterel.KX.manager.messages;

/**
 * Ignores the index and sets the container field linked to each indicator.
 */
class ReflectGenerator extends FieldGenerator
{
	PacketParam _container;
	
	ReflectGenerator(PacketParam container)
	{
		_container = container;
	}

	@Override
	int assign(FormatIndicator fmt, int argIdx, Object target) throws PacketFormatException
	{
		fmt.setField(_container, target);
		return 0;
	}
}

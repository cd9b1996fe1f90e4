/*
 * Stores parsed values by scan order for parse(byte[], int); indices past the tag count are
 * dropped and return -1.
 */
package com.obterel.KX.manager.messages;

class ParamArrayGenerator extends FieldGenerator
{
	private Object[] _args;
	
	ParamArrayGenerator(int size)
	{
		// Sized by tag count, but 'X' tags assign nothing, so the trailing slots stay null.
		_args = new Object[size];
	}
	
	Object[] getParsed()
	{
		return _args;
	}
	
	@Override
	int assign(FormatIndicator fmt, int argIdx, Object value) throws PacketFormatException
	{
		if (argIdx >= _args.length)
			return -1;
		else
		{
			_args[argIdx] = value;
			return 0;
		}
	}
}

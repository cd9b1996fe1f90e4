/*
 * A KEException subtype built only from an EC error code.
 */
package com.obterel.KX.manager.devices;

import com.obterel.KX.manager.main.EC;
import com.obterel.KX.manager.main.KEException;

public class UpgradeException extends KEException {

	private static final long serialVersionUID = 2203037601658349651L;

	public UpgradeException(EC ec) {
		super(ec);
	}
}

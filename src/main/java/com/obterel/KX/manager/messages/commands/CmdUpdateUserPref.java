/*
 * Updates the caller's own preferences from a properties string and optionally changes the
 * password. The password keys are stripped out, then the remaining properties are stored with
 * SIF.setUserPreferences for "self". Any KEException becomes the reply code.
 */
package com.obterel.KX.manager.messages.commands;

import com.obterel.KX.manager.main.EC;
import com.obterel.KX.manager.main.KEException;
import com.obterel.KX.manager.messagequeue.AppRequest;
import com.obterel.KX.manager.messagequeue.MessagePacket;
import com.obterel.KX.manager.messages.KEInCommand;
import com.obterel.KX.manager.serviceInterface.Properties;

public class CmdUpdateUserPref extends KEInCommand {
	public final static int INCOMMAND_ID = 0x030c;  // = 780
	
	public String sessionId;
	public String strPrefs;
	
	public static final String FMT_SET_USER_PREFERENCES = "S32<sessionId>S0<strPrefs>";
	
	public CmdUpdateUserPref() {
		super(FMT_SET_USER_PREFERENCES);
	}
	
	/**
	 * Use the same Object for different incoming message packet. So the
	 * processing routine should not modify any internal data of this object.  
	 * Otherwise, synchronization is required.
	 */
	@Override
	public MessagePacket process(AppRequest request) {
		Properties ppts = new Properties(strPrefs, false);
		String newPassword = ppts.get("newPassword");
		try {
			if (newPassword != null) {
				String oldPassword = ppts.get("oldPassword");
				// The password keys are removed before storing, so they never end up saved as
				// preferences.
				ppts.remove("newPassword");
				// A password change happens only when both keys are present; a newPassword without
				// oldPassword is dropped silently.
				if (oldPassword != null) {
					ppts.remove("oldPassword");
					SIF.changeUserPassword(sessionId, "self", oldPassword, newPassword);
				}
			}
			// This runs after the password change, so a failed change leaves the preferences
			// unsaved.
			SIF.setUserPreferences(sessionId, "self", ppts);
		} catch (KEException e) {
			e.printStackTrace();
			int rc;
			// PASSWORD_NOT_MATCH is reported as the literal code 1 instead of its enum value;
			// every other error uses its own value.
			if (e.getErrorCode() == EC.PASSWORD_NOT_MATCH)
				rc = 1;
			else
				rc = e .getErrorCode().getValue();
			return new MessagePacket(request.getRawPacket(), rc);
		}
		return new MessagePacket(request.getRawPacket(), EC.SUCCESS.getValue());
	}
}

/*
 * Exposes the /system resource: login and logout, per-session login parameters, log listing, CSV
 * log export with optional clearing, global and ANMS settings, shutdown, certificate handling,
 * configuration backup and restore, and firmware upgrade of devices. Almost every method reads the
 * session id from the injected SessionId and hands it with its inputs to SIF, then wraps the
 * result in a WSResponse or a raw Response. Login is where the session can change: when SIF
 * returns a different id, that id is set as the JSESSIONID cookie, which SessionIdProvider reads
 * on later requests unless a sessionid query parameter is given. The multipart endpoints answer in
 * HTML or plain text rather than JSON.
 */
package com.obterel.KX.manager.webservice;

import com.obterel.KX.manager.config.FatANMS;
import com.obterel.KX.manager.config.GlobalSettings;
import com.obterel.KX.manager.db.DataAccessException;
import com.obterel.KX.manager.db.PagenizedEnumeration;
import com.obterel.KX.manager.devices.UpgradeException;
import com.obterel.KX.manager.events.KEEvent;
import com.obterel.KX.manager.events.LogFilter;
import com.obterel.KX.manager.events.LogInfo;
import com.obterel.KX.manager.events.POJO_GetLogResult;
import com.obterel.KX.manager.main.EC;
import com.obterel.KX.manager.main.Global;
import com.obterel.KX.manager.main.KEException;
import com.obterel.KX.manager.security.CertInfo;
import com.obterel.KX.manager.security.LoginResult;
import com.obterel.KX.manager.session.LoginSession;
import com.obterel.KX.manager.users.FatUser;
import com.obterel.KX.manager.users.UserPreferences;
import com.obterel.KX.manager.util.Utils;
import com.obterel.KX.manager.wsrelated.IframeResult;
import com.obterel.KX.manager.wsrelated.SessionId;
import com.obterel.KX.manager.wsrelated.WSResponse;
import com.obterel.KX.manager.wsrelated.WS_BaseForJSON;
import com.sun.jersey.multipart.FormDataBodyPart;
import com.sun.jersey.multipart.FormDataMultiPart;
import com.sun.jersey.multipart.FormDataParam;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

/*
 * a Rest webservice for login
 */
@Path("/system")
public class WS_Login extends WS_BaseForJSON {
	/**
	 * Only logout writes to this logger, as a debug line.
	 */
	private static final Logger LOG = Log.getLogger(WS_Login.class);

	@POST
	@Path("/login")
	@Consumes("application/x-www-form-urlencoded")
	// we could get sessionid via "sessionid" or cookie
	public Response login(@Context SessionId insessionid, @FormParam("username") String username, @FormParam("password") String password,
			@Context HttpServletRequest req) {
		String sessionid = insessionid.get();
		// The incoming id, possibly empty, goes to SIF together with the channel tag "WS" and the
		// client address; the LoginResult decides which id the session ends up with.
		LoginResult result = SIF.login(username, password, sessionid, "WS", req.getRemoteAddr());
		NewCookie sessionCookie = null;
		WSResponse resp;
		if (result.getRc() == EC.SUCCESS) {
			sessionid = result.getSessionId();
			resp = new WSResponse("sessionid", sessionid);
			// A cookie is set only when the id changed. For example, an incoming empty id and a
			// returned id abc123 set JSESSIONID=abc123 with path /, max age -1 so it lasts only
			// for the browser session, and the secure flag on. A repeat login that keeps the same
			// id adds no cookie.
			if (!sessionid.equals(insessionid.get())) {
				sessionCookie = new NewCookie("JSESSIONID", sessionid, "/", null, null, -1, true);
			}
		} else {
			// Every non-SUCCESS code from SIF is reported as plain FAIL.
			resp = new WSResponse(EC.FAIL);
		}
		// HTTP status is 200 in both cases, and success or failure shows only in the JSON body.
		Response.ResponseBuilder rb = Response.ok(resp, "application/json");
		if (sessionCookie != null) {
			return rb.cookie(sessionCookie).build();
		} else {
			return rb.build();
		}
	}

	@GET
	@Path("/logout")
	public WSResponse logout(@Context SessionId sessionid) {
		LOG.debug("Logout {}", sessionid.get());

		SIF.logout(sessionid.get());
		
		return new WSResponse(EC.SUCCESS);
	}

	@GET
	@Path("/loginpara")
	public WSResponse getLoginPara(@Context SessionId sessionid) {
		// Each guard answers FAIL: no id, no session stored under the id, or a session with no
		// user attached.
		if (sessionid == null || sessionid.get().isEmpty()) {
			return new WSResponse(EC.FAIL);
		}
		// The cast requires the session manager to hold a LoginSession under this id; any other
		// session type would throw ClassCastException here.
		LoginSession sess = (LoginSession) Global.getSessionManager().getSession(sessionid.get());
		if (sess == null) {
			return new WSResponse(EC.FAIL);
		}
		String userid = sess.getUserId();
		if (userid == null || userid.isEmpty()) {
			return new WSResponse(EC.FAIL);
		}
		try {

			// A KEException from any of these lookups turns the whole answer into FAIL instead of
			// a partial result.
			FatUser fu = SIF.getFatUser(sessionid.get(), userid, FatUser.ALL);
			UserPreferences up = SIF.getUserPreferences(sessionid.get(), userid);

			GlobalSettings gs = SIF.getGlobalSettings(sessionid.get());
			return new WSResponse("LoginUser", fu.user, "ActivePerms", fu.activePerm, "Preferences", up, "GlobalSettings", gs);
		} catch (KEException e) {
			e.printStackTrace();
			return new WSResponse(EC.FAIL);
		}

	}

	// get_log
	@GET
	@Path("/logs")
	public WSResponse getLogs(@Context SessionId sessionid, @QueryParam("deviceId") String deviceId, @QueryParam("userId") String userId,
			@QueryParam("severity") String severityStr, @QueryParam("start") @DefaultValue(value = "0") long lstart,
			@QueryParam("end") @DefaultValue(value = "0") long lend, @QueryParam("pattern") String pattern,
			@QueryParam("startCount") @DefaultValue(value = "0") int startCount, @QueryParam("endCount") @DefaultValue(value = "-1") int endCount) {
		LogFilter filter = null;
		// deviceId,userid,severity, startTime,endTime
		if (deviceId != null || userId != null || severityStr != null || lstart != 0 || lend != 0 || pattern != null) {
			Date start = null;
			Date end = null;
			// The default of 0 leaves that bound unset as a null Date, and other values are epoch
			// milliseconds; for example, start=1000 becomes one second past the epoch.
			if (lstart != 0) {
				start = new Date(lstart);
			}
			if (lend != 0) {
				end = new Date(lend);
			}
			// A missing severity becomes -1, while a non-numeric one makes parseInt throw
			// NumberFormatException out of the method.
			filter = new LogFilter(deviceId, userId, (severityStr != null) ? (Integer.parseInt(severityStr)) : -1, start, end, pattern);
		}
		// With the defaults, startCount 0 and endCount -1 go to SIF unchanged; the total, start
		// and end reported back come from the enumeration, not from these parameters.
		PagenizedEnumeration<LogInfo> iter = SIF.getLogs(sessionid.get(), filter, startCount, endCount);
		ArrayList<LogInfo> logs = new ArrayList<LogInfo>();
		while (iter.hasMoreElements()) {
			LogInfo log = iter.nextElement();
			// A null element ends the loop even if hasMoreElements still reports true.
			if (log == null) {
				break;
			}
			logs.add(log);
		}
		POJO_GetLogResult logResult = new POJO_GetLogResult(logs.toArray(new LogInfo[] {}), iter.getTotal(), iter.getStart(), iter.getEnd());
		return new WSResponse(logResult);
	}

	// exportLog
	@GET
	@Path("/exportlogs")
	@Produces("application/octet-stream")
	public Response exportLogs(@Context SessionId sessionid, @QueryParam("deviceId") String deviceId, @QueryParam("userId") String userId,
			@QueryParam("severity") String severityStr, @QueryParam("start") @DefaultValue(value = "0") long lstart,
			@QueryParam("end") @DefaultValue(value = "0") long lend, @QueryParam("pattern") String pattern,
			@QueryParam("startCount") @DefaultValue(value = "0") int startCount, @QueryParam("endCount") @DefaultValue(value = "-1") int endCount,
			@QueryParam("clearBefore") @DefaultValue(value = "-1") long before) {
		LogFilter filter = null;
		// deviceId,userid,severity, startTime,endTime
		if (deviceId != null || userId != null || severityStr != null || lstart != 0 || lend != 0 || pattern != null) {
			Date start = null;
			Date end = null;
			if (lstart != 0) {
				start = new Date(lstart);
			}
			if (lend != 0) {
				end = new Date(lend);
			}
			filter = new LogFilter(deviceId, userId, (severityStr != null) ? (Integer.parseInt(severityStr)) : -1, start, end, pattern);
		}
		// Final copies are captured because the anonymous StreamingOutput runs later, when Jersey
		// writes the response body.
		final LogFilter logFilter = filter;
		final String sid = sessionid.get();
		StreamingOutput stream = new StreamingOutput() {
			@Override
			public void write(OutputStream output) throws IOException, WebApplicationException {

				// The query runs only when the body is written, not when exportLogs returns.
				final PagenizedEnumeration<LogInfo> iter = SIF.getLogs(sid, logFilter, startCount, endCount);
				// After this header row, each record becomes one comma-separated line with the
				// time formatted by Global.DefaultDateFormat, the severity as text and the device
				// named through Utils.getName.
				String line = "Time,User,Severity,Device,Log Information\n";
				output.write(line.getBytes());
				while (iter.hasMoreElements()) {
					LogInfo item = iter.nextElement();
					if (item == null) {
						break;
					}
					try {
						line = String.format("%s,%s,%s,%s,%s\n", Global.DefaultDateFormat.format(item.getTime()), item.getUserName(),
								KEEvent.getEventLevelStr(item.getSeverity()), Utils.getName(item.getDeviceName(), item.getDeviceId()), item.getContent());
						output.write(line.getBytes());
					} catch (Exception e) {
						// A formatting or write failure leaves the loop as
						// WebApplicationException, so the clearing step below is not reached.
						throw new WebApplicationException(e);
					}
				}
				// cleared after the export is written, so the file holds the logs it clears
				if (before != -1) {
					// clearBefore is in epoch milliseconds; its default of -1 skips clearing.
					SIF.clearLogs(sid, new Date(before));
				}
			}
		};
		// The header makes clients save the stream as systemlog.csv.
		return Response.ok(stream).header("content-disposition", "attachment; filename = systemlog.csv").build();
	}

	@GET
	@Path("/globalSettings")
	public WSResponse getGlobalSettings(@Context SessionId sessionid) {
		try {
			GlobalSettings gs = SIF.getGlobalSettings(sessionid.get());
			return new WSResponse("GlobalSettings", gs);
		} catch (DataAccessException e) {
			// The answer carries the exception's own error code, not a generic FAIL.
			e.printStackTrace();
			return new WSResponse(e.getErrorCode());
		}
	}

	@PUT
	@Path("/globalSettings")
	public WSResponse setGlobalSettings(@Context SessionId sessionid, @QueryParam("updateFlag") @DefaultValue(value = "") String updateFlag, GlobalSettings gs) {
		try {
			SIF.setGlobalSettings(sessionid.get(), gs, updateFlag);
			return new WSResponse(EC.SUCCESS);
		} catch (DataAccessException e) {
			e.printStackTrace();
			return new WSResponse(e.getErrorCode());
		}
	}

	@GET
	@Path("/ANMS")
	public WSResponse getANMS(@Context SessionId sessionid) {
		FatANMS result = SIF.getANMS(sessionid.get());
		return new WSResponse(result);
	}

	@PUT
	@Path("/ANMS")
	public WSResponse setANMS(@Context SessionId sessionid, FatANMS input) {
		// SUCCESS is returned whenever setANMS returns without throwing; that call gives back no
		// status to check.
		SIF.setANMS(sessionid.get(), input);
		return new WSResponse(EC.SUCCESS);
	}

	@GET
	@Path("/shutdown")
	public WSResponse shutdown(@Context SessionId sessionid, @QueryParam("delay") @DefaultValue(value = "5000") int delay,
			@QueryParam("reboot") @DefaultValue(value = "false") boolean reboot) {
		// delay defaults to 5000 and reboot defaults to false; SIF's code becomes the response.
		EC rc = SIF.shutdown(sessionid.get(), delay, reboot);
		return new WSResponse(rc);
	}

	@GET
	@Path("/certinfo")
	public WSResponse getCertInfo(@Context SessionId sessionid) {
		CertInfo certInfo = SIF.getCertInfo(sessionid.get());
		return new WSResponse(certInfo);
	}

	@GET
	@Path("/csr")
	@Produces("application/octet-stream")
	public Response getCSR(@Context SessionId sessionid) {
		byte[] csr = SIF.getCSR(sessionid.get());
		// The CSR bytes are sent as a download named custom.csr.
		return Response.ok(csr).header("content-disposition", "attachment; filename = custom.csr").build();

	}

	@GET
	@Path("/queryprogress")
	public WSResponse queryProgress() {

		int percentage = 100;

		return new WSResponse("uploadprogress", percentage);
	}

	@PUT
	@Path("/cert")
	public WSResponse newCert(@Context SessionId sessionid, @QueryParam("subject") String subject) {
		// A null or empty subject is refused before SIF is called.
		if (subject == null || subject.isEmpty()) {
			return new WSResponse(EC.NO_SUBJECT_PROVIDED);
		}
		CertInfo certInfo = SIF.newCert(sessionid.get(), subject);
		return new WSResponse(certInfo);
	}

	@PUT
	@Path("/restorecert")
	public WSResponse restoreCert(@Context SessionId sessionid) {
		CertInfo certInfo = SIF.restoreCert(sessionid.get());
		return new WSResponse(certInfo);
	}

	@POST
	@Path("/importcert")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	@Produces(MediaType.TEXT_HTML)
	public Response importCert(@Context SessionId sessionid, @FormDataParam("cerfile") InputStream stream) throws Exception {
		try {
			CertInfo certInfo = SIF.importCert(sessionid.get(), stream);
			// Both success and KEException come back as an IframeResult page; other exceptions
			// propagate because the method declares throws Exception.
			return new IframeResult(new WSResponse(certInfo)).output();
		} catch (KEException e) {
			return new IframeResult(new WSResponse(e)).output();
		}

	}

	@GET
	@Path("/backup")
	@Produces("application/octet-stream")
	public Response backup(@Context SessionId sessionid, @QueryParam("Get_Password") String password) {

		// The backup runs inside write, while Jersey sends the body, and any failure there is
		// rethrown as WebApplicationException.
		final String sessionId = sessionid.get();
		StreamingOutput stream = new StreamingOutput() {
			@Override
			public void write(OutputStream output) throws IOException, WebApplicationException {
				try {
					SIF.backup(sessionId, password, output);
				} catch (Exception e) {
					throw new WebApplicationException(e);
				}
			}
		};
		return Response.ok(stream).header("content-disposition", "attachment; filename = system.conf").build();

	}

	@POST
	@Path("/restore")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	@Produces(MediaType.TEXT_PLAIN)
	public Response restore(@Context SessionId sessionid, @FormDataParam("Set_Password") String password, @FormDataParam("ConfigFile") InputStream stream)
			throws Exception {
		try {
			EC result = SIF.restore(sessionid.get(), password, stream);
			// Status 200 is sent either way; the body is the EC message or the caught Throwable's
			// message, which may be null.
			return Response.ok(result.getMessage()).build();
		} catch (Throwable e) {
			return Response.ok(e.getMessage()).build();
		}
	}

	@POST
	@Path("/upgrade")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	@Produces(MediaType.TEXT_HTML)
	public Response upgradeDevices(@Context SessionId sessionid, FormDataMultiPart formDataMultiPart,
			@FormDataParam("CheckVersion") String checkVersion,
			@FormDataParam("FirmwareFile") InputStream stream) throws Exception {
		EC rc = EC.SUCCESS;
		int taskNo = -1;
		// There are three outcomes: INVALID_FILE when no file is sent,
		// NO_DEVICE_SELECTED_TO_UPGRADE when no DEV_ field is present, or otherwise SIF.upgrade's
		// result; taskNo stays -1 unless SIF.upgrade returns a number.
		if (stream == null) {
			rc = EC.INVALID_FILE;
		} else {

			// format: _ajax_return_obj = { "ec":ErrorCode, "taskNo":TaskNo on success };
			// get devlist
			Map<String, List<FormDataBodyPart>> parts = formDataMultiPart.getFields();
			List<String> devices = new ArrayList<>();
			// Devices are selected by field name, and the field values are ignored; for example, a
			// field named DEV_12 adds device id 12.
			for (String fieldName : parts.keySet()) {
				if (fieldName.startsWith("DEV_")) {
					devices.add(fieldName.substring(4));
				}
			}
			if (devices.size() == 0) {
				rc = EC.NO_DEVICE_SELECTED_TO_UPGRADE;
			} else {
				boolean checkVersionFlag = false;
				// Only the exact value "CheckVersion" turns version checking on; any other value,
				// or none, leaves it off.
				if (checkVersion != null && checkVersion.equals("CheckVersion")) {
					checkVersionFlag = true;
				}
				try {
					taskNo = SIF.upgrade(sessionid.get(), devices, checkVersionFlag, stream);
					rc = EC.SUCCESS;
				} catch (UpgradeException e) {
					rc = e.getErrorCode();
				}
			}
		}
		String outputObj = String.format("{\"ec\":%d, \"taskNo\":%d}", rc.getValue(), taskNo);
		// The JSON sits inside a script in an HTML body so the page that posted the form can read
		// _ajax_return_obj; HTTP status is 200 even when rc holds an error.
		return Response.ok("<body><script> _ajax_return_obj=" + outputObj + ";</script></body>").build();
	}

}

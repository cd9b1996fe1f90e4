/*
 * Exposes preset operations as JAX-RS resources under /devices/presets: fetch one or all, add,
 * modify, remove, and connect or disconnect a preset by id. Each handler takes the caller's
 * session id from the injected SessionId and passes it to SIF along with the path or body data. It
 * wraps the result in a WSResponse under a key such as "preset". When SIF yields null or throws,
 * it wraps an error code instead.
 */
package com.obterel.KX.manager.webservice;

import com.obterel.KX.manager.db.DataAccessException;
import com.obterel.KX.manager.devices.Preset;
import com.obterel.KX.manager.main.EC;
import com.obterel.KX.manager.main.KEException;
import com.obterel.KX.manager.wsrelated.SessionId;
import com.obterel.KX.manager.wsrelated.WSResponse;
import com.obterel.KX.manager.wsrelated.WS_BaseForJSON;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;

@Path("/devices/presets")
public class WS_Preset extends WS_BaseForJSON {

  @GET
  @Path("/{id}")
  public WSResponse getPreset(@Context SessionId sessionid, @PathParam("id") String presetId) {
    // A null preset gives a generic failure response rather than an exception; add and modify
    // follow the same null-to-EC.FAIL pattern.
    Preset t = SIF.getPreset(sessionid.get(), presetId);
    if (t != null) {
      return new WSResponse("preset", t);
    }
    return new WSResponse(EC.FAIL);
  }

  @GET
  public WSResponse getPresetList(@Context SessionId sessionid) {
    try {
      // A DataAccessException becomes a response carrying its error code, so the client gets a
      // code in the body rather than a thrown error.
      Preset[] tlist = SIF.getPresets(sessionid.get());
      return new WSResponse("presets", tlist);
    } catch (DataAccessException e) {
      e.printStackTrace();
      return new WSResponse(e.getErrorCode());
    }
  }

  /**
   * Request: POST presets
   */
  @POST
  @Consumes("application/json")
  public WSResponse addPreset(@Context SessionId sessionid, Preset presetsInfo) {
    try {
      // A missing JSON body arrives here as null and is rejected before SIF is called.
      if (presetsInfo == null) {
        return new WSResponse(EC.INPUT_MISSING_OR_INVALID);
      }

      Preset t = SIF.addPreset(sessionid.get(), presetsInfo);
      if (t != null) {
        return new WSResponse("preset", t);
      }

      return new WSResponse(EC.FAIL);

    } catch (DataAccessException e) {
      return new WSResponse(e);
    }
  }

  /**
   * wrapper method for modifyPreset
   */
  @PUT
  @Path("/{id}")
  @Consumes("application/json")
  public WSResponse modifyPreset(@Context SessionId sessionid, @PathParam("id") String presetId,
      Preset presetsInfo) {
    try {
      if (presetsInfo == null) {
        return new WSResponse(EC.INPUT_MISSING_OR_INVALID);
      }

      // The body's preset id must equal the path id, so a PUT cannot change another preset.
      if (!presetId.equals(presetsInfo.getId())) {
        return new WSResponse(EC.INPUT_MISSING_OR_INVALID);
      }
      // SIF receives only the body, so the preset it changes is the one named by the body's id,
      // already checked against the path.
      Preset t = SIF.modifyPreset(sessionid.get(), presetsInfo);
      if (t != null) {
        return new WSResponse("preset", t);
      }
      return new WSResponse(EC.FAIL);
    } catch (DataAccessException e) {
      return new WSResponse(e);
    }
  }

  /**
   * wrapper for removePreset
   */
  @DELETE
  @Path("/{id}")
  public WSResponse removePreset(@Context SessionId sessionid, @PathParam("id") String id) {
    // The catch here covers KEException, and the result is keyed "Preset" with a capital P, unlike
    // the "preset" key used by the other handlers in this class.
    try {
      Preset t = SIF.removePreset(sessionid.get(), id);
      return new WSResponse("Preset", t);
    } catch (KEException e) {
      e.printStackTrace();
      return new WSResponse(e.getErrorCode());
    }
  }

  @GET
  @Path("/{id}/connect")
  public WSResponse connectPreset(@Context SessionId sessionid, @PathParam("id") String id) {
    // Connect and disconnect are GET requests that return only the status code from SIF, with no
    // preset in the response.
    EC ec = SIF.connectPreset(sessionid.get(), id);
    return new WSResponse(ec);
  }

  @GET
  @Path("/{id}/disconnect")
  public WSResponse disconnectPreset(@Context SessionId sessionid, @PathParam("id") String id) {
    EC ec = SIF.disconnectPreset(sessionid.get(), id);
    return new WSResponse(ec);
  }

}

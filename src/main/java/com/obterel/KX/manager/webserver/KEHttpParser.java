/*
 * Extends Jetty's HTTP parser to report progress of multipart uploads that carry an X-Progress-ID
 * parameter. After each parse step that returns 1 while content is being read, it posts an
 * UploadEvent through the global event manager. Reports are limited to one per 50 ms, except for
 * the first and final ones. The connection is found lazily from either a plain or an SSL end
 * point.
 */
package com.obterel.KX.manager.webserver;

import com.obterel.KX.manager.events.UploadEvent;
import com.obterel.KX.manager.main.Global;

import java.io.IOException;

import org.eclipse.jetty.http.HttpParser;
import org.eclipse.jetty.io.Buffers;
import org.eclipse.jetty.io.EndPoint;
import org.eclipse.jetty.io.nio.SelectChannelEndPoint;
import org.eclipse.jetty.io.nio.SslConnection;
import org.eclipse.jetty.server.AsyncHttpConnection;
import org.eclipse.jetty.server.Request;

public class KEHttpParser extends HttpParser {
    private static final int PROGRESS_INTERVAL = 50;

    private boolean completed = false;
    private KEAsyncHttpConnection connection = null;
    private EndPoint endp;
    private long lastProgressTime = 0;

    public KEHttpParser(Buffers buffers, EndPoint endp, EventHandler handler) {
        super(buffers, endp, handler);
        this.endp = endp;
    }

    /**
     * Resolves the connection once and caches it. It stays null when the end point is neither
     * kind, which turns progress reporting off.
     */
    public AsyncHttpConnection getConnection() {
        if (connection == null) {
            if (endp instanceof SelectChannelEndPoint) {
                connection = (KEAsyncHttpConnection)((SelectChannelEndPoint) endp).getConnection();
            } else if (endp instanceof SslConnection.SslEndPoint) {
                connection = (KEAsyncHttpConnection)((SslConnection.SslEndPoint) endp).getConnection();
            }
        }

        return connection;
    }

    @Override
    public int parseNext() throws IOException {
        // Captured before parsing so the final chunk still counts when this step moves the parser
        // out of the content state.
        int oldState = _state;

        // The flag resets for each new message but stays set while the parser sits at the end
        // state, so a finished upload is not reported twice.
        if (_state != STATE_END) {
            completed = false;
        }

        int ret = super.parseNext();

        if ((getConnection() != null) && !completed && (ret == 1)) {
            if ((_state == HttpParser.STATE_CONTENT) || (oldState == HttpParser.STATE_CONTENT)) {
                Request request = connection.getRequest();
                String ct = request.getContentType();

                if ((ct != null) && ct.startsWith("multipart/form-data")) {
                    String uploadId = request.getParameter("X-Progress-ID");

                    if (uploadId != null) {
                        // Once every declared content byte has been read, the report is marked
                        // final.
                        if (_contentPosition == _contentLength) {
                            completed = true;
                        }

                        outputUploadProgress(uploadId, _contentPosition, _contentLength, completed);
                    }
                }
            }
        }

        return ret;
    }

    private void outputUploadProgress(String uploadId, long contentPosition, long contentLength, boolean completed) {
        long now = System.currentTimeMillis();

        // Posts on the first report, on completion, or when more than 50 ms have passed since the
        // previous report.
        if ((contentPosition == 0) || completed || ((now - lastProgressTime) > PROGRESS_INTERVAL)) {
            Global.getEventManager().postWithoutLog(new UploadEvent(uploadId, contentPosition, contentLength, completed));
            // Updated only when a report is posted, so the gap counts from the previous report.
            lastProgressTime = now;
        }
    }
}

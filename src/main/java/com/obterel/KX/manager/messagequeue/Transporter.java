/*
 * Builds and runs the device-facing listeners: one TCP connector, plain or SSL depending on
 * configuration, attached to the shared web server, plus a UDP server whose packets go to
 * UdpServerListener. doStart configures and starts them. doStop closes and stops them in two
 * passes around the base class stop, and join waits on the web server's thread pool.
 */
package com.obterel.KX.manager.messagequeue;

import com.obterel.KX.manager.config.WebConfig;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.MultiException;
import org.eclipse.jetty.util.component.AbstractLifeCycle;
import org.eclipse.jetty.util.component.Destroyable;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.ShutdownThread;
import org.eclipse.jetty.util.thread.ThreadPool;

public class Transporter extends AbstractLifeCycle implements Destroyable {
	private static final Logger LOG = Log.getLogger(Transporter.class);
	private ThreadPool _threadPool;
	private static final int MAX_IDLE_TIME = 0;

	private Connector _connector;
	private Connector _sslConnector;
	private WebConfig _cfg;
	private int maxIdleTime = MAX_IDLE_TIME;
	private final UdpServer _udpServer = new UdpServer();
	private Server _webServer;
	
	public Transporter(WebConfig cfg, Server webServer) {
		_cfg = cfg;
		_webServer = webServer;
	}
	
	public void configureServer() {
		// Port 8088, plain TCP and idle time 0 are used unless a configuration is present.
		int port = 8088;
		boolean ssl = false;
		_threadPool = _webServer.getThreadPool();
		if (_cfg != null) {
			port = _cfg.getDeviceInterfacePort();
			ssl = _cfg.isDeviceInterfaceSSL();
			maxIdleTime = _cfg.getDeviceNetIdleTime();
		}
		
		// Only one of _connector and _sslConnector is ever created, so the null checks in start
		// and stop pick the right one.
		if (ssl == false) {
			_connector = new AppSelectChannelConnector();
			_connector.setPort(port);
			_connector.setMaxIdleTime(maxIdleTime);
			_connector.setStatsOn(false);
			_connector.setServer(_webServer);
			LOG.info("Listening on device port {} without ssl",port);
		}
	
		if (ssl) {
			SslContextFactory sslCtxFactory;
			sslCtxFactory = _cfg.newSSLContextFactory(); 
			// The SSL connector listens on its own configured port, not the plain device port.
			_sslConnector = new AppSslSelectChannelConnector(sslCtxFactory);
			_sslConnector.setPort(_cfg.getDeviceInterfaceSSLPort());
			_sslConnector.setMaxIdleTime(maxIdleTime);
			_sslConnector.setStatsOn(false);
			_sslConnector.setServer(_webServer);
			LOG.info("Listening on device port {} with ssl", _cfg.getDeviceInterfaceSSLPort());
		}
		
		_udpServer.setPort(_cfg.getUdpListenPort());
		_udpServer.addUdpServerListener(new UdpServerListener());
	}

	@Override
	protected void doStart() throws Exception {
		
		configureServer();
        // Registered so the JVM shutdown hook stops this component; doStop deregisters it.
        ShutdownThread.register(this);
            
        MultiException mex=new MultiException();
		// The first failure skips the remaining starts, and it is rethrown only after the try
		// block.
		try {
			if (_connector != null)
				_connector.start();
			if (_sslConnector != null)
				_sslConnector.start();
			_udpServer.start();

        }
        catch(Throwable e)
        { mex.add(e); }


        mex.ifExceptionThrow();    
	}
	
    @Override
    protected void doStop() throws Exception
    {    
        MultiException mex=new MultiException();
        
        try   
        {            
        	// The first pass closes the plain connector but stops the SSL one, then stops UDP. Any
        	// failure is collected so the later steps still run.
        	if (_connector != null)
        		_connector.close();
            if (_sslConnector != null)
        	    _sslConnector.stop();
            _udpServer.stop();
        }
        catch(Throwable e)
        { mex.add(e); }
        
        Thread.sleep(1);
          
        try
        { super.doStop(); 
        }
        catch(Throwable e)
        { mex.add(e);}
        
        // The second pass stops both connectors after the base class stop.
        try   
        {            
        	if (_connector != null)
        		_connector.stop();
            if (_sslConnector != null)
                _sslConnector.stop();
            
        }
        catch(Throwable e)
        { mex.add(e); }
        
        
        mex.ifExceptionThrow();    
        ShutdownThread.deregister(this);
    }
    
    @Override
    public String toString()
    {
    	return getClass().getName()+"@"+Integer.toHexString(hashCode());
    }

	@Override
	public void destroy() {
	}

	public void join() throws InterruptedException {
		// Blocks until the web server's thread pool ends, so it needs configureServer to have run.
		_threadPool.join();
	}
}

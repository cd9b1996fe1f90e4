/*
 * Plain holder for a log server's enable flag, MAC address and port.
 */
package com.obterel.KX.manager.config;

final class LogServer {
    public boolean LogServerEnable;
    public String MACAddress;
    public int Port;
}

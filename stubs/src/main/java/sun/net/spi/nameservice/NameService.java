package sun.net.spi.nameservice;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Stand-in for the JDK 8 name service interface (removed from later JDKs), so the DNS cache
 * auto-configuration compiles here. On a JDK that has it the JDK's own interface is loaded first;
 * on a later JDK InetAddress holds no "nameServices" list and the auto-configuration only logs
 * that the resolver could not be replaced.
 */
public interface NameService {

    InetAddress[] lookupAllHostAddr(String host) throws UnknownHostException;

    String getHostByAddr(byte[] addr) throws UnknownHostException;
}

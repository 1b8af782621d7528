/*
 * SecurityManager whose listed checks are overridden with empty bodies, so each one returns
 * normally. The JDK's default checkXxx methods build a Permission and pass it to checkPermission;
 * these overrides keep those calls away from the policy. Code that calls
 * checkPermission(Permission) directly, or the checkExec that is not overridden, still reaches the
 * policy.
 */
package cn.com.belrezo.ext.autoconfigure.security;

import java.io.FileDescriptor;
import java.net.InetAddress;
import java.security.Permission;

/**
 * SecurityManager that allows every check except exec and checkPermission(Permission), which keep
 * the JDK's policy-based behaviour; subclasses narrow or widen those.
 */
@SuppressWarnings({"deprecation", "removal"})
public class BaseSecurityManager extends SecurityManager {

    @Override
    public void checkCreateClassLoader() {
    }

    @Override
    public void checkAccess(Thread t) {
    }

    @Override
    public void checkAccess(ThreadGroup g) {
    }

    // System.exit and Runtime.halt are never blocked here.
    @Override
    public void checkExit(int status) {
    }

    @Override
    public void checkLink(String lib) {
    }

    @Override
    public void checkRead(FileDescriptor fd) {
    }

    @Override
    public void checkRead(String file) {
    }

    @Override
    public void checkRead(String file, Object context) {
    }

    @Override
    public void checkWrite(FileDescriptor fd) {
    }

    @Override
    public void checkWrite(String file) {
    }

    @Override
    public void checkDelete(String file) {
    }

    @Override
    public void checkConnect(String host, int port) {
    }

    @Override
    public void checkConnect(String host, int port, Object context) {
    }

    @Override
    public void checkListen(int port) {
    }

    @Override
    public void checkAccept(String host, int port) {
    }

    @Override
    public void checkMulticast(InetAddress maddr) {
    }

    @Override
    public void checkPropertiesAccess() {
    }

    @Override
    public void checkPropertyAccess(String key) {
    }

    @Override
    public void checkPrintJobAccess() {
    }

    // Skips the default test against restricted packages, so every package is reachable.
    @Override
    public void checkPackageAccess(String pkg) {
    }

    @Override
    public void checkPackageDefinition(String pkg) {
    }

    @Override
    public void checkSetFactory() {
    }

    @Override
    public void checkSecurityAccess(String target) {
    }

    // Checks made on behalf of another context always pass, unlike the single-argument form.
    @Override
    public void checkPermission(Permission perm, Object context) {
    }
}

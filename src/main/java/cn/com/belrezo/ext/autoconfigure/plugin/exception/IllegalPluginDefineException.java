/*
 * Checked exception whose message is "Illegal plugin define : " followed by the given definition
 * text.
 */
package cn.com.belrezo.ext.autoconfigure.plugin.exception;

public class IllegalPluginDefineException extends Exception {

    public IllegalPluginDefineException(String define) {
        super("Illegal plugin define : " + define);
    }

}

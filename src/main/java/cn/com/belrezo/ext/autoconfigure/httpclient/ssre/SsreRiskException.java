/*
 * Unchecked exception with a message; only this package can construct it.
 */
package cn.com.belrezo.ext.autoconfigure.httpclient.ssre;

public class SsreRiskException extends RuntimeException {
    SsreRiskException(String message){
        super(message);
    }
}

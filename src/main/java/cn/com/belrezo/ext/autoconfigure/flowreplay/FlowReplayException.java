/*
 * Unchecked exception for flow-replay failures. FlowReplayFileComponent.download throws it when
 * its arguments are blank; the four constructors only pass their arguments to RuntimeException.
 */
package cn.com.belrezo.ext.autoconfigure.flowreplay;

public class FlowReplayException extends RuntimeException {

    private static final long serialVersionUID = -4538234065983051671L;


    public FlowReplayException() {
        super();
    }

    public FlowReplayException(String message) {
        super(message);
    }

    public FlowReplayException(String message, Throwable cause) {
        super(message, cause);
    }

    public FlowReplayException(Throwable cause) {
        super(cause);
    }
}

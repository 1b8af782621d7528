/*
 * Empty marker event. SpringMvcReplayer builds a fresh HTTP client when this event is published.
 */
package cn.com.belrezo.ext.autoconfigure.flowreplay.replay.event;

import java.io.Serializable;

public class ReplayStartEvent implements Serializable {

    private static final long serialVersionUID = -9108014020995167125L;

}

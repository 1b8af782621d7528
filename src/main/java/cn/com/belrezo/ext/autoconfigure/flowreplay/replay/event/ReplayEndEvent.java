/*
 * Empty marker event. SpringMvcReplayer closes its HTTP client when this event is published.
 */
package cn.com.belrezo.ext.autoconfigure.flowreplay.replay.event;

import java.io.Serializable;

public class ReplayEndEvent implements Serializable {

    private static final long serialVersionUID = 6538956410973864856L;

}

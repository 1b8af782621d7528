/*
 * Empty serializable event with no fields, so any two instances compare equal and carry only their
 * type.
 */
package cn.com.belrezo.ext.autoconfigure.flowreplay.record.event;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@ToString
@EqualsAndHashCode
@NoArgsConstructor
public class RecordStartEvent implements Serializable {

    private static final long serialVersionUID = 4402817047319508263L;

}

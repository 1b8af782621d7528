package shaded.com.esotericsoftware.kryo;

/**
 * Stand-in for the exception type of the relocated ("shaded") Kryo copy that the flow replay spans
 * were built against. No served artifact holds this package; the spans serialise with the served
 * com.esotericsoftware:kryo and report its failures as this type.
 */
public class KryoException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KryoException(String message, Throwable cause) {
        super(message, cause);
    }
}

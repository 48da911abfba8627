package System.Convert;

/**
 * Unchecked exception, so methods may throw it without declaring it. It adds no state beyond
 * RuntimeException.
 */
class NoColorException extends RuntimeException
{
	/**
	 * Kept fixed so serialized instances stay readable after recompiling. Changing it makes
	 * previously serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = 5359896592711805159L;

	/**
     * Constructs a <code>NoColorException</code> with no detail message.
     */
    public NoColorException() { }

    /**
     * Constructs a <code>NoColorException</code> with the
     * specified detail message.
     *
     * @param   s   the detail message.
     */
    public NoColorException(String s) {
	super(s);
    }
    /**
     * Constructs a new exception with the specified cause and a
     * detail message of <tt>(cause==null ? null : cause.toString())</tt>
     * (which typically contains the class and detail message of <tt>cause</tt>).
     * This constructor is useful for exceptions that are little more
     * than wrappers for other throwables.
     *
     * @param  cause the cause (which is saved for later retrieval by the
     *         {@link #getCause()} method).  (A <tt>null</tt> value is
     *         permitted, and indicates that the cause is nonexistent or
     *         unknown.)
     */
    public NoColorException(Throwable cause) {
        super(cause);
    }

    /**
     * Constructs a new exception with the specified detail message and
     * cause.  <p>Note that the detail message associated with
     * <code>cause</code> is <i>not</i> automatically incorporated into
     * this exception's detail message.
     *
     * @param  message the detail message (which is saved for later retrieval
     *         by the {@link #getMessage()} method).
     * @param  cause the cause (which is saved for later retrieval by the
     *         {@link #getCause()} method).  (A <tt>null</tt> value is
     *         permitted, and indicates that the cause is nonexistent or
     *         unknown.)
     */
    public NoColorException(String message, Throwable cause) {
        super(message, cause);
    }
}

package app.snapshot;

/**
 * Something that carries the details and the origin it was described with.
 */
public interface Described {

    public Details getDetails();

    public Origin getOrigin();

}

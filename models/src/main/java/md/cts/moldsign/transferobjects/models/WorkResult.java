package md.cts.moldsign.transferobjects.models;

/**
 * Marker of the models that a work returns or takes.
 */
public interface WorkResult {
}

// Stand-in for GrimAC's ac.grim.grimac.api.AbstractCheck (one check and its violation count).
package ac.grim.grimac.api;

public interface AbstractCheck {
    /** The configured name; may be null. */
    String getCheckName();

    double getViolations();
}

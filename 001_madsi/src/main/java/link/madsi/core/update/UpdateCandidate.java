package link.madsi.core.update;

/**
 * One published build the update code may install: its version, where its
 * jar is (an https URL on a pinned host), the jar's file name and its SHA-512.
 */
public record UpdateCandidate(String version, String url, String filename, String sha512) {}

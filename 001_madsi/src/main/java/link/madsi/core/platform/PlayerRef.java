/*
 * Identifies one player by UUID string and name.
 */
package link.madsi.core.platform;

public record PlayerRef(String uuid, String name) {
}

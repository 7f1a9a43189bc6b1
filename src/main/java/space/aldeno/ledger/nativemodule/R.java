package space.aldeno.ledger.nativemodule;

/**
 * Resource IDs.
 */
public final class R {
  private R() {}
}

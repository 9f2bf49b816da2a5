package fm.icelink;

/**
 * A certificate authority's name in a certificate request; none are supported, so none are made.
 */
class TLSDistinguishedName {
}

package fm.icelink;

/**
 * The family of an IP address.
 */
public enum AddressType
{
    IPv4,
    IPv6
}

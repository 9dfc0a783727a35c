package belvomex.feedops;

import rsbserver.ProxySettings;

/**
 * The proxy settings saved before a feed operation applies its proxy inputs.
 */
class CallState extends ProxySettings {
}

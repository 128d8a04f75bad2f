/*
 * Handshake stages IMSControlImpl steps through; the current one picks the handler for incoming
 * messages.
 */
package nl.zallalor.ims.gattImpl;

enum ConnectionState {
    UNCONNECTED,
    CONNECTING,
    AUTHENTICATE,
    CONNECTED,
}

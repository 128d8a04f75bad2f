package nl.lorbevex.cordova.plugin.aol;

/**
 * Told by AfasOnlineManager when a login waits for confirmation and when a template was enrolled.
 */
public interface IAfasOnlineCallback {

    void onAOLFoundConfirm();

    void onAOLEnrolled(long id);
}

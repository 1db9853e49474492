/*
 * Callback interface; update receives the Observable that is notifying observers.
 */
package app.mms.receiver;

public interface Observer {
    void update(Observable observable);
}

/*
 * Interface for callbacks that receive one string message at a time.
 */
package app.listeners;

public interface MessageListener {
    void onMessage(String message);
}

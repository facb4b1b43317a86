package it.brasabex.eventbus;

/**
 * Posted on the EventBus by services and workers so that the open screen refreshes; the message
 * is a JSON text whose "Action" tells the screen what changed.
 */
public class RefreshUIEvent {

    private final String message;

    public RefreshUIEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}

/*
 * Pairs a websocket destination with its payload so both travel together through artemis queues
 * and back to subscribers.
 */
package uz.devops.model;

/**
 * Data for a websocket destination, carried over artemis
 */
public class WsData<T> {

    private String destination;

    private T data;

    public WsData() {}

    public WsData(String destination, T data) {
        this.destination = destination;
        this.data = data;
    }

    public String getDestination() {
        return destination;
    }

    public T getData() {
        return data;
    }
}

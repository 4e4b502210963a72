/*
 * Callback contract for handling a raw JMS message taken from an artemis queue.
 */
package uz.devops.service;

import javax.jms.JMSException;
import javax.jms.Message;

/**
 * Receives messages from artemis
 */
public interface ArtemisListener {
    void listen(Message message) throws JMSException;
}

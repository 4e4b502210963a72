/*
 * Turns WsData payloads into JSON text messages and sends them through a JmsTemplate in three
 * ways: one-way, request/reply, or as a reply to a message already received. Every send path
 * builds its message through createMessage, which serializes with one shared static ObjectMapper
 * and stamps a correlation id and a JMS type. Overloads without a request id make one with
 * generateRequestID and then delegate to the id-taking variant.
 */
package uz.devops.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.UUID;

import javax.jms.JMSException;
import javax.jms.Message;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jms.annotation.EnableJms;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.core.MessageCreator;
import org.springframework.stereotype.Service;

import uz.devops.model.WsData;

/**
 * Sending and receiving messages
 */
@Service
@EnableJms
public class ArtemisClient {

    private static final Logger log = LoggerFactory.getLogger(ArtemisClient.class);

    private final JmsTemplate jmsTemplate;

    private static final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * The returned creator serializes lazily, when the template invokes it with a session, so a
     * Jackson failure surfaces as a JMSException thrown from the send call rather than here.
     */
    public static MessageCreator createMessage(WsData<?> data, String requestId) {
        return session -> {
            Message message;
            try {
                String stringData = objectMapper.writeValueAsString(data);
                message = session.createTextMessage(stringData);
            } catch (Exception e) {
                log.error("Can not cast to string data: {}", e.getMessage());
                throw new JMSException(e.getMessage());
            }
            // The correlation id is what pairs a reply with its request; callBackMessage reuses
            // the incoming message's id so the original sender can match the answer.
            message.setJMSCorrelationID(requestId);
            // Uses the runtime class of data, so a WsData subclass sends its own simple name; the
            // generic payload type is not recorded.
            message.setJMSType(data.getClass().getSimpleName());
            return message;
        };
    }

    private static String generateRequestID() {
        // Joins a random UUID, an underscore and the current epoch milliseconds, so ids stay
        // unique even if two are made in the same millisecond.
        return String.format("%s_%s", UUID.randomUUID(), System.currentTimeMillis());
    }

    public static MessageCreator createMessage(WsData<?> data) {
        return createMessage(data, generateRequestID());
    }

    /**
     * Sending message to destination without receive
     */
    public void send(String destination, WsData<?> data, String requestId) {
        log.debug("JMS Request to send data: {}, destination: {}, requestId: {}", data, destination, requestId);
        jmsTemplate.send(destination, createMessage(data, requestId));
    }

    /**
     * Send with generated correlation id
     */
    public void send(String destination, WsData<?> data) {
        String requestId = generateRequestID();
        send(destination, data, requestId);
    }

    /**
     * Send message to destination and waiting response
     */
    public Message sendAndReceive(String destination, WsData<?> data, String requestId) {
        log.debug("JMS Request send and receive, destination: {}, data: {}, requestId: {}", destination, data, requestId);
        // Blocks until a reply arrives or the template's receive timeout passes; JmsTemplate
        // returns null on timeout, so callers must handle a null Message.
        return jmsTemplate.sendAndReceive(destination, createMessage(data, requestId));
    }

    /**
     * Send with generated correlation id
     */
    public Message sendAndReceive(String destination, WsData<?> data) {
        String requestId = generateRequestID();
        return sendAndReceive(destination, data, requestId);
    }

    public void callBackMessage(WsData<?> data, Message message) throws JMSException {
        log.debug("JMS Call back Request data: {}, message: {} ", data, message);
        // Requires the incoming message to carry a JMSReplyTo destination, since the reply is
        // addressed there and not to a named queue.
        jmsTemplate.send(message.getJMSReplyTo(), createMessage(data, message.getJMSCorrelationID()));
    }

    public ArtemisClient(JmsTemplate jmsTemplate) {
        this.jmsTemplate = jmsTemplate;
    }
}

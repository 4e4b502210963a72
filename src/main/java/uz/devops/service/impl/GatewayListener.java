/*
 * When jws-rpc.ws-server.active is "true", consumes JSON text messages from the gateway queue,
 * decodes each into WsData and pushes its inner data to the websocket destination that the message
 * itself names. MicroserviceListener takes over for any other value, so only one of the two
 * listeners runs in a given service.
 */
package uz.devops.service.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import javax.annotation.PostConstruct;
import javax.jms.JMSException;
import javax.jms.Message;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.jms.annotation.JmsListener;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Service;

import uz.devops.model.WsData;
import uz.devops.service.ArtemisListener;
import uz.devops.service.WsArtemisRpcService;

@Service
@ConditionalOnProperty(prefix = "jws-rpc.ws-server", name = "active", havingValue = "true")
public class GatewayListener implements ArtemisListener {

    private static final Logger log = LoggerFactory.getLogger(GatewayListener.class);

    private final WsArtemisRpcService wsArtemisRpcService;

    private final SimpMessagingTemplate websocketTemplate;

    private final ObjectMapper objectMapper;

    @PostConstruct
    public void init() {
        log.info("Init gateway listener");
    }

    @Override
    @JmsListener(destination = "${jws-rpc.gateway}")
    public void listen(Message message) throws JMSException {
        log.debug("Received message from artemis to microservice: {}", message);

        // Expects a text body like those built by ArtemisClient.createMessage; JMS getBody throws
        // MessageFormatException for a body that is not a String.
        String stringData = message.getBody(String.class);
        WsData<?> data;
        try {
            // Binds to the raw WsData class, so the payload stays as whatever generic structure
            // Jackson builds from the JSON (maps, lists, scalars) and is forwarded without a typed
            // model.
            data = objectMapper.readValue(stringData, WsData.class);
        } catch (JsonProcessingException e) {
            log.error("Can not deserialize jms message: {}", e.getMessage());
            // Rethrown unchecked so the failure leaves the listener method instead of the message
            // being silently dropped.
            throw new RuntimeException(e);
        }

        // The target destination comes from the message, so one gateway queue can feed any
        // websocket topic its senders choose.
        websocketTemplate.convertAndSend(data.getDestination(), data.getData());
    }

    public GatewayListener(
        WsArtemisRpcService wsArtemisRpcService,
        SimpMessagingTemplate websocketTemplate,
        ObjectMapper objectMapper
    ) {
        this.wsArtemisRpcService = wsArtemisRpcService;
        this.websocketTemplate = websocketTemplate;
        this.objectMapper = objectMapper;
    }
}

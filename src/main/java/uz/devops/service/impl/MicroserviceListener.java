/*
 * Unless jws-rpc.ws-server.active is "true" (matchIfMissing makes this the default when the
 * property is absent), consumes JSON messages from the microservice queue. Each one is decoded as
 * a WsData wrapping a JsonRpcDTO and handed to WsArtemisRpcService for execution.
 */
package uz.devops.service.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import javax.annotation.PostConstruct;
import javax.jms.JMSException;
import javax.jms.Message;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.jms.annotation.JmsListener;
import org.springframework.stereotype.Service;

import uz.devops.model.JsonRpcDTO;
import uz.devops.model.WsData;
import uz.devops.service.ArtemisListener;
import uz.devops.service.WsArtemisRpcService;

@Service
@ConditionalOnProperty(prefix = "jws-rpc.ws-server", name = "active", havingValue = "false", matchIfMissing = true)
public class MicroserviceListener implements ArtemisListener {

    private static final Logger log = LoggerFactory.getLogger(MicroserviceListener.class);

    private final WsArtemisRpcService wsArtemisRpcService;

    private final ObjectMapper objectMapper;

    @PostConstruct
    public void init() {
        log.info("Init microservice listener");
    }

    @Override
    @JmsListener(destination = "${jws-rpc.microservice}")
    public void listen(Message message) throws JMSException {
        log.debug("Received message from artemis to microservice: {}", message);

        // Assumes a text body like those built by ArtemisClient; any other body type fails in
        // getBody with a JMSException.
        String stringData = message.getBody(String.class);
        WsData<JsonRpcDTO> data;
        try {
            // The anonymous TypeReference keeps the generic argument, so the payload binds to
            // JsonRpcDTO rather than to a plain map as in GatewayListener.
            data = objectMapper.readValue(stringData, new TypeReference<WsData<JsonRpcDTO>>() {});
        } catch (JsonProcessingException e) {
            log.error("Can not deserialize jms message: {}", e.getMessage());
            // Wrapped unchecked so the decoding failure propagates out of listen rather than
            // passing a null WsData on to the service.
            throw new RuntimeException(e);
        }

        // Runs on the listener thread; any exception from the service propagates out of listen to
        // the JMS container.
        wsArtemisRpcService.onReceiveExecuteMessage(data);
    }

    public MicroserviceListener(WsArtemisRpcService wsArtemisRpcService, ObjectMapper objectMapper) {
        this.wsArtemisRpcService = wsArtemisRpcService;
        this.objectMapper = objectMapper;
    }
}

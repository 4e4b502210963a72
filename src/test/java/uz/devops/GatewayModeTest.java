/*
 * Starts the app with the websocket server on and checks that WsData put on the jws-rpc.gateway
 * queue is forwarded to STOMP subscribers of its destination. A STOMP client subscribes to
 * /topic/a, an unparsable message is sent first, and then valid data is sent until a frame
 * arrives. The test expects both the delivered payload and a logged deserialization error.
 */
package uz.devops;

import static org.assertj.core.api.Assertions.assertThat;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.messaging.converter.MappingJackson2MessageConverter;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;

import uz.devops.model.WsData;
import uz.devops.service.ArtemisClient;

@ExtendWith(OutputCaptureExtension.class)
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "jws-rpc.ws-server.active=true")
class GatewayModeTest {

    @LocalServerPort
    private int port;

    @Autowired
    private ArtemisClient artemisClient;

    @Autowired
    private JmsTemplate jmsTemplate;

    @Test
    void gatewayQueueDataReachesWebsocketSubscribers(CapturedOutput output) throws Exception {
        BlockingQueue<Object> received = new LinkedBlockingQueue<>();
        StompSessionHandlerAdapter handler = new StompSessionHandlerAdapter() {
            @Override
            public Type getPayloadType(StompHeaders headers) {
                // Tells the Jackson converter to read each frame body as a Map, so it compares
                // equal to the Map that was sent.
                return Map.class;
            }

            @Override
            public void handleFrame(StompHeaders headers, Object payload) {
                received.add(payload);
            }
        };
        WebSocketStompClient client = new WebSocketStompClient(new StandardWebSocketClient());
        client.setMessageConverter(new MappingJackson2MessageConverter());
        client.connect("ws://localhost:" + port + "/websocket", handler).get(9, TimeUnit.SECONDS).subscribe("/topic/a", handler);

        // Sent ahead of the valid data, so the test also shows that a message which fails to parse
        // does not stop later ones from being delivered.
        jmsTemplate.send("jws-rpc.gateway", session -> session.createTextMessage("not json"));
        Object payload = null;
        // The subscription may not yet be active at the broker when the first send arrives, so the
        // data is resent up to 20 times with a 500 ms wait each, about ten seconds in all.
        for (int i = 0; i < 20 && payload == null; i++) {
            artemisClient.send("jws-rpc.gateway", new WsData<>("/topic/a", Map.of("answer", 42)));
            payload = received.poll(500, TimeUnit.MILLISECONDS);
        }
        assertThat(payload).isEqualTo(Map.of("answer", 42));
        assertThat(output).contains("Can not deserialize jms message");
    }
}

/*
 * Turns on a STOMP websocket server only when jws-rpc.ws-server.active is exactly true; otherwise
 * none of this is registered.
 */
package uz.devops.config;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Configuration;
import org.springframework.messaging.simp.config.MessageBrokerRegistry;
import org.springframework.web.socket.config.annotation.EnableWebSocketMessageBroker;
import org.springframework.web.socket.config.annotation.StompEndpointRegistry;
import org.springframework.web.socket.config.annotation.WebSocketMessageBrokerConfigurer;

/**
 * STOMP websocket endpoint of the gateway
 */
@Configuration
@EnableWebSocketMessageBroker
@ConditionalOnProperty(prefix = "jws-rpc.ws-server", name = "active", havingValue = "true")
public class WebsocketConfiguration implements WebSocketMessageBrokerConfigurer {

    @Override
    public void registerStompEndpoints(StompEndpointRegistry registry) {
        // Clients open their STOMP session at /websocket, as the gateway test does.
        registry.addEndpoint("/websocket");
    }

    @Override
    public void configureMessageBroker(MessageBrokerRegistry registry) {
        // The in-memory broker routes only destinations under /topic, so WsData destinations must
        // point there for subscribers to receive them.
        registry.enableSimpleBroker("/topic");
    }
}

/*
 * Runs the app without the websocket server and drives the microservice side through artemis: a
 * request wrapped in WsData goes to jws-rpc.microservice, and the JSON response is read back from
 * jws-rpc.gateway. The ten-second receive timeout lets JmsTemplate.receive wait for the reply; if
 * none comes, it returns null and the test fails on the next line.
 */
package uz.devops;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;

import javax.jms.JMSException;
import javax.jms.Message;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jms.core.JmsTemplate;

import uz.devops.model.WsData;
import uz.devops.service.ArtemisClient;

@SpringBootTest(properties = "spring.jms.template.receive-timeout=10s")
class MicroserviceModeTest {

    @Autowired
    private ArtemisClient artemisClient;

    @Autowired
    private JmsTemplate jmsTemplate;

    private String call(String method, Object... params) throws JMSException {
        artemisClient.send("jws-rpc.microservice", new WsData<>("/topic/rpc", Map.of("id", 7, "method", method, "params", List.of(params))));
        Message reply = jmsTemplate.receive("jws-rpc.gateway");
        assertThat(reply.getJMSType()).isEqualTo("WsData");
        assertThat(reply.getJMSCorrelationID()).isNotBlank();
        return reply.getBody(String.class);
    }

    @Test
    void callRunsHereAndRepliesToTheGateway() throws Exception {
        // Environment.getProperty returns the configured gateway queue name, which the test
        // expects to be jws-rpc.gateway; null fields of the response are left out of the JSON.
        assertThat(call("environment.getProperty", "jws-rpc.gateway"))
            .isEqualTo("{\"destination\":\"/topic/rpc\",\"data\":{\"jsonrpc\":\"2.0\",\"id\":7,\"result\":\"jws-rpc.gateway\"}}");
        assertThatThrownBy(() -> artemisClient.send("test.none", new WsData<>("/topic/rpc", new Object())));
    }

    @Test
    void failedCallsReplyWithErrors() throws Exception {
        assertThat(call("environment.noSuchMethod")).contains("\"id\":7,\"error\":{\"code\":-32601,");
        assertThat(call("noSuchBean.getProperty", "a")).contains("{\"code\":-32601,");
        assertThat(call("environment.getRequiredProperty", "no.key")).contains("{\"code\":-32603,\"message\":\"Required key 'no.key' not found\"}");
    }

    @Test
    void sendAndReceiveGetsTheCallBack() throws Exception {
        // The helper task plays the remote side: it takes the request from test.echo and answers
        // with callBackMessage, while sendAndReceive blocks for that answer, which must carry the
        // correlation id request-1. The echoed data is the request's JSON text, so its quotes
        // arrive escaped.
        Future<Object> otherSide = ForkJoinPool.commonPool().submit(() -> {
            Message request = jmsTemplate.receive("test.echo");
            artemisClient.callBackMessage(new WsData<>("/topic/b", request.getBody(String.class)), request);
            return null;
        });
        Message reply = artemisClient.sendAndReceive("test.echo", new WsData<>("/topic/b", "ping"), "request-1");
        otherSide.get();
        assertThat(reply.getJMSCorrelationID()).isEqualTo("request-1");
        assertThat(reply.getBody(String.class)).contains("{\\\"destination\\\":\\\"/topic/b\\\",\\\"data\\\":\\\"ping\\\"}");
    }
}

/*
 * Runs a JSON-RPC request as a reflective call on a Spring bean, converts the params with Jackson,
 * and sends the response back to the gateway queue. Failures become JSON-RPC error objects, so a
 * failed call still gets a response carrying the request's id and its original websocket
 * destination.
 */
package uz.devops.service.impl;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

import uz.devops.model.JsonRpcDTO;
import uz.devops.model.WsData;
import uz.devops.service.ArtemisClient;
import uz.devops.service.WsArtemisRpcService;

/**
 * Runs `beanName.methodName` calls and sends the response to the gateway
 */
@Service
public class WsArtemisRpcServiceImpl implements WsArtemisRpcService {

    private final ApplicationContext applicationContext;

    private final ArtemisClient artemisClient;

    private final ObjectMapper objectMapper;

    private final String gateway;

    @Override
    public void onReceiveExecuteMessage(WsData<JsonRpcDTO> data) {
        JsonRpcDTO request = data.getData();
        Object result = null;
        JsonRpcDTO.Error error = null;
        try {
            result = execute(request);
        } catch (NoSuchBeanDefinitionException | NoSuchMethodException e) {
            error = new JsonRpcDTO.Error(-32601, "Method not found: " + request.method());
        } catch (Exception e) {
            // Reflection wraps exceptions thrown by the called method; unwrapping reports the
            // method's own message, for example "Required key 'no.key' not found" from
            // getRequiredProperty.
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            error = new JsonRpcDTO.Error(-32603, cause.getMessage());
        }
        JsonRpcDTO response = new JsonRpcDTO("2.0", request.id(), null, null, result, error);
        artemisClient.send(gateway, new WsData<>(data.getDestination(), response));
    }

    private Object execute(JsonRpcDTO request) throws Exception {
        String name = request.method();
        // The last dot splits the name, so "environment.getProperty" calls getProperty on the bean
        // "environment"; a name without a dot is treated as an unknown method.
        int dot = name.lastIndexOf('.');
        if (dot < 0) {
            throw new NoSuchMethodException(name);
        }
        Object bean = applicationContext.getBean(name.substring(0, dot));
        List<Object> params = request.params() == null ? List.of() : request.params();
        for (Method method : bean.getClass().getMethods()) {
            // The first public method that matches both name and parameter count is used;
            // getMethods returns methods in no fixed order, so overloads with the same parameter
            // count are not told apart.
            if (method.getName().equals(name.substring(dot + 1)) && method.getParameterCount() == params.size()) {
                Object[] args = new Object[params.size()];
                for (int i = 0; i < args.length; i++) {
                    args[i] = objectMapper.convertValue(params.get(i), objectMapper.constructType(method.getGenericParameterTypes()[i]));
                }
                return method.invoke(bean, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    public WsArtemisRpcServiceImpl(
        ApplicationContext applicationContext,
        ArtemisClient artemisClient,
        ObjectMapper objectMapper,
        @Value("${jws-rpc.gateway}") String gateway
    ) {
        this.applicationContext = applicationContext;
        this.artemisClient = artemisClient;
        this.objectMapper = objectMapper;
        this.gateway = gateway;
    }
}

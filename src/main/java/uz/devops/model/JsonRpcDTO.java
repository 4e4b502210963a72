package uz.devops.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * JSON-RPC 2.0 request or response
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record JsonRpcDTO(String jsonrpc, Object id, String method, List<Object> params, Object result, Error error) {

    /**
     * JSON-RPC error object
     */
    public record Error(int code, String message) {}
}

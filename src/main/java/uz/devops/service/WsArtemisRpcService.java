/*
 * Contract for running a JSON-RPC request that arrived wrapped with its reply destination.
 */
package uz.devops.service;

import uz.devops.model.JsonRpcDTO;
import uz.devops.model.WsData;

/**
 * Executes JSON-RPC calls received from artemis
 */
public interface WsArtemisRpcService {
    void onReceiveExecuteMessage(WsData<JsonRpcDTO> data);
}

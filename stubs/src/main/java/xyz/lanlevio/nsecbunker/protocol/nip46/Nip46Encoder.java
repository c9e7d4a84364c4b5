/*
 * Stand-in for the nsecBunker client library (not served by any registry): writes NIP-46 requests.
 */
package xyz.lanlevio.nsecbunker.protocol.nip46;

import java.util.List;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class Nip46Encoder {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * @return {@code {"id":..,"method":..,"params":[..]}}
     */
    public String encodeRequest(String id, String method, List<String> params) {
        ObjectNode request = MAPPER.createObjectNode();
        request.put("id", id);
        request.put("method", method);
        params.forEach(request.putArray("params")::add);
        return request.toString();
    }
}

/*
 * Stand-in for the nsecBunker client library (not served by any registry): reads NIP-46 responses.
 */
package xyz.lanlevio.nsecbunker.protocol.nip46;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import xyz.lanlevio.nsecbunker.core.exception.BunkerException;

public class Nip46Decoder {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * @return the response's result
     * @throws BunkerException carrying the response's error, or when the response is not JSON
     */
    public String decodeResult(String responseJson) {
        try {
            JsonNode response = MAPPER.readTree(responseJson);
            if (response.hasNonNull("error")) {
                throw new BunkerException(response.get("error").asText());
            }
            return response.path("result").asText();
        } catch (JsonProcessingException e) {
            throw new BunkerException("Malformed NIP-46 response", e);
        }
    }
}

/*
 * Stand-in for nostr-java's event module (not served by any registry): a tag as NIP-01 writes it,
 * its code followed by its parameters. Only what this project calls.
 */
package nostr.event;

import java.util.ArrayList;
import java.util.List;

public class BaseTag {

    private final List<String> values;

    private BaseTag(List<String> values) {
        this.values = List.copyOf(values);
    }

    public static BaseTag create(String code, String... params) {
        List<String> values = new ArrayList<>();
        values.add(code);
        values.addAll(List.of(params));
        return new BaseTag(values);
    }

    /**
     * @return the code, then the parameters
     */
    public List<String> values() {
        return values;
    }
}

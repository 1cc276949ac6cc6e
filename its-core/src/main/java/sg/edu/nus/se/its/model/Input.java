package sg.edu.nus.se.its.model;

import java.util.List;

/**
 * One input of a run: the tokens that scanf reads, in order.
 */
public class Input {

    private final List<String> tokens;

    public Input(List<String> tokens) {
        this.tokens = tokens;
    }

    public List<String> getTokens() {
        return tokens;
    }
}

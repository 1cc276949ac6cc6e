package sg.edu.nus.se.its.model;

import java.util.Map;

/**
 * The model of a C program: its functions, keyed by name.
 */
public class Program {

    private Map<String, Function> fncs;

    public Map<String, Function> getFncs() {
        return fncs;
    }
}

package sg.edu.nus.se.its.model;

import java.util.HashMap;

/**
 * The values of a run's variables, by name.
 */
public class Memory extends HashMap<String, Object> {
}

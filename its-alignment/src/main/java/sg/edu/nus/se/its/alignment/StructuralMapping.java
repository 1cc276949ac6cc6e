package sg.edu.nus.se.its.alignment;

import java.util.HashMap;
import java.util.Map;

/**
 * For each function name, a map from reference location to submission location.
 */
public class StructuralMapping {

    private final Map<String, Map<Integer, Integer>> mappings = new HashMap<>();

    public void put(String fnc, Map<Integer, Integer> mapping) {
        mappings.put(fnc, mapping);
    }

    /**
     * @return the stored map itself, or null if fnc has none.
     */
    public Map<Integer, Integer> getMapping(String fnc) {
        return mappings.get(fnc);
    }

    public Map<String, Map<Integer, Integer>> getAllMappings() {
        return mappings;
    }
}

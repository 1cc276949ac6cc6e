package sg.edu.nus.se.its.alignment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sg.edu.nus.se.its.model.Variable;

/**
 * For each function name, its mappings of reference variable to submission variable, in the
 * order added.
 */
public class VariableMapping {

    private final Map<String, List<Map<Variable, Variable>>> mappings = new HashMap<>();

    public void add(String fnc, Map<Variable, Variable> mapping) {
        mappings.computeIfAbsent(fnc, name -> new ArrayList<>()).add(mapping);
    }

    /**
     * @return the first mapping added for fnc.
     */
    public Map<Variable, Variable> getTopMapping(String fnc) {
        return mappings.get(fnc).get(0);
    }

    public Map<String, List<Map<Variable, Variable>>> getAllMappings() {
        return mappings;
    }
}

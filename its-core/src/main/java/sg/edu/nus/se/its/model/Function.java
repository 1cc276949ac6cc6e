package sg.edu.nus.se.its.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.javatuples.Pair;

/**
 * The model of a C function: numbered locations, each a list of assignments, joined by true and
 * false transitions.
 */
public class Function {

    private String name;
    private int initloc;
    private ArrayList<Pair<String, String>> params;
    private HashMap<String, String> types;
    private Map<Integer, ArrayList<Pair<String, Expression>>> locexprs;
    private Map<Integer, Map<Boolean, Integer>> loctrans;
    private Map<Integer, String> locdescs;

    public String getName() {
        return name;
    }

    public int getInitloc() {
        return initloc;
    }

    /**
     * @return the parameters as (name, type), in order.
     */
    public ArrayList<Pair<String, String>> getParams() {
        return params;
    }

    /**
     * @return the type of each variable.
     */
    public HashMap<String, String> getTypes() {
        return types;
    }

    /**
     * @return for each location, its assignments in order as (variable, expression).
     */
    public Map<Integer, ArrayList<Pair<String, Expression>>> getLocexprs() {
        return locexprs;
    }

    /**
     * @return the location that follows loc on the given branch, or null if there is none.
     */
    public Integer getTrans(Integer loc, boolean branch) {
        Map<Boolean, Integer> trans = loctrans.get(loc);
        return trans == null ? null : trans.get(branch);
    }

    public String getLocdescAt(Integer loc) {
        return locdescs.get(loc);
    }
}

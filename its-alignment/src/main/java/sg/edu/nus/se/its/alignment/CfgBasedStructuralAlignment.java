package sg.edu.nus.se.its.alignment;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import sg.edu.nus.se.its.exception.AlignmentException;
import sg.edu.nus.se.its.model.Function;
import sg.edu.nus.se.its.model.Program;

/**
 * Aligns the locations of two programs by walking the control flow of each pair of
 * same-named functions in parallel.
 */
public class CfgBasedStructuralAlignment implements StructuralAlignment {

    @Override
    public StructuralMapping generateStructuralAlignment(Program reference, Program submission) throws AlignmentException {
        StructuralMapping mappings = new StructuralMapping();
        Map<String, Function> progpFncs = reference.getFncs(); 
        Map<String, Function> progqFncs = submission.getFncs();

        // The size check runs before any name lookup, so differing counts give
        // FUNC_SIZES_NOT_EQUAL even when a name is also missing. With equal counts and every
        // reference name found, the names pair up one-to-one.
        if (reference.getFncs().size() != submission.getFncs().size()) {
            throw AlignmentException.FUNC_SIZES_NOT_EQUAL;
        }

        for (Map.Entry<String, Function> x : progpFncs.entrySet()) {
            String fncNameP = x.getKey();
            Function fncP = x.getValue();
            Function fncQ = progqFncs.get(fncNameP);
            if (fncQ != null) {
                // both functions are found
                mappings.put(fncNameP, new HashMap<>());
                int initlocP = fncP.getInitloc();
                int initlocQ = fncQ.getInitloc();

                matchFunction(fncNameP, fncP, fncQ, initlocP, initlocQ, mappings);
            } 
            else {
                throw AlignmentException.SAME_FUNC_NOT_FOUND;
            }
        }

        for (Map.Entry<String, Map<Integer, Integer>> mapping: mappings.getAllMappings().entrySet()) {

            Map<Integer, Integer> map = mapping.getValue();
            checkBijective(map);
        }
        
        return mappings;
    }

    void matchFunction(String fncNameP, Function fncP, Function fncQ, Integer locP, Integer locQ, StructuralMapping mappings) throws AlignmentException {
        // no more locations in locP
        if (locP == null && locQ != null) {
            throw AlignmentException.FAILED;
        }
        // more locations in locP 
        if (locP != null && locQ == null) {
            throw AlignmentException.FAILED;
        }
        // no more location in both
        if (locP == null && locQ == null) {
            throw AlignmentException.FAILED;
        }
        
        // both locP and locQ is not null
        String locpDesc = fncP.getLocdescAt(locP);
        String locqDesc = fncQ.getLocdescAt(locQ);
        // Loop status must agree on both sides. isLoop reads the description text, so getLocdescAt
        // must return a non-null string here or a NullPointerException follows.
        if (isLoop(locpDesc) && !isLoop(locqDesc)) {
            throw new AlignmentException("Alignment failed, locP: " + locP + " was loop" 
            + " but locQ: " + locQ + " was not loop");
        }
        if (!isLoop(locpDesc) && isLoop(locqDesc)) {
            throw new AlignmentException("Alignment failed, locP: " + locP + " was not loop" 
            + " but locQ: " + locQ + " was loop");
        }


        Map<Integer, Integer> current = mappings.getMapping(fncNameP);
        for (Map.Entry<Integer, Integer> check : current.entrySet()) {
            // currentLocP and currentLocQ are unboxed ints, so the == tests below against the
            // Integer arguments compare values. If both sides were Integer, they would compare
            // references instead.
            int currentLocP = check.getKey();
            int currentLocQ = check.getValue();

            // already mapped before to expected - return;
            if (locP == currentLocP && locQ == currentLocQ) {
                // The pair was recorded before its branches were followed, so returning here is
                // what ends the recursion when a loop's transition leads back to a visited
                // location.
                return;
            }

            // Only the key side is checked here. Two reference locations sent to one submission
            // location pass this check and are caught later by checkBijective.
            if (locP == currentLocP && locQ != currentLocQ) {
                // there is a conflict
                throw new AlignmentException("Alignment failed, tried to map locP: " + locP + " to locQ: " 
                + locQ + " but locQ was: " + currentLocQ);
            }
        }

        // no conflict found add the mapping between location
        mappings.getMapping(fncNameP).put(locP, locQ);

        // now check the true and false for each location 
        Integer truelocP = fncP.getTrans(locP, true);
        Integer falselocP = fncP.getTrans(locP, false);
        Integer truelocQ = fncQ.getTrans(locQ, true);
        Integer falselocQ = fncQ.getTrans(locQ, false);


        // A branch is followed only when both functions have it. If only one side has a true or
        // false transition, the locations reached through it stay unmapped.
        if (truelocP != null && truelocQ != null) {
            matchFunction(fncNameP, fncP, fncQ, truelocP, truelocQ, mappings);
        }
        if (falselocP != null && falselocQ != null) {
            matchFunction(fncNameP, fncP, fncQ, falselocP, falselocQ, mappings);
        }    
    
    }

    /**
     * Checks if given program location description is a loop.
     * @param locDesc program location description.
     * @return True if given program location is a loop.
     */
    boolean isLoop(String locDesc) {
        // Matching is by substring, so a loop described in any other wording counts as not a loop.
        if (locDesc.contains("inside the body of the 'for' loop")) {
            return true;
        }
        else if (locDesc.contains("inside the body of the 'while' loop")) {
            return true;
        }
        return false;
    }

    /**
     * checks if a given mapping is bijective.
     * @param mapping a mapping of location from one function to another.
     * @throws AlignmentException if mapping is not bijective.
     */
    void checkBijective(Map<Integer, Integer> mapping) throws AlignmentException {
        HashMap<Integer, Integer> map = new HashMap<>();

        for (Map.Entry<Integer, Integer> f: mapping.entrySet()) {
            int first = f.getKey();
            int second = f.getValue();
            if (map.containsKey(first))
                throw new AlignmentException("Bijective check failed");
            else 
                map.put(first, second);
        }
        
        // Check if all values are unique (distinct)
        if (map.size() != new HashSet<Integer>(map.values()).size()) {
            // Fewer distinct values than keys means two reference locations share a target, e.g.
            // {1→1, 5→1} gives sizes 2 and 1.
            throw new AlignmentException("Bijective check failed");
        }
    }
}

/*
 * Runs CfgBasedStructuralAlignment and VariableMappingByDefUseAnalysis on stored program models.
 * It checks the location maps produced by walking two control-flow graphs in parallel, and the
 * exceptions raised when that walk or the final bijectivity check fails. Programs are loaded
 * through TestUtils, either by source name or by a JSON model path under unitTestFilePath. Most
 * variable tests build their StructuralMapping by hand, so they depend only on the location pairs
 * they supply. The last test derives its map from the aligner and then edits function parameters.
 */
package sg.edu.nus.se.its.alignment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.javatuples.Pair;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

import sg.edu.nus.se.its.exception.AlignmentException;
import sg.edu.nus.se.its.model.Program;
import sg.edu.nus.se.its.util.TestUtils;

public class AdvancedTest {

    // declare paths here for easier maintenance
    final static String integratedTestFilePath = (System.getProperty("user.dir") + "/../its-core/src")  + "/test/resources/source/";
    /**
     * Subfolders such as 2864 are appended to this base inside individual tests.
     */
    final static String unitTestFilePath = (System.getProperty("user.dir") + "/src/test") + "/resources/alignment/";

    /**
     * Tests for generateStructuralAlignment.
     */

    @Test
    void generateStructuralAlignment_NestedForLoops_ReturnsMapping() {
        // Keys of the returned map are locations of the first argument and values are locations of
        // the second, because the aligner walks fncP from the reference and fncQ from the
        // submission.
        Program loopsCorrect = TestUtils.loadProgramByName("c7.c");
        Program loopsBuggy = TestUtils.loadProgramByName("i7.c");

        Assertions.assertNotNull(loopsCorrect);
        Assertions.assertNotNull(loopsBuggy);

        StructuralAlignment na = new CfgBasedStructuralAlignment();

        Assertions.assertDoesNotThrow(() -> {
            // All thirteen pairs are identities, so every location reached by following true and
            // false branches in step carries the same number in both programs. HashMap equality
            // ignores insertion order, so the order of these puts does not matter.
            Map<Integer, Integer> expected= new HashMap<>();
            expected.put(1, 1);
            expected.put(2, 2);
            expected.put(5, 5);
            expected.put(6, 6);
            expected.put(9, 9);
            expected.put(10, 10);
            expected.put(13, 13);
            expected.put(12, 12);
            expected.put(11, 11);
            expected.put(8, 8);
            expected.put(7, 7);
            expected.put(4, 4);
            expected.put(3, 3);

            StructuralMapping result = na.generateStructuralAlignment(loopsCorrect, loopsBuggy);
            Assertions.assertEquals(result.getMapping("main"), expected);
        });
    }

    @Test
    void generateStructuralAlignment_UnequalFunctionSizes_ThrowsException() {
        // Only the exception type is asserted, so the test passes whichever check fails; the
        // function-count comparison is the first one that can throw.
        String buggyModelFilePath = unitTestFilePath + "280702_buggy.c.json";
        String referenceModelFilePath = unitTestFilePath + "280702_reference.c.json";

        Program buggy = TestUtils.loadProgramByFilePath(buggyModelFilePath);
        Program reference = TestUtils.loadProgramByFilePath(referenceModelFilePath);
        
        Assertions.assertNotNull(buggy);
        Assertions.assertNotNull(reference);

        StructuralAlignment na = new CfgBasedStructuralAlignment();
        // The buggy model is the first argument here, so its function names are the ones looked up
        // in the other program.
        Assertions.assertThrows(AlignmentException.class, () -> na.generateStructuralAlignment(buggy, reference));
    }

    @Test
    void generateStructuralAlignment_CannotAlign_ThrowsException() {
        // This test shares its reference model with the previous one. Any aligner failure
        // satisfies the assertion: a function count or name mismatch, a loop location facing a
        // non-loop one, a location mapped to two partners, or a non-bijective map.
        String buggyModelFilePath = unitTestFilePath + "280796_buggy.c.json";
        String referenceModelFilePath = unitTestFilePath + "280702_reference.c.json";

        Program buggy = TestUtils.loadProgramByFilePath(buggyModelFilePath);
        Program reference = TestUtils.loadProgramByFilePath(referenceModelFilePath);
        
        Assertions.assertNotNull(buggy);
        Assertions.assertNotNull(reference);

        StructuralAlignment na = new CfgBasedStructuralAlignment();
        Assertions.assertThrows(AlignmentException.class, () -> na.generateStructuralAlignment(buggy, reference));
    }

    @Test
    void generateStructuralAlignment_ComplexFunction_ThrowsException() {
        String buggyModelFilePath = unitTestFilePath + "280572_buggy.c.json";
        String referenceModelFilePath = unitTestFilePath + "280572_reference.c.json";

        Program buggy = TestUtils.loadProgramByFilePath(buggyModelFilePath);
        Program reference = TestUtils.loadProgramByFilePath(referenceModelFilePath);
        
        Assertions.assertNotNull(buggy);
        Assertions.assertNotNull(reference);

        StructuralAlignment na = new CfgBasedStructuralAlignment();
        Assertions.assertThrows(AlignmentException.class, () -> na.generateStructuralAlignment(buggy, reference));
    }

    @Test
    void generateStructuralAlignment_NotBijective_ThrowsException() {
        Program buggy = TestUtils.loadProgramByFilePath(unitTestFilePath + "281000_buggy.c.json");
        Program reference = TestUtils.loadProgramByFilePath(unitTestFilePath + "281000_reference.c.json");

        StructuralAlignment na = new CfgBasedStructuralAlignment();
        // The buggy loop condition (2) and its early return (4) both meet the reference's loop
        // condition (2), so no conflict arises but the mapping is not bijective.
        AlignmentException exception = Assertions.assertThrows(AlignmentException.class, () -> na.generateStructuralAlignment(buggy, reference));
        // checkBijective uses this exact text for both of its failures, while conflicts inside
        // matchFunction produce messages starting with "Alignment failed", so the message pins the
        // failure to the final check.
        Assertions.assertEquals("Bijective check failed", exception.getMessage());
    }

    /**
     * Tests for generateVariableAlignment expecting valid variable alignment to be found.
     */

     @Test
     void generateVariableAlignment_CheckPrime2WithDummy_ReturnsMapping() {
        // The structural maps below are identities over locations 1 to 5 built by hand, so
        // CfgBasedStructuralAlignment is not run in this test.
        String test1ModelFilePath = unitTestFilePath + "2864/277584_buggy.c.json";
        String test2ModeFilePath = unitTestFilePath + "2864/277594_buggy.c.json";
         
         Program test1 = TestUtils.loadProgramByFilePath(test1ModelFilePath);
         Program test2 = TestUtils.loadProgramByFilePath(test2ModeFilePath);
 
         Assertions.assertNotNull(test1);
         Assertions.assertNotNull(test2);
 
         StructuralMapping strucAlignment = new StructuralMapping();
         strucAlignment.put("check_prime", Map.of(
             1, 1,
             2, 2, 
             3, 3, 
             4, 4, 
             5, 5
         ));
         strucAlignment.put("main", Map.of(
             1, 1,
             2, 2, 
             3, 3, 
             4, 4, 
             5, 5
         ));

         VariableAlignment variableAlignment = new VariableMappingByDefUseAnalysis();
 
         Assertions.assertDoesNotThrow(() -> {
            VariableMapping varMapping = variableAlignment.generateVariableAlignment(test1, test2, strucAlignment);
            Assertions.assertTrue(TestUtils.containsVariableMappings(varMapping.getTopMapping("check_prime"), new String[]{"k", "i", "num", "num"}));
            Assertions.assertTrue(TestUtils.containsVariableMappings(varMapping.getTopMapping("main"), new String[]{"a", "i", "n1", "n1", "n2", "n2"}));
            Assertions.assertFalse(TestUtils.containsVariableMapping(varMapping.getTopMapping("main"), "a", "result"));            
            Assertions.assertFalse(TestUtils.containsVariableMapping(varMapping.getTopMapping("main"), "n1", "result"));
            Assertions.assertFalse(TestUtils.containsVariableMapping(varMapping.getTopMapping("main"), "n2", "result"));
         } );
     }
     
     @Test
     void generateVariableAlignment_CheckPrime3WithDummy_ReturnsMapping() {
        // 277594 was the second program in the previous test and is the first one here, so result
        // now sits on the left side of the negative checks.
        String test1ModelFilePath = unitTestFilePath + "2864/277594_buggy.c.json";
        String test2ModeFilePath = unitTestFilePath + "2864/277609_buggy.c.json";
         
         Program test1 = TestUtils.loadProgramByFilePath(test1ModelFilePath);
         Program test2 = TestUtils.loadProgramByFilePath(test2ModeFilePath);
 
         Assertions.assertNotNull(test1);
         Assertions.assertNotNull(test2);
 
         StructuralMapping strucAlignment = new StructuralMapping();
         strucAlignment.put("check_prime", Map.of(
             1, 1,
             2, 2, 
             3, 3, 
             4, 4, 
             5, 5
         ));
         strucAlignment.put("main", Map.of(
             1, 1,
             2, 2, 
             3, 3, 
             4, 4, 
             5, 5
         ));

         VariableAlignment variableAlignment = new VariableMappingByDefUseAnalysis();
 
         Assertions.assertDoesNotThrow(() -> {
            VariableMapping varMapping = variableAlignment.generateVariableAlignment(test1, test2, strucAlignment);
            Assertions.assertTrue(TestUtils.containsVariableMappings(varMapping.getTopMapping("check_prime"), new String[]{"i", "i", "num", "num"}));
            Assertions.assertTrue(TestUtils.containsVariableMappings(varMapping.getTopMapping("main"), new String[]{"i", "i", "n1", "n1", "n2", "n2"}));
            Assertions.assertFalse(TestUtils.containsVariableMapping(varMapping.getTopMapping("main"), "result", "i"));            
            Assertions.assertFalse(TestUtils.containsVariableMapping(varMapping.getTopMapping("main"), "result", "n1"));
            Assertions.assertFalse(TestUtils.containsVariableMapping(varMapping.getTopMapping("main"), "result", "n2"));
         } );
     }

     @Test
     void generateVariableAlignment_DifferentParams_ThrowsException() throws AlignmentException {
         // The same source is loaded on both sides, so the structural walk succeeds and any
         // failure comes from the edited parameters.
         Program reference = TestUtils.loadProgramByName("i9.c");
         Program submission = TestUtils.loadProgramByName("i9.c");
         // The structural map is computed before the edits below, so it reflects the unedited
         // functions.
         StructuralMapping strucAlignment = new CfgBasedStructuralAlignment().generateStructuralAlignment(reference, submission);
         VariableAlignment variableAlignment = new VariableMappingByDefUseAnalysis();
         // The edits are made in place on this list and must be visible to the next
         // generateVariableAlignment call.
         ArrayList<Pair<String, String>> params = submission.getFncs().get("check_prime").getParams();

         // check_prime(int num) faces check_prime(int num, int limit), then check_prime(double num).
         params.add(new Pair<>("limit", "int"));
         Assertions.assertThrows(AlignmentException.class, () -> variableAlignment.generateVariableAlignment(reference, submission, strucAlignment));
         // ArrayList.remove with an int argument removes by index, so this drops the added limit
         // pair and leaves only num, whose type is then changed.
         params.remove(1);
         params.set(0, new Pair<>("num", "double"));
         Assertions.assertThrows(AlignmentException.class, () -> variableAlignment.generateVariableAlignment(reference, submission, strucAlignment));
     }

}
